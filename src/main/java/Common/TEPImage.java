/*
 * An image captured for a ticket: its file name and capture time.
 */
package Common;

public class TEPImage {
    public String filename;
    public String capturetime;
}
