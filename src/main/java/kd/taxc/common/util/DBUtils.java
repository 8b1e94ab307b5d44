/*
 * Database helpers shared by the tax-control services.
 */
package kd.taxc.common.util;

import java.util.concurrent.atomic.AtomicLong;

public final class DBUtils {
    private static final AtomicLong LAST_ID = new AtomicLong();

    private DBUtils() {
    }

    /**
     * A new id for a row of the table: the current milliseconds shifted left by 20 bits, raised
     * past the last id given out, so that ids never repeat within this process.
     */
    public static long getLongId(String tableName) {
        long now = System.currentTimeMillis() << 20;
        return LAST_ID.updateAndGet(last -> Math.max(last + 1, now));
    }
}
