/*
 * Starts the site through TestSite with the transit start code set to BMB, then checks the status
 * page, the answers for missing pages and failing handlers, and the scripts served from /images.
 */
package Site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class StatusTest {

    @BeforeAll
    static void start() throws Exception {
        // The start code is stored before the site starts, so the status page finds it.
        TestSite.setting("transitstartcode", "BMB");
        TestSite.start();
    }

    @Test
    void statusShowsClientVersionPortAndTransitCode() throws Exception {
        HttpResponse<String> page = TestSite.get("/status/");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("127.0.0.1"));
        assertTrue(page.body().contains("4.1.3"));
        assertTrue(page.body().contains(">8080<"));
        assertTrue(page.body().contains(">BMB<"));
    }

    @Test
    void unknownPagesAnswer404AndFailingHandlers500() throws Exception {
        HttpResponse<String> missing = TestSite.get("/nosuchpage/");
        assertEquals(404, missing.statusCode());
        assertTrue(missing.body().contains("Not Found"));
        // A missing file under /images also gets 404, like an unknown page.
        assertEquals(404, TestSite.get("/images/nosuchfile.png").statusCode());
        // Kiosk's search reads its search parameter without a check: the handler throws
        assertEquals(500, TestSite.get("/kiosk/search/").statusCode());
    }

    @Test
    void siteScriptAndJQueryAreServed() throws Exception {
        HttpResponse<String> jquery = TestSite.get("/images/jquery.js");
        assertEquals(200, jquery.statusCode());
        assertTrue(jquery.body().contains("jQuery"));
        // bamboo.js is checked through a function the kiosk pages call.
        assertTrue(TestSite.get("/images/bamboo.js").body().contains("function kioskaddtocart"));
    }
}
