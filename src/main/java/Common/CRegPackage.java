/*
 * Reads the registration packages into groups in order of their first appearance, each holding its
 * packages in file order.
 */
package Common;

import Bamboo.Config;

import java.io.File;

import javax.swing.DefaultListModel;

public class CRegPackage {

    // the package groups of the registration packages file (Config.REG_PACKAGES_FILE), one
    // package a line: group,code,price,title; the group named _addons holds the add-ons
    public static DefaultListModel<TEPRegGroupProduct> getRegGroupProductContents() {
        DefaultListModel<TEPRegGroupProduct> groups = new DefaultListModel<TEPRegGroupProduct>();
        if (!new File(Config.REG_PACKAGES_FILE).exists()) {
            return groups;
        }
        // Splits lines on both CRLF and LF endings.
        for (String line : CFile.getFileContents(Config.REG_PACKAGES_FILE).split("\r?\n")) {
            // The limit of 4 lets a title hold commas: "Kids,K1,12.50,Photo, mug and print" gives
            // the title "Photo, mug and print".
            String[] fields = line.split(",", 4);
            // Comment lines and lines with fewer than four fields, blank lines included, are
            // skipped.
            if (line.trim().startsWith("#") || fields.length < 4) {
                continue;
            }
            TEPRegGroupProduct group = null;
            for (int i = 0; i < groups.size(); i++) {
                // Groups are matched by their trimmed name with a linear search.
                if (groups.get(i).groupname.equals(fields[0].trim())) {
                    group = groups.get(i);
                }
            }
            if (group == null) {
                group = new TEPRegGroupProduct();
                group.groupname = fields[0].trim();
                groups.addElement(group);
            }
            TEPRegPackage trp = new TEPRegPackage();
            trp.code = fields[1].trim();
            // A price that is not a number throws NumberFormatException, which ends the whole
            // read.
            trp.price = Double.parseDouble(fields[2].trim());
            trp.title = fields[3].trim();
            group.packagelist.addElement(trp);
        }
        return groups;
    }
}
