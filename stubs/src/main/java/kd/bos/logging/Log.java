// Stand-in of the host platform: a log that writes to standard error.
package kd.bos.logging;

import java.util.regex.Matcher;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    /** Fills the {} places with the arguments in order. */
    public void info(String message, Object... args) {
        for (Object arg : args) {
            message = message.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(arg)));
        }
        System.err.println("INFO  " + name + " - " + message);
    }

    public void error(String message) {
        System.err.println("ERROR " + name + " - " + message);
    }

    public void error(Throwable e) {
        error(String.valueOf(e.getMessage()), e);
    }

    public void error(String message, Throwable e) {
        error(message);
        e.printStackTrace();
    }
}
