/*
 * HTTP helpers for the Simple framework. They read path segments, query values, form parts,
 * headers and the client address from a Request. They write whole responses, and every send method
 * funnels into sendHeaders. That method sets the status, a UTF-8 content type, any extra headers
 * for the PTBrowser client and the byte length, then writes the body and closes the response. The
 * class also makes random codes and fetches orders from the FastPass service.
 */
package Common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;

import org.simpleframework.http.Part;
import org.simpleframework.http.Path;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class CNetwork {

    /**
     * The 36 symbols codes are drawn from: uppercase letters and digits.
     */
    private static final String CODE_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static String getController(Path path) {
        // For a path whose segments are gallery and view, the controller is gallery and the action
        // is view.
        return getSegment(path, 0);
    }

    public static String getAction(Path path) {
        return getSegment(path, 1);
    }

    private static String getSegment(Path path, int index) {
        String[] segments = path.getSegments();
        // A missing segment gives "", never null.
        return segments.length > index ? segments[index] : "";
    }

    public static String getQuery(String name, Request req) {
        return req.getParameter(name);
    }

    public static String getPart(String name, Request req) {
        Part part = req.getPart(name);
        // An absent part and a part that fails to read both give null.
        if (part == null) {
            return null;
        }
        try {
            return part.getContent();
        } catch (IOException e) {
            CLog.logStackTrace(e);
            return null;
        }
    }

    public static String getHeader(Request req, String name) {
        return req.getValue(name);
    }

    public static String getRemoteAddress(Request req) {
        return req.getClientAddress().getAddress().getHostAddress();
    }

    // this machine's IPv4 address on its network, else the local host's
    public static String getIPAddress() {
        try {
            // The first non-loopback IPv4 address wins, in the order the interfaces are
            // enumerated. If there is none, the local host's address is used, and on an error the
            // loopback address.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
            return InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            CLog.log(e.toString());
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    public static void send(Response resp, String data, int status) {
        sendHeaders(resp, data, "text/html", status);
    }

    // the PTBrowser scans a code and goes on to returnURL, the scanned code in place of [code]
    public static void sendScan(Response resp, String data, String returnURL, String contentType, int status) {
        // The extra headers are passed as name and value pairs, in that order.
        sendHeaders(resp, data, contentType, status, "PhotoTouch-Plus-Scan", "yes", "PhotoTouch-Plus-Return", returnURL);
    }

    // the PTBrowser closes its window
    public static void sendClose(Response resp, String data, String contentType, int status) {
        sendHeaders(resp, data, contentType, status, "PhotoTouch-Plus-Close", "yes");
    }

    // the PTBrowser acts on the header name (e.g. PhotoTouch-Plus-Print: Receipt), then goes on to url
    public static void sendHeader(Response resp, String data, String url, String contentType, int status, String name, String value) {
        sendHeaders(resp, data, contentType, status, name, value, "PhotoTouch-Plus-Return", url);
    }

    // the PTBrowser takes the customer's code, name, email and packages
    public static void sendRegistration(Response resp, String data, TEPReg reg, TEPRegOrder tro, String contentType, int status) {
        sendHeaders(resp, data, contentType, status,
                "PhotoTouch-Plus-Code", reg.code,
                "PhotoTouch-Plus-Name", reg.name + " " + reg.lastname,
                "PhotoTouch-Plus-Email", reg.email,
                "PhotoTouch-Plus-Packages", tro.packagesString);
    }

    private static void sendHeaders(Response resp, String data, String contentType, int status, String... headers) {
        try {
            // The body is encoded first so the content length counts bytes, not characters; for
            // example, é takes two bytes.
            byte[] body = data.getBytes(StandardCharsets.UTF_8);
            resp.setCode(status);
            resp.setContentType(contentType + "; charset=UTF-8");
            // The pairs are walked two at a time, and a trailing name with no value is dropped.
            for (int i = 0; i + 1 < headers.length; i += 2) {
                // A null value is sent as an empty header, e.g. a registration with no email.
                resp.setValue(headers[i], headers[i + 1] == null ? "" : headers[i + 1]);
            }
            resp.setContentLength(body.length);
            OutputStream out = resp.getOutputStream();
            out.write(body);
            resp.close();
        } catch (IOException e) {
            // The caller is not told that sending failed; the failure is only logged.
            CLog.log("Response not sent: " + e.getMessage());
        }
    }

    public static String redirect(String url) {
        // The URL goes through escapeScript, so a quote or < in it cannot end the string literal
        // or the script.
        return "<script type=\"text/javascript\">window.location='" + CSource.escapeScript(url) + "';</script>";
    }

    public static String generateCode(int length) {
        String code = "";
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 36 symbols, so an 8-character code has
            // 36^8, about 2.8 trillion, possible values.
            code += CODE_CHARACTERS.charAt(random.nextInt(CODE_CHARACTERS.length()));
        }
        return code;
    }

    public static String generateUniqueCode() {
        return generateCode(8);
    }

    public static String getTransitCode() {
        // Gives "Not Set!" when the preference is unset.
        return CPrefs.getStringPref("transitstartcode");
    }

    // a query variable of a URL string, decoded
    public static String getVariable(String name, String url) {
        int start = url.indexOf('?');
        if (start < 0) {
            return null;
        }
        for (String pair : url.substring(start + 1).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue[0].equals(name)) {
                // Example: getVariable("id", "x?a=1&id=A%20B") gives "A B". A name without '='
                // gives "", and an absent name gives null. Only the first match counts.
                return nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    // asks the FastPass order service for the scanned order; its JSON, or an exception
    public static String FastPassRequest(String scanned) throws IOException {
        // The scanned code is URL-encoded and appended directly, so fastpassurl must end where the
        // code belongs, e.g. with "?code=".
        URL url = new URL(CPrefs.getStringPref("fastpassurl") + URLEncoder.encode(scanned, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The timeouts keep an unreachable service from holding a request for more than about 15
        // seconds.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        // getResponseCode sends the request. Any answer other than 200 becomes an IOException for
        // the caller.
        if (connection.getResponseCode() != 200) {
            connection.disconnect();
            throw new IOException("FastPass answered " + connection.getResponseCode() + " for " + scanned);
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
