/*
 * One orientation of a product: pixel size, allowed aspect-ratio range and its layers.
 */
package Common;

import java.util.List;

public class TEPAR {
    public int width;
    public int height;
    public double minaspectratio;
    public double maxaspectratio;
    public List<TEPLayer> layer;
}
