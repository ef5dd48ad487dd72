/*
 * A print of a product: image path, print id, quantity and file paths.
 */
package Common;

import javax.swing.DefaultListModel;

public class TEPrint {
    public TEProduct product;
    public String imagepath;
    public String printid;
    public int quantity;
    public DefaultListModel filepaths;
}
