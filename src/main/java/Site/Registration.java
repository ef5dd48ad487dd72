/*
 * Builds the registration form page from the registrationform.html template and keeps a CSV copy
 * of each registration. getRegForm fills the template's ###key### placeholders through
 * SiteWorker.replaceContent. It uses escaped registration and order values, plus controls chosen
 * by its flags. saveRegistrationToCSV appends one quoted line per call to a file in the exports
 * folder, and creates that folder when needed.
 */
package Site;

import Bamboo.Config;

import Common.CLog;
import Common.CSource;
import Common.TEPReg;
import Common.TEPRegOrder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Registration
{
    public static String getRegForm(TEPReg reg, boolean scan, boolean update, boolean manualcode)
    {
        // This shorter form always uses the Registration title, because neworder is false.
        return getRegForm(reg, scan, update, manualcode, false);
    }

    // the registration form, filled from reg (and reg.tro when editing an order)
    public static String getRegForm(TEPReg reg, boolean scan, boolean update, boolean manualcode, boolean neworder)
    {
        String data = CSource.getSiteSource("registrationform.html");
        // A null code becomes empty, so the code input's value attribute is never the text null.
        String code = reg.code == null ? "" : CSource.escapeHTML(reg.code);
        // manualcode shows an editable Code field. Otherwise the code still travels with the form
        // as a hidden input, so a submitted form always carries a code field.
        if (manualcode)
            data = SiteWorker.replaceContent("codefield", "<div class=\"formrow\"><div class=\"formlabel\">Code:</div><div class=\"formfield\"><input type=\"text\" class=\"textField\" name=\"code\" value=\"" + code + "\"></div></div>", data);
        else
            data = SiteWorker.replaceContent("codefield", "<input type=\"hidden\" name=\"code\" value=\"" + code + "\">", data);

        // Each flag only swaps text: neworder sets the title, update sets the submit label, and
        // scan adds a button that goes to /registrationorders/scan/.
        data = SiteWorker.replaceContent("formtitle", neworder ? "New Order" : "Registration", data);
        data = SiteWorker.replaceContent("submitlabel", update ? "UPDATE" : "SAVE", data);
        data = SiteWorker.replaceContent("scanbutton", scan ? "<button type=\"button\" class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/scan/'\">SCAN</button>" : "", data);

        // Every text value goes through CSource.escapeHTML before it enters the template.
        data = SiteWorker.replaceContent("email", CSource.escapeHTML(reg.email), data);
        data = SiteWorker.replaceContent("firstname", CSource.escapeHTML(reg.name), data);
        data = SiteWorker.replaceContent("lastname", CSource.escapeHTML(reg.lastname), data);
        data = SiteWorker.replaceContent("phone", CSource.escapeHTML(reg.phone), data);
        data = SiteWorker.replaceContent("postalcode", CSource.escapeHTML(reg.postalcode), data);
        // optin supplies either the checkbox's checked attribute or nothing.
        data = SiteWorker.replaceContent("optin", reg.optin ? "checked" : "", data);
        data = SiteWorker.replaceContent("streetaddress", CSource.escapeHTML(reg.streetAddress), data);
        data = SiteWorker.replaceContent("dateofbirth", CSource.escapeHTML(reg.dateOfBirth), data);
        data = SiteWorker.replaceContent("agerange", CSource.escapeHTML(reg.ageRange), data);
        data = SiteWorker.replaceContent("partysize", CSource.escapeHTML(reg.partySize), data);
        data = SiteWorker.replaceContent("childname", CSource.escapeHTML(reg.childName), data);

        // Without an attached order, an empty TEPRegOrder is used so that the three order
        // placeholders still reach replaceContent.
        TEPRegOrder tro = reg.tro == null ? new TEPRegOrder() : reg.tro;
        data = SiteWorker.replaceContent("orderedpackages", CSource.escapeHTML(tro.packagesString), data);
        data = SiteWorker.replaceContent("orderedaddons", CSource.escapeHTML(tro.addonsString), data);
        data = SiteWorker.replaceContent("ordertext", CSource.escapeHTML(tro.ordertext), data);
        return data;
    }

    // a copy of each registration outside the database: one CSV line in exports/registrations.csv
    public static void saveRegistrationToCSV(TEPReg reg)
    {
        // The columns are: the save time in local time as yyyy-MM-dd HH:mm:ss, code, email, first
        // and last name, phone, postal code, opt-in as true or false, street address, date of
        // birth, age range, party size and child name.
        String[] fields = {new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), reg.code, reg.email, reg.name, reg.lastname,
            reg.phone, reg.postalcode, String.valueOf(reg.optin), reg.streetAddress, reg.dateOfBirth, reg.ageRange, reg.partySize, reg.childName};
        String line = "";
        for (String field : fields)
            line += (line.length() > 0 ? "," : "") + "\"" + (field == null ? "" : field.replace("\"", "\"\"")) + "\"";

        try
        {
            // mkdirs creates the exports folder on first use. Its result is not checked, so a
            // failure shows up as the write's IOException.
            new File(Config.DEFAULT_DATABASE_EXPORTS).mkdirs();
            // The path is the exports setting joined to the file name by plain concatenation, so
            // that setting must end with a separator. CREATE with APPEND adds one CRLF-ended line
            // and makes the file on the first call.
            Files.write(Paths.get(Config.DEFAULT_DATABASE_EXPORTS + "registrations.csv"), (line + "\r\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (IOException e)
        {
            // A failed write is only logged; the caller is not told.
            CLog.logStackTrace(e);
        }
    }
}
