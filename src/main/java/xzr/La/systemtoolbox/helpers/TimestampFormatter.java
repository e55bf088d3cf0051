package xzr.La.systemtoolbox.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimestampFormatter {
    /**
     * The current time as yyyyMMdd_HHmmss, fit for a file name.
     */
    public static String formatTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }
}
