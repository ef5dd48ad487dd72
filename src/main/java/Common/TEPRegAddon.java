/*
 * An add-on chosen in a registration order: its name and price.
 */
package Common;

public class TEPRegAddon {
    public String name;
    public double price;
}
