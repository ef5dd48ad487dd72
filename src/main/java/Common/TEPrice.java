/*
 * One price of a product, with its start value from the product file.
 */
package Common;

public class TEPrice {
    public double price;
    public int start;
}
