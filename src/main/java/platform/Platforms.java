package platform;

import random.RandomSource;
import random.ThreadLocalRandomSource;

/**
 * What the platform provides to the app; its default random source keeps one Random per thread.
 */
public final class Platforms
{
    private Platforms() {
    }

    public static final class RandomProviderHolder
    {
        private RandomProviderHolder() {
        }

        public static RandomSource defaultRandomSource() {
            // A new instance on each call; callers wanting one shared source must keep it.
            return new ThreadLocalRandomSource();
        }
    }
}
