package random;

import java.util.Random;

public abstract class BaseRandomSource extends RandomSource
{
    /**
     * Delegates to whatever Random the subclass supplies per call.
     */
    @Override
    public int nextInt() {
        // generate a basic random integer
        return getRandom().nextInt();
    }
    public abstract Random getRandom();
}
