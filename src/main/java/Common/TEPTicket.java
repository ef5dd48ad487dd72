/*
 * A ticket number with the list of images captured for it.
 */
package Common;

import javax.swing.DefaultListModel;

public class TEPTicket {
    public String ticketnumber;
    public DefaultListModel<TEPImage> images;
}
