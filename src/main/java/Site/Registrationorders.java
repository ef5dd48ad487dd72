/*
 * Serves the /registrationorders pages that list, search, create, edit, confirm and cancel
 * registrations and their photo package orders. go picks a case from the path action. Each page
 * starts from a header template, appends further templates, and fills named placeholders with HTML
 * from the private display helpers, which read CDatabase. New orders are inserted with status 0
 * and appear in the list built from recentRegOrders(0). Confirming at the photostation sets 1,
 * which feeds the POS list built from recentRegOrders(1). Confirming at POS sets 2, and cancelling
 * sets 9.
 */
package Site;

import Bamboo.Bamboo_2;

import Common.CDatabase;
import Common.CJson;
import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;
import Common.CRegPackage;
import Common.CSource;
import Common.TEPReg;
import Common.TEPRegAddon;
import Common.TEPRegGroupProduct;
import Common.TEPRegOrder;
import Common.TEPRegPackage;

import java.text.NumberFormat;

import javax.swing.DefaultListModel;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

/**
 * Every member is static, so requests share only the formatter field.
 */
public class Registrationorders {

    /**
     * Currency formatter for the JVM default locale, used for every price on these pages; under a
     * US locale 12.5 prints as $12.50.
     */
    static NumberFormat formatter = NumberFormat.getCurrencyInstance();

    /**
     * Handles one request. The action is the path segment that CNetwork.getAction returns,
     * lowercased, or "default" when there is none. Each case writes the whole response itself:
     * scan and scanreturn return early, and the others break out of the switch.
     */
    public static void go(Request request, Response response) {
        String data = null;
        String action = CNetwork.getAction(request.getPath());

        String scanheader = CNetwork.getHeader(request, "PhotoTouch-Scan");
        String useragent = CNetwork.getHeader(request, "User-agent");

        // Scan mode turns on when the PhotoTouch-Scan header equals "yes" in any case. A missing
        // header counts as off rather than throwing.
        boolean scan = (scanheader == null) ? false : scanheader.equalsIgnoreCase("yes");
        boolean ua = (useragent == null) ? false : useragent.contains("PTBrowser");
        // Same effect as scan = scan || ua: a user agent containing PTBrowser turns scan mode on
        // even without the header. The flag is only passed on to the registration form builders.
        if (!scan && ua) scan = ua;

        if (action == null) {
            action = "default";
        }

        action = action.toLowerCase();

        // Every page below starts from the registration header template; scan and scanreturn drop
        // it and start from header.html instead.
        data = CSource.getSiteSource("regheader.html");

        switch (action) {
            // Sends the header template alone, with no footer.
            case "fastpass":
                CNetwork.send(response, data, 200);
                break;
            // Lists recent orders with status 0 and appends a setRefresh call naming this same
            // path, so the page keeps reloading itself.
            case "photostationlist":
                data += CSource.getSiteSource("photostationlist.html");
                // The replacement runs after the template is appended, so the reglistcontent
                // placeholder it targets is already in data.
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListRegs(), data);
                data += "<script type=\"text/javascript\" language=\"javascript\">setRefresh(\"/registrationorders/photostationlist/\",10000)</script>";
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            // Quick search for the photostation screen; the raw searchfield query value goes to
            // CDatabase.searchRegs.
            case "searchphotolist":
                data += CSource.getSiteSource("photostationlist.html");
                String srchqry = CNetwork.getQuery("searchfield", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListSearch(srchqry), data);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            // Target of the FIND MORE button on the quick search; it calls searchRegs with an
            // extra argument of 90.
            case "searchphotolistlong":
                data += CSource.getSiteSource("photostationlist.html");
                String lsrchqry = CNetwork.getQuery("searchfield", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListSearchLong(lsrchqry), data);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            // Shows one registration's details with CONFIRM and EDIT buttons. The code from the
            // query is HTML-escaped before it fills the regcode placeholder.
            case "photostationconfirm":
                data += CSource.getSiteSource("photostationconfirm.html");
                String regcode = CNetwork.getQuery("code", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListConfirm(regcode), data);
                data = SiteWorker.replaceContent("regcode", CSource.escapeHTML(regcode), data);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            // Reached from the CONFIRM button. Renders the same details without CONFIRM or EDIT,
            // sets the order's status to 1, and sends the page through sendRegistration along with
            // the registration and its order.
            case "photostationdata":
                String dcode = CNetwork.getQuery("code", request);
                // The order is found through trr.regid, not through the code; regid is what links
                // a registration to its order row.
                TEPReg trr = CDatabase.getRegistration(dcode);
                TEPRegOrder tror = CDatabase.getRegistrationOrder(trr.regid);
                // Packages are loaded into the order before sendRegistration receives it.
                tror.populatePackages();

                // The page is built before the status change, and displayPhotoListConfirm reads
                // the registration and order again from the database.
                data += CSource.getSiteSource("photostationconfirm.html");
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListConfirm(dcode, true), data);
                data = SiteWorker.replaceContent("regcode", CSource.escapeHTML(dcode), data);

