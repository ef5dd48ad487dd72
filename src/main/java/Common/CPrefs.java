/*
 * Settings are loaded lazily, once, into one shared Properties. setStringPref writes each change
 * both to memory and to the settings file, keeping the file's other entries. A missing or empty
 * value reads as "Not Set!".
 */
package Common;

import Bamboo.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

// Settings: the defaults of the bamboo-defaults.properties resource, overridden by the
// user's own settings file in the base folder (Config.SETTINGS_FILE).
public class CPrefs {

    private static Properties prefs;

    /**
     * synchronized so the first load happens only once. The user's file values overwrite the
     * defaults. A missing defaults resource makes load throw; that is logged, and only the user
     * settings remain.
     */
    private static synchronized Properties getPrefs() {
        if (prefs == null) {
            prefs = new Properties();
            try (InputStream in = CPrefs.class.getResourceAsStream("/bamboo-defaults.properties")) {
                prefs.load(in);
            } catch (Exception e) {
                CLog.logStackTrace(e);
            }
            prefs.putAll(readSettingsFile());
        }
        return prefs;
    }

    private static Properties readSettingsFile() {
        Properties user = new Properties();
        File file = new File(Config.SETTINGS_FILE);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                user.load(in);
            } catch (Exception e) {
                CLog.logStackTrace(e);
            }
        }
        return user;
    }

    public static String getStringPref(String key) {
        String value = getPrefs().getProperty(key);
        // Missing and empty values both come back as "Not Set!", so callers compare against that
        // text.
        return (value == null || value.length() == 0) ? "Not Set!" : value;
    }

    public static boolean getBooleanPref(String key) {
        // Only the exact lowercase text "true" counts as true.
        return getStringPref(key).equals("true");
    }

    public static synchronized void setStringPref(String key, String value) {
        getPrefs().setProperty(key, value);
        // The file is reread and only this key is changed, so the defaults are never copied into
        // the user's file. store rewrites the whole file.
        Properties user = readSettingsFile();
        user.setProperty(key, value);
        new File(Config.BASE_FOLDER).mkdirs();
        try (OutputStream out = new FileOutputStream(Config.SETTINGS_FILE)) {
            user.store(out, "Bamboo settings");
        } catch (Exception e) {
            CLog.logStackTrace(e);
        }
    }
}
