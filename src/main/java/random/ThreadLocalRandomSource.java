/*
 * Gives BaseRandomSource a per-thread Random, so threads calling concurrently each use a separate
 * generator.
 */
package random;

import java.util.Objects;
import java.util.Random;

public final class ThreadLocalRandomSource extends BaseRandomSource {
    private final RandomHolder storage = new RandomHolder();
    @Override
    public Random getRandom() {
        Random random = storage.get();
        Objects.requireNonNull(random, "implStorage.get()");
        return random;
    }
}
