/*
 * Text forms of throwables for the tax-control services' logs.
 */
package kd.taxc.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ThrowableHelper {
    private ThrowableHelper() {
    }

    /** The throwable's stack trace, with its causes, as text. */
    public static String toString(Throwable throwable) {
        StringWriter text = new StringWriter();
        throwable.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
