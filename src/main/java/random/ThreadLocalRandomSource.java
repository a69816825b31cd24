package random;

import java.util.Random;

import com.bumptech.glide.util.Preconditions;

public final class ThreadLocalRandomSource extends BaseRandomSource {
    private final RandomHolder storage = new RandomHolder();
    @Override
    public Random getRandom() {
        Random random = storage.get();
        Preconditions.checkNotNull(random, "implStorage.get()");
        return random;
    }
}
