package random;

import java.util.Random;

public abstract class BaseRandomSource extends RandomSource
{
    @Override
    public int nextInt2() {
        // generate a basic random integer
        int rand = getRandom().nextInt();
        return rand;
    }
    public abstract Random getRandom();
}
