/*
 * Dispatches every HTTP request, by its first path segment, to a handler's static go method, and
 * turns any exception into a logged 500 page. It also holds the two template helpers that the
 * handlers share.
 */
package Site;

import Common.CLog;
import Common.CNetwork;
import Common.CSource;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;

// The web server's container: /<controller>/<action>/ to the handler of the controller
public class SiteWorker implements Container
{
    @Override
    public void handle(Request request, Response response)
    {
        try
        {
            // The controller is lowercased, so /Kiosk/ and /kiosk/ reach the same handler. Unknown
            // controllers get 404.
            switch (CNetwork.getController(request.getPath()).toLowerCase())
            {
                case "status":
                    Status.go(request, response);
                    break;
                case "digipass":
                    Digipass.go(request, response);
                    break;
                case "kiosk":
                    Kiosk.go(request, response);
                    break;
                case "registrationorders":
                    Registrationorders.go(request, response);
                    break;
                case "search":
                    Search.go(request, response);
                    break;
                case "transit":
                    Transit.go(request, response);
                    break;
                case "images":
                    Images.go(request, response);
                    break;
                default:
                    ErrorPage.go(404, request, response);
            }
        }
        catch (Exception e)
        {
            // Handlers may throw checked IOException, as Images.go does. Such failures, and any
            // other exception, end here as a logged stack trace followed by a 500 page on the same
            // response.
            CLog.logStackTrace(e);
            ErrorPage.go(500, request, response);
        }
    }

    // fills every ###key### of a template
    public static String replaceContent(String key, String value, String data)
    {
        // Plain replace swaps every occurrence, so one key may appear several times in a template.
        // A null value clears the placeholder: key email with value null turns ###email### into
        // nothing.
        return data.replace("###" + key + "###", value == null ? "" : value);
    }

    // a script that goes to url after ms milliseconds
    public static String redirect(String url, int ms)
    {
        // The url is escaped for the script string, and ms goes in as a number, so ms 3000 waits
        // three seconds before navigating.
        return "<script type=\"text/javascript\">setTimeout(function() { window.location='" + CSource.escapeScript(url) + "'; }, " + ms + ");</script>";
    }
}
