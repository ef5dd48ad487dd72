/*
 * Starts the whole program once through Bamboo_2.main, over TestSite's temporary base folder and
 * on a port found free, then checks licence refusals, the database version, transit codes, session
 * and print job storage, upload queues and database restarts. All tests share that one database
 * and preference store, so rows one test adds stay visible to the others. The register helper
 * inserts a registration and keeps its id. The export helper asks CDatabase to dump the tables and
 * reads back the newest dump for one table.
 */
package Site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Bamboo.Bamboo_2;

import Common.CDatabase;
import Common.CFile;
import Common.CPrefs;
import Common.TEPImage;
import Common.TEPReg;
import Common.TEPRegOrder;
import Common.TEPSession;
import Common.TEPTicket;
import Common.TEPrintJobRecord;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.DefaultListModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class LicenceAndDatabaseTest {

    static Path base;

    // a first start of the program, no dbversion yet, on a free port
    @BeforeAll
    static void firstStart() throws Exception {
        // Touching TestSite runs its static block, which creates the temporary folder and sets the
        // bamboo.home property, so this line must come before the program starts.
        base = TestSite.BASE; // the temporary base folder, before Config reads it
        // Port 0 lets the system pick a free port; the socket closes at the end of the try block,
        // so the program can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            TestSite.port = free.getLocalPort();
        }
        // The port is stored as the serverport preference before main runs, so the program listens
        // where TestSite.get sends its requests.
        CPrefs.setStringPref("serverport", String.valueOf(TestSite.port));
        Bamboo_2.main(new String[0]);
        // Every live thread named "Database update" is joined, so the version check has finished
        // before any test reads dbversion; a thread that has already ended is not listed and needs
        // no wait.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Database update")) {
                thread.join();
            }
        }
    }

    static TEPReg register(String code, String email) {
        TEPReg reg = new TEPReg();
        reg.code = code;
        reg.email = email;
        reg.name = "Pat";
        // The returned id is stored on the registration, and tests take a positive id as a
        // successful insert.
        reg.regid = CDatabase.insertRegistration(reg);
        return reg;
    }

    static String export(String table) throws Exception {
        CDatabase.logDatabase();
        File[] files = base.resolve("exports").resolve(CFile.currentDateFolder()).toFile().listFiles();
        String newest = null;
        for (File file : files) {
            // The dash keeps one table's name from matching another's, so "Registration-" does not
            // match a "RegistrationOrders-" file. With >=, the last file listed wins when two have
            // the same time.
            if (file.getName().startsWith(table + "-") && (newest == null || file.lastModified() >= new File(newest).lastModified())) {
                newest = file.getPath();
            }
        }
        return Files.readString(new File(newest).toPath());
    }

    @Test
    void searchAndTransitNeedALicence() throws Exception {
        // With no licence set up, the site answers 401 to search and to each transit page.
        assertEquals(401, TestSite.get("/search/?search=X").statusCode());
        assertEquals(401, TestSite.get("/transit/about/").statusCode());
        assertEquals(401, TestSite.get("/transit/create/?ids=T1,T2").statusCode());
    }

    @Test
    void firstStartEndsWithTheTablesAtVersion350() {
        assertEquals("3.5.0", CPrefs.getStringPref("dbversion"));
        assertTrue(new File(base.resolve("database").toFile(), "BambooDB").isDirectory());
        assertTrue(register("FIRST1", "first@example.com").regid > 0);
    }

    @Test
    void aStartThatFailedIsTriedAgain() throws Exception {
        CDatabase.stopDB(); // Derby is shut down and its driver gone: the next start fails
        // With the database down, the lookup returns a registration whose code is null, not an
        // exception.
        assertNull(CDatabase.getRegistration("FIRST1").code);
        // Creating an instance registers Derby's embedded driver again, so the insert below can
        // start the database on a second try.
        Class.forName("org.apache.derby.jdbc.EmbeddedDriver").getDeclaredConstructor().newInstance();
        assertTrue(register("AGAIN1", "again@example.com").regid > 0);
    }

    @Test
    void transitCodesGroupTickets() {
        // While the start code is the "Not Set!" placeholder, no transit code is made.
        CPrefs.setStringPref("transitstartcode", "Not Set!");
        assertNull(CDatabase.createCode("T1,T2"));
        CPrefs.setStringPref("transitstartcode", "BMB");
        String code = CDatabase.createCode("T1,T2");
        // A code is the start code followed by six capital letters or digits, so BMB gives nine
        // characters.
        assertTrue(code.matches("BMB[A-Z0-9]{6}"));
        assertEquals(List.of("T1", "T2"), List.of(CDatabase.searchCode(code).toArray()));
        assertEquals(List.of(code), List.of(CDatabase.searchId("T2").toArray()));
        // Adding T2 again with T3 leaves three tickets, not four, so an id already in the group is
        // not added twice.
        assertTrue(CDatabase.addIdsToCode(code, new String[] {"T2", "T3"}));
        assertEquals(3, CDatabase.searchCode(code).size());
        assertFalse(CDatabase.addIdsToCode("NOSUCHCODE", new String[] {"T4"}));
        assertTrue(CDatabase.searchCode("NOSUCHCODE").isEmpty());
    }

    @Test
    void captureSessionsAndPrintJobsAreSavedAndExported() throws Exception {
        TEPSession ts = new TEPSession();
        ts.sessionid = "S100";
        ts.starttime = "2026-12-10 10:00:00";
        ts.endtime = "2026-12-10 10:05:00";
        ts.photographer = "Sam";
        ts.tickets = new DefaultListModel<TEPTicket>();
        TEPTicket tt = new TEPTicket();
        tt.ticketnumber = "T100";
        tt.images = new DefaultListModel<TEPImage>();
        for (String name : new String[] {"T100_1.jpg", "T100_2.jpg"}) {
            TEPImage ti = new TEPImage();
            ti.filename = name;
            ti.capturetime = "2026-12-10 10:01:00";
            tt.images.addElement(ti);
        }
        ts.tickets.addElement(tt);
        CDatabase.insertSession(ts);
        // Times come back with a ".0" fraction. 300 is the seconds between a start and an end five
        // minutes apart, and 2 is the number of images.
        assertTrue(export("CaptureSessions").contains(",S100,2026-12-10 10:00:00.0,2026-12-10 10:05:00.0,2026-12-10,null,Sam,null,null,300,2"));
        String images = export("CaptureImages");
        assertTrue(images.contains("T100_1.jpg") && images.contains("T100_2.jpg"));
        // Deleting the session also removes its images, as the CaptureImages check below shows.
        CDatabase.deleteSession(ts);
        assertFalse(export("CaptureSessions").contains("S100"));
        assertFalse(export("CaptureImages").contains("T100_1.jpg"));

        TEPrintJobRecord pjr = new TEPrintJobRecord();
        pjr.printid = "PJ1";
        pjr.printtime = "2026-12-10 11:00:00";
        pjr.ticketnumber = "T100";
        pjr.sheets = "2";
        CDatabase.insertPrintSession(pjr);
        assertTrue(export("PrintJobs").contains(",PJ1,2026-12-10 11:00:00.0,null,T100,null,null,null,2"));
        CDatabase.deletePrintSession("PJ1");
        assertFalse(export("PrintJobs").contains("PJ1"));
    }

    @Test
    void uploadQueuesNotesRestartAndDelete() throws Exception {
        TEPReg reg = register("QUEUE1", "queue@example.com");
        assertEquals(reg.regid, CDatabase.getEmailToUpload().regid);
        assertEquals(0, CDatabase.getPhoneToUpload().regid); // texts are off: the phone counts as sent
        CDatabase.updateEmailUploaded(reg.regid, true);
        assertTrue(CDatabase.getEmailToUpload().regid != reg.regid);
        // resendEmail puts a sent registration back at the front of the email queue.
        CDatabase.resendEmail(reg.regid);
        assertEquals(reg.regid, CDatabase.getEmailToUpload().regid);
        CDatabase.updateEmailUploaded(reg.regid, true);

        // The loop keeps failing the upload until the registration is no longer offered; the bound
        // of 50 stops the test if it is offered forever.
        for (int i = 0; CDatabase.getUserDataToUpload().regid == reg.regid; i++) { // each failed upload is an attempt
            assertTrue(i < 50);
            CDatabase.updateUserDataUploaded(reg.regid, false);
        }
        CDatabase.resetAttempts();
        assertEquals(reg.regid, CDatabase.getUserDataToUpload().regid);

        TEPReg download = new TEPReg();
        download.code = "DD1";
        download.email = "a@example.com;b@example.com";
        // An address list split by semicolons is stored as one registration row for each address,
        // each with code DD1.
        CDatabase.insertDigitalDownloadEmail(download);
        String registrations = export("Registration");
        assertTrue(registrations.contains(",DD1,a@example.com,") && registrations.contains(",DD1,b@example.com,"));

        TEPRegOrder tro = new TEPRegOrder();
        tro.regid = reg.regid;
        CDatabase.insertRegistrationOrder(tro);
        CDatabase.addRegOrderNotes(reg.regid, "Wants prints by Friday");
        // The notes are read after a restart, so they must have been written to the database and
        // not only held in memory.
        CDatabase.restartDB();
        assertEquals("Wants prints by Friday", CDatabase.getRegistrationOrder(reg.regid).notes);

        // After deleteDB the earlier registration is gone, and the next insert succeeds on a new,
        // empty database.
        CDatabase.deleteDB();
        assertNull(CDatabase.getRegistration("QUEUE1").code);
        assertTrue(register("AFTER1", "after@example.com").regid > 0);
    }
}
