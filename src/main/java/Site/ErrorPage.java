/*
 * Sends an HTML error page built from the site header, an error block and the footer, with the
 * HTTP status set to the given code.
 */
package Site;

import Common.CNetwork;
import Common.CSource;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class ErrorPage
{
    public static void go(int code, Request request, Response response)
    {
        // Without a message, the HTTP library's standard description of the code is shown.
        go(code, request, response, Status.getDescription(code));
    }

    public static void go(int code, Request request, Response response, String message)
    {
        String data = CSource.getSiteSource("header.html");
        // The code and message sit in fixed errorcode and errormessage divs that the site style
        // can target.
        data += "<div class=\"errorpage\"><div class=\"errorcode\">" + code + "</div><div class=\"errormessage\">" + message + "</div></div>";
        data += CSource.getFooter();
        // CNetwork.send writes the page using code as the response status, so the client sees both
        // the page and that status.
        CNetwork.send(response, data, code);
    }
}
