/*
 * End-to-end tests of the digipass controller, run through TestSite's server. Saving renames a
 * ticket's photos in the search folder under a digipass code and writes one print job. The scan,
 * close and update pages answer with custom response headers or status codes for the client. The
 * photos are written once in start, and the save test changes them as it goes, so its later checks
 * depend on its earlier steps.
 */
package Site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Common.CDatabase;
import Common.TEPReg;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class DigipassTest {

    @BeforeAll
    static void start() throws Exception {
        // The photos get their own folder, set as searchfolder before the server starts. Each file
        // holds its own name, so a moved file can be traced back.
        TestSite.setting("searchfolder", TestSite.BASE.resolve("photos").toString());
        for (String photo : new String[] {"T1_a.jpg", "T1_b.jpg", "T2_a.jpg", "T2_c.jpg", "T3_d.jpg"}) {
            TestSite.write("photos/" + photo, photo);
        }
        TestSite.start();
    }

    @Test
    void saveMovesTheTicketsPhotosAndWritesOnePrintJob() throws Exception {
        String page = TestSite.get("/digipass/save/?tickets=T1,T2&digipass=DP9").body();
        // T1_a.jpg becomes DP9_a.jpg: the ticket prefix is replaced by the digipass code and the
        // rest of the name is kept.
        assertTrue(page.contains("Moved: T1_a.jpg to DP9_a.jpg") && page.contains("Moved: T2_c.jpg to DP9_c.jpg"));
        // Three files are moved: T1_a, T1_b and T2_c. T2_a stays because DP9_a already exists from
        // T1_a, as the two content checks below confirm.
        assertEquals(3, new File(TestSite.BASE.resolve("photos").toString()).list((dir, name) -> name.startsWith("DP9_")).length);
        // T3 was not requested, so its photo stays.
        assertTrue(Files.exists(TestSite.BASE.resolve("photos/T3_d.jpg")));
        assertEquals("T1_a.jpg", Files.readString(TestSite.BASE.resolve("photos/DP9_a.jpg")));
        assertEquals("T2_a.jpg", Files.readString(TestSite.BASE.resolve("photos/T2_a.jpg")));

        File[] prints = TestSite.BASE.resolve("prints").toFile().listFiles();
        // One print job is written for the whole save.
        assertEquals(1, prints.length);
        String job = Files.readString(prints[0].toPath());
        assertTrue(job.contains("<code>DIGIPASS</code>"));
        // The job lists the three moved images.
        assertTrue(job.contains("<allimages><image>DP9_a.jpg</image><image>DP9_b.jpg</image>") && job.contains("<image>DP9_c.jpg</image></allimages>"));

        // An unknown ticket saves no print file, so the prints folder still holds one job.
        assertTrue(!TestSite.get("/digipass/save/?tickets=T8&digipass=DP8").body().contains("Print file saved"));
        assertEquals(1, TestSite.BASE.resolve("prints").toFile().list().length);

        // A digipass code containing a path segment is refused with 400.
        assertEquals(400, TestSite.get("/digipass/save/?tickets=T3&digipass=../T3").statusCode()); // photos stay in the search folder
        assertTrue(Files.exists(TestSite.BASE.resolve("photos/T3_d.jpg")));
    }

    @Test
    void scanCloseAndUpdateForm() throws Exception {
        // Scan pages return the URL that the client opens after scanning, with [code] marking
        // where the scanned value goes.
        assertEquals("/registration/?code=[code]", TestSite.get("/digipass/scan/").headers().firstValue("PhotoTouch-Plus-Return").get());
        assertEquals("/registration/updateform/?code=[code]",
                TestSite.get("/digipass/scanupdate/").headers().firstValue("PhotoTouch-Plus-Return").get());
        assertEquals("yes", TestSite.get("/digipass/close/").headers().firstValue("PhotoTouch-Plus-Close").get());
        assertTrue(TestSite.get("/digipass/").body().contains("action=\"/digipass/save/\""));

        // An unknown code answers 444. After a registration with that code is inserted, the same
        // page answers 200.
        assertEquals(444, TestSite.get("/digipass/updateform/?code=NOSUCH").statusCode());
        TEPReg reg = new TEPReg();
        reg.code = "DIGI1";
        reg.email = "e@example.com";
        CDatabase.insertRegistration(reg);
        assertEquals(200, TestSite.get("/digipass/updateform/?code=DIGI1").statusCode());
    }
}
