/*
 * Stand-in for the host platform's org Utils: the start and end dates of a structure row.
 */
package kd.bos.org.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class Utils {
    /** Today plus the given number of days. */
    public static Date getDate(int days) {
        return toDate(LocalDate.now().plusDays(days));
    }

    /** The far end date of a row that stays valid. */
    public static Date getEndDate() {
        return toDate(LocalDate.of(2999, 12, 31));
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
