/*
 * Tests the scan flow of the registrationorders controller against a small HttpServer on this
 * machine that acts as the order service. It answers every /orders/CODE with a JSON order, which
 * is completed unless CODE starts with PEND. A completed scan creates a registration with a paid
 * order in the database, and the POS confirmation page shows it. A pending order and an
 * unreachable service are each refused with their own status and message.
 */
package Site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Common.CDatabase;
import Common.TEPRegOrder;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class FastPassTest {
    /**
     * Kept so that a test can point fastpassurl back at it after changing it.
     */
    static HttpServer fastpass;

    // the FastPass order service's part, on this machine: the order whose code is the last path segment
    @BeforeAll
    static void start() throws Exception {
        // One registration package, FP1, in group Portraits at 39.00 with the title FastPass
        // Package, which the confirmation page shows by title.
        TestSite.write("regpackages.csv", "Portraits,FP1,39.00,FastPass Package\n");
        // Port 0 lets the system choose a free port, which is read back for fastpassurl.
        fastpass = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fastpass.createContext("/orders/", exchange -> {
            // The scanned code is whatever follows /orders/ in the path.
            String scanned = exchange.getRequestURI().getPath().substring("/orders/".length());
            String status = scanned.startsWith("PEND") ? "pending" : "completed";
            // The order carries the scanned code, the customer, package FP1 and totals of 39.00
            // subtotal, 3.12 tax and 42.12 register_total.
            byte[] body = ("{\"status\":\"" + status + "\",\"barcode\":{\"text\":\"" + scanned + "\"},"
                    + "\"customer\":{\"email\":\"dee@example.com\",\"first_name\":\"Dee\",\"last_name\":\"Fox\",\"phone_number\":\"555\"},"
                    + "\"packages\":[{\"code\":\"FP1\"}],\"subtotal\":39.00,\"tax\":3.12,\"register_total\":42.12}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fastpass.start();
        // Set before TestSite.start, so the site calls this server.
        TestSite.setting("fastpassurl", "http://127.0.0.1:" + fastpass.getAddress().getPort() + "/orders/");
        TestSite.start();
    }

    @Test
    void scanAsksTheBrowserToScanAndReturn() throws Exception {
        HttpResponse<String> scan = TestSite.get("/registrationorders/scan/");
        assertEquals("yes", scan.headers().firstValue("PhotoTouch-Plus-Scan").get());
        // The scanned value replaces [code] and arrives at scanreturn as its d parameter.
        assertEquals("/registrationorders/scanreturn/?d=[code]", scan.headers().firstValue("PhotoTouch-Plus-Return").get());
    }

    @Test
    void completedOrderBecomesAPaidRegistration() throws Exception {
        // With returnloc=poslist, the page leads on to the POS confirmation for the scanned code.
        String page = TestSite.get("/registrationorders/scanreturn/?d=FPORDER1&returnloc=poslist").body();
        assertTrue(page.contains("/registrationorders/posconfirm/?code=FPORDER1"));

        // The registration is stored under the scanned code, and its order keeps the package codes
        // and the service's subtotal, tax and register_total.
        TEPRegOrder tro = CDatabase.getRegistrationOrder(CDatabase.getRegistration("FPORDER1").regid);
        assertTrue(tro.fastpass);
        assertEquals("FP1", tro.packagesString);
        assertEquals(39.00, tro.subtotal);
        assertEquals(3.12, tro.tax);
        assertEquals(42.12, tro.total);

        String confirm = TestSite.get("/registrationorders/posconfirm/?code=FPORDER1").body();
        assertTrue(confirm.contains("Dee Fox"));
        assertTrue(confirm.contains("FastPass Package"));
        // Total Paid shows register_total formatted the way the site formats money.
        assertTrue(confirm.contains("Total Paid: </div><div class=\"formfieldvalue\">" + TestSite.money(42.12)));
    }

    @Test
    void pendingOrderAndUnreachableServiceAreRefused() throws Exception {
        HttpResponse<String> pending = TestSite.get("/registrationorders/scanreturn/?d=PEND1&returnloc=poslist");
        // A pending order answers 404, with its status in the message.
        assertEquals(404, pending.statusCode());
        assertTrue(pending.body().contains("Order Status Error (Status: pending)"));

        // Port 1 has no listener, so the call fails. fastpassurl is restored before the asserts,
        // so a failure here does not leave other tests pointing at a dead port.
        TestSite.setting("fastpassurl", "http://127.0.0.1:1/orders/");
        HttpResponse<String> down = TestSite.get("/registrationorders/scanreturn/?d=FPORDER2&returnloc=poslist");
        TestSite.setting("fastpassurl", "http://127.0.0.1:" + fastpass.getAddress().getPort() + "/orders/");
        assertEquals(500, down.statusCode());
        assertTrue(down.body().contains("Unable to obtain FastPass data"));
    }
}
