package net.dalneza.jendelasekolah.android.util.func;

import java.util.Random;

public class RandomUtil
{
    public static final Random Random = new Random();

    /**
     * Both bounds are inclusive, e.g. NextInt(1, 6) yields 1 to 6. A max below min makes nextInt
     * throw.
     */
    public static int NextInt(int min, int max)
    {
        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = Random.nextInt((max - min) + 1) + min;

        return randomNum;
    }
}
