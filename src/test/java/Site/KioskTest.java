/*
 * End-to-end tests of the kiosk controller and the images it serves, run against TestSite's
 * server. Photos, a screensaver and three kiosk package files are written before it starts. The
 * tests follow a customer's path: screensaver, search by code, package choice, photo selection,
 * cart, printed receipt and checkout. They then read back the print and fulfillment files that
 * checkout writes. The helpers build package XML, build the items parameter of addtocart, and read
 * the contents of an output folder. Carts are keyed by the code list, and each test that fills a
 * cart empties it again before it ends.
 */
package Site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class KioskTest {

    /**
     * Package XML in the shape the kiosk reads: code, title, price, icon and items. The items text
     * is inserted as given, so it must already be XML.
     */
    static String kioskPackage(String code, String title, String price, String icon, String items) {
        return "<package><code>" + code + "</code><title>" + title + "</title><price>" + price + "</price><icon>" + icon
                + "</icon><items>" + items + "</items></package>";
    }

    /**
     * One item element, with quantity always 1.
     */
    static String item(String code, String name) {
        return "<data><code>" + code + "</code><name>" + name + "</name><quantity>1</quantity></data>";
    }

    @BeforeAll
    static void start() throws Exception {
        TestSite.setting("searchfolder", TestSite.BASE.resolve("photos").toString());
        // With printreceipt on, the receipt page asks the client to print, which the checkout test
        // checks through a response header.
        TestSite.setting("printreceipt", "true");
        for (String photo : new String[] {"T100_1.jpg", "T100_2.jpg", "T200_1.jpg", "OTHER_1.jpg"}) {
            TestSite.write("photos/" + photo, "jpeg");
        }
        // A sidecar file marks T200_1.jpg, and the select test shows marked photos placed before
        // SHOW MORE.
        TestSite.write("photos/T200_1.jpg.xml", "<photo><marked>true</marked></photo>");
        TestSite.write("kiosk/screensavers/beach.jpg", "jpeg");
        // One package file in each of packages, alacart and products; the order page lists all
        // three.
        TestSite.write("kiosk/packages/family.xml", kioskPackage("FAM", "Family", "25.00", "family.png",
                item("8X10", "8x10 Print") + item("5X7", "5x7 Print")));
        TestSite.write("kiosk/alacart/wallet.xml", kioskPackage("WAL", "Wallets", "5.00", "wallet.png", item("WAL8", "8 Wallets")));
        TestSite.write("kiosk/products/mug.xml", kioskPackage("MUG", "Photo Mug", "12.00", "mug.png", item("MUG1", "Mug")));
        TestSite.start();
    }

    /**
     * Takes triples of plucode, photo name and item name, joins each as plucode,image URL,name,
     * separates triples with semicolons, then URL-encodes the whole string. For example, 8X10,
     * T100_1.jpg, 8x10 Print gives 8X10,/images/image/T100_1.jpg?filename=T100_1.jpg,8x10 Print
     * before the outer encoding. An argument count that is not a multiple of three throws.
     */
    static String items(String... plucodePhotoName) {
        String items = "";
        for (int i = 0; i < plucodePhotoName.length; i += 3) {
            // The photo name is encoded on its own and then again with the whole string.
            items += (i > 0 ? ";" : "") + plucodePhotoName[i] + ",/images/image/" + plucodePhotoName[i + 1] + "?filename="
                    + URLEncoder.encode(plucodePhotoName[i + 1], StandardCharsets.UTF_8) + "," + plucodePhotoName[i + 2];
        }
        return URLEncoder.encode(items, StandardCharsets.UTF_8);
    }

    /**
     * Reads every file of a folder under the base folder into a string. A folder that does not
     * exist yet gives an empty list, and the files come back in the order Files.list yields them.
     */
    static List<String> folder(String name) throws Exception {
        Path folder = TestSite.BASE.resolve(name);
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(file -> {
                try {
                    return Files.readString(file);
                } catch (Exception e) {
                    // readString throws a checked exception that the lambda cannot pass on, so it
                    // is wrapped.
                    throw new IllegalStateException(e);
                }
            }).collect(Collectors.toList());
        }
    }

    @Test
    void screensaverStartAndSearch() throws Exception {
        String screensaver = TestSite.get("/kiosk/").body();
        // The screensaver page links its one screensaver by name through the images controller,
        // and that link answers 200.
        assertTrue(screensaver.contains("/images/kioskscreensaver/?path=beach.jpg"));
        assertEquals(200, TestSite.get("/images/kioskscreensaver/?path=beach.jpg").statusCode());
        // The start page carries priorsearch forward in a form field.
        assertTrue(TestSite.get("/kiosk/start/?priorsearch=T100").body().contains("name=\"priorsearch\" value=\"T100\""));

        // Search adds the new code to priorsearch, so both T100 photos and T200_1 appear and
        // OTHER_1 does not. The order link carries both codes, T100,T200.
        String found = TestSite.get("/kiosk/search/?search=T200&priorsearch=T100").body();
        assertTrue(found.contains("filename=T100_1.jpg") && found.contains("filename=T100_2.jpg") && found.contains("filename=T200_1.jpg"));
        assertFalse(found.contains("OTHER_1.jpg"));
        assertTrue(found.contains("/kiosk/order/?codes=T100,T200"));
        assertEquals("jpeg", TestSite.get("/images/image/T100_1.jpg?filename=T100_1.jpg").body());

        // A full URL whose last path segment is T200 still finds T200's photo.
        assertTrue(TestSite.get("/kiosk/search/?search=" + URLEncoder.encode("http://studio.example/t/T200", StandardCharsets.UTF_8))
                .body().contains("filename=T200_1.jpg"));
        assertTrue(TestSite.get("/kiosk/search/?search=NOPE").body().contains("No Images Found!"));

        String typed = URLEncoder.encode("T100'\"<b>", StandardCharsets.UTF_8); // a code typed with quotes and markup stays text
        // Every kiosk page that echoes the codes is checked for the raw quotes and markup; the
        // page name is the failure message.
        for (String page : new String[] {"search/?search=", "start/?priorsearch=", "order/?codes=", "select/?pcode=FAM&codes=", "cart/?codes=", "receipt/?codes="}) {
            assertFalse(TestSite.get("/kiosk/" + page + typed).body().contains("'\"<b>"), page);
        }
        // A kiosk image path cannot climb out of the kiosk folder.
        assertEquals(404, TestSite.get("/images/kiosk/?path=../bamboo.properties").statusCode());
    }

    @Test
    void orderSelectCartAndCheckout() throws Exception {
        String order = TestSite.get("/kiosk/order/?codes=T100,T200").body();
        // The order page lists the packages from all three folders.
        assertTrue(order.contains("Family") && order.contains("Wallets") && order.contains("Photo Mug"));

        String select = TestSite.get("/kiosk/select/?codes=T100,T200&pcode=FAM").body();
        // The select page lists the chosen package's items by plucode.
        assertTrue(select.contains("plucode=\"8X10\"") && select.contains("plucode=\"5X7\""));
        // The marked T200_1.jpg comes before SHOW MORE, and the unmarked T100_1.jpg after it.
        assertTrue(select.indexOf("T200_1.jpg") < select.indexOf("SHOW MORE"));
        assertTrue(select.indexOf("T100_1.jpg") > select.indexOf("SHOW MORE"));

        // The Family package gets two photos, one per item. The next two calls add Wallets with
        // one photo and the mug product without any photo, all to the cart of T100,T200.
        TestSite.get("/kiosk/addtocart/?codes=T100,T200&pcode=FAM&ac=n&items="
                + items("8X10", "T100_1.jpg", "8x10 Print", "5X7", "T200_1.jpg", "5x7 Print"));
        TestSite.get("/kiosk/addtocart/?codes=T100,T200&pcode=WAL&ac=y&items=" + items("WAL8", "T100_2.jpg", "8 Wallets"));
        TestSite.get("/kiosk/addProductToCart/?codes=T100,T200&pcode=MUG&ac=y");

        String cart = TestSite.get("/kiosk/cart/?codes=T100,T200").body();
        assertTrue(cart.contains("Family") && cart.contains("8x10 Print") && cart.contains("Wallets") && cart.contains("Photo Mug"));
        // Cart thumbnails use the same images URL that search produced.
        assertTrue(cart.contains("src=\"/images/image/T100_1.jpg?filename=T100_1.jpg\""));
        // 42 is 25 for Family plus 5 for Wallets plus 12 for the mug.
        assertTrue(cart.contains(TestSite.money(42)));

        HttpResponse<String> receipt = TestSite.get("/kiosk/receipt/?codes=T100,T200");
        // The receipt asks the client to print it and then return to checkout for the same codes.
        assertEquals("Receipt", receipt.headers().firstValue("PhotoTouch-Plus-Print").get());
        assertEquals("/kiosk/checkout/?codes=T100,T200", receipt.headers().firstValue("PhotoTouch-Plus-Return").get());

        // The first code becomes the order number.
        assertTrue(TestSite.get("/kiosk/checkout/?codes=T100,T200").body().contains("Order Number: T100"));
        List<String> prints = folder("prints");
        // Three print jobs, one per chosen photo, each tagged with imgcode T100.
        assertEquals(3, prints.size());
        for (String photo : new String[] {"T100_1.jpg", "T200_1.jpg", "T100_2.jpg"}) {
            assertTrue(prints.stream().anyMatch(p -> p.contains("<imagepath>" + photo + "</imagepath>") && p.contains("<imgcode>T100</imgcode>")));
        }
        // The first job lists all three photos of the searched codes.
        assertTrue(prints.get(0).contains("<allimages><image>T100_1.jpg</image><image>T100_2.jpg</image><image>T200_1.jpg</image></allimages>"));
        List<String> fulfillment = folder("fulfillment");
        // The mug has no photo, so it goes to fulfillment as a single file without an imagepath.
        assertEquals(1, fulfillment.size());
        assertTrue(fulfillment.get(0).contains("<code>MUG1</code>") && !fulfillment.get(0).contains("imagepath"));
        // Checkout empties the cart.
        assertTrue(TestSite.get("/kiosk/cart/?codes=T100,T200").body().contains("Cart is Empty"));
    }

    @Test
    void deletePackageAndDeleteCart() throws Exception {
        TestSite.get("/kiosk/addtocart/?codes=T100&pcode=WAL&ac=y&items=" + items("WAL8", "T100_2.jpg", "8 Wallets"));
        String cart = TestSite.get("/kiosk/cart/?codes=T100").body();
        // The package id is cut out of the cart's DELETE link: it starts 10 characters after
        // packageid=, skipping that text, and ends where &codes=T100'">DELETE begins.
        String packageid = cart.substring(cart.indexOf("packageid=") + 10, cart.indexOf("&codes=T100'\">DELETE"));
        // Deleting answers with a page that leads back to the cart.
        assertTrue(TestSite.get("/kiosk/deletepackage/?packageid=" + packageid + "&codes=T100").body().contains("/kiosk/cart/?codes=T100"));
        assertTrue(TestSite.get("/kiosk/cart/?codes=T100").body().contains("Cart is Empty"));

        TestSite.get("/kiosk/addProductToCart/?codes=T100&pcode=MUG&ac=y");
        // deleteCart is reached even without a trailing slash, and it empties the cart.
        TestSite.get("/kiosk/deleteCart?codes=T100");
        assertTrue(TestSite.get("/kiosk/cart/?codes=T100").body().contains("Cart is Empty"));

        TestSite.write("kiosk/keep.xml", "<package/>");
        TestSite.get("/kiosk/deletepackage/?packageid=../../keep&codes=T100"); // only a package of the cart is deleted
        assertTrue(Files.exists(TestSite.BASE.resolve("kiosk/keep.xml")));
        // An item name that contains markup is added and then looked for in the cart.
        TestSite.get("/kiosk/addtocart/?codes=T100&pcode=WAL&ac=y&items=" + items("WAL8", "T100_2.jpg", "8 Wallets <small>"));
        // The cart shows the name escaped.
        assertTrue(TestSite.get("/kiosk/cart/?codes=T100").body().contains("8 Wallets &lt;small&gt;"));
        // Leaves the T100 cart empty for the other tests.
        TestSite.get("/kiosk/deleteCart?codes=T100");
    }
}
