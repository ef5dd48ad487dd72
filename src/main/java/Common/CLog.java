/*
 * Each message is appended to LOG_FILE with a timestamp, and the file is opened and closed on
 * every call.
 */
package Common;

import Bamboo.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

// The program's log: log() goes to the console and the log file, passiveLog() to the log file only.
public class CLog {

    public static void log(String message) {
        System.out.println(message);
        passiveLog(message);
    }

    public static void logStackTrace(Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        // The whole trace goes to both the console and the log file.
        log(trace.toString());
    }

    /**
     * synchronized keeps the lines of concurrent callers from interleaving. mkdirs creates the
     * base folder before the first write. A write failure goes only to stderr, so logging never
     * throws back at the caller.
     */
    public static synchronized void passiveLog(String message) {
        new File(Config.BASE_FOLDER).mkdirs();
        try (FileWriter fw = new FileWriter(Config.LOG_FILE, true)) {
            fw.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message + System.lineSeparator());
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }
}
