// Stand-in for the platform's logging API (kd.bos.logging).
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) { return new Log(type.getSimpleName()); }
}
