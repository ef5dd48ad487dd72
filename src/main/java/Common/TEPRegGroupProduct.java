/*
 * A named group of registration packages, held as a list model.
 */
package Common;

import javax.swing.DefaultListModel;

public class TEPRegGroupProduct {
    public String groupname;
    public DefaultListModel<TEPRegPackage> packagelist = new DefaultListModel<TEPRegPackage>();
}
