/*
 * Global static settings with defaults; getInstance returns one shared Options, though every field
 * is static, so values are read and changed through the class itself.
 */
package com.lanlanix.miraro;

public class Options {
    public static boolean isDebug = true;
    public static boolean isAutoConnect = true;
    public static long connectTimeout = 10000;
    public static long scanPeriod = 0;
    public static int retryTimes = 3;
    /** The NTRIP caster that corrections come from. */
    public static String casterHost = "rtk.ntrip.qxwz.com";
    public static int casterPort = 8002;

    public static Options options = new Options();

    public static Options getInstance() {
        return options;
    }


}