                // Status 1 is the value displayPOSListRegs asks recentRegOrders for, so the order
                // moves on to the POS list.
                CDatabase.updateRegOrderStatus(trr.code, 1);

                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.sendRegistration(response, data, trr, tror, "text/html", 200);
                break;
            // Opens the registration form filled from an existing record; that form posts to
            // updateregorder.
            case "editregorder":
                editRegOrder(request, response, data, scan);
                break;
            // Saves an edited registration by its code. The fields come from multipart parts,
            // while confloc comes from the query string that the edit form's action URL carries.
            case "updateregorder":
                try {
                    TEPReg reg = new TEPReg();
                    String uconfloc = CNetwork.getQuery("confloc", request);

                    reg.code = CNetwork.getPart("code", request);
                    reg.email = CNetwork.getPart("email", request);
                    // The firstname part is used only when it is longer than one character. An
                    // empty or one-letter value such as "J" falls back to the name part.
                    reg.name = (CNetwork.getPart("firstname", request).length() > 1) ? CNetwork.getPart("firstname", request) : CNetwork.getPart("name", request);
                    reg.lastname = CNetwork.getPart("lastname", request);
                    reg.phone = CNetwork.getPart("phone", request);
                    reg.postalcode = CNetwork.getPart("postalcode", request);
                    // Opt-in is true only when the part is present and equals "yes" in any case;
                    // any other value, or no part, stores false.
                    reg.optin = (CNetwork.getPart("optin", request) != null && CNetwork.getPart("optin", request).equalsIgnoreCase("yes"));
                    reg.streetAddress = CNetwork.getPart("streetaddress", request);
                    reg.dateOfBirth = CNetwork.getPart("dateofbirth", request);
                    reg.ageRange = CNetwork.getPart("agerange", request);
                    reg.partySize = CNetwork.getPart("partysize", request);
                    reg.childName = CNetwork.getPart("childname", request);


                    // The edited data goes to the CSV store first, then the database row is
                    // updated.
                    Registration.saveRegistrationToCSV(reg);
                    CDatabase.updateRegistration(reg);
                    // The registration is read again by code to get its regid, because the posted
                    // form carries only the code and the order row is keyed by regid.
                    int updateregid = CDatabase.getRegistration(reg.code).regid;

                    // The new order object carries only regid, packages, addons and order text;
                    // status and totals are not set here.
                    TEPRegOrder tro = new TEPRegOrder();
                    tro.regid = updateregid;
                    tro.packagesString = CNetwork.getPart("orderedpackages", request);
                    tro.addonsString = CNetwork.getPart("orderedaddons", request);
                    tro.ordertext = CNetwork.getPart("ordertext", request);

                    CDatabase.updateRegistrationOrder(tro);

                    // A confloc longer than one character chooses the redirect target:
                    // photostation and pos go to the matching confirm page. The confirmation
                    // markup below is appended in every case.
                    if (uconfloc != null && uconfloc.length() > 1) {
                        if (uconfloc.equalsIgnoreCase("photostation")) {
                            data += SiteWorker.redirect("/registrationorders/photostationconfirm/?code=" + reg.code, 10);
                        } else if (uconfloc.equalsIgnoreCase("pos")) {
                            data += SiteWorker.redirect("/registrationorders/posconfirm/?code=" + reg.code, 10);
                        }
                    }

                    data += CSource.getSiteSource("regorderconfirm.html");
                    data = SiteWorker.replaceContent("reglistcontent", displayRegOrderConfirmation(reg, tro), data);
                    data = SiteWorker.replaceContent("regcode", CSource.escapeHTML(reg.code), data);
                } catch (Exception ex) {
                    CLog.log(ex.toString());
                    CLog.logStackTrace(ex);
                    data += "<div class=\"formbox\">\n    <div class=\"formrow\">\n        <div class=\"formtitle\">\n            There was an error saving your registration data.  Please try again.\n        </div>\n    </div></div><br>";
                    data += SiteWorker.redirect("/registrationorders", 5000);
                }
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            // POS counterpart of photostationlist. It lists orders from recentRegOrders(1) and
            // refreshes itself through setRefresh.
            case "poslist":
                data += CSource.getSiteSource("poslist.html");
                data = SiteWorker.replaceContent("reglistcontent", displayPOSListRegs(), data);
                data += "<script type=\"text/javascript\" language=\"javascript\">setRefresh(\"/registrationorders/poslist/\",10000)</script>";
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            // POS quick search; its results link to posconfirm.
            case "searchposlist":
                data += CSource.getSiteSource("poslist.html");
                String posqry = CNetwork.getQuery("searchfield", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPOSListSearch(posqry), data);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            // POS target of FIND MORE, using the searchRegs call with 90.
            case "searchposlistlong":
                data += CSource.getSiteSource("poslist.html");
                String lposqry = CNetwork.getQuery("searchfield", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPOSListSearchLong(lposqry), data);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            // POS details page, built into the poslist template. Unlike the photostation case, no
            // regcode placeholder is filled.
            case "posconfirm":
                data += CSource.getSiteSource("poslist.html");
                String pregcode = CNetwork.getQuery("code", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPOSListConfirm(pregcode), data);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            // Reached from the POS CONFIRM button. Renders the details with only CANCEL, sets
            // status 2, and sends the page through sendRegistration with the registration and its
            // order.
            case "posdata":
                String pcode = CNetwork.getQuery("code", request);
                TEPReg trrp = CDatabase.getRegistration(pcode);
                TEPRegOrder trop = CDatabase.getRegistrationOrder(trrp.regid);
                trop.populatePackages();

                data += CSource.getSiteSource("poslist.html");
                data = SiteWorker.replaceContent("reglistcontent", displayPOSListConfirm(pcode, true), data);

                // Status 2 is neither 0 nor 1, so the order leaves both lists built from
                // recentRegOrders.
                CDatabase.updateRegOrderStatus(trrp.code, 2);

                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.sendRegistration(response, data, trrp, trop, "text/html", 200);
                break;
            // Creates a new registration and order from the posted form.
            case "save":
                goSave(request, response, data);
                break;
            // Fixed success notice that redirects back to the start page.
            case "confirmsave":
                data += "<div class=\"formbox\">\n    <div class=\"formrow\">\n        <div class=\"formtitle\">\n            Registration Saved!\n        </div>\n    </div></div><br>";
                data += SiteWorker.redirect("/registrationorders", 5000);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            // Sets status 9 on the order for the code in the query and shows a notice. The two
            // lists ask only for 0 and 1, so a cancelled order drops out of both.
            case "cancel":
                String code = CNetwork.getQuery("code",request);
                CDatabase.updateRegOrderStatus(code, 9);
                                
