/*
 * Derives every path of the program from BASE_FOLDER. The constants are fixed when the class first
 * loads, so bamboo.home has to be set before that. The exports folder and the kiosk cart end in a
 * separator, so a file name can be appended to them directly.
 */
package Bamboo;

import java.io.File;

// Every folder and file of the program lies under one base folder: the bamboo.home
// system property, else ~/Bamboo. A run or a test points it elsewhere with -Dbamboo.home=...
public class Config {
    /**
     * Example: with user.home /home/a and no bamboo.home, BASE_FOLDER is /home/a/Bamboo and
     * LOG_FILE is /home/a/Bamboo/bamboo.log.
     */
    public static final String BASE_FOLDER = System.getProperty("bamboo.home", System.getProperty("user.home") + File.separator + "Bamboo");

    public static final String SETTINGS_FILE = BASE_FOLDER + File.separator + "bamboo.properties";
    public static final String LOG_FILE = BASE_FOLDER + File.separator + "bamboo.log";
    public static final String DEFAULT_DATABASE_DIR = BASE_FOLDER + File.separator + "database";
    public static final String DEFAULT_DATABASE_EXPORTS = BASE_FOLDER + File.separator + "exports" + File.separator;
    public static final String DEFAULT_PRINTS_FOLDER = BASE_FOLDER + File.separator + "prints";
    public static final String DEFAULT_FULFILLMENT_FOLDER = BASE_FOLDER + File.separator + "fulfillment";
    public static final String PRODUCTS_FOLDER = BASE_FOLDER + File.separator + "products";
    public static final String REG_PACKAGES_FILE = BASE_FOLDER + File.separator + "regpackages.csv";

    /**
     * The kiosk paths nest one level deeper, e.g. /home/a/Bamboo/kiosk/packages.
     */
    public static final String KIOSK_FOLDER = BASE_FOLDER + File.separator + "kiosk";
    public static final String KIOSK_CART = KIOSK_FOLDER + File.separator + "cart" + File.separator;
    public static final String KIOSK_SCREENSAVERS = KIOSK_FOLDER + File.separator + "screensavers";
    public static final String KIOSK_PACKAGES_FOLDER = KIOSK_FOLDER + File.separator + "packages";
    public static final String KIOSK_ALACART_FOLDER = KIOSK_FOLDER + File.separator + "alacart";
    public static final String KIOSK_PRODUCTS_FOLDER = KIOSK_FOLDER + File.separator + "products";
}
