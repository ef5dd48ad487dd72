/*
 * A registration package offered for sale: code, title and price.
 */
package Common;

public class TEPRegPackage {
    public String code;
    public String title;
    public double price;
}
