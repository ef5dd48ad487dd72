/*
 * Builds page pieces from the templates under /site on the classpath. It also maps file names to
 * content types, measures image aspect ratios, and escapes text for HTML and for script strings.
 */
package Common;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.DefaultListModel;

public class CSource {

    // a page template of the site resources (src/main/resources/site)
    public static String getSiteSource(String name) {
        // A missing resource gives a null stream, so readAllBytes throws. That is caught, logged,
        // and "" is returned.
        try (InputStream in = CSource.class.getResourceAsStream("/site/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            CLog.log("Site source not found: " + name);
            return "";
        }
    }

    public static String getFooter() {
        // The ###network### placeholder is emptied here; the overload fills it with online or
        // offline.
        return getSiteSource("footer.html").replace("###network###", "");
    }

    public static String getFooter(boolean networkOnline) {
        return getSiteSource("footer.html").replace("###network###", networkOnline ? "online" : "offline");
    }

    // the order in which next/previous walk the images on the page
    public static String scrollImages(DefaultListModel<String> ids) {
        String s = "<script type=\"text/javascript\">imageids = [";
        for (int i = 0; i < ids.size(); i++) {
            // Example: ids a and b give <script type="text/javascript">imageids =
            // ["a","b"];</script>.
            s += (i > 0 ? "," : "") + "\"" + ids.get(i) + "\"";
        }
        s += "];</script>";
        return s;
    }

    public static String getContentType(String path) {
        String name = path.toLowerCase();
        // Uses the lowercased text after the last dot: photo.JPG gives image/jpeg. A name without
        // a dot is matched whole, so README gives application/octet-stream.
        switch (name.substring(name.lastIndexOf('.') + 1)) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "mp4":
                return "video/mp4";
            case "mov":
                return "video/quicktime";
            case "js":
                return "application/javascript";
            case "css":
                return "text/css";
            case "html":
                return "text/html";
            default:
                return "application/octet-stream";
        }
    }

    public static String getFilename(String path) {
        // Cuts after the last '/' or platform separator, whichever comes later; with neither, the
        // whole path is returned.
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar)) + 1);
    }

    // width / height of the image; 1 when it can't be read
    public static double getAspectRatio(String path) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(path))) {
            // The reader is chosen from the file's content, not its extension.
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                try {
                    reader.setInput(in);
                    // Uses the first image in the file: 4000 x 3000 gives 1.333.
                    return (double) reader.getWidth(0) / reader.getHeight(0);
                } finally {
                    reader.dispose();
                }
            }
        } catch (Exception e) {
            CLog.passiveLog("No aspect ratio for " + path + ": " + e);
        }
        // A file with no reader or that fails to read is treated as square.
        return 1.0;
    }

    // a value for the page's text or an attribute
    public static String escapeHTML(String value) {
        if (value == null) {
            return null;
        }
        // & is replaced first, so the entities added afterwards are not escaped a second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    // a value for a quoted string of a script, in a script element or an attribute such as onclick
    public static String escapeScript(String value) {
        if (value == null) {
            return null;
        }
        String s = "";
        for (char c : value.toCharArray()) {
            s += Character.isLetterOrDigit(c) || ",.-_/?=: ".indexOf(c) >= 0 ? String.valueOf(c) : String.format("\\u%04x", (int) c);
        }
        return s;
    }
}
