/*
 * An order attached to a registration, with its package and add-on codes kept as comma-separated
 * strings and its totals as doubles. populatePackages and populateAddons turn those strings into
 * list models by looking each code up in the groups that CRegPackage.getRegGroupProductContents
 * returns. That means the strings must be set first, and each call asks CRegPackage for the groups
 * again.
 */
package Common;

import javax.swing.DefaultListModel;

public class TEPRegOrder {
    public int regorderid;
    public int regid;
    public String packagesString;
    public String addonsString;
    public int orderstatus;
    public String lastaction;
    public String ordertext;
    public String notes;
    public double subtotal;
    public double tax;
    public double total;
    public boolean fastpass;
    public DefaultListModel<TEPRegPackage> packages;
    public DefaultListModel<TEPRegAddon> addons;

    public void populatePackages() {
        // Replaces packages; a null packagesString gives an empty list.
        packages = findPackages(packagesString, false);
    }

    public void populateAddons() {
        // Each add-on package that matches becomes a TEPRegAddon, using its title as the name.
        // Codes that are not found are simply dropped.
        addons = new DefaultListModel<TEPRegAddon>();
        DefaultListModel<TEPRegPackage> found = findPackages(addonsString, true);
        for (int i = 0; i < found.size(); i++) {
            TEPRegAddon tra = new TEPRegAddon();
            tra.name = found.get(i).title;
            tra.price = found.get(i).price;
            addons.addElement(tra);
        }
    }

    // the packages of the registration packages file whose codes are in the comma-separated list;
    // add-ons come from the _addons group, packages from the other groups
    private static DefaultListModel<TEPRegPackage> findPackages(String codes, boolean addons) {
        DefaultListModel<TEPRegPackage> found = new DefaultListModel<TEPRegPackage>();
        // A null list yields an empty model without reading any groups.
        if (codes == null) {
            return found;
        }
        DefaultListModel<TEPRegGroupProduct> groups = CRegPackage.getRegGroupProductContents();
        // split drops trailing empty pieces, so "P1, P2," searches P1 and P2. Each code is trimmed
        // and then compared ignoring case.
        for (String code : codes.split(",")) {
            search:
            for (int i = 0; i < groups.size(); i++) {
                TEPRegGroupProduct group = groups.get(i);
                // The != admits only the _addons group when addons is true, and every other group
                // when it is false.
                if (group.groupname.equalsIgnoreCase("_addons") != addons) {
                    continue;
                }
                for (int j = 0; j < group.packagelist.size(); j++) {
                    if (group.packagelist.get(j).code.equalsIgnoreCase(code.trim())) {
                        found.addElement(group.packagelist.get(j));
                        // Leaving the outer group loop keeps only the first match for each code,
                        // so a code found in two groups is added once. A code repeated in the
                        // list, as in "P1,P1", is still added twice.
                        break search;
                    }
                }
            }
        }
        return found;
    }
}
