/*
 * One layer of a product orientation: type, prompt, stacking order, position, size and file.
 */
package Common;

public class TEPLayer {
    public String type;
    public String prompt;
    public int zindex;
    public int startx;
    public int starty;
    public int width;
    public int height;
    public String filename;
}
