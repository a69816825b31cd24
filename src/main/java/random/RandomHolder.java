/*
 * Per-thread holder that gives each thread its own lazily created Random.
 */
package random;

import java.util.Random;

public final class RandomHolder extends ThreadLocal<Random> {
    RandomHolder() {
    }

    @Override
    protected Random initialValue() {
        return new Random();
    }
}