                data += "<div class=\"formbox\">\n    <div class=\"formrow\">\n        <div class=\"formtitle\">\n            Registration Cancelled!\n        </div>\n    </div></div><br>";
                data += SiteWorker.redirect("/registrationorders", 5000);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            // Sends the add-note form template between the header and the footer.
            case "addnote":
                data += CSource.getSiteSource("addnoteform.html");
                
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200); 
                break;
            
            // Starts a scan. header.html replaces the registration header, and the return URL
            // handed to sendScan keeps a literal [code] placeholder in its d parameter.
            case "scan":
                data = CSource.getSiteSource("header.html");
                data += CSource.getSiteSource("scan.html");
                String returnURL = "/registrationorders/scanreturn/?d=[code]";
                CNetwork.sendScan(response, data, returnURL, "text/html", 200);
                return;
                
            // Return from a scan. The d query value is looked up through CNetwork.FastPassRequest,
            // and the JSON reply becomes a new registration plus an order marked as FastPass.
            case "scanreturn":
                TEPReg nreg = new TEPReg();
                data = CSource.getSiteSource("header.html");
                CLog.log("Scanned Data: " + CNetwork.getQuery("d", request));
                String rawFPResponse = "", barcodeRaw = "", customerRaw = "";

                try {
                    rawFPResponse = CNetwork.FastPassRequest(CNetwork.getQuery("d", request));
                    // Only a reply whose status field equals "completed" in any case goes on. Any
                    // other status ends the request with a 404 error page that names the status.
                    String orderstatus = CJson.parseJsonString(rawFPResponse, "status");
                    
                    if(!orderstatus.equalsIgnoreCase("completed")) {
                        String rsperr = "Order Status Error (Status: " + orderstatus + ")";
                        ErrorPage.go(404, request, response, rsperr);
                        return;
                    }
                    
                    // barcode and customer hold nested JSON objects; their text is parsed again
                    // below for individual fields.
                    barcodeRaw = CJson.parseJsonString(rawFPResponse, "barcode");
                    customerRaw = CJson.parseJsonString(rawFPResponse, "customer");
                } catch (Exception e) {
                    CLog.log("Error getting FastPass Data for: " + CNetwork.getQuery("d", request));
                    ErrorPage.go(500, request, response, "Unable to obtain FastPass data");
                    return;
                }

                // The barcode's text field becomes the registration code, so the confirm links
                // below use it.
                nreg.code = CJson.parseJsonString(barcodeRaw, "text");
                nreg.email = CJson.parseJsonString(customerRaw, "email");
                nreg.name = CJson.parseJsonString(customerRaw, "first_name");
                nreg.lastname = CJson.parseJsonString(customerRaw, "last_name");
                nreg.phone = CJson.parseJsonString(customerRaw, "phone_number");
                Registration.saveRegistrationToCSV(nreg);
                // insertRegistration returns the new regid, which keys the order row inserted
                // below.
                int newregid = CDatabase.insertRegistration(nreg);

                TEPRegOrder tro = new TEPRegOrder();

                tro.regid = newregid;
                // Only the code read from the packages array text is stored as packagesString;
                // addonsString is left empty.
                String packagestext = CJson.parseJsonArray(rawFPResponse, "packages");
                String plucode = CJson.parseJsonString(packagestext, "code");
                tro.packagesString = plucode;
                tro.addonsString = "";
                // The amounts arrive as JSON strings and are parsed to double. total takes
                // register_total, which the details pages show as Total Paid because fastpass is
                // set.
                tro.subtotal = Double.parseDouble(CJson.parseJsonString(rawFPResponse, "subtotal"));
                tro.tax = Double.parseDouble(CJson.parseJsonString(rawFPResponse, "tax"));
                tro.total = Double.parseDouble(CJson.parseJsonString(rawFPResponse, "register_total"));

                // Status 0, as for orders saved from the form, so this order enters the
                // photostation list.
                tro.orderstatus = 0;
                tro.fastpass = true;

                CDatabase.insertRegistrationOrder(tro);

                CLog.log("RegistrationOrder inserted for code: " + nreg.code);

                // returnloc chooses which confirm page to redirect to. When it matches neither
                // list, the confirmation is rendered on this page.
                String saveloc = CNetwork.getQuery("returnloc", request);

                if (saveloc != null) {
                    if (saveloc.equalsIgnoreCase("photostationlist")) {
                        data += SiteWorker.redirect("/registrationorders/photostationconfirm/?code=" + nreg.code, 100);
                        data += CSource.getFooter(Bamboo_2.networkOnline);
                        CNetwork.send(response, data, 200);
                        return;
                    } else if (saveloc.equalsIgnoreCase("poslist")) {
                        data += SiteWorker.redirect("/registrationorders/posconfirm/?code=" + nreg.code, 100);
                        data += CSource.getFooter(Bamboo_2.networkOnline);
                        CNetwork.send(response, data, 200);
                        return;
                    }
                }

                // Unlike the other cases, this page is sent without the footer.
                data += CSource.getSiteSource("regorderconfirm.html");
                data = SiteWorker.replaceContent("reglistcontent", displayRegOrderConfirmation(nreg, tro), data);
                data = SiteWorker.replaceContent("regcode", CSource.escapeHTML(nreg.code), data);
                CNetwork.send(response, data, 200);
                return;
            // Blank form for a new registration. When returnloc is missing it becomes a single
            // space, so the string can be embedded and switched on without a null check. The form
            // posts to save with returnloc in the action URL.
            default:

                TEPReg reg = new TEPReg();
                String returnloc = CNetwork.getQuery("returnloc",request);
                if(returnloc == null) returnloc = " ";
                // One catalog load feeds the group, package and addon buttons, so all three come
                // from the same list.
                DefaultListModel<TEPRegGroupProduct> regGroupProductList = CRegPackage.getRegGroupProductContents();

                // Five-argument form builder. It receives the manualcode preference, the same
                // preference goSave checks to decide whether the posted code is used.
                data += Registration.getRegForm(reg, scan, false, CPrefs.getBooleanPref("manualcode"), true);
                data = SiteWorker.replaceContent("registrationaction", "/registrationorders/save/?returnloc=" + CSource.escapeHTML(returnloc), data);

                data = SiteWorker.replaceContent("packagegrouplist", displayRegGroups(regGroupProductList), data);
                data = SiteWorker.replaceContent("packageslist", displayRegProducts(regGroupProductList), data);
                data = SiteWorker.replaceContent("addonslist", displayAddonProducts(regGroupProductList), data);

                // regorderbool tells the page whether any product group exists; an empty catalog
                // writes false.
                if (regGroupProductList.size() > 0)
                    data = SiteWorker.replaceContent("regorderbool", "true", data);
                else
                    data = SiteWorker.replaceContent("regorderbool", "false", data);

                switch(returnloc) {
                    case "photostationlist":
                        data = SiteWorker.replaceContent("cancelaction", "/registrationorders/photostationlist", data);
                    case "poslist":
                        data = SiteWorker.replaceContent("cancelaction", "/registrationorders/poslist", data);
                        break;
                    default:
                        break;
                }
                
                data = SiteWorker.replaceContent("cancelaction", "/registrationorders/", data);
                
                // The FastPass template is appended after the form.
                data += CSource.getSiteSource("registration_orders_fastpass.html");
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
        }

    }

    /**
     * Builds the edit form for the registration whose code is in the query. The order found by
     * regid is attached to the registration before the form is built. confloc sets both the update
     * target's parameter and where CANCEL returns. setPackages appends a script that preselects
     * the order's packages.
     */
    private static void editRegOrder(Request request, Response response, String data, Boolean scan) {
        String ecode = CNetwork.getQuery("code", request);
        String confloc = CNetwork.getQuery("confloc", request);

        TEPReg trre = CDatabase.getRegistration(ecode);
        DefaultListModel<TEPRegGroupProduct> regGroupProductList = CRegPackage.getRegGroupProductContents();
        TEPRegOrder etro = CDatabase.getRegistrationOrder(trre.regid);
        // Attaching the order makes it reachable from the registration object passed to
        // getRegForm.
        trre.tro = etro;

        // Four-argument overload of the form builder, with scan passed through.
        data += Registration.getRegForm(trre, scan, false, false);
        // confloc is escaped and forwarded so that updateregorder can choose its redirect.
        data = SiteWorker.replaceContent("registrationaction", "/registrationorders/updateregorder/?confloc=" + CSource.escapeHTML(confloc), data);

        data = SiteWorker.replaceContent("packagegrouplist", displayRegGroups(regGroupProductList), data);
        data = SiteWorker.replaceContent("packageslist", displayRegProducts(regGroupProductList), data);

        if (regGroupProductList.size() > 0)
            data = SiteWorker.replaceContent("regorderbool", "true", data);
        else
            data = SiteWorker.replaceContent("regorderbool", "false", data);

        // photostation and pos send CANCEL back to the matching confirm page for this code; any
        // other value, or none, goes to the start page.
        if (confloc != null && confloc.equalsIgnoreCase("photostation")) {
            data = SiteWorker.replaceContent("cancelaction", "/registrationorders/photostationconfirm/?code=" + CSource.escapeScript(ecode), data);
        } else if (confloc != null && confloc.equalsIgnoreCase("pos")) {
            data = SiteWorker.replaceContent("cancelaction", "/registrationorders/posconfirm/?code=" + CSource.escapeScript(ecode), data);
        } else
            data = SiteWorker.replaceContent("cancelaction", "/registrationorders/", data);

        data = SiteWorker.replaceContent("addonslist", displayAddonProducts(regGroupProductList), data);

        // Appended after the form markup, so the selection script comes after the package buttons
        // it addresses by id.
        data += setPackages(regGroupProductList, etro);

        data += CSource.getFooter(Bamboo_2.networkOnline);
        CNetwork.send(response, data, 200);
    }

    /**
     * Inserts a new registration and order from the posted form. The code is the submitted code
     * part when the manualcode preference is on. Otherwise it is generated and checked against the
     * database until an unused one is found. The order starts at status 0. Any exception shows a
     * retry message instead.
     */
    private static void goSave(Request request, Response response, String data) {
        try {
            TEPReg reg = new TEPReg();

            boolean gotcode = false;
            String newcode = "";

            if (CPrefs.getBooleanPref("manualcode")) {
                newcode = request.getPart("code").getContent();
            } else {
                // Loops until the lookup finds no registration, or one with a null code. Each
                // collision waits 500 milliseconds before generating again.
                while (!gotcode) {
                    newcode = CNetwork.generateUniqueCode();

                    TEPReg treg = CDatabase.getRegistration(newcode);

                    if (treg == null || treg.code == null) {
                        gotcode = true;
                        CLog.log("Have code: " + newcode);
                    } else {
                        Thread.sleep(500);
                    }
                }
            }

            String saveloc = CNetwork.getQuery("returnloc", request);

            reg.code = newcode;
            reg.email = CNetwork.getPart("email", request);
            // Same firstname rule as updateregorder: longer than one character, otherwise the name
            // part.
            reg.name = (CNetwork.getPart("firstname", request).length() > 1) ? CNetwork.getPart("firstname", request) : CNetwork.getPart("name", request);
            reg.lastname = CNetwork.getPart("lastname", request);
            reg.phone = CNetwork.getPart("phone", request);
            reg.postalcode = CNetwork.getPart("postalcode", request);
            reg.optin = (CNetwork.getPart("optin", request) != null && CNetwork.getPart("optin", request).equalsIgnoreCase("yes"));
            reg.streetAddress = CNetwork.getPart("streetaddress", request);
            reg.dateOfBirth = CNetwork.getPart("dateofbirth", request);
            reg.ageRange = CNetwork.getPart("agerange", request);
            reg.partySize = CNetwork.getPart("partysize", request);
            reg.childName = CNetwork.getPart("childname", request);

            Registration.saveRegistrationToCSV(reg);
            // insertRegistration returns the new regid, which becomes the order's regid.
            int newregid = CDatabase.insertRegistration(reg);

            TEPRegOrder tro = new TEPRegOrder();
            tro.regid = newregid;
            tro.packagesString = CNetwork.getPart("orderedpackages", request);
            tro.addonsString = CNetwork.getPart("orderedaddons", request);
            tro.ordertext = CNetwork.getPart("ordertext", request);
            // 0 is the value the photostation list requests, so new orders appear there first.
            tro.orderstatus = 0;

            CDatabase.insertRegistrationOrder(tro);

            CLog.log("RegistrationOrder inserted for code: " + newcode);
            if (saveloc.equalsIgnoreCase("photostationlist")) {
                data += SiteWorker.redirect("/registrationorders/photostationconfirm/?code=" + reg.code, 100);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                return;
            } else if (saveloc.equalsIgnoreCase("poslist")) {
                data += SiteWorker.redirect("/registrationorders/posconfirm/?code=" + reg.code, 100);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                return;
            }

            // Reached when returnloc matches neither list; the confirmation is shown on this page.
            data += CSource.getSiteSource("regorderconfirm.html");
            data = SiteWorker.replaceContent("reglistcontent", displayRegOrderConfirmation(reg, tro), data);
            data = SiteWorker.replaceContent("regcode", CSource.escapeHTML(reg.code), data);
        } catch (Exception ex) {
            CLog.log(ex.toString());
            CLog.logStackTrace(ex);
            data += "<div class=\"formbox\">\n    <div class=\"formrow\">\n        <div class=\"formtitle\">\n            There was an error saving your registration data.  Please try again.\n        </div>\n    </div></div><br>";
            data += SiteWorker.redirect("/registrationorders", 5000);
        }
        data += CSource.getFooter(Bamboo_2.networkOnline);
        CNetwork.send(response, data, 200);
    }

    /**
     * Builds one button per product group except the group named _addons in any case. The onclick
     * passes the group name with spaces turned into hyphens plus "_group". That matches the class
     * displayRegProducts gives each group's container, so "Family Pack" becomes
     * "Family-Pack_group".
     */
    private static String displayRegGroups(DefaultListModel<TEPRegGroupProduct> trgp) {
        String gdata = "";

        for (int i = 0; i < trgp.size(); i++) {
            TEPRegGroupProduct group = trgp.get(i);
            if (!group.groupname.equalsIgnoreCase("_addons")) {
                gdata += "<div class=\"formrow\">";
                gdata += "<div class=\"packageButton\" onclick='showPackages(\"" + group.groupname.replace(" ", "-") + "_group\")'>" + group.groupname + "</div>";
                gdata += "</div>";
            }
        }

        return gdata;
    }

    /**
     * Emits a hidden container for every group, _addons included. Each package gets two buttons.
     * One has id code_button and calls selectPackage. The other, initially hidden, has id
     * code_selected and calls deselectPackage. Both show the title and the formatted price.
     */
    private static String displayRegProducts(DefaultListModel<TEPRegGroupProduct> trgp) {
        String gdata = "";

        for (int i = 0; i < trgp.size(); i++) {
            TEPRegGroupProduct group = trgp.get(i);
            gdata += "<div class=\"" + group.groupname.replace(" ", "-") + "_group\" style=\"position: relative; display: none;\">";
            for (int j = 0; j < group.packagelist.size(); j++) {

                // The group test sits inside the package loop, so the _addons container is still
                // written, only empty.
                if (!group.groupname.equalsIgnoreCase("_addons")) {
                    TEPRegPackage tepackage = group.packagelist.get(j);
                    gdata += "<div class=\"formrow\">";
                    gdata += "<div class=\"packageButton\" id=\"" + tepackage.code + "_button\" onclick='selectPackage(\"" + tepackage.code + "\")'>" + tepackage.title + "<br>" + formatter.format(tepackage.price) + "</div>";
                    gdata += "<div class=\"packageButtonDark\" id=\"" + tepackage.code + "_selected\" onclick='deselectPackage(\"" + tepackage.code + "\")' style=\"display: none;\">" + tepackage.title + "<br>" + formatter.format(tepackage.price) + "</div>";
                    gdata += "</div>";
                }
            }
            gdata += "</div>";
        }

        return gdata;
    }

    /**
     * Same button pair as displayRegProducts, but only for packages in the _addons group. There is
     * no enclosing hidden container, so addon buttons are visible as soon as they are placed in
     * the addonslist slot.
     */
    private static String displayAddonProducts(DefaultListModel<TEPRegGroupProduct> trgp) {
        String gdata = "";

        for (int i = 0; i < trgp.size(); i++) {
            TEPRegGroupProduct group = trgp.get(i);

            for (int j = 0; j < group.packagelist.size(); j++) {
                if (group.groupname.equalsIgnoreCase("_addons")) {
                    TEPRegPackage tepackage = group.packagelist.get(j);
                    gdata += "<div class=\"formrow\">";
                    gdata += "<div class=\"packageButton\" id=\"" + tepackage.code + "_button\" onclick='selectPackage(\"" + tepackage.code + "\")'>" + tepackage.title + "<br>" + formatter.format(tepackage.price) + "</div>";
                    gdata += "<div class=\"packageButtonDark\" id=\"" + tepackage.code + "_selected\" onclick='deselectPackage(\"" + tepackage.code + "\")' style=\"display: none;\">" + tepackage.title + "<br>" + formatter.format(tepackage.price) + "</div>";
                    gdata += "</div>";
                }
            }
        }
        return gdata;
    }

    /**
     * Shows the escaped name, email and code, then each package and addon with its price, and a
     * total summed from those prices. Packages at 25.00 and 10.00 plus an addon at 5.00 give
     * 40.00. populatePackages and populateAddons run first, so the lists are loaded before they
     * are read.
     */
    private static String displayRegOrderConfirmation(TEPReg reg, TEPRegOrder tro) {
        String data = "";

        data += "<div class=\"formrow formborder\"><div class=\"formlabel\">Name:</div><div class=\"formfield\">" + CSource.escapeHTML(reg.name) + " " + CSource.escapeHTML(reg.lastname) + "</div></div>";
        data += "<div class=\"formrow formborder\"><div class=\"formlabel\">Email:</div><div class=\"formfield\">" + CSource.escapeHTML(reg.email) + "</div></div>";
        data += "<div class=\"formrow formborder\"><div class=\"formlabel\">Code:</div><div class=\"formfield\">" + CSource.escapeHTML(reg.code) + "</div></div>";

        tro.populatePackages();
        tro.populateAddons();

        double orderTotal = 0;

        data += "<div class=\"formrow\"><div class=\"formlabel\">Photo Order: </div><div class=\"formfield\">&nbsp;</div></div>";

        // A null list is skipped and adds nothing to the total.
        if (tro.packages != null) {
            for (int i = 0; i < tro.packages.size(); i++) {
                TEPRegPackage tpack = tro.packages.get(i);
                data += "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + tpack.title + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tpack.price) + "</div></div>";
                orderTotal += tpack.price;
            }
        }

        if (tro.addons != null) {
            for (int j = 0; j < tro.addons.size(); j++) {
                TEPRegAddon tra = tro.addons.get(j);
                data += "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + tra.name + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tra.price) + "</div></div>";
                orderTotal += tra.price;
            }
        }

        data += "<div class=\"formrow formborder\" style=\"font-weight: bold;\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total: </div><div class=\"formfieldvalue\">" + formatter.format(orderTotal) + "</div></div>";

        // The child name appears only when it is longer than two characters; the photostation and
        // POS pages need just one.
        if (reg.childName != null && reg.childName.length() > 2) {
            data += "<div class=\"formrow\"><div class=\"formlabel\">Child's Name: </div><div class=\"formfield\">" + CSource.escapeHTML(reg.childName) + "</div></div>";
        }

        if (tro.ordertext != null && tro.ordertext.length() > 2) {
            // Escaping comes before the newline replacement, so the added <br> tags stay as markup
            // while the user's own text is escaped.
            data += "<div class=\"formrow\"><div class=\"formlabel\">Product Text: </div><div class=\"formfield\">" + CSource.escapeHTML(tro.ordertext).replaceAll("\n", "<br>") + "</div></div>";
        }
        
        // FastPass orders also show the paid amount taken from tro.total, not from the summed
        // prices.
        if(tro.fastpass) {
            data += "<div class=\"formrow formborder\"\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total Paid: </div><div class=\"formfieldvalue\">" + formatter.format(tro.total) + "</div></div>";
        }

        return data;
    }

    /**
     * Returns a script block that calls selectPackage once for each pair of catalog package and
     * ordered package whose codes match ignoring case. With catalog codes A1 and B2 and an ordered
     * a1, it emits a single selectPackage("A1"). An ordered code listed twice yields two calls,
     * and codes missing from the catalog yield none.
     */
    private static String setPackages(DefaultListModel<TEPRegGroupProduct> trgp, TEPRegOrder tro) {
        tro.populatePackages();
        String rstr = "<script>";

        for (int i = 0; i < trgp.size(); i++) {
            TEPRegGroupProduct group = trgp.get(i);

            for (int j = 0; j < group.packagelist.size(); j++) {
                TEPRegPackage tepackage = group.packagelist.get(j);

                for (int k = 0; k < tro.packages.size(); k++) {
                    TEPRegPackage opack = tro.packages.get(k);
                    if (opack.code.equalsIgnoreCase(tepackage.code)) {
                        rstr += "selectPackage(\"" + tepackage.code + "\")\n";
                    }
                }
            }
        }

        rstr += "</script>";

        return rstr;
    }

    /**
     * Builds one button per order from recentRegOrders(0). Each registration is looked up by
     * regid, shown as escaped name, last name and email, and linked to photostationconfirm by
     * code. SEARCH and ADD buttons follow; ADD opens the new form with returnloc=photostationlist,
     * so a save comes back to this station's confirm page.
     */
    private static String displayPhotoListRegs() {
        DefaultListModel<TEPRegOrder> tros = CDatabase.recentRegOrders(0);
        String rsp = "";

        for (int i = 0; i < tros.size(); i++) {
            TEPRegOrder tro = tros.get(i);
            TEPReg tr = CDatabase.getRegistrationFromID(tro.regid);
            rsp += "<div class=\"formrow\">";
            // The code sits inside a JavaScript string within the onclick attribute, hence
            // escapeScript here and escapeHTML for the text shown.
            rsp += "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/photostationconfirm/?code=" + CSource.escapeScript(tr.code) + "'\">";
            rsp += CSource.escapeHTML(tr.name) + " " + CSource.escapeHTML(tr.lastname) + " (" + CSource.escapeHTML(tr.email) + ")";
            rsp += "</div>";
            rsp += "</div>";
        }

        rsp += "<div class=\"formrow\"><div class=\"formbuttons\"><div class=\"shoppingToolButton\" onclick=\"displaySearch();\" style=\"vertical-align: top; display: \">SEARCH</div><div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/?returnloc=photostationlist'\" style=\"vertical-align: top; display: \">ADD</div></div></div>";

        return rsp;
    }

    /**
     * POS list: orders from recentRegOrders(1), the status photostationdata sets, each linking to
     * posconfirm. ADD carries returnloc=poslist.
     */
    private static String displayPOSListRegs() {
        DefaultListModel<TEPRegOrder> tros = CDatabase.recentRegOrders(1);
        String rsp = "";

        for (int i = 0; i < tros.size(); i++) {
            TEPRegOrder tro = tros.get(i);
            TEPReg tr = CDatabase.getRegistrationFromID(tro.regid);
            rsp += "<div class=\"formrow\">";
            rsp += "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/posconfirm/?code=" + CSource.escapeScript(tr.code) + "'\">";
            rsp += CSource.escapeHTML(tr.name) + " " + CSource.escapeHTML(tr.lastname) + " (" + CSource.escapeHTML(tr.email) + ")";
            rsp += "</div>";
            rsp += "</div>";
        }

        rsp += "<div class=\"formrow\"><div class=\"formbuttons\">                 <div class=\"shoppingToolButton\" onclick=\"displaySearch();\" style=\"vertical-align: top; display: \">SEARCH</div><div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/?returnloc=poslist'\" style=\"vertical-align: top; display: \">ADD</div></div></div>";

        return rsp;
    }

    /**
     * Details view that keeps the CONFIRM and EDIT buttons.
     */
    private static String displayPhotoListConfirm(String code) {
        return displayPhotoListConfirm(code, false);
    }

    /**
     * Reads the registration by code and its order by regid. Lists packages and addons with a
     * summed total, then notes longer than two characters, a non-empty child name, order text and
     * the FastPass paid amount. done=true, used by photostationdata, leaves only CANCEL. EDIT
     * passes confloc=photostation so that editing returns here.
     */
    private static String displayPhotoListConfirm(String code, boolean done) {
        TEPReg reg = CDatabase.getRegistration(code);
        TEPRegOrder tro = CDatabase.getRegistrationOrder(reg.regid);

        String rsp = "";

        rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Name:</div><div class=\"formfield\">" + CSource.escapeHTML(reg.name) + " " + CSource.escapeHTML(reg.lastname) + "</div></div>";
        rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Email:</div><div class=\"formfield\">" + CSource.escapeHTML(reg.email) + "</div></div>";
        rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Code:</div><div class=\"formfield\">" + CSource.escapeHTML(reg.code) + "</div></div>";

        tro.populatePackages();
        tro.populateAddons();

        // The total is recomputed from the current package and addon prices; one package at 30.00
        // and two addons at 5.00 give 40.00.
        double orderTotal = 0;

        rsp += "<div class=\"formrow\"><div class=\"formlabel\">Photo Order: </div><div class=\"formfield\">&nbsp;</div></div>";

        if (tro.packages != null) {
            for (int i = 0; i < tro.packages.size(); i++) {
                TEPRegPackage tpack = tro.packages.get(i);
                rsp += "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + tpack.title + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tpack.price) + "</div></div>";
                orderTotal += tpack.price;
            }
        }

        if (tro.addons != null) {
            for (int j = 0; j < tro.addons.size(); j++) {
                TEPRegAddon tra = tro.addons.get(j);
                rsp += "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + tra.name + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tra.price) + "</div></div>";
                orderTotal += tra.price;
            }
        }

        rsp += "<div class=\"formrow formborder\"  style=\"font-weight: bold;\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total: </div><div class=\"formfieldvalue\">" + formatter.format(orderTotal) + "</div></div>";

        if (tro.notes != null && tro.notes.length() > 2) {
            rsp += "<div class=\"formrow\"><div class=\"formlabel\">Notes: </div><div class=\"formfield\">" + CSource.escapeHTML(tro.notes) + "</div></div>";
        }

        if (reg.childName != null && reg.childName.length() > 0) {
            rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Child Name:</div><div class=\"formfield\">" + CSource.escapeHTML(reg.childName) + "</div></div>";
        }

        if (tro.ordertext != null && tro.ordertext.length() > 2) {
            rsp += "<div class=\"formrow\"><div class=\"formlabel\">Product Text: </div><div class=\"formfield\">" + CSource.escapeHTML(tro.ordertext).replaceAll("\n", "<br>") + "</div></div>";
        }
        
        if(tro.fastpass) {
            rsp += "<div class=\"formrow formborder\"\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total Paid: </div><div class=\"formfieldvalue\">" + formatter.format(tro.total) + "</div></div>";
        }

        rsp += "<div class=\"formrow formborder\">&nbsp;</div><div class=\"formrow\">\n            <div class=\"formbuttons\" id=\"confirmname\">";

        rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/photostationlist/'\">CANCEL</div>";

        // Once the order is confirmed, no further confirm or edit links are offered.
        if (!done) {
            rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/photostationdata/?code=" + CSource.escapeScript(reg.code) + "'\">CONFIRM</div>";
            rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/editregorder/?code=" + CSource.escapeScript(reg.code) + "&confloc=photostation'\">EDIT</div>";
        }

        rsp += "</div></div>";

        return rsp;
    }

    /**
     * POS details view that keeps the CONFIRM and EDIT buttons.
     */
    private static String displayPOSListConfirm(String code) {
        return displayPOSListConfirm(code, false);
    }

    /**
     * POS version of the details view. CONFIRM goes to posdata, EDIT passes confloc=pos, and
     * CANCEL returns to poslist; the content rules match the photostation view.
     */
    private static String displayPOSListConfirm(String code, boolean done) {
        TEPReg reg = CDatabase.getRegistration(code);
        TEPRegOrder tro = CDatabase.getRegistrationOrder(reg.regid);

        String rsp = "";

        rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Name:</div><div class=\"formfield\">" + CSource.escapeHTML(reg.name) + " " + CSource.escapeHTML(reg.lastname) + "</div></div>";
        rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Email:</div><div class=\"formfield\">" + CSource.escapeHTML(reg.email) + "</div></div>";
        rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Code:</div><div class=\"formfield\">" + CSource.escapeHTML(reg.code) + "</div></div>";

        tro.populatePackages();
        tro.populateAddons();

        double orderTotal = 0;

        rsp += "<div class=\"formrow\"><div class=\"formlabel\">Photo Order: </div><div class=\"formfield\">&nbsp;</div></div>";

        if (tro.packages != null) {
            for (int i = 0; i < tro.packages.size(); i++) {
                TEPRegPackage tpack = tro.packages.get(i);
                rsp += "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + tpack.title + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tpack.price) + "</div></div>";
                orderTotal += tpack.price;
            }
        }

        if (tro.addons != null) {
            for (int j = 0; j < tro.addons.size(); j++) {
                TEPRegAddon tra = tro.addons.get(j);
                rsp += "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + tra.name + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tra.price) + "</div></div>";
                orderTotal += tra.price;
            }
        }

        rsp += "<div class=\"formrow formborder\" style=\"font-weight: bold;\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total: </div><div class=\"formfieldvalue\">" + formatter.format(orderTotal) + "</div></div>";

        if (tro.notes != null && tro.notes.length() > 2) {
            rsp += "<div class=\"formrow\"><div class=\"formlabel\">Notes: </div><div class=\"formfield\">" + CSource.escapeHTML(tro.notes) + "</div></div>";
        }

        if (reg.childName != null && reg.childName.length() > 0) {
            rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Child Name:</div><div class=\"formfield\">" + CSource.escapeHTML(reg.childName) + "</div></div>";
        }

        if (tro.ordertext != null && tro.ordertext.length() > 2) {
            rsp += "<div class=\"formrow\"><div class=\"formlabel\">Product Text: </div><div class=\"formfield\">" + CSource.escapeHTML(tro.ordertext).replaceAll("\n", "<br>") + "</div></div>";
        }
        
        if(tro.fastpass) {
            rsp += "<div class=\"formrow formborder\"\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total Paid: </div><div class=\"formfieldvalue\">" + formatter.format(tro.total) + "</div></div>";
        }

        rsp += "<div class=\"formrow formborder\">&nbsp;</div><div class=\"formrow\">\n            <div class=\"formbuttons\" id=\"confirmname\">";

        rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/poslist/'\">CANCEL</div>";

        if (!done) {
            rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/posdata/?code=" + CSource.escapeScript(reg.code) + "'\">CONFIRM</div>";
            rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/editregorder/?code=" + CSource.escapeScript(reg.code) + "&confloc=pos'\">EDIT</div>";
        }

        rsp += "</div></div>";

        return rsp;
    }

    /**
     * Shows matches from searchRegs(code) as buttons linking to photostationconfirm, with name and
     * email but no last name. With no matches, "No Results Found" stands alone before the buttons.
     * FIND MORE reruns the escaped term through searchphotolistlong.
     */
    private static String displayPhotoListSearch(String code) {
        DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(code);
        String rsp = "";

        if (reglist.size() > 0) {
            for (int i = 0; i < reglist.size(); i++) {
                TEPReg tr = reglist.get(i);
                rsp += "<div class=\"formrow\">";
                rsp += "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/photostationconfirm/?code=" + CSource.escapeScript(tr.code) + "'\">";
                rsp += CSource.escapeHTML(tr.name) + " (" + CSource.escapeHTML(tr.email) + ")";
                rsp += "</div>";
                rsp += "</div>";
            }
        } else {
            // rsp is still empty here, so assigning the text gives the same result as appending
            // it.
            rsp = "No Results Found";
        }
        
        rsp += "<div class=\"formrow\">\n            <div class=\"formfield\" id=\"confirmname\">\n                 <div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/photostationlist/'\" style=\"vertical-align: top;\">CANCEL</div><div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/searchphotolistlong?searchfield="+CSource.escapeScript(code)+"'\" style=\"vertical-align: top;\">FIND MORE</div>\n            </div>\n        </div>";

        return rsp;
    }

    /**
     * Wider photostation search using searchRegs(code, 90). It offers only CANCEL, with no further
     * FIND MORE.
     */
    private static String displayPhotoListSearchLong(String code) {
        DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(code, 90);
        String rsp = "";

        if (reglist.size() > 0) {
            for (int i = 0; i < reglist.size(); i++) {
                TEPReg tr = reglist.get(i);
                rsp += "<div class=\"formrow\">";
                rsp += "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/photostationconfirm/?code=" + CSource.escapeScript(tr.code) + "'\">";
                rsp += CSource.escapeHTML(tr.name) + " (" + CSource.escapeHTML(tr.email) + ")";
                rsp += "</div>";
                rsp += "</div>";
            }
        } else {
            rsp = "No Results Found";
        }
        
        rsp += "<div class=\"formrow\">\n            <div class=\"formfield\" id=\"confirmname\">\n                 <div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/photostationlist/'\" style=\"vertical-align: top;\">CANCEL</div>\n            </div>\n        </div>";

        return rsp;
    }

    /**
     * POS quick search whose results link to posconfirm; FIND MORE goes to searchposlistlong.
     */
    private static String displayPOSListSearch(String code) {
        DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(code);
        String rsp = "";

        if (reglist.size() > 0) {
            for (int i = 0; i < reglist.size(); i++) {
                TEPReg tr = reglist.get(i);
                rsp += "<div class=\"formrow\">";
                rsp += "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/posconfirm/?code=" + CSource.escapeScript(tr.code) + "'\">";
                rsp += CSource.escapeHTML(tr.name) + " (" + CSource.escapeHTML(tr.email) + ")";
                rsp += "</div>";
                rsp += "</div>";
            }
        } else {
            rsp = "No Results Found";
        }
        
        rsp += "<div class=\"formrow\">\n            <div class=\"formfield\" id=\"confirmname\">\n                 <div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/poslist/'\" style=\"vertical-align: top;\">CANCEL</div><div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/searchposlistlong/?searchfield="+CSource.escapeScript(code)+"'\" style=\"vertical-align: top;\">FIND MORE</div>\n            </div>\n        </div>";

        return rsp;
    }

    /**
     * Wider POS search using searchRegs(code, 90), with only a CANCEL button back to poslist.
     */
    private static String displayPOSListSearchLong(String code) {
        DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(code, 90);
        String rsp = "";

        if (reglist.size() > 0) {
            for (int i = 0; i < reglist.size(); i++) {
                TEPReg tr = reglist.get(i);
                rsp += "<div class=\"formrow\">";
                rsp += "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/posconfirm/?code=" + CSource.escapeScript(tr.code) + "'\">";
                rsp += CSource.escapeHTML(tr.name) + " (" + CSource.escapeHTML(tr.email) + ")";
                rsp += "</div>";
                rsp += "</div>";
            }
        } else {
            rsp = "No Results Found";
        }
        
        rsp += "<div class=\"formrow\">\n            <div class=\"formfield\" id=\"confirmname\">\n                 <div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/poslist/'\" style=\"vertical-align: top;\">CANCEL</div>\n            </div>\n        </div>";

        return rsp;
    }
}
