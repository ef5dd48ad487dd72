/*
 * JUnit tests of Common's helpers, run against files that TestSite writes under its base folder.
 * They cover preferences, folder search, JSON and XML parsing, URL variables and product loading.
 * Each test writes its own input first and then checks the results through the public static
 * calls, so the expected strings here record the formats those helpers accept.
 */
package Common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Site.TestSite;

import java.util.List;

import org.junit.jupiter.api.Test;

// the rules of Common that the handlers rest on
public class CommonTest {

    @Test
    void settingsFileOverridesTheDefaults() throws Exception {
        // The settings file names only serverport and shoppingcart; every other key comes from the
        // built-in defaults.
        TestSite.write("bamboo.properties", "serverport=9090\nshoppingcart=yes\n");
        assertEquals("9090", CPrefs.getStringPref("serverport"));
        // fastpassurl and licensevalid are not in the file, so these values come from the
        // defaults.
        assertEquals("http://localhost:8090/orders/", CPrefs.getStringPref("fastpassurl"));
        assertEquals("Not Set!", CPrefs.getStringPref("licensevalid"));
        // A value of yes reads as false, while setStringPref with true turns the flag on.
        assertFalse(CPrefs.getBooleanPref("shoppingcart"));
        CPrefs.setStringPref("shoppingcart", "true");
        assertTrue(CPrefs.getBooleanPref("shoppingcart"));
        // setStringPref writes to the settings file and keeps its existing serverport line.
        assertTrue(CFile.getFileContents(TestSite.BASE.resolve("bamboo.properties").toString()).contains("serverport=9090"));
    }

    @Test
    void searchFolderFindsPhotosAndVideosOfAnyCode() throws Exception {
        // Five files: two of T1, one of them in a dated subfolder, one of T2, a T1 text file, and
        // one of T3.
        for (String name : new String[] {"2026-12-10/T1_a.jpg", "T1_b.mp4", "T2_c.png", "T1_notes.txt", "T3_d.jpg"}) {
            TestSite.write("search/" + name, "x");
        }
        String folder = TestSite.BASE.resolve("search").toString();
        // Searching "T1, T2," keeps only the photo and video names of T1 and T2, with paths
        // relative to the folder and in this order. The text file and T3 are left out, and the
        // spaces and trailing comma do not matter.
        assertEquals(List.of("2026-12-10/T1_a.jpg", "T1_b.mp4", "T2_c.png"), List.of(CFile.searchFolder(folder, "T1, T2,").toArray()));
        // A missing folder gives an empty result, not an error.
        assertTrue(CFile.searchFolder(folder + "/none", "T1").isEmpty());
    }

    @Test
    void jsonValuesObjectsAndArrays() {
        String order = "{\"status\":\"completed\",\"customer\":{\"email\":\"a@b.c\"},\"packages\":[{\"code\":\"P1\"},{\"code\":\"P2\"}],\"tax\":3.5}";
        // A nested object is read by parsing the inner object's text a second time.
        assertEquals("a@b.c", CJson.parseJsonString(CJson.parseJsonString(order, "customer"), "email"));
        // Reading a key from an array's text joins that key's value from every element with
        // commas.
        assertEquals("P1,P2", CJson.parseJsonString(CJson.parseJsonArray(order, "packages"), "code"));
        // A number comes back as its text.
        assertEquals("3.5", CJson.parseJsonString(order, "tax"));
        // An absent key gives null, and so does text that is not JSON.
        assertNull(CJson.parseJsonString(order, "barcode"));
        assertNull(CJson.parseJsonString("not json", "status"));
    }

    @Test
    void urlVariablesAreDecoded() {
        // The query value is URL-decoded, so %2F becomes /.
        assertEquals("2026-12-10/A.jpg", CNetwork.getVariable("filename", "/images/image/A.jpg?filename=2026-12-10%2FA.jpg"));
        // A path with no query gives null.
        assertNull(CNetwork.getVariable("filename", "/images/image/A.jpg"));
    }

    // the session file that Transit's savesession reads, with the calls it makes
    @Test
    void xmlOfACaptureSession() {
        String session = "<session id=\"S1\"><starttime>2026-12-10 10:00:00</starttime><tickets>"
                + "<ticket id=\"T1\"><img capturetime=\"10:01\">a.jpg</img><img capturetime=\"10:02\">b.jpg</img></ticket>"
                + "<ticket id=\"T2\"><img capturetime=\"10:03\">c.jpg</img></ticket></tickets></session>";
        // Root attribute id of the session element.
        assertEquals("S1", CXml.getXMLRootAttribute(session, "id"));
        assertEquals("2026-12-10 10:00:00", CXml.parseXMLString(session, "starttime", 0));
        // parseXMLNode returns the content of the n-th element, counting from 0, and that content
        // can be parsed again, as with the second ticket.
        String tickets = CXml.parseXMLNode(session, "tickets", 0);
        String second = CXml.parseXMLNode(tickets, "ticket", 1);
        assertEquals("T2", CXml.getXMLRootAttribute(second, "id"));
        // The capturetime attribute of the second img inside the first ticket.
        assertEquals("10:02", CXml.getXMLFieldAttribute(CXml.parseXMLNode(tickets, "ticket", 0), "img", 1, "capturetime"));
        // An index past the last element, an absent element and an absent attribute all give null.
        assertNull(CXml.parseXMLNode(tickets, "ticket", 2));
        assertNull(CXml.parseXMLString(session, "room", 0));
        assertNull(CXml.getXMLRootAttribute("<session/>", "id"));
    }

    @Test
    void productsFolderIsRead() throws Exception {
        // One product folder named frame, holding a product file; the expected values below follow
        // from it.
        TestSite.write("products/frame/product.xml", "<product id=\"PR1\"><plucode>8X10F</plucode><name>Framed 8x10</name>"
                + "<icon>icon.png</icon><itemshipping>1.5</itemshipping><price start=\"1\">20</price><price start=\"5\">18</price>"
                + "<landscape width=\"500\" height=\"400\" minaspectratio=\"1.2\" maxaspectratio=\"1.6\">"
                + "<layer type=\"image\" zindex=\"1\" startx=\"10\" starty=\"20\" width=\"480\" height=\"360\"/>"
                + "<layer type=\"textbox\" zindex=\"2\" prompt=\"Your message\"/></landscape></product>");
        TEProduct tp = CProducts.getProducts().get(0);
        assertEquals("PR1", tp.productid);
        // productfolder is the folder name, not the product id.
        assertEquals("frame", tp.productfolder);
        assertEquals(1.5f, tp.itemshipping);
        // An element missing from the file, such as digitaldownload, stays null.
        assertNull(tp.digitaldownload);
        // Prices keep file order, so index 1 is the start 5 entry at 18.
        assertEquals(18, tp.price.get(1).price);
        assertEquals(5, tp.price.get(1).start);
        assertEquals(1.6, tp.landscape.maxaspectratio);
        // Layer attributes are parsed as numbers; the textbox layer has only a prompt.
        assertEquals(20, tp.landscape.layer.get(0).starty);
        assertEquals("Your message", tp.landscape.layer.get(1).prompt);
        // A product without a portrait element still gets a portrait, with an empty layer list.
        assertTrue(tp.portrait.layer.isEmpty());
    }
}
