/*
 * A sellable product as read from its product folder: identifiers, name, icon, landscape and
 * portrait layouts, price steps, shipping costs and digital-download setting.
 */
package Common;

import java.util.List;

public class TEProduct {
    public String productid;
    public String plucode;
    public String name;
    public String icon;
    public String productfolder;
    public TEPAR landscape;
    public TEPAR portrait;
    public List<TEPrice> price;
    public float baseshipping;
    public float itemshipping;
    public String digitaldownload;
}
