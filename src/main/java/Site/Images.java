/*
 * Serves the files behind the images controller. go picks a source from the action segment of the
 * path. That source is either a folder on disk, read through sendFile, or a classpath resource,
 * read through sendResource. Both paths end in send, which writes the bytes with a content type
 * chosen from the name and then closes the response. A missing file, or one outside its folder,
 * gets the 404 error page instead.
 */
package Site;

import Bamboo.Config;

import Common.CFile;
import Common.CNetwork;
import Common.CPrefs;
import Common.CSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

// /images/image/NAME?filename=REL and /images/video/NAME?filename=REL: REL from the search folder;
// /images/kioskscreensaver/?path=NAME: from the screensavers folder; /images/kiosk/?path=REL: from the kiosk folder;
// /images/jquery.js: jQuery from its webjar; /images/NAME: the site's own files (script, style)
public class Images
{
    public static void go(Request request, Response response) throws IOException
    {
        String action = CNetwork.getAction(request.getPath());
        switch (action)
        {
            case "image":
            case "video":
                // searchfolder is read from the preferences at each request, not once at startup.
                sendFile(CPrefs.getStringPref("searchfolder"), CNetwork.getQuery("filename", request), request, response);
                break;
            case "kioskscreensaver":
                sendFile(Config.KIOSK_SCREENSAVERS, CNetwork.getQuery("path", request), request, response);
                break;
            case "kiosk":
                sendFile(Config.KIOSK_FOLDER, CNetwork.getQuery("path", request), request, response);
                break;
            case "jquery.js":
                // The version comes from the webjar's own pom.properties, so the path follows
                // whichever jQuery webjar is on the classpath. If that file is absent, load gets a
                // null stream and throws, and SiteWorker then answers with its 500 page.
                Properties webjar = new Properties();
                try (InputStream in = Images.class.getResourceAsStream("/META-INF/maven/org.webjars/jquery/pom.properties"))
                {
                    webjar.load(in);
                }
                sendResource("/META-INF/resources/webjars/jquery/" + webjar.getProperty("version") + "/jquery.min.js", action, request, response);
                break;
            default:
                // Any other action, such as a script or style name, is looked up under /site/ on
                // the classpath. The action also serves as the name that picks the content type.
                sendResource("/site/" + action, action, request, response);
        }
    }

    private static void sendFile(String folder, String name, Request request, Response response) throws IOException
    {
        // A null name is replaced by an empty one only so that the File can be built; the next
        // check refuses it.
        File file = new File(folder, name == null ? "" : name);
        // Three cases give 404: no name, a path that is not a regular file (folders included), or
        // a path that CFile.inFolder rejects. The kiosk test shows the last case for
        // ../bamboo.properties.
        if (name == null || !file.isFile() || !CFile.inFolder(folder, file.getPath()))
        {
            ErrorPage.go(404, request, response);
            return;
        }
        // The whole file is read into memory first, so the content length set in send is exact.
        send(Files.readAllBytes(file.toPath()), name, response);
    }

    private static void sendResource(String resource, String name, Request request, Response response) throws IOException
    {
        try (InputStream in = Images.class.getResourceAsStream(resource))
        {
            // An empty name is refused even when a resource exists at that path.
            if (in == null || name.length() == 0)
            {
                ErrorPage.go(404, request, response);
                return;
            }
            send(in.readAllBytes(), name, response);
        }
    }

    private static void send(byte[] data, String name, Response response) throws IOException
    {
        // Status, type and exact length are set before the body is written. Closing the response
        // ends it, so send must be the last thing a request does.
        response.setCode(200);
        response.setContentType(CSource.getContentType(name));
        response.setContentLength(data.length);
        response.getOutputStream().write(data);
        response.close();
    }
}
