package com.solvevex.huiben.utils;

import java.util.Random;

public class BaseCommonUtils {

    private static final Random RANDOM = new Random();

    /**
     * @return a random index in [0, bound)
     */
    public static int makeRandom(int bound) {
        return RANDOM.nextInt(bound);
    }
}
