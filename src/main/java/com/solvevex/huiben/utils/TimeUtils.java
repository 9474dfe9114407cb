package com.solvevex.huiben.utils;

public class TimeUtils {
    /**
     * 判断时间差
     *
     * @param startTime      起始时间
     * @param intervalMillis 间隔时间
     * @return 是否超过间隔时间
     */
    public static boolean isExceedTime(long startTime, long intervalMillis) {
        // A zero or negative interval always counts as exceeded.
        if (intervalMillis <= 0) {
            return true;
        }
        // A startTime of 0 counts as exceeded at once.
        if ((System.currentTimeMillis() - startTime) >= intervalMillis) {
            return true;
        }
        return false;
    }

    /**
     * 通过两个时间算相差的天数
     *
     * @param time
     * @param otherTime
     * @return
     */
    public static int diffDaysByMs(long time, long otherTime) {
        long diffMs = time - otherTime;
        // Truncates toward zero: 1.9 days gives 1, and -1.9 days gives -1.
        int diffDays = (int) (diffMs / 86400000L);
        return diffDays;
    }
}
