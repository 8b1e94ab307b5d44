/*
 * Stand-in for the host platform's LogFactory: logs go to standard error.
 */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return message -> System.err.println(type.getName() + " ERROR " + message);
    }
}
