/*
 * Time helpers in seconds. currentSeconds drops the milliseconds, so 1700000000999 ms gives
 * 1700000000.
 */
package com.alibaba.tesla.dag.util;

public class DateUtil {

    /**
     * 一分钟的秒数
     */
    public static final long MINUTE = 60;

    public static long currentSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
