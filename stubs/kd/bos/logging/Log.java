// Stand-in for the platform's logging API (kd.bos.logging): writes to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) { this.name = name; }

    /**
     * This stub drops every debug message, while the platform's logger writes them when debug
     * level is enabled.
     */
    public void debug(String msg, Object... args) { }
    public void info(String msg, Object... args) { write("INFO", msg, args); }
    public void warn(String msg, Object... args) { write("WARN", msg, args); }
    public void error(String msg, Object... args) { write("ERROR", msg, args); }
    public void error(Throwable e) { write("ERROR", String.valueOf(e), new Object[0]); }

    private void write(String level, String msg, Object[] args) {
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
        int a = 0;
        for (int i = 0; i < msg.length(); i++) {
            if (msg.startsWith("{}", i) && a < args.length) {
                sb.append(args[a++]);
                i++;
            } else {
                sb.append(msg.charAt(i));
            }
        }
        if (a < args.length && args[args.length - 1] instanceof Throwable) {
            sb.append(" - ").append(args[args.length - 1]);
        }
        System.err.println(sb);
    }
}
