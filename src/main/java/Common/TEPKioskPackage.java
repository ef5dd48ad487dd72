/*
 * A kiosk package as offered for ordering: identity, code, title, price, icon and search base,
 * plus list models of its items and image names.
 */
package Common;

import javax.swing.DefaultListModel;

public class TEPKioskPackage {
    public String id;
    public String code;
    public String title;
    public double price;
    public String icon;
    public String imgcode;
    public String searchBase;
    public DefaultListModel items = new DefaultListModel();
    public DefaultListModel<String> images = new DefaultListModel<String>();
}
