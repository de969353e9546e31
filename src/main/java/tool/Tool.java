/*
 * Static helpers that format a byte count in binary units with one decimal and append timestamped
 * lines to a debug log.
 */
package tool;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class Tool {
    public static String getSizeUnitString(long bytes) {
        String[] units = { "B", "KB", "MB", "GB", "TB" };
        double size = bytes;
        int unit = 0;
        // Divides by 1024 while the value is at least 1024 and a larger unit remains, so 1536
        // gives 1.5 KB and anything past TB stays in TB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format("%.1f %s", size, units[unit]);
    }

    public static void printDebugMsg(String msg) {
        printDebugMsg(msg, null);
    }

    /** Appends to the debug log, in the program's data folder. */
    public static void printDebugMsg(String msg, Exception e) {
        try {
            new File("./dat").mkdirs();
            // Opens in append mode; an IOException here is swallowed, so a failed write is lost
            // silently.
            PrintWriter log = new PrintWriter(new FileWriter("./dat/debug.log", true));
            log.println(new Date() + " " + msg + (e == null ? "" : " " + e));
            log.close();
        } catch (IOException ioe) {
        }
    }
}
