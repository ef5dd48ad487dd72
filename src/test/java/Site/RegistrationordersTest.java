package Site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Common.CDatabase;
import Common.TEPReg;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class RegistrationordersTest {

    @BeforeAll
    static void start() throws Exception {
        TestSite.write("regpackages.csv", "# group,code,price,title\n"
                + "Portraits,P1,29.99,Portrait Package\n"
                + "Portraits,P2,49.99,Family Package\n"
                + "_addons,A1,5.00,Extra Print\n");
        TestSite.start();
    }

    private static String save(String returnloc, String firstname, String lastname, String email) throws Exception {
        HttpResponse<String> saved = TestSite.post("/registrationorders/save/?returnloc=" + returnloc,
                "code", "", "firstname", firstname, "lastname", lastname, "email", email, "phone", "5551234",
                "postalcode", "12345", "optin", "yes", "streetaddress", "1 Main St", "dateofbirth", "", "agerange", "",
                "partysize", "3", "childname", "Kid", "orderedpackages", "P1", "orderedaddons", "A1", "ordertext", "Happy");
        assertEquals(200, saved.statusCode());
        return saved.body();
    }

    private static String code(String page) {
        Matcher m = Pattern.compile("code=([A-Z0-9]{8})").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }

    @Test
    void newOrderFormShowsGroupsPackagesAndAddons() throws Exception {
        String form = TestSite.get("/registrationorders/?returnloc=photostationlist").body();
        assertTrue(form.contains("action=\"/registrationorders/save/?returnloc=photostationlist\""));
        assertTrue(form.contains("showPackages(\"Portraits_group\")"));
        assertTrue(form.contains("id=\"P2_button\""));
        assertTrue(form.contains("<div id=\"addons\"><div class=\"formrow\"><div class=\"packageButton\" id=\"A1_button\""));
        assertTrue(form.contains("name=\"orderedpackages\""));
        assertTrue(form.contains("window.location='/registrationorders/photostationlist'"));
        assertFalse(form.contains("###"));
    }

    @Test
    void photoStationToPointOfSale() throws Exception {
        String confirm = save("%20", "Ann", "Smith", "ann@example.com");
        assertTrue(confirm.contains("Ann Smith"));
        assertTrue(confirm.contains("Portrait Package</div><div class=\"formfieldvalue formborder\">" + TestSite.money(29.99)));
        assertTrue(confirm.contains("Extra Print"));
        assertTrue(confirm.contains(TestSite.money(34.99)));
        assertTrue(Files.readString(TestSite.BASE.resolve("exports/registrations.csv")).contains("\"Ann\",\"Smith\""));

        String redirect = save("photostationlist", "Bob", "Jones", "bob@example.com");
        String bob = code(redirect);
        assertTrue(redirect.contains("/registrationorders/photostationconfirm/?code=" + bob));

        assertTrue(TestSite.get("/registrationorders/photostationlist/").body().contains("Bob Jones (bob@example.com)"));
        assertTrue(TestSite.get("/registrationorders/searchphotolist/?searchfield=jones").body().contains("Bob (bob@example.com)"));
        assertTrue(TestSite.get("/registrationorders/searchposlistlong/?searchfield=nobody").body().contains("No Results Found"));
        assertTrue(TestSite.get("/registrationorders/photostationconfirm/?code=" + bob).body().contains("Portrait Package"));

        HttpResponse<String> done = TestSite.get("/registrationorders/photostationdata/?code=" + bob);
        assertEquals(bob, done.headers().firstValue("PhotoTouch-Plus-Code").get());
        assertEquals("Bob Jones", done.headers().firstValue("PhotoTouch-Plus-Name").get());
        assertEquals("P1", done.headers().firstValue("PhotoTouch-Plus-Packages").get());
        assertEquals(1, CDatabase.getRegistrationOrder(CDatabase.getRegistration(bob).regid).orderstatus);
        assertFalse(TestSite.get("/registrationorders/photostationlist/").body().contains("Bob Jones"));
        assertTrue(TestSite.get("/registrationorders/poslist/").body().contains("Bob Jones"));

        TestSite.get("/registrationorders/posdata/?code=" + bob);
        assertEquals(2, CDatabase.getRegistrationOrder(CDatabase.getRegistration(bob).regid).orderstatus);

        TestSite.get("/registrationorders/cancel/?code=" + bob);
        assertEquals(9, CDatabase.getRegistrationOrder(CDatabase.getRegistration(bob).regid).orderstatus);
    }

    @Test
    void whatCustomersTypeIsShownAsText() throws Exception {
        String confirm = save("%20", "Dee", "O'Neil", "Dee <dee@example.com>");
        assertTrue(confirm.contains("Dee O&#39;Neil") && confirm.contains("Dee &lt;dee@example.com&gt;"));
        assertTrue(TestSite.get("/registrationorders/photostationlist/").body().contains("Dee O&#39;Neil (Dee &lt;dee@example.com&gt;)"));
        String dee = CDatabase.searchRegs("O'Neil").get(0).code;
        assertTrue(TestSite.get("/registrationorders/posconfirm/?code=" + dee).body().contains("Dee &lt;dee@example.com&gt;"));
        String form = TestSite.get("/registrationorders/editregorder/?code=" + dee).body();
        assertTrue(form.contains("value=\"O&#39;Neil\"") && form.contains("value=\"Dee &lt;dee@example.com&gt;\""));

        for (String list : new String[] {"searchphotolist", "searchposlist"}) {
            assertTrue(TestSite.get("/registrationorders/" + list + "/?searchfield=O%27Neil").body().contains("searchfield=O\\u0027Neil'"), list);
        }
        assertTrue(TestSite.get("/registrationorders/?returnloc=pos%22").body().contains("action=\"/registrationorders/save/?returnloc=pos&quot;\""));
    }

    @Test
    void editShowsTheOrderAndUpdateSavesIt() throws Exception {
        String cara = code(save("poslist", "Cara", "Lee", "cara@example.com"));
        String form = TestSite.get("/registrationorders/editregorder/?code=" + cara + "&confloc=pos").body();
        assertTrue(form.contains("action=\"/registrationorders/updateregorder/?confloc=pos\""));
        assertTrue(form.contains("value=\"Cara\""));
        assertTrue(form.contains("name=\"orderedaddons\" id=\"orderedaddons\" value=\"A1\""));
        assertTrue(form.contains("selectPackage(\"P1\")"));

        String updated = TestSite.post("/registrationorders/updateregorder/?confloc=pos", "code", cara, "firstname", "Cara",
                "lastname", "Lee-Park", "email", "cara@example.com", "orderedpackages", "P1,P2", "orderedaddons", "",
                "ordertext", "").body();
        assertTrue(updated.contains("/registrationorders/posconfirm/?code=" + cara));
        TEPReg reg = CDatabase.getRegistration(cara);
        assertEquals("Lee-Park", reg.lastname);
        assertEquals("P1,P2", CDatabase.getRegistrationOrder(reg.regid).packagesString);
        String confirm = TestSite.get("/registrationorders/posconfirm/?code=" + cara).body();
        assertTrue(confirm.contains("Family Package"));
        assertTrue(confirm.contains(TestSite.money(79.98)));
    }
}
