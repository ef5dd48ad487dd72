/*
 * Serves the photo kiosk's HTML pages: go reads the action from the request path, plus the query
 * fields codes, pcode and ac, then builds a page by string concatenation and sends it. A customer
 * moves from start to search (find images by ticket codes), then order (list products, packages
 * and à la carte offers), select (assign images to a package's items), addtocart, cart, and
 * finally receipt or checkout. The image codes travel from page to page in the codes query field.
 * The cart belongs to one client address. Each cart entry is an XML file in a folder named after
 * the request's remote address, written by addToCart or addProductToCart and read back by getCart,
 * getReceipt and savePrints. Checkout splits each saved package into per-item XML files in the
 * prints or fulfillment folder, then empties the cart.
 */
package Site;

import Bamboo.Config;

import Common.CDatabase;
import Common.CFile;
import Common.CJson;
import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;
import Common.CProducts;
import Common.CSource;
import Common.CXml;
import Common.TEPKioskPackage;
import Common.TEPKioskPackageItem;
import Common.TEPReg;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Random;

import javax.swing.DefaultListModel;

import org.simpleframework.http.Path;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class Kiosk {

    /**
     * Shared by every price shown in the package lists, cart lines, cart total and receipt total;
     * it formats in the JVM's default locale currency.
     */
    static NumberFormat formatter = NumberFormat.getCurrencyInstance();

    /**
     * Handles one kiosk request by switching on the lower-cased action segment, which is "default"
     * when the path has none. Most cases append to a page already started with header.html and
     * reach the common tail, which adds the optional timeout script and the footer and sends with
     * status 200. The scan case returns early with its own send, and so does receipt when printing
     * is enabled.
     */
    public static void go(Request request, Response response) {
        String data = null;
        String action = CNetwork.getAction(request.getPath());
        String regid = CNetwork.getQuery("regid", request);
        String scanheader = CNetwork.getHeader(request, "PhotoTouch-Scan");
        String useragent = CNetwork.getHeader(request, "User-agent");
        Path path = request.getPath();
        String controller = CNetwork.getController(path);
        
        String imgcodes = CNetwork.getQuery("codes", request);
        String packagecode = CNetwork.getQuery("pcode", request);
        
        // A missing PhotoTouch-Scan header counts as false; only "yes" in any letter case counts
        // as true.
        boolean scan = scanheader == null ? false : scanheader.equalsIgnoreCase("yes");
        boolean ua = useragent == null ? false : useragent.contains("PTBrowser");
        String ac = CNetwork.getQuery("ac", request);
        // acb is true only for ac=y. It tells packageItems and addToCart to look the pcode up in
        // the à la carte list instead of the package list.
        boolean acb = ac != null ? ac.equalsIgnoreCase("y") : false;
        
        // if user-agent looks right assume can scan
        if (!scan && ua) {
            scan = scan || ua;
        }
        
        
        if (action == null) {
            action = "default";
        }
        
        // Lower-casing lets mixed-case links such as /kiosk/addProductToCart/ and
        // /kiosk/deleteCart match the lower-case case labels below.
        action = action.toLowerCase();
        
        
        // Receipt is skipped because its print branch starts from rcptheader.html instead. When
        // printing is off, the checkout case loads header.html itself, since data is still null at
        // that point.
        if (!action.equalsIgnoreCase("receipt")) {
            data = CSource.getSiteSource("header.html");
        }
        
        switch (action) {
            // Rebuilds the page from header.html and scan.html, replacing the header loaded above.
            // It sends the page through CNetwork.sendScan with a return URL holding the [code]
            // placeholder, then returns, so no footer or timeout script is added.
            case "scan": {
                data = CSource.getSiteSource("header.html");
                data += CSource.getSiteSource("scan.html");
                String returnURL = "/registrationorders/scanreturn/?d=[code]";
                CNetwork.sendScan(response, data, returnURL, "text/html", 200);
                    return;
                }
            // Chooses a registration code. When the manualcode pref is on, the code is the id
            // field of the JSON passed in query d. Otherwise codes are generated until one matches
            // no stored registration. The page then continues to the common tail.
            case "scanreturn": {
                    TEPReg nreg = new TEPReg();
                    data = CSource.getSiteSource("header.html");
                    String newcode = "abcd123";
                    if (CPrefs.getBooleanPref("manualcode")) {
                        // grab desired request field
                        newcode = CJson.parseJsonString(CNetwork.getQuery("d", request), "id");
                     } else {
                        boolean gotcode = false;
                        
                        // Repeats with no attempt limit until getRegistration returns null, or a
                        // registration whose code is null, for the generated code.
                        while (!gotcode) {
                            // get random code
                            newcode = CNetwork.generateUniqueCode();
                            TEPReg treg = CDatabase.getRegistration(newcode);
                            if (treg == null || treg.code == null) {
                                gotcode = true;
                                CLog.log("Have code: " + newcode);
                            }
                        }
                    }
                    nreg.code = newcode;

                    CLog.log("Scanned Data: " + CNetwork.getQuery("d", request));
                } break;        
            // Builds a comma-separated code list from any earlier codes (priorsearch) plus the new
            // search term, and renders the matching images with navigation buttons.
            case "search":
                String priorsearch = CNetwork.getQuery("priorsearch", request);
                String searchtemp = CNetwork.getQuery("search", request);
                
                // The search query field must be present here, since trim is called on it
                // directly.
                searchtemp = searchtemp.trim();
                if (searchtemp.length() >= 4 && searchtemp.substring(0, 4).equalsIgnoreCase("http")) {
                    // search from url - get code
                    CLog.log("Search for code from URL..." + searchtemp);
                    String[] segments = searchtemp.split("/");
                    searchtemp = segments[segments.length - 1];
                    searchtemp = searchtemp.replace(" ", "");
                    CLog.log("Code found: " + searchtemp);
                }
                
                // priorsearch is used only when longer than one character. For example priorsearch
                // "A123" plus search "B456" gives "A123,B456", while an empty priorsearch gives
                // just "B456".
                String search = priorsearch != null && priorsearch.length() > 1 ? priorsearch + "," + searchtemp : searchtemp;

                data += "<div style=\"margin: 0px 0px 0px 0px;\">\n"
                        + "         <img src=\"/images/SelectAPhoto_banner.png\" alt=\"Select Your Photo\"/>\n"
                        + "     </div>";
                data += "<div class=\"kiosksearchimagesgroup\">";
                // Passes the raw PhotoTouch-Scan header, not the scan flag above, so searchCodes
                // decides by itself whether to offer a SCAN button.
                data += searchCodes(search, CNetwork.getHeader(request, "PhotoTouch-Scan"));
                data += "</div>";
                data += "<div style=\"margin: 2px 0px 0px 0px;\">";
                
                data += "<button name=\"goback\" type=\"button\" class=\"kioskButton\" onclick=\"window.location='/kiosk/';return false;\">GO BACK</button>";
                data += " &nbsp; &nbsp; ";
                // Sends the combined list back to the start page as priorsearch, so the next
                // search appends another ticket's code to it.
                data += "<button name=\"add\" type=\"button\" class=\"kioskButtonWide\" onclick=\"window.location='/kiosk/start/?priorsearch=" + CSource.escapeScript(search) + "';return false;\">ADD ANOTHER TICKET</button>";
                
                data += " &nbsp; &nbsp; ";
                // ORDER and the cart tab both carry the full combined code list forward as codes.
                data += "<button name=\"Go Back\" type=\"button\" class=\"kioskButton\" onclick=\"window.location='/kiosk/order/?codes=" + CSource.escapeScript(search) + "';return false;\">ORDER</button>";
                data += "</div>";
                data += "<div class=\"cartTab\"><a href=\"/kiosk/cart/?codes=" + CSource.escapeHTML(search) + "\"><img src=\"/images/cart.png/\" width=\"48\" height=\"48\"></a></div>";
                
                break;
            // Lists products, packages and à la carte offers in that order inside a framed area.
            // Each button carries the image codes, so later steps can find the same images again.
            case "order":
                data += "<div><img src=\"/images/Selectpackage_banner.png\" alt='Select'></div>";
                data += "<div class=\"kioskpackagearea\">";
                data += orderProducts(imgcodes);
                data += orderPackages(imgcodes);
                data += orderAlacart(imgcodes);
                data += "<div class=\"kioskframeul\"><img src=\"/images/Box_UpLeft.png\"></div>";
                data += "<div class=\"kioskframell\"><img src=\"/images/Box_LowLeft.png\"></div>";
                data += "<div class=\"kioskframeur\"><img src=\"/images/Box_UpRight.png\"></div>";
                data += "<div class=\"kioskframelr\"><img src=\"/images/Box_LowRight.png\"></div>";
                data += "</div>";
                data += "<div style=\"margin-top: 50px;\">";
                // GO BACK reruns the search with the current codes as the search term.
                data += "<button name=\"goback\" type=\"button\" class=\"kioskButton\" onclick=\"window.location='/kiosk/search?search=" + CSource.escapeScript(imgcodes) + "';return false;\">GO BACK</button>";
                data += "</div>";
                data += "<div class=\"cartTab\"><a href=\"/kiosk/cart/?codes=" + CSource.escapeHTML(imgcodes) + "\"><img src=\"/images/cart.png/\" width=\"48\" height=\"48\"></a></div>";
                break;
            // Shows the chosen package's item slots beside the images found for the codes. acb
            // selects the à la carte list when the link came from an ADD button with ac=y.
            case "select":
                
                data += "<div><img src=\"/images/BuildYourPackage_banner.png\" alt='Select'></div>";
                data += "<div class=\"kioskpackagearea\">";
                data += packageItems(packagecode, imgcodes, acb);
                data += availableImages(imgcodes);
                data += "</div>";
                
                data += "<div class=\"cartTab\"><a href=\"/kiosk/cart/?codes=" + CSource.escapeHTML(imgcodes) + "\"><img src=\"/images/cart.png/\" width=\"48\" height=\"48\"></a></div>";
                
                break;    
            // Saves the product straight to the cart without any image choice, then redirects to
            // the cart page with the same codes.
            case "addproducttocart":
                data += addProductToCart(packagecode, request);
                data += CNetwork.redirect("/kiosk/cart/?codes=" + imgcodes);
                break;
            // No break here on purpose: after the package is saved, control falls into the cart
            // case, so the updated cart renders in the same response.
            case "addtocart":
                data += addToCart(packagecode, request, acb);
            case "cart":
                data += getCart(request, imgcodes);
                data += "<div style=\"margin-top: 2%\">";
                data += "<button name=\"remove\" type=\"button\" class=\"kioskButton\" onclick=\"window.location='/kiosk/order?codes=" + CSource.escapeScript(imgcodes) + "'\" id=\"\">ORDER MORE</button>";
                data += " &nbsp; &nbsp; ";
                // The link path deleteCart becomes the deletecart action after lower-casing.
                data += "<button name=\"remove\" type=\"button\" class=\"kioskButton\" onclick=\"window.location='/kiosk/deleteCart?codes=" + CSource.escapeScript(imgcodes) + "'\" id=\"\">DELETE CART</button>";
                data += "</div>";
                break;
                
            // Deletes one cart file named by packageid, which is the id written by addToCart or
            // addProductToCart, then redirects back to the cart.
            case "deletepackage":
                deleteCartPackage(request, CNetwork.getQuery("packageid", request));
                data += CNetwork.redirect("/kiosk/cart/?codes=" + imgcodes);
                break;
            case "deletecart":
                deleteCart(request);
                data += CNetwork.redirect("/kiosk/order/?codes=" + imgcodes);
                break;

            // With printreceipt on, sends a receipt-only page and returns. With it off there is no
            // break, so control falls into checkout, which saves the order without printing.
            case "receipt":
                if (CPrefs.getBooleanPref("printreceipt")) {
                    // print cart and return to kiosk/checkout
                    data = CSource.getSiteSource("rcptheader.html");
                    data += getReceipt(request, imgcodes);
                    data += "</body></html>";
                    // Passes the checkout path with the same codes, together with the strings
                    // PhotoTouch-Plus-Print and Receipt, to CNetwork.sendHeader.
                    CNetwork.sendHeader(response, data, "/kiosk/checkout/?codes=" + imgcodes + "", "text/html", 200, "PhotoTouch-Plus-Print", "Receipt");
                    return;
                }
            case "checkout":
                // When reached by falling through from receipt, data is still null because the
                // header was skipped earlier; this loads it before anything is appended.
                if (action.equalsIgnoreCase("receipt")) data = CSource.getSiteSource("header.html");
                // Must run before deleteCart below, since it reads the cart files that deleteCart
                // removes.
                savePrints(request);

                data += "<div><img src=\"/images/ThankYou_box.png\"></div>";

                // display order number
                String[] codes = imgcodes.split(",");
                // The order number is the first code in the list: codes "A123,B456" show "Order
                // Number: A123". The codes field must be present for the split.
                data += "<div class=\"ordernumber\">Order Number: " + CSource.escapeHTML(codes[0]) + "</div>";

                // Empties this address's cart once its print files are written, so the next order
                // from the same kiosk starts empty.
                deleteCart(request);                
                data += "<button name=\"remove\" type=\"button\" class=\"kioskButton\" onclick=\"window.location='/kiosk/'\" id=\"\">CONTINUE</button>";
                break;
            // Loads the start page and fills its priorsearch placeholder. It lists the codes
            // collected so far and adds a SCAN button when the scan header is "yes".
            case "start":
                String psearch = CNetwork.getQuery("priorsearch", request);
                String scanner = CNetwork.getHeader(request, "PhotoTouch-Scan");
                
                data += CSource.getSiteSource("kioskstart.html");
                // A priorsearch of one character or less is treated as absent, and the placeholder
                // is filled with an empty string.
                if (psearch != null && psearch.length() > 1) {
                    data = SiteWorker.replaceContent("priorsearch", CSource.escapeHTML(psearch), data);
                    data += "<div>Current Code(s): " + CSource.escapeHTML(psearch) + "</div>";
                } else data = SiteWorker.replaceContent("priorsearch", "", data);
                
                if (scanner != null && scanner.equalsIgnoreCase("yes") ) {
                    data += "<button name=\"scan\" type=\"button\" class=\"kioskbutton\" onclick=\"window.location='/search/scan/';return false;\">SCAN</button>";
                }
                break;
            // Idle screen: clears this address's cart, shows a random screensaver image as the
            // page background, covers the page with a tap target leading to start, and reloads
            // itself.
            default:
                deleteCart(request);

                DefaultListModel  screens = CFile.getFolderImages(Config.KIOSK_SCREENSAVERS);
                if (screens.size() > 0) {
                    Random rn = new Random();
                    // nextInt(size) returns an index from 0 to size-1. With three screensaver
                    // images it picks 0, 1 or 2.
                    int rs = rn.nextInt(screens.size());
                    data += "<script>$('body').css(\"background-image\",\"url('/images/kioskscreensaver/?path=" + screens.get(rs) + "')\");</script>";
                }

                data += "<div class=\"fullscreenbutton\" onclick=\"location.href='/kiosk/start/'\">&nbsp;</div>";

                // Reloads /kiosk/ after 10000 ms (10 seconds), which clears the cart again and
                // picks a new background.
                data += "<script>setTimeout(\"location.href = '/kiosk/';\",10000);</script>";
        }

        // The timeout script is added only when the pref is not "0", not empty and not "Not Set!";
        // for example "120" produces startKioskTimeout(120).
        String timeout = CPrefs.getStringPref("timeout");
        if (!(timeout.equalsIgnoreCase("0") || timeout.length() <=0 || timeout.equalsIgnoreCase("Not Set!"))) {
            data += setTimeout(timeout);
        }

        // Every page that reaches this point gets kioskfooter.html.
        data += CSource.getSiteSource("kioskfooter.html");

        CNetwork.send(response, data, 200);

    }

    
    /**
     * Renders the images matching a code list as thumbnails in stacks of two, followed by the
     * scroll script built from their ids. The random viewCode is shared by every image on the page
     * and is added to an image URL only when CFile.hasOriginal reports an original for that file.
     */
    private static String searchCodes(String codes, String scanner) {
        String viewCode = CNetwork.generateCode(8);
        String content = "";
        
        // With no codes it shows an error and the start page again. The SCAN button here links to
        // /kiosk/scan/.
        if (codes == null) {
            content += "<div>Error! No Images Found!</div>";
            content += CSource.getSiteSource("kioskstart.html");
            if (scanner != null && scanner.equalsIgnoreCase("yes") ) {
                content += "<button name=\"scan\" type=\"button\" class=\"buttonLight\" onclick=\"window.location='/kiosk/scan/';return false;\">SCAN</button>";
            }
            return content;
        }
                
        // Tildes are stripped and outer whitespace trimmed before the codes are passed to
        // CFile.searchFolder.
        codes = codes.trim();
        codes = codes.replace("~", "");
        
        // searchFolder is always the root. When searchtoday is "true", sf adds the current date
        // folder and searchbase holds that folder name, so found names become paths relative to
        // the root. For example, root "/photos/" and date folder "D" give sf "/photos/D/" and
        // image paths "D/img.jpg".
        String searchFolder = CPrefs.getStringPref("searchfolder") + File.separator;
        String searchbase = "";
        String sf = searchFolder;
        DefaultListModel<String> imagelist = new DefaultListModel();
        imagelist.clear();
        
        if (CPrefs.getStringPref("searchtoday").equalsIgnoreCase("true"))  {
            searchbase = CFile.currentDateFolder() + File.separator;
            sf = searchFolder + CFile.currentDateFolder() + File.separator;
        }
                              
        // The images are searched in sf but rendered as searchbase plus name. getImageContent then
        // rebuilds the full disk path as searchFolder plus that relative path.
        DefaultListModel images = CFile.searchFolder(sf, codes);
        
        // An empty result returns only the message, with no scroll script.
        if (images.size() == 0) {
            content += "<div>No Images Found!</div>";
            return content;
        }
        
        content += "<div class='kiosksearchimagesgroupstack'>";
        for (int i = 0; i < images.size(); i++) {
            // Two images per stack: image 0 opens the first stack, image 1 follows a line break,
            // image 2 closes it and opens a new stack, and so on.
            if (i > 0 && i % 2 == 0) content += "</div><div class='kiosksearchimagesgroupstack'>";
            else if (i > 0) content += "<br>"; 
            
            // imageBox returns the box HTML and its numeric id. The id is kept in imagelist so
            // scrollImages can refer to each box.
            String[] ibd = imageBox(searchbase + images.getElementAt(i), viewCode, searchFolder, codes);
            content += ibd[0];
            imagelist.addElement(ibd[1]);
        }
        content += "</div>";
        
        // Builds the scroll script from the collected ids; the list is cleared afterwards.
        content += CSource.scrollImages(imagelist);
        imagelist.clear();
        
        return content;
    }
    
    
    /**
     * Lists the standard kiosk packages with a SELECT button for each. An empty list returns only
     * an error string, without the surrounding block.
     */
    private static String orderPackages(String codes) {
        String response = "<div class='kioskpackagelist'><div class='kioskpackagetitle'><img src='/images/Packages_Icon.png' class=\"kiosktitleicon\">Packages</div>";
        TEPKioskPackage tkp;
        
        DefaultListModel packages;
        packages = CProducts.getKioskPackages();
        if (packages.size() <1) {
            return "Error! No Packages Found";
        }
        for (int i = 0; i < packages.size(); i++) {
            tkp = (TEPKioskPackage) packages.get(i);
            response += "<div>";
            // No ac parameter is sent, so the select page looks this pcode up in the standard
            // package list.
            response += "<button name=\"add\" type=\"button\" class=\"kioskButtonSmall\" onclick=\"window.location='/kiosk/select/?codes=" + CSource.escapeScript(codes) + "&pcode=" + tkp.code + "'\">SELECT</button>";
            response += "<div class=\"ilt\">" + tkp.title + " " + formatter.format(tkp.price) + "</div>";
            response += "</div>";
        }
        response += "</div>";
        return response;
    }

    /**
     * Lists the offers from the à la carte folder. Their ADD button goes to the select page with
     * ac=y.
     */
    private static String orderAlacart(String codes) {
        String response = "<div class='kioskpackagelist'><div class='kioskpackagetitle'><img src='/images/ALaCarte_Icon.png'  class=\"kiosktitleicon\">Ala Cart</div>";
        TEPKioskPackage tkp;

        DefaultListModel packages;
        packages = CProducts.getKioskPackages(Config.KIOSK_ALACART_FOLDER);
        if (packages.size() <1) {
            return "Error! No Packages Found";
        }
        for (int i = 0; i < packages.size(); i++) {
            tkp = (TEPKioskPackage) packages.get(i);
            response += "<div>";
            // With ac=y, getKioskPackageFromCode searches CProducts.getKioskAlaCart() instead of
            // getKioskPackages().
            response += "<button name=\"add\" type=\"button\" class=\"kioskButtonSmall\" onclick=\"window.location='/kiosk/select/?codes=" + CSource.escapeScript(codes) + "&pcode=" + tkp.code + "&ac=y'\">ADD</button>";
            response += "<div class=\"ilt\">" + tkp.title + " " + formatter.format(tkp.price) + "</div>";
            response += "</div>";
        }
        response += "</div>";
        return response;
    }

    /**
     * Lists the products from the products folder. Their ADD button skips image selection and goes
     * straight to addProductToCart.
     */
    private static String orderProducts(String codes) {
        String response = "<div class='kioskproductlist'><div class='kioskpackagetitle'><img src='/images/ALaCarte_Icon.png'  class=\"kiosktitleicon\">Products</div>";
        TEPKioskPackage tkp;
        DefaultListModel packages;
        packages = CProducts.getKioskPackages(Config.KIOSK_PRODUCTS_FOLDER);
        if (packages.size() <1) {
            return "Error! No Packages Found";
        }
        for (int i = 0; i < packages.size(); i++) {
            tkp = (TEPKioskPackage) packages.get(i);
            response += "<div>";
            // The addProductToCart link is matched by the lower-case addproducttocart case in go.
            response += "<button name=\"add\" type=\"button\" class=\"kioskButtonSmall\" onclick=\"window.location='/kiosk/addProductToCart/?codes=" + CSource.escapeScript(codes) + "&pcode=" + tkp.code + "&ac=y'\">ADD</button>";
            response += "<div class=\"ilt\">" + tkp.title + " " + formatter.format(tkp.price) + "</div>";
            response += "</div>";
        }
        response += "</div>";
        return response;
    }

    
    /**
     * Wraps one found file in an imgBox div and returns it with the random id tying together its
     * thumbnail, heart, fullscreen and preview elements. Files whose content type starts with
     * "video" get an empty box, but their id is still returned and listed.
     */
    private static String[] imageBox(String filepath, String viewCode, String sf, String search) {
        int id = CFile.getRandomNumber();
        
        // The marked state decides which heart icon getImageContent shows.
        boolean marked = CXml.fileMarked(filepath);
                
        String s = "<div class=\"imgBox\">";
        String contentType = CSource.getContentType(filepath);
                
        if (!contentType.startsWith("video")) {
            s += getImageContent(filepath, id, contentType, marked, viewCode, sf, search);
            
        }
        
        s += "</div>";
        
        String[] rts = new String[2];
        rts[0] = s;
        rts[1] = String.valueOf(id);
        
        return rts;
        
    }
    
    /**
     * Builds the markup for one image: a thumbnail, a heart that marks or unmarks it, a fullscreen
     * view with CLOSE, previous and next controls, a preview layer, a cart preview layer, and a
     * hidden div holding the encoded path. Every element id includes the same id so page scripts
     * can find them.
     */
    private static String getImageContent(String filepath, int id, String contentType, boolean marked, String viewCode, String sf, String search) {
        String s = "";
        double ar = CSource.getAspectRatio(sf + filepath);
        try {
            // Both the file name and the relative path are URL-encoded as UTF-8. UTF-8 is a
            // standard charset that every JVM supports, so the catch below is not expected to run.
            s += "<img class=\"imgIcon\" style=\"image-orientation: from-image\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s += URLEncoder.encode(filepath, "UTF-8");
            // sf plus filepath is the path on disk; the v parameter is added only when hasOriginal
            // is true for it.
            if (CFile.hasOriginal(sf + filepath)) s += "&v=" + viewCode;
            s += "\" onclick=\"showimage(" + id + ")\">";
            s += "<div class=\"kioskfavicon\" id=\"favicon" + id + "\">";
            // The heart calls markKImage or unmarkKImage with the unencoded relative path and the
            // id.
            if (marked)
                s += "<img src=\"/images/heart_filled.png\" onclick=\"unmarkKImage('" + filepath + "','" + id + "')\">";
            else
                s += "<img src=\"/images/heart_notfilled.png\" onclick=\"markKImage('" + filepath + "','" + id + "')\">";
            
            s += "</div>";
            s += "<div class=\"kioskimagedata\">";
            s += CSource.getFilename(filepath);
            s += "</div>";
            // The fullscreen layer is keyed by the bare id and is opened by showimage(id) from the
            // thumbnail's onclick.
            s += "<div class=\"fullscreen\" id=\""+ id +"\">";
                // Close button
            s +=  " <div class=\"fullscreenbutton\">\n" +
                "     <button class=\"kioskButton\" onclick=\"hideimage(" + id + ")\">CLOSE</button>\n";
            s += " </div>";
                // Previous Button
            s += "<div class=\"leftbutton\" onclick=\"previousimage(" + id +")\" >&nbsp;</div>";

                // Next Button	
            s += "<div class=\"rightbutton\" onclick=\"nextimage(" + id + ")\">&nbsp;</div>";
            s += "<img class=\"fullscreenimage\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s += URLEncoder.encode(filepath, "UTF-8");
            if (CFile.hasOriginal(sf + filepath)) s += "&v=" + viewCode;
              s += "\" onclick=\"showpreview(" + id + ")\">";
            s += "</div>";
            // The preview layer is opened by showpreview(id) from the fullscreen image and closed
            // by hidepreview(id).
            s += "<div class=\"preview\" id=\"preview" + id + "\">";
                // Previous Button
            s += "<div class=\"leftbutton\" onclick=\"previousimage(" + id + ")\" >&nbsp;</div>";
                // Next Button
            s += "<div class=\"rightbutton\" onclick=\"nextimage(" + id + ")\">&nbsp;</div>";
            s += "<img class=\"previewImg\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s += URLEncoder.encode(filepath, "UTF-8");
            if (CFile.hasOriginal(sf + filepath)) s += "&v=" + viewCode;
           s += "\" onclick=\"hidepreview(" + id + ")\">";
            s += "</div>";
            s += "<div class=\"preview\" id=\"cartpreview\">";
            s += "<img class=\"previewImg\" id=\"cartpreviewimg\" src=\"\" onclick=\"hidecartpreview()\">";
            s += "</div>";
            // small form to pass filepath
            s += "<div style=\"display: none;\" id=\"filepath" + id + "\">" + URLEncoder.encode(filepath, "UTF-8") + "</div>";
        } catch (UnsupportedEncodingException ex) {
            CLog.logStackTrace(ex);
        }
       
        return s;
    }
    
    private static String selectMainImage() {
        String s = "<div id=\"selectedimagetoorder\" class=\"kioskorderimg\"></div>";
        
        return s;
    }
    
    /**
     * Runs the same folder search as searchCodes for a code list. The names it returns do not
     * carry the date folder prefix, so callers add searchbase themselves when they need
     * root-relative paths.
     */
    private static DefaultListModel<String> getImageList(String codes) {
        codes = codes.trim();
        codes = codes.replace("~", "");
        
        String searchFolder = CPrefs.getStringPref("searchfolder") + File.separator;
        String searchbase = "";
        String sf = searchFolder;

        if (CPrefs.getStringPref("searchtoday").equalsIgnoreCase("true"))  {
            searchbase = CFile.currentDateFolder() + File.separator;
            sf = searchFolder + CFile.currentDateFolder() + File.separator;
        }
        
        // The codes must not be null, because trim is called first.
        DefaultListModel images = CFile.searchFolder(sf, codes);
        
        return images;
    }
    
    /**
     * Builds the image picker for the select page. Marked images appear first in stacks of two. A
     * SHOW MORE button follows, then the unmarked images in hidden stacks. It also writes a hidden
     * list of every image id and a hidden holder for the selected path.
     */
    private static String availableImages(String codes) {
        String content = "";
        
        // With no codes it returns an error message and the start page instead of the picker.
        if (codes == null) {
            content += "<div>Error! No Images Found!</div>";
            content += CSource.getSiteSource("kioskstart.html");
            return content;
        }
        
        content = "<div id=\"kioskgroupimages\" class=\"kioskimggroup\">";
        DefaultListModel<String> imagelist = new DefaultListModel();
        imagelist.clear();
        
        // This recomputes the same searchbase as getImageList; both loops below use it to turn the
        // names into root-relative paths.
        String searchFolder = CPrefs.getStringPref("searchfolder") + File.separator;
        String searchbase = "";
        String sf = searchFolder;

        if (CPrefs.getStringPref("searchtoday").equalsIgnoreCase("true"))  {
            searchbase = CFile.currentDateFolder() + File.separator;
            sf = searchFolder + CFile.currentDateFolder() + File.separator;
        }
        
        DefaultListModel images = getImageList(codes);
        int id = 0;
        String idlist = "";
        // marked images first
        content += "<div class='kioskimagestack'>";
        int stack = 0;
        for (int i = 0; i < images.size(); i++) {
            String filepath = searchbase + images.getElementAt(i);
            if (CXml.fileMarked(filepath)) {
                // Both loops use the same two-per-stack grouping: a new stack opens before the
                // 3rd, 5th and later image in each group. The counter is reset between the loops
                // so the hidden group starts its own pairs.
                if (stack > 0 && stack % 2 == 0) content += "</div><div class='kioskimagestack'>";

                // Each picker image gets a new random id, independent of the ids used by imageBox.
                id = CFile.getRandomNumber();

                content += kioskImage(filepath, String.valueOf(id));
                imagelist.addElement(String.valueOf(id));
                // idlist starts with a pipe; for example ids 17 and 42 give "|17|42".
                idlist = idlist + "|" + String.valueOf(id);
                stack++;
            }
        }
                
        // Closes the marked stacks and opens the stacks that start hidden, presumably shown by
        // showmoreimages; every later hidden stack repeats the moreimagestoshow class and
        // display:none.
        content += "</div><div class='kioskimagestack showmoreimages'>";
        content += "<button name=\"showmpre\" type=\"button\" class=\"kioskButton\" onclick=\"showmoreimages()\" style='margin: 100px 20px 20px 20px;'>SHOW MORE</button>";
        content += "</div><div class='kioskimagestack moreimagestoshow' style=\"display: none;\">";
        
        // remaining images start hidden
        stack = 0;
        for (int i = 0; i < images.size(); i++) {
            String filepath = searchbase + images.getElementAt(i);
            if (!CXml.fileMarked(filepath)) {
                if (stack > 0 && stack % 2 == 0) content += "</div><div class='kioskimagestack moreimagestoshow'  style=\"display: none;\">";

                id = CFile.getRandomNumber();

                content += kioskImage(filepath, String.valueOf(id));
                imagelist.addElement(String.valueOf(id));
                idlist = idlist + "|" + String.valueOf(id);
                stack++;
            }
        }
        content += "</div></div>";
        
        // The hidden imageidlist div holds the pipe-separated ids in page order.
        content += "<div style=\"display: none;\" id=\"imageidlist\">" + idlist + "</div>";
        
        content += CSource.scrollImages(imagelist);
        imagelist.clear();
        
        // hold selected image path
        content += "<div style=\"display: none;\" id=\"selectedimagepath\"></div>";
        
        return content;
    }
    
    /**
     * Renders one picker thumbnail that calls kimage(id), with a hidden checkmark whose id is the
     * image id plus "-tick". On any exception the method returns an empty string.
     */
    private static String kioskImage(String filepath, String id) {
        String s = "";
            try {
                s = "<div style='position: relative;'><img style=\"image-orientation: from-image\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
                s += URLEncoder.encode(filepath, "UTF-8") + "\" ";
                s += "class=\"kioskimgs\" onclick=\"kimage(" + id + ");\" id=\"" + id + "\">";
                s += "<img style=\"position: absolute; top: 40%; right: 45%; display: none;\" src=\"/images/Checkmark.png\" id=\"" + id + "-tick\">";
                s += "</div>";
            } catch (Exception e) { }

        return s;
    }
    
    
    private static String packageItems(String pcode, String imgcodes) {
        return packageItems(pcode, imgcodes, false);
    }
    
    /**
     * Shows one slot per item of the chosen package, then CONTINUE and CANCEL buttons, a script
     * that selects the first slot on load, and the package title with its price. The overload
     * without alacart searches the standard package list.
     */
    private static String packageItems(String pcode, String imgcodes, boolean alacart) {
        String response = "<div class='kioskitems' id='kioskitems'>";
        // A pcode not found in the chosen list, or a package with no items, returns only an error
        // string.
        TEPKioskPackage tkp = getKioskPackageFromCode(pcode, alacart);
        if (tkp == null) {
            return "Error Finding Package!";
        }
        if (tkp.items.size() < 1) {
            return "Error! No Items Found";
        }
        TEPKioskPackageItem tkpi = null;
        int rid = 0, firstid = 0;
        for (int j = 0; j < tkp.items.size(); j++) {
            rid = CFile.getRandomNumber();
            // firstid keeps the first slot's random id, which the ready script passes to kimage2
            // so the first slot starts selected.
            if (firstid == 0) firstid = rid;
            
            tkpi = (TEPKioskPackageItem) tkp.items.get(j);
            // Each slot div carries minar, maxar, plucode and name as attributes copied from the
            // item. Its child divs are keyed by the same random id.
            response += "<div id=\"" + rid + "-packageitem\" minar=\"" + tkpi.minar + "\" maxar=\"" + tkpi.maxar + "\" class=\"kioskitem\" plucode=\"" + tkpi.code + "\" name=\"" + tkpi.name + "\" onclick=\"kimage2('" + rid + "')\">";
            response += tkpi.name;
            response += "<div class=\"kioskpackagedone\" id=\"" + rid + "-packageitemdone\"><img src=\"/images/Question_picicon.png\"></div>";
            response += "<div class=\"kselectedimage\" style=\"display: none\" id=\"" + rid + "-selectedimage\"></div>";
            response += "</div>";
        }
        String ac = alacart ? "y":"n";
        response += "<div style=\"text-align: center; margin-top: 20px;\">";
        // CONTINUE starts hidden. It calls kioskaddtocart with the codes, the pcode and ac as y or
        // n, so the add-to-cart step searches the same list this page used.
        response += "<button name=\"continue\" type=\"button\" class=\"kioskButton\" onclick=\"kioskaddtocart('" + CSource.escapeScript(imgcodes) + "','" + pcode + "','" + ac + "')\" id=\"continuebutton\" style=\"display: none;\">CONTINUE</button>";
        response += "</div><div style=\"text-align: center; margin-top: 20px;\">";
        response += "<button name=\"cancel\" type=\"button\" class=\"kioskButton\" onclick=\"window.location='/kiosk/order/?codes=" + CSource.escapeScript(imgcodes) + "'\" id=\"cancelbutton\" style=\"display: inline-block;\">CANCEL</button>";
        response += "</div>";
        response += "</div>";
        
        response += "<script>$(document).ready(function() {kimage2(" + String.valueOf(firstid) + ")});</script>";
        
        response += "<div class=\"kioskpackageinfo\">" + tkp.title + ": " + formatter.format(tkp.price) + "</div>";
        
        return response;     
    }
    
    /**
     * Writes a product into this address's cart as a single item. The item keeps only the first
     * template item's code and name, with quantity 1 and no image path. On the cart page such an
     * item has no image path, so formatCart shows the product icon instead.
     */
    private static String addProductToCart(String packagecode, Request request) {
        TEPKioskPackage tkp = getKioskProductFromCode(packagecode);
        if (tkp == null) {
            return "Error Finding Package!";
        }
        // clear and add correct id
        tkp.id = "PRD" + Integer.toString(CFile.getRandomNumber());
        // The first template item is read before the items are cleared, because clear would remove
        // it.
        TEPKioskPackageItem tkpii = (TEPKioskPackageItem)tkp.items.get(0);
        TEPKioskPackageItem tkpi = new TEPKioskPackageItem();
        tkp.items.clear();
        
        // The package id (PRD prefix) and item id (ITM prefix) are followed by random numbers. The
        // package id becomes the cart file name, which deletepackage uses later.
        tkpi.id = "ITM" + Integer.toString(CFile.getRandomNumber());
        tkpi.code = tkpii.code;
        tkpi.quantity = 1;
        tkpi.name = tkpii.name;
        tkp.items.addElement(tkpi);
        
        // The cart folder is KIOSK_CART followed by the remote address; the file is the package id
        // plus ".xml".
        String saveFolder = Config.KIOSK_CART + CNetwork.getRemoteAddress(request);
        CXml.saveDataFile(saveFolder + File.separator + tkp.id + ".xml", CXml.generateKioskPackageXML(tkp, CNetwork.getRemoteAddress(request)));
        
        return "";
    }
    
    /**
     * Saves a package with the images the customer assigned to its items. The items query holds
     * entries separated by ";", each entry being "code,imageURL,name". The file goes to this
     * address's cart folder under a new PKG id.
     */
    private static String addToCart(String packagecode, Request request, boolean alacart) {
        String itemstoadd = CNetwork.getQuery("items", request);
        String imgurl = "";
        
        TEPKioskPackage tkp = getKioskPackageFromCode(packagecode, alacart);
        if (tkp == null) {
            return "Error Finding Package!";
        }
        // clear and add correct id
        tkp.items = new DefaultListModel();
        tkp.id = "PKG" + Integer.toString(CFile.getRandomNumber());
        // imgcode is the first code of the codes list; saveXMLPrintFiles later copies it into
        // every print file.
        tkp.imgcode = CProducts.firstCode(CNetwork.getQuery("codes", request));
        
        // For example "P5X7,/images/image/a.jpg?filename=D%2Fa.jpg,5x7" gives code P5X7, imgpath
        // from the URL's filename variable, and name 5x7. Each entry needs at least three
        // comma-separated parts.
        String[] items = itemstoadd.split(";");
        
        for (String item : items) {
            String[] parts = item.split(",");
            imgurl = parts[1];
            
            TEPKioskPackageItem tkpi = new TEPKioskPackageItem();
            tkpi.id = "ITM" + Integer.toString(CFile.getRandomNumber());
            tkpi.code = parts[0];            
            // CNetwork.getVariable takes the filename parameter from the image URL built by
            // kioskImage, so imgpath is the image path relative to the root.
            tkpi.imgpath = CNetwork.getVariable("filename", imgurl);
            tkpi.quantity = 1;
            tkpi.name = parts[2];
            tkp.items.addElement(tkpi);
        }
       
        // The package also stores every image found for the codes. saveXMLPrintFiles later adds
        // these, from the saved allimages node, to each print file.
        tkp.images = getImageList(CNetwork.getQuery("codes", request));
        String saveFolder = Config.KIOSK_CART + CNetwork.getRemoteAddress(request);
        // searchBase is set only in date-folder mode, matching the prefix used when the images
        // were listed.
        if (CPrefs.getStringPref("searchtoday").equalsIgnoreCase("true"))  {
            tkp.searchBase = CFile.currentDateFolder() + File.separator;
        }
        CXml.saveDataFile(saveFolder + File.separator + tkp.id + ".xml", CXml.generateKioskPackageXML(tkp, CNetwork.getRemoteAddress(request)));
        
        return "";
    }
    
    
    /**
     * Looks a pcode up in the standard package list; the two-argument form can search the à la
     * carte list instead.
     */
    private static TEPKioskPackage getKioskPackageFromCode(String pcode) {
        return getKioskPackageFromCode(pcode, false);
    }
    
    /**
     * Finds a package by a case-insensitive match on its code and returns the first hit. It
     * returns null for an empty list or when no code matches.
     */
    private static TEPKioskPackage getKioskPackageFromCode(String pcode, boolean alacart) {
        TEPKioskPackage tkp = null;
        DefaultListModel packages;
        packages = alacart ? CProducts.getKioskAlaCart(): CProducts.getKioskPackages();
        if (packages.size() <1) {
            // Error! No Packages Found
            return null;
        }
        for (int i = 0; i < packages.size(); i++) {
            tkp = (TEPKioskPackage) packages.get(i);
            if (tkp.code.equalsIgnoreCase(pcode))
                // found package - stop searching
                return tkp;
        }
        return null;
    }
    
    /**
     * Finds a product by a case-insensitive match on its code in the products folder. It returns
     * null when nothing matches.
     */
    private static TEPKioskPackage getKioskProductFromCode(String pcode) {
        TEPKioskPackage tkp = null;
        DefaultListModel packages;
        packages = CProducts.getKioskPackages(Config.KIOSK_PRODUCTS_FOLDER);
        if (packages.size() <1) {
            // Error! No Packages Found
            return null;
        }
        for (int i = 0; i < packages.size(); i++) {
            tkp = (TEPKioskPackage) packages.get(i);
            if (tkp.code.equalsIgnoreCase(pcode))
                // found package - stop searching
                return tkp;
        }
        return null;
    }
    
    private static String getCart(Request request, String imagecodes) {
        return getCart(request, imagecodes, false);
    }
    
    /**
     * Reads every .xml file in this address's cart folder, parses each into a package, and renders
     * them with formatCart. The overload without receipt renders the interactive cart.
     */
    private static String getCart(Request request, String imagecodes, boolean receipt) {
        String response = "";
        String cartFolder = Config.KIOSK_CART + CNetwork.getRemoteAddress(request) + File.separator;
        DefaultListModel dlm = CFile.getFolderContents(cartFolder);
        DefaultListModel cartItems = new DefaultListModel();
        for (int i = 0; i < dlm.size(); i++) {
                // Only names ending in .xml are parsed; other files in the folder are ignored.
                // Each entry is read by CFile.getFileContents as it stands.
                if (dlm.get(i).toString().trim().endsWith(".xml")) {
                    TEPKioskPackage tkp = CXml.parseKioskPackageXML(CFile.getFileContents(dlm.get(i).toString()).trim());
                    
                    cartItems.addElement(tkp);
                }
        }
        response += formatCart(cartItems, imagecodes, receipt);        
        return response;
    }
    
    /**
     * Loads the cart the same way as getCart but renders it with formatReceipt for the printed
     * page.
     */
    private static String getReceipt(Request request, String imagecodes) {
        String response = "";
        String cartFolder = Config.KIOSK_CART + CNetwork.getRemoteAddress(request) + File.separator;
        DefaultListModel dlm = CFile.getFolderContents(cartFolder);
        DefaultListModel cartItems = new DefaultListModel();
        for (int i = 0; i < dlm.size(); i++) {
                if (dlm.get(i).toString().trim().endsWith(".xml")) {
                    TEPKioskPackage tkp = CXml.parseKioskPackageXML(CFile.getFileContents(dlm.get(i).toString()).trim());
                    
                    cartItems.addElement(tkp);
                }
        }
        response += formatReceipt(cartItems, imagecodes);        
        return response;
    }
    
    private static String formatCart(DefaultListModel cartItems, String imagecodes) {
        return formatCart(cartItems, imagecodes, false);
    }
    
    /**
     * Renders a header row, then for each package a line with its title, price and DELETE button,
     * followed by one row per item. The total row ends with a PLACE ORDER button leading to the
     * receipt action. With receipt true the buttons are left out and a fixed title and order line
     * replace the banner.
     */
    private static String formatCart(DefaultListModel cartItems, String imagecodes, boolean receipt) {
        String response = "";
        
        double total = 0;
        
        if (receipt) {
            response += "<div class=\"receipttitle\">Bring your receipt to the Sales Counter.</div>";
            response += "<div class=\"ordernumber\">Order Number - 12345</div>";
        } else {
            response += "<div><img src=\"/images/YourCart_banner.png\"></div>";
        }
                
        response += "<div class='kioskCartHeader'>";
        response += "<div class='kioskCartItemIcon'>Item</div>";
        response += "<div class='kioskCartDescription'>&nbsp;</div>";
        response += "<div class='kioskCartQuantity'>Quantity</div>";
        response += "<div class='kioskCartPrice'>Price</div>";
        response += "<div class='kioskCartAction'>&nbsp;</div>";
        response += "</div>";
        
        // An empty cart shows a single "Cart is Empty" line, and the total shown is 0.
        if (cartItems.size() > 0) {
            for (int ci = 0; ci < cartItems.size(); ci++) {
                TEPKioskPackage cartItem = (TEPKioskPackage)cartItems.get(ci);
                
                response += "<div class='kioskCartLine'>";
                response += "<div class='kioskCartDescription'>" + cartItem.title + "</div>";
                response += "<div class='kioskCartItemIcon'>&nbsp;</div>";
                response += "<div class='kioskCartQuantity'>&nbsp;</div>";
                response += "<div class='kioskCartPrice'>" + formatter.format(cartItem.price) + "</div>";
                response += "<div class='kioskCartAction'>";
                // DELETE passes the package id and the current codes, so the cart reloads with the
                // same codes after the file is removed.
                response += receipt ? "" : "<button class=\"kioskButton\" onclick=\"window.location='/kiosk/deletepackage/?packageid=" + cartItem.id + "&codes=" + CSource.escapeScript(imagecodes) + "'\">DELETE</button>";
                response += "</div>";
                response += "</div>";
                
                // Only package prices are summed; items have no price column. For example 19.99
                // and 5.00 give a total of 24.99, formatted as currency.
                total += cartItem.price;
                if (cartItem.items.size() > 0) {
                    for (int i = 0; i < cartItem.items.size(); i++) {
                        TEPKioskPackageItem tkpi = (TEPKioskPackageItem)cartItem.items.get(i);
                        
                        response += "<div class='kioskCartItem'>";
                        response += "<div class='kioskCartItemIcon'>";
                            // An image path of at least four characters means an image was
                            // assigned. Shorter or null paths, as for items saved by
                            // addProductToCart, show the package icon from the products image
                            // path.
                            if (tkpi.imgpath != null && tkpi.imgpath.length() >= 4)
                                response += "<img style=\"image-orientation: from-image\" src=\"/images/image/" + CSource.escapeHTML(tkpi.imgpath) + "?filename=" + CSource.escapeHTML(tkpi.imgpath) + "\" class=\"kioskcartimgs\">";
                            else { 
                                // alacart items need to pull from there folder
                                response += "<img style=\"image-orientation: from-image\" src=\"/images/kiosk/?path=products/" + cartItem.icon + "\" class=\"kioskcartimgs\">";
                            }
                        response += "</div>";
                        response += "<div class='kioskCartDescription'>" + CSource.escapeHTML(tkpi.name) + "</div>";
                        response += "<div class='kioskCartQuantity'>" + tkpi.quantity + "</div>";
                        response += "<div class='kioskCartPrice'>&nbsp;</div>";
                        response += "<div class='kioskCartAction'>&nbsp;</div>";
                        response += "</div>";
                    }
                }
                
            }
        } else {
            response += "<div class='kioskCartLine'>";
            response += "<div class='kioskCartItemIcon'>&nbsp;</div>";
            response += "<div class='kioskCartDescription'>Cart is Empty</div>";
            response += "<div class='kioskCartQuantity'>&nbsp;</div>";
            response += "<div class='kioskCartPrice'>&nbsp;</div>";
            response += "<div class='kioskCartAction'>&nbsp;</div>";
            response += "</div>";
        }
        
        
        response += "<div class='kioskCartLine'>";
        response += "<div class='kioskCartItemIcon'>&nbsp;</div>";
        response += "<div class='kioskCartDescription'>&nbsp;</div>";
        response += "<div class='kioskCartQuantity'>Total:</div>";
        response += "<div class='kioskCartPrice'>" + formatter.format(total) + "</div>";
        response += "<div class='kioskCartAction'>";
        // PLACE ORDER goes to the receipt action, which prints when printreceipt is on and
        // otherwise falls through to checkout.
        response += receipt ? "" : "<button class=\"kioskButton\" onclick=\"window.location='/kiosk/receipt/?codes=" + CSource.escapeScript(imagecodes) + "'\">PLACE ORDER</button>";
        response += "</div>";
        response += "</div>";        
        return response;
    }
    
    /**
     * Renders the printed receipt: the order number (first code of imagecodes), a row per package,
     * two rows per item (name and quantity, then image path), and a total with a fine-print note.
     */
    private static String formatReceipt(DefaultListModel cartItems, String imagecodes) {
        String response = "";

        double total = 0;

        String[] codes = imagecodes.split(",");
        response += "<div class='rcptTitle'>Bring your receipt to the Sales Counter.</div>";
        response += "<div class='rcptTitle'>Order Number: " + CSource.escapeHTML(codes[0]) + "</div>";
        response += "<div>&nbsp;</div>";

        response += "<div class='rcptRow rcptBorderBottom'>";
        response += "<div class='rcptDescription'>Item</div>";
        response += "<div class='rcptQuantity'>Qty</div>";
        response += "<div class='rcptPrice'>Price</div>";
        response += "</div>";

        if (cartItems.size() > 0) {
            for (int ci = 0; ci < cartItems.size(); ci++) {
                TEPKioskPackage cartItem = (TEPKioskPackage)cartItems.get(ci);

                response += "<div class='rcptRow rcptln'>";
                response += "<div class='rcptDescription'>" + cartItem.title + "</div>";
                response += "<div class='rcptQuantity'>&nbsp;</div>";
                // The line price is "$" plus Double.toString, so 5.0 prints as "$5.0", while the
                // total below goes through formatter.
                response += "<div class='rcptPrice'>$" + cartItem.price + "</div>";
                response += "</div>";

                total += cartItem.price;
                if (cartItem.items.size() > 0) {
                    for (int i = 0; i < cartItem.items.size(); i++) {
                        TEPKioskPackageItem tkpi = (TEPKioskPackageItem)cartItem.items.get(i);

                        response += "<div class='rcptRow rcptbrk'>";
                        response += "<div class='rcptItem'>" + CSource.escapeHTML(tkpi.name) + "</div>";
                        response += "<div class='rcptQuantity'>" + tkpi.quantity + "</div>";
                        response += "</div>";
                        response += "<div class='rcptRow'>";
                        response += "<div class='rcptItem'>" + CSource.escapeHTML(tkpi.imgpath) + "</div>";
                        response += "</div>";
                    }
                }
            }
        } else {
            // The empty-cart row reuses the kioskCart classes rather than the rcpt classes.
            response += "<div class='kioskCartLine'>";
            response += "<div class='kioskCartItemIcon'>&nbsp;</div>";
            response += "<div class='kioskCartDescription'>Cart is Empty</div>";
            response += "<div class='kioskCartQuantity'>&nbsp;</div>";
            response += "<div class='kioskCartPrice'>&nbsp;</div>";
            response += "<div class='kioskCartAction'>&nbsp;</div>";
            response += "</div>";
        }


        response += "<div class='rcptRow rcptBorderTop'>";
        response += "<div class='kioskCartItemIcon'>&nbsp;</div>";
        response += "<div class='rcptDescription' style='text-align: right;'>Total*:</div>";
        response += "<div class='rcptQuantity'>&nbsp;</div>";
        response += "<div class='rcptPrice'>" + formatter.format(total) + "</div>";
        response += "</div>";
        response += "<div class='rcptFinePrint'>*Excludes tax and shipping where applicable</div>";
        return response;
    }
    
    
    /**
     * Removes every file in this address's cart folder. The default, checkout and deletecart
     * actions call it.
     */
    private static void deleteCart(Request request) {
        CFile.deleteFolderContents(Config.KIOSK_CART + CNetwork.getRemoteAddress(request) + File.separator);
    }

    /**
     * Deletes the cart file named packageid plus ".xml", but only when CFile.inFolder accepts that
     * path as lying inside this address's cart folder.
     */
    private static void deleteCartPackage(Request request, String packageid) {
        String cartFolder = Config.KIOSK_CART + CNetwork.getRemoteAddress(request) + File.separator;
        if (CFile.inFolder(cartFolder, cartFolder + packageid + ".xml"))
            CFile.deleteFile(cartFolder + packageid + ".xml");
    }
    
    /**
     * Sends each .xml cart file's raw text to saveXMLPrintFiles, which splits it into print or
     * fulfillment files.
     */
    private static void savePrints(Request request) {
        String rawxml = null;
                
        // loop through cart for print essentials data
        String cartFolder = Config.KIOSK_CART + CNetwork.getRemoteAddress(request) + File.separator;
        DefaultListModel dlm = CFile.getFolderContents(cartFolder);
        for (int i = 0; i < dlm.size(); i++) {
            if (dlm.get(i).toString().trim().endsWith(".xml")) {
                rawxml = CFile.getFileContents(dlm.get(i).toString());
                saveXMLPrintFiles(rawxml);
            }
        }
    }
    
    /**
     * Walks the data nodes inside the package's items node by index. For each one it prepends an
     * XML declaration, adds the allimages nodes, sets imgcode from the package, and saves it as
     * printid plus ".xml". The loop stops at the first missing data node or one of one character
     * or less; two data nodes give two files.
     */
    private static void saveXMLPrintFiles(String rawxml) {
        int itemnumber = 0;
        String datafield = null;
           
        // allimages and imgcode are read from the whole package text, so every item file of one
        // package gets the same values.
        String itemsfield = CXml.parseXMLNode(rawxml, "items", 0);
        // get first item in items node
        datafield = CXml.parseXMLNode(itemsfield, "data", itemnumber);
        String allimagesfield = CXml.parseXMLNode(rawxml, "allimages", 0);
        while (datafield != null && datafield.length() > 1) {
            //create file with the xml print header
            datafield = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n" + datafield;
            String id = CXml.parseXMLString(datafield, "printid", 0);
            // check for image path
            String savepath;
            // Items that have an imagepath go to the prints folder; all others go to the
            // fulfillment folder.
            if (CXml.parseXMLString(datafield, "imagepath", 0) != null)
                savepath = Config.DEFAULT_PRINTS_FOLDER + File.separator + id + ".xml";
            else savepath = Config.DEFAULT_FULFILLMENT_FOLDER + File.separator + id + ".xml";
            // The allimages nodes are added before imgcode is updated. Files are saved under
            // printid, so two items with the same printid write to the same path.
            datafield = CXml.addNodes(datafield, CXml.getXMLDocument(allimagesfield));
            datafield = CXml.updateXMLFile(datafield, "imgcode", 0, CXml.parseXMLString(rawxml, "imgcode", 0));
            
            CXml.saveDataFile(savepath, datafield);
            
            itemnumber++;
            datafield = CXml.parseXMLNode(itemsfield, "data", itemnumber);
           
        } 
    }
    
    /**
     * Inserts the timeout pref unquoted into a startKioskTimeout call, so the pref must be valid
     * script, such as a number.
     */
    private static String setTimeout(String timeout) {
        String s = "<script type=\"text/JavaScript\">startKioskTimeout("+timeout+");</script>";
        return s;
    }
    
}
