/*
 * Stand-in for the platform's log factory (kd.bos.logging.LogFactory). Every message is one line on
 * stderr: level, logger name and the message with its "{}" placeholders filled.
 * Debug lines are written only with -Dkd.log.debug=true.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    private static class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void write(String level, String format, Object... args) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int argIndex = 0;
            String text = String.valueOf(format);
            int at;
            while ((at = text.indexOf("{}", from)) >= 0 && args != null && argIndex < args.length) {
                sb.append(text, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            System.err.println(level + " [" + name + "] " + sb);
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                ((Throwable) args[args.length - 1]).printStackTrace(System.err);
            }
        }

        public void info(String msg) { write("INFO", msg); }
        public void info(String format, Object... args) { write("INFO", format, args); }
        public void warn(String msg) { write("WARN", msg); }
        public void warn(String format, Object... args) { write("WARN", format, args); }
        public void warn(String msg, Throwable t) { write("WARN", msg, t); }
        public void error(String msg) { write("ERROR", msg); }
        public void error(String format, Object... args) { write("ERROR", format, args); }
        public void error(String msg, Throwable t) { write("ERROR", msg, t); }
        public void error(Throwable t) { write("ERROR", String.valueOf(t), t); }
        public void debug(String msg) { if (isDebugEnabled()) write("DEBUG", msg); }
        public void debug(String format, Object... args) { if (isDebugEnabled()) write("DEBUG", format, args); }
        public boolean isDebugEnabled() { return Boolean.getBoolean("kd.log.debug"); }
        /**
         * Info logging is always reported as enabled in this stub, whereas a real logger answers
         * from its configured level.
         */
        public boolean isInfoEnabled() { return true; }
    }
}
