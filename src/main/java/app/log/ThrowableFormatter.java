package app.log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableFormatter {
    /**
     * The throwable with its stack trace, as text.
     */
    public static String format(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // The text includes the cause chain, as printStackTrace prints it.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
