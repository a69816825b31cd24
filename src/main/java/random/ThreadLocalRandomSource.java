package random;

import java.util.Random;

import runtime.Checks;

public final class ThreadLocalRandomSource extends BaseRandomSource {
    private final RandomHolder storage = new RandomHolder();
    @Override
    public Random getRandom() {
        Random random = storage.get();
        Checks.checkNotNull(random, "implStorage.get()");
        return random;
    }
}
