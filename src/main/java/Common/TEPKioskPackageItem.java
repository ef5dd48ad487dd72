/*
 * One item of a kiosk package, with quantity and aspect-ratio bounds.
 */
package Common;

public class TEPKioskPackageItem {
    public String id;
    public String code;
    public String name;
    public String imgpath;
    public int quantity;
    public double minar;
    public double maxar;
}
