/*
 * Abstract int source whose static DEFAULT instance forwards every nextInt call to a
 * platform-chosen implementation, which is resolved once in the static initializer.
 */
package random;

import java.io.Serializable;

import platform.Platforms;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class RandomSource
{
    public static final DefaultRandomSource DEFAULT = new DefaultRandomSource(null);
    private static final RandomSource IMPLEMENTATION;

    public static final RandomSource getImplementation()
    {
        return IMPLEMENTATION;
    }

    static {
        // DEFAULT is built before this assignment in textual order, which is harmless because it
        // reads the implementation only inside nextInt.
        IMPLEMENTATION = Platforms.RandomProviderHolder.defaultRandomSource();
    }

    public abstract int nextInt();

    public static final class DefaultRandomSource extends RandomSource implements Serializable
    {
        private DefaultRandomSource() {
        }

        public DefaultRandomSource(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public int nextInt() {
            return getImplementation().nextInt();
        }
    }
}
