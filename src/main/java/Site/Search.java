/*
 * Serves the photo search pages: a few actions return fixed pages, and otherwise the files
 * matching the search query are turned into one gallery page with full-screen views, previews,
 * flags and optional product or cart panels. go() checks the license and handles the scan,
 * checkoutcomplete and addcode actions first. It then searches the configured folder and passes
 * each hit through imageBox, which calls the video or image builder; the image builder calls
 * getPackages when products are on. The static fields products, productList and search are set
 * inside go and read by the helpers, so go is synchronized to keep one request's values in place
 * while the helpers run.
 */
package Site;

import Common.CFile;
import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;
import Common.CProducts;
import Common.CSource;
import Common.CXml;
import Common.TEPAR;
import Common.TEPLayer;
import Common.TEProduct;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.DefaultListModel;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class Search {
    /**
     * Set from the "packages" preference on each full search; getImageContent reads it to choose
     * the layout with the package panel. The scan, checkoutcomplete and addcode actions return
     * before it is updated, so it keeps the last search's value.
     */
    private static boolean products = false;
    /**
     * Loaded only when products is true; otherwise it keeps whatever an earlier request stored,
     * which is why getPackages and productInfo null-check it.
     */
    private static DefaultListModel<TEProduct> productList;
    /**
     * Query text of the current request, which may be null right after it is read; getPackages
     * escapes it into Add to Cart and Print handlers.
     */
    private static String search = "";

    /**
     * Builds the whole response as one string and always ends by sending it, or an error page, so
     * exactly one response is written on each path.
     */
    public static synchronized void go(Request request, Response response) {
        String data;
        // One code serves every image on the page, so all cache-bypassing URLs of a single search
        // share it.
        String viewCode = CNetwork.generateCode(8); //This will get a new eight character code to change with each search
        String action = CNetwork.getAction(request.getPath()); //Get action from URL search/[action] - search/video
        search = CNetwork.getQuery("search", request); //?search=video
        String view = CNetwork.getQuery("view", request); 
        String sf = null;
        // Checked before the action is read, so no page, not even scan or checkout, is served
        // without a valid license; a failed check returns 401.
        if (!CPrefs.getBooleanPref("licensevalid")) {
            ErrorPage.go(401, request, response);
            return;
        }
        // The "[code]" token stays literal in the return URL given to sendScan; a prior search is
        // kept and the new code goes after a comma, e.g. search "A1" gives
        // /search/?search=A1,[code]. The query is used raw here, before trimming.
        if (action.equalsIgnoreCase("scan")) {
            data = CSource.getSiteSource("header.html");
            data = data + CSource.getSiteSource("scan.html");
            String returnURL;
            if (search == null) {
                returnURL = "/search/?search=[code]";
            } else {
                returnURL = "/search/?search=" + search + ",[code]";
            }
            CNetwork.sendScan(response, data, returnURL, "text/html", 200);
            return;
        } else if (action.equalsIgnoreCase("checkoutcomplete")) {
            data = CSource.getSiteSource("header.html");
            data = data + CSource.getSiteSource("checkoutcomplete.html");
            // The URL argument carries its own double quotes because setTimeout(String, String)
            // pastes it straight into setRefresh(...), where it must be a JavaScript string
            // literal; 5000 is the second argument.
            data = data + setTimeout("\"/\"", "5000");
            CNetwork.send(response, data, 200);
        return;
        }  else if (action.equalsIgnoreCase("addcode")) {
            data = CSource.getSiteSource("header.html");
            // Reads the search parameter again and builds a form that adds a new code to it.
            data = data + showAddCode(CNetwork.getQuery("search", request));
            CNetwork.send(response, data, 200);
            return;
        }

        // Only reached by plain searches; a missing parameter gives 400, while an empty string
        // passes and is searched as is.
        if (search == null) {
            ErrorPage.go(400, request, response);
            return;
        }
        search = search.trim(); //Removes spaces at the beginning and end.
        search = search.replace("~", "");//Removes all instances of ~
        data = CSource.getSiteSource("header.html");
        data =  data + CSource.getSiteSource("working.html"); //Shows working stuff while we gather data.
        // The separator is appended here so that searchbase and file names can be concatenated
        // straight onto this path.
        String searchFolder = CPrefs.getStringPref("searchfolder") + File.separator;
        String searchbase = "";
        // With "searchtoday" on, only the current date folder is searched, and that folder name
        // becomes searchbase. Each hit is then prefixed with it, so the paths handed to imageBox
        // stay relative to searchFolder, e.g. folder "D" and hit "a.jpg" give "D" + separator +
        // "a.jpg".
        if (CPrefs.getStringPref("searchtoday").equalsIgnoreCase("true")){
            searchbase = CFile.currentDateFolder() + File.separator;
            sf = searchFolder + CFile.currentDateFolder() + File.separator;
        } else {
            sf = searchFolder;
        }
        // Must be set before the image loop, because getImageContent reads this static field
        // instead of taking it as an argument.
        products = CPrefs.getStringPref("packages").equalsIgnoreCase("true");
        if (products) {
            productList = CProducts.getProducts();
            //This is a hidden div used to pass on details for displaying images in package design view mode
            data = data + "<div id=\"fsproductpreview\" class=\"preview\" style=\"display: none;\" onclick=\"closeProductPreview();\"></div>"; 
            //This is div that carries product info in it to be gathered and displayed
            data = data + productInfo(); 
            // Writes two hidden layer layouts per product, landscape and portrait, with ids built
            // from the product id so client scripts can pick the one matching an image's
            // orientation.
            for (int i = 0; i < productList.size(); i++) {
                TEProduct tp = productList.getElementAt(i);
                //This is a div used for landscape base product layer design view
                data = data + "<div style=\"display: none; position: relative;\" id=\"landscapebaseproductdata" + tp.productid + "\">";
                data = data + getTeparLayers(tp.landscape, tp.productfolder, tp.productid);
                data = data + "</div>";
                //This is a div used for portrait base product layer design view
                data = data + "<div style=\"display: none; position: relative;\" id=\"portraitbaseproductdata" + tp.productid + "\">";
                data = data + getTeparLayers(tp.portrait, tp.productfolder, tp.productid);
                data = data + "</div>";
            }
        }
        CLog.log("Searching for " + search + " in " + sf);
        // The model is untyped; its elements are only string-concatenated onto searchbase, so any
        // element type renders through its toString.
        DefaultListModel images = CFile.searchFolder(sf, search);
        DefaultListModel<String> imagelist = new DefaultListModel<>();
        imagelist.clear();
        if (images.size() > 0) { //If there are images, show them
            for (int i = 0; i < images.size(); i++) {
                // imageBox returns the markup in slot 0 and the element id in slot 1. The ids are
                // gathered in result order so scrollImages receives them in the order the images
                // were written.
                String [] ibd = imageBox(searchbase + images.getElementAt(i), viewCode, searchFolder, search, view);
                data = data + ibd[0];
                imagelist.addElement(ibd[1]);
            }
            data = data + CSource.scrollImages(imagelist);
            imagelist.clear();
            data = data + CSource.getSiteSource("search.html");
        } else { //If there are no images, show there are no results
            data = data + CSource.getSiteSource("search-no-results.html");
        }
        // The cart markup is emitted only when the "shoppingcart" preference is the string "true",
        // ignoring case.
        if(CPrefs. getStringPref("shoppingcart").equalsIgnoreCase("true")) data = data + getCart();
        String timeout = CPrefs.getStringPref("timeout");
        // Skips the timeout script when the preference is "0", empty or "Not Set!"; otherwise the
        // raw text goes into startTimeout(...) unquoted.
        if (!timeout.equalsIgnoreCase("0") && timeout.length() > 0 && !timeout.equalsIgnoreCase("Not Set!")) data = data + setTimeout(timeout);
        // A scanner request (header value "yes", any case) gets a tab that opens the scan page;
        // any other request gets a button that opens the manual add-code form. Both carry the
        // current search.
        String scanner = CNetwork.getHeader(request, "PhotoTouch-Scan");
        if (scanner != null && scanner.equalsIgnoreCase("yes")) {
            data = data + addCode(search);
        } else {    
            data = data + addCodeManually(search);
        }

        // Exposes the "printreceipt" preference to page scripts as a JavaScript boolean global.
        data = data + "<script>printreceipt=" + (CPrefs.getBooleanPref("printreceipt")?"true":"false") + "</script>";

        data = data + CSource.getFooter();
                
        CNetwork.send(response, data, 200);
    }

    /**
     * The random id links every element made for one file: thumbnail, full-screen div, preview,
     * flag labels and the hidden path. Any content type starting with "video" takes the video
     * branch, and everything else is treated as an image.
     */
    private static String[] imageBox(String filepath, String viewCode, String sf, String search, String view) {
        int id = CFile.getRandomNumber();
        boolean marked = CXml.fileMarked(filepath);
        String s = "<div class=\"imgBox\">";
        String contentType = CSource.getContentType(filepath);
        if (contentType.startsWith("video")){
            s = s + getVideoContent(filepath, id, contentType, marked);
        } else {
            s = s + getImageContent(filepath, id, contentType, marked, viewCode, sf, search, view);
        }
        s = s + "</div>";
        String[] rts = new String[2];
        rts[0] = s;
        rts[1] = String.valueOf(id);
        return rts;
    }

    /**
     * Builds a thumbnail video with a poster frame. Clicking it calls showvideo or showimage,
     * depending on "videofullscreen", and then setVideo. Below that comes a full-screen div, keyed
     * by the id, holding a video with controls whose close button calls pausevid before hideimage.
     * If encoding fails, the exception is logged and the markup built so far is returned.
     */
    private static String getVideoContent (String filepath, int id, String contentType, boolean marked){
        String s = "";
        
        try {
            s = s + "<video class=\"videoIcon\" onclick=\"";
            if(CPrefs.getStringPref("videofullscreen").equalsIgnoreCase("true")){
                s = s +"showvideo";
            } else {
                s = s + "showimage";
            }
            // The poster is requested as an image by appending ".jpg" to both the name and the
            // encoded path. URLEncoder turns "/" into %2F and spaces into "+", so the path "a
            // b/c.mp4" becomes filename=a+b%2Fc.mp4.jpg.
            s = s +"(" + id + ");setVideo(" + id + ")\" poster=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + ".jpg?filename=" + URLEncoder.encode(filepath, "UTF-8") + ".jpg\">";
            s = s + "<source src=\"/images/video/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s = s + URLEncoder.encode(filepath, "UTF-8");
            s = s + "\" type=\"" + contentType + "\">";
            s = s + "</video>";
            // The thumbnail flag sits in "icon"+id, while getMarked uses "full"+id for the
            // full-screen copy, so scripts can update both labels for one file.
            s = s + "<div class=\"imagedata\"><div class=\"flaglabel\" id=\"icon" + id + "\">";
            if (marked) {
                s = s + "<img src=\"/images/flag-on.png\" class=\"flagimg\" onclick=\"unmarkImage('" + filepath + "','" + id + "')\">";
            } else {
                s = s + "<img src=\"/images/flag-off.png\" class=\"flagimg\" onclick=\"markImage('" + filepath + "','" + id + "')\">";
            }
            s = s + "</div>";
            s = s + CSource.getFilename(filepath);
            s = s + "</div></div>";
            s = s + "<div class=\"fullscreen\" id=\"" + id + "\">";
            s = s + " <div class=\"fullscreenbutton\">\n" +
                    "     <button class=\"buttonSmallLight\" onclick=\"pausevid(" + id + ");hideimage(" + id + ");\">CLOSE</button>\n" +
                    " </div>";
            s = s + "<video class=\"fullscreenvideo\" id=\"video" + id + "\" controls poster=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + ".jpg?filename=" + URLEncoder.encode(filepath, "UTF-8") + ".jpg\">";
            s = s + "<source src=\"/images/video/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s = s + URLEncoder.encode(filepath, "UTF-8");
            s = s + "\" type=\"" + contentType + "\">";
            s = s + "</video>";
            s = s + getMarked(filepath, id, marked);
        } catch(UnsupportedEncodingException ex) {
            CLog.logStackTrace(ex);
        }
        return s;
    }
    
    /**
     * The parameter sf is the base search folder, not the folder actually searched, which is why
     * the relative filepath, date prefix included, is appended to it for the aspect ratio and
     * original-file checks. The output holds the thumbnail, the full-screen view, a larger
     * preview, a cart preview popup and a hidden path div, plus an auto-open script when this file
     * was requested with view.
     */
    private static String getImageContent(String filepath, int id, String contentType, boolean marked, String viewCode, String sf, String search, String view){
        String s = "";
        // The ratio only feeds getPackages, where a value above 1 selects the landscape limits and
        // anything else the portrait limits.
        double imgar = CSource.getAspectRatio(sf+filepath); //Get aspect ratio of image
        try {
            s = s + "<img class=\"imgIcon\" style=\"image-orientation: from-image\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s = s + URLEncoder.encode(filepath, "UTF-8");
            if (CFile.hasOriginal(sf + filepath)) s = s + "&v=" + viewCode;  //Add random code to end of string to force bypass of browser cache
            s = s + "\" onclick=\"showimage(" + id + ")\">";
            s = s + "<div class=\"imagedata\"><div class=\"flaglabel\" id=\"icon" + id + "\">";
            if (marked) {
                s = s + "<img src=\"/images/flag-on.png\" class=\"flagimg\" onclick=\"unmarkImage('" + filepath + "','" + id + "')\">";
            } else {
                s = s + "<img src=\"/images/flag-off.png\" class=\"flagimg\" onclick=\"markImage('" + filepath + "','" + id + "')\">";
            }
            s = s + "</div>";
            s = s + CSource.getFilename(filepath);
            s = s + "</div></div>";
            //If the show Package Tab is on, encode the whole thing in a row, create two side by side div's
            //left side for image, right side for package buttons
            if (products) {
                // With products on, the full-screen div is split: image and buttons go in
                // fullscreenleft, and the package panel goes after it. Only this layout gives the
                // full-screen image the id "src"+id.
                s = s + "<div class=\"fullscreen\" id=\"" + id + "\">";
                s = s + "<div class=\"fullscreenleft\">";
                    s = s + " <div class=\"fullscreenbutton\">\n" +
                        "     <button class=\"buttonSmallLight\" onclick=\"hideimage(" + id + ")\">CLOSE</button>\n";
                        // EDIT appears only with "editenabled". The search is escaped with
                        // escapeScript because it lands inside a single-quoted JavaScript
                        // argument.
                        if(CPrefs.getBooleanPref("editenabled")) s = s + "     <button class=\"buttonSmallLight\" onclick=\"editimage(" + id + ",'" + CSource.escapeScript(search) + "')\">EDIT</button>\n";
                       // REVERT is offered only when CFile reports an original for the file.
                       if (CFile.hasOriginal(sf + filepath)) s = s + "<button class=\"buttonSmallLight\" onclick=\"revertimage(" + id + ",'" + CSource.escapeScript(search) + "')\">REVERT</button>";
                s = s + " </div>";
                s = s + "<div class=\"leftbutton\" onclick=\"previousimage(" + id + ")\" >&nbsp;</div>";
                s = s + "<div class=\"rightbutton\" onclick=\"nextimage(" + id + ")\">&nbsp;</div>";
                s = s + "<img id=\"src"+ id + "\" class=\"fullscreenimage\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
                s = s + URLEncoder.encode(filepath, "UTF-8");
                // The same hasOriginal test is repeated for every URL of the file, so thumbnail,
                // full-screen and preview all carry the same cache-bypassing code.
                if (CFile.hasOriginal(sf + filepath)) {
                    s = s + "&v=" + viewCode;
                }
                s = s +"\" onclick=\"showpreview(" + id + ")\">";
                s = s + getMarked(filepath, id, marked);
            s = s + "</div>";
                // Placed after fullscreenleft closes and before the outer full-screen div closes,
                // so the packages sit beside the image.
                s = s + getPackages(id,imgar);
            s = s + "</div>";
            } else {
                // Same buttons and image as the products layout, without the left/right split or
                // the package panel.
                s = s + "<div class=\"fullscreen\" id=\"" + id + "\">";
                s = s + " <div class=\"fullscreenbutton\">\n" +
                    "     <button class=\"buttonSmallLight\" onclick=\"hideimage(" + id + ")\">CLOSE</button>\n";
                if(CPrefs.getBooleanPref("editenabled")) s = s + "     <button class=\"buttonSmallLight\" onclick=\"editimage(" + id + ",'" + CSource.escapeScript(search) + "')\">EDIT</button>\n";
                if (CFile.hasOriginal(sf + filepath)) s = s + "<button class=\"buttonSmallLight\" onclick=\"revertimage(" + id + ",'" + CSource.escapeScript(search) + "')\">REVERT</button>";
                s = s + " </div>";
                s = s + "<div class=\"leftbutton\" onclick=\"previousimage(" + id + ")\" >&nbsp;</div>";
                s = s + "<div class=\"rightbutton\" onclick=\"nextimage(" + id + ")\">&nbsp;</div>";
                s = s + "<img class=\"fullscreenimage\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
                s = s + URLEncoder.encode(filepath, "UTF-8");
                if (CFile.hasOriginal(sf + filepath)) {
                    s = s + "&v=" + viewCode;
                }
                s = s + "\" onclick=\"showpreview(" + id + ")\">";
                s = s + getMarked(filepath, id, marked);
            s = s + "</div>";
            }
            // A second, larger view toggled by showpreview and hidepreview, with its own previous
            // and next arrows.
            s = s + "<div class=\"preview\" id=\"preview" + id + "\">";
                s = s + "<div class=\"leftbutton\" onclick=\"previousimage(" + id + ")\" >&nbsp;</div>";
                s = s + "<div class=\"rightbutton\" onclick=\"nextimage(" + id + ")\">&nbsp;</div>";
                s = s + "<img class=\"previewImg\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
                s = s + URLEncoder.encode(filepath, "UTF-8");
                if (CFile.hasOriginal(sf + filepath)) {
                    s = s + "&v=" + viewCode;
                }
            s = s + "\" onclick=\"hidepreview(" + id + ")\">";
            s = s + "</div>";
//This is the popup to view and enlarge images added to the cart
            s = s + "<div class=\"preview\" id=\"cartpreview\">";
                s = s + "<img class=\"previewImg\" id=\"cartpreviewimg\" src=\"\" onclick=\"hidecartpreview()\">";
            s = s + "</div>";
            // Holds the encoded path under "filepath"+id so scripts can look up a file from an
            // element id.
            s = s + "<div style=\"display: none;\" id=\"filepath" + id + "\">" + URLEncoder.encode(filepath, "UTF-8") + "</div>";
            // Matches the view parameter against the path, ignoring case; a null view never
            // matches, since equalsIgnoreCase returns false for null.
            if (filepath.equalsIgnoreCase(view)) {
                s = s + addView(id);
            }
        } catch(UnsupportedEncodingException ex) {
            CLog.logStackTrace(ex);
        }
        return s;
    }

    /**
     * Builds the full-screen flag label: the icon reflects the marked state at render time, and
     * clicking it calls markImage or unmarkImage with the path and id.
     */
    private static String getMarked(String filepath, int id, boolean marked){
        String s = "";
        s = s + "<div class=\"fullscreenimagedata\"><div class=\"flaglabel\" id=\"full" + id + "\">";
        if (marked) {
            s = s + "<img src=\"/images/flag-on.png\" class=\"fullscreenflagimg\" onclick=\"unmarkImage('" + filepath + "','" + id + "')\">";
        } else {
            s = s + "<img src=\"/images/flag-off.png\" class=\"fullscreenflagimg\" onclick=\"markImage('" + filepath + "','" + id + "')\">";
        }
        s = s + "</div>";
        s = s + CSource.getFilename(filepath);
        s = s + "</div>";
        return s;
    }

    /**
     * Defaults the ratio to 1.0, which takes the portrait limits in getPackages because only
     * ratios above 1 count as landscape.
     */
    private static String getPackages(int id) {
        return getPackages(id, 1.0);
    }

    /**
     * Emits a button box for the products, then one hidden tool panel per product, ids
     * "producttools"/"productoptions"/"quantity" + id + productid. In cart mode a button appears
     * only when the ratio lies in the product's range, e.g. ratio 1.5 with landscape limits 1.2 to
     * 1.6 is shown, but 1.7 is not; without the cart every product shows. Any exception, such as
     * an empty price list, is logged and the partial markup returned.
     */
    private static String getPackages(int id, double ar) {
        // Always two decimals, e.g. 5 gives "5.00" and 0.5 gives "0.50".
        NumberFormat priceFormatter = new DecimalFormat("#0.00");
        String s = "";
        boolean showProduct = true;
        try {
            s = s + "<div class=\"fullscreenright\">";
            if (productList != null && productList.size() > 0) {
                s = s + "<div class=\"packagesBox\" id=\"productsbox" + id + "\">";
                for (int i = 0; i < productList.size(); i++) {
                    TEProduct tp = productList.getElementAt(i);
                    showProduct = true;
                    if (CPrefs.getStringPref("shoppingcart").equalsIgnoreCase("true")) {
                        if (ar > 1) { //Use landscape AR settings
                            if (ar > tp.landscape.maxaspectratio || ar < tp.landscape.minaspectratio) showProduct = false;
                        } else {  //Use Portrait AR settings
                            if (ar > tp.portrait.maxaspectratio || ar < tp.portrait.minaspectratio) showProduct = false;
                        }
                        if (showProduct) {
                            // The aspect-ratio limits go along as attributes so client code can
                            // compare them itself.
                            s = s + "<div class=\"shoppingButton\" onclick=\"displayProductTools('" + id + "','" + tp.productid + "');\" lminar=\"" + tp.landscape.minaspectratio + "\" lmaxar=\"" + tp.landscape.maxaspectratio + "\" pminar=\"" + tp.portrait.minaspectratio + "\" pmaxar=\"" + tp.portrait.maxaspectratio + "\">";
                            s = s + "<img class=\"productButtonIcon\" src=\"/images/product/?file=" + URLEncoder.encode(tp.icon,"UTF-8")
                                    + "&folder=" + URLEncoder.encode(tp.productfolder,"UTF-8") + "\">";
                            s = s + "<div class=\"shoppingButtonName\">" + tp.name + "</div>";
                            // Only the first price entry is shown.
                            s = s + "<div class=\"shoppingButtonPrice\">$" + priceFormatter.format(tp.price.get(0).price) + "</div>";
                            s = s + "</div>";
                        }
                    } else {
                        s = s + "<div class=\"productButton\" onclick=\"displayProductTools('" + id + "','" + tp.productid + "');\">";
                        s = s + "<img class=\"productButtonIcon\" src=\"/images/product/?file=" + URLEncoder.encode(tp.icon,"UTF-8")
                                + "&folder=" + URLEncoder.encode(tp.productfolder,"UTF-8") + "\">";
                        s = s + "<div class=\"productName\">" + tp.name + "</div>";
                        s = s + "</div>";
                    }
                }
            s = s + "</div>";
                for (int i = 0; i < productList.size(); i++) {
                    TEProduct tp = productList.getElementAt(i);
                    // Id and product id are joined with no separator, e.g. id 42 and product "7"
                    // give "producttools427".
                    s = s + "<div class=\"packagesBox\" style=\"display: none;\" id=\"producttools" + id + tp.productid + "\">";
                    s = s + "<div class=\"productToolTitle\">";
                    s = s + "<img class=\"productButtonIcon\" src=\"/images/product/?file=" + URLEncoder.encode(tp.icon, "UTF-8")
                            + "&folder=" + URLEncoder.encode(tp.productfolder,"UTF-8") + "\">";
                    s = s + tp.name;
                    s = s + "</div>";
                    //This is the div where the options will be populated
                    s = s + "<div style=\"position: relative;\" id=\"productoptions" + id + tp.productid + "\"></div>";
                    s = s + "<div>";
                        // A null digitaldownload marks a physical product, which gets minus and
                        // plus buttons; the quantity box, starting at 1, appears either way.
                        if (tp.digitaldownload == null) //Only show quantity if it is a physical product
                            s = s + "<div class=\"buttonRound\" onclick=\"decqty('" + id + tp.productid + "')\">-</div>";
                        s = s + "<div class=\"quantityBox\" id=\"quantity" + id + tp.productid + "\">1</div>";
                        if (tp.digitaldownload == null) //Only show quantity if it is a physical product
                            s = s + "<div class=\"buttonRound\" onclick=\"incqty('" + id + tp.productid + "')\">+</div>";
                        if (tp.digitaldownload != null) {
                            s = s + "<div class=\"productInfo\">";
                            s = s + "<form name=\"ddform" + id + tp.productid + "\" id=\"ddform" + id + tp.productid + "\" action=\"#\" onsubmit=\"return false\">";
                            // "phone", ignoring case, asks for a mobile number; any other value
                            // asks for an email address.
                            if (tp.digitaldownload.equalsIgnoreCase("phone")) {
                                s = s + "Mobile Number: ";
                            } else {
                                s = s + "Email: ";
                            }
                            s = s + "<input type=\"hidden\" name=\"ddtype" + id + tp.productid + "\" id=\"ddtypeid" + id + tp.productid + "\" value=\"" + tp.digitaldownload + "\">";
                            //Use input hidden type to set non-editable values.
                            s = s + "<input  class=\"searchField\" type=\"text\" name=\"digitaldownload\" id=\"digitaldownloadid" + id + tp.productid + "\">";
                            s = s + "</form>";
                            s = s + "</div>";
                        }
                        // The div opened above for the quantity row is closed in both branches:
                        // here after the unit price, in the other branch straight away.
                        if (CPrefs.getStringPref("shoppingcart").equalsIgnoreCase("true")) {

                            s = s + "<span class=\"productInfo\">";
                            s = s + " @ $<span id=\"price" + id + tp.productid + "\">";

                            s = s + priceFormatter.format(tp.price.get(0).price);

                            s = s + "</span></span>";
                            s = s + "</div>";
                            s = s + "<div class=\"productToolTitle\">";
                                s = s + "Subtotal: $";
                                    s = s + "<span id=\"subtotal" + id + tp.productid + "\"></span>";
                                // The shipping values are written into hidden divs only when
                                // either cost is positive, so client scripts can compute the
                                // shipping line.
                                if (tp.baseshipping > 0 || tp.itemshipping > 0) {
                                    s = s + "<div>";
                                    s = s + "<div style=\"display: none;\" id=\"baseshipping" + id + tp.productid + "\">" + tp.baseshipping + "</div>";
                                    s = s + "<div style=\"display: none;\" id=\"itemshipping" + id + tp.productid + "\">" + tp.itemshipping + "</div>";
                                    s = s + "Shipping: $";
                                    s = s + "<span id=\"shipping" + id + tp.productid + "\">0.00</span>";
                                    s = s + "</div>";
                                }
                            s = s + "</div>";

                            s = s + "<div class=\"shoppingToolButton\" onclick=\"addProductToCart('" + id + "','" + tp.productid + "','" + CSource.escapeScript(search) + "')\">Add to Cart</div>";
                            s = s + "<div class=\"productToolButton\" onclick=\"closeProductTools('" + id + "','" + tp.productid +  "')\">Cancel</div>";

                            s = s + "</div>";
                        // In cart mode, decqty is called on the panel's key as soon as the panel
                        // is written.
                        s = s + "<script type=\"text/JavaScript\">decqty('" + id + tp.productid + "')</script>";
                    } else {
                        s = s + "</div>";
                        // Without a cart, the panel offers Print instead of Add to Cart and passes
                        // the same id, product id and escaped search.
                        s = s + "<div class=\"productToolButton\" onclick=\"printProduct('" + id + "','" + tp.productid + "','" + CSource.escapeScript(search) + "')\">Print</div>";
                        s = s + "<div class=\"productToolButton\" onclick=\"closeProductTools('" + id + "','" + tp.productid + "')\">Cancel</div>";
                            s = s + "</div>";                    
                    }
                }
            } else {
                // Also shown when productList is null, e.g. when the products flag was never
                // turned on.
                s = s + "There are no packages available";
            }
            s = s + "</div>";
        } catch (Exception e) {
            CLog.logStackTrace(e);
        }
        return s;
    }
    
    /**
     * The value is inserted unquoted, so it is read as a JavaScript expression.
     */
    private static String setTimeout(String timeout) {
        String s = "<script type=\"text/JavaScript\">startTimeout(" + timeout + ");</script>";
        return s;
    }
    
    /**
     * Both arguments are inserted verbatim, so a string URL must already carry its quotes.
     */
    private static String setTimeout(String URL, String timeout) {
        String s = "<script type=\"text/JavaScript\">setRefresh(" + URL + "," + timeout + ");</script>";
        return s;
    }

    /**
     * Sizes a relative wrapper to the layout's width and height, then writes the layers in list
     * order. A "textbox" layer becomes a textarea named "layer"+zindex, a "graphic" layer an
     * absolutely placed image from the product's assets folder, and an "image" layer a placeholder
     * img. Other types add nothing.
     */
    private static String getTeparLayers(TEPAR tepar, String folder, String productid) {
        String data = "";
        data = data + "<div class=\"playersid-" + productid + "\" style=\"position: relative; width: " + tepar.width + "px; height: " + tepar.height + "px; margin: 0px auto 0px auto;\">";
        for (int j = 0; j < tepar.layer.size(); j++) {
            TEPLayer teplayer = tepar.layer.get(j);
            if (teplayer.type.equalsIgnoreCase("textbox")) {
                data = data + "<div class=\"productlayer\">";
                data = data + "<div class=\"layertitle\">" + teplayer.prompt + "</div>";
                data = data + "<textarea class=\"layertextarea\" name=\"layer" + teplayer.zindex + "\"></textarea>";
                data = data + "</div>";
            } else if (teplayer.type.equalsIgnoreCase("graphic")) {
                data = data + "<div style=\"position: absolute; top: " + teplayer.starty + "px; left: " + teplayer.startx + "px; width: " + teplayer.width + "px; height: " + teplayer.height + "px;\">";
                try {
                    // Only the separator is encoded; filename and folder go in as they are. If
                    // encoding throws, the layer div is still closed and stays empty.
                    data = data + "<img src=\"/images/product/?file=" + teplayer.filename + "&folder=" + folder + URLEncoder.encode(File.separator, "UTF-8") + "assets" + "\" width=\"100%\">";
                } catch (Exception e) {
                }
                data = data + "</div>";
            } else if (teplayer.type.equalsIgnoreCase("image")) {
                //Placeholder image source, filled in later on the page
                data = data + "<div style=\"position: absolute; top: " + teplayer.starty + "px; left: " + teplayer.startx + "px; width: " + teplayer.width + "px; height: " + teplayer.height + "px; overflow: hidden;\">";
                // The class is built from the product id so page scripts can find this product's
                // placeholders and swap in the chosen image.
                data = data + "<img class=\"playersimgid-" + productid + "\" src=\"###IMAGEGOESHERE###\">";
                data = data + "</div>";
            }
        }
        data = data + "</div>";
        return data;
    }
    
    /**
     * Fills the CHECKOUTCONFIRMATION slot of cart.html with checkout fields. The cartname id
     * exists in both cases, hidden and empty unless "collectname" is on, so scripts can always
     * read it. The shipping form starts hidden.
     */
    private static String getCart(){
        String data = CSource.getSiteSource("cart.html");
        String content = "Are sure you want to checkout?<input type=\"hidden\" name=\"cartname\" id=\"cartname\" value=\"\">";
        if (CPrefs.getBooleanPref("collectname")) content = "Please enter your name to complete the checkout process:<br>&nbsp;<br>\n" +
            "            <input type=\"text\" class=\"searchField\" name=\"cartname\" id=\"cartname\" placeholder=\"Name\">";
        content = content + "<input type=\"hidden\" name=\"shoppingcartenabled\" id=\"shoppingcartenabled\" value=\"yes\" >";
        content = content + "<div id=\"shippinginformationform\" style=\"display: none;\">";
        content = content + "<div class=\"messageTextSmall\">Shipping Address:</div>\n";
        content = content + "<input type=\"text\" class=\"textFieldSmall\" name=\"shippingname\" id=\"shippingname\" placeholder=\"Shipping Name\"><br>\n";
        content = content + "<input type=\"text\" class=\"textFieldSmall\" name=\"shippingstreet\" id=\"shippingstreet\" placeholder=\"Street Address\"><br>\n";
        content = content + "<input type=\"text\" class=\"textFieldSmall\" name=\"shippingcity\" id=\"shippingcity\" placeholder=\"City\"><br>\n";
        content = content + "<input type=\"text\" class=\"textFieldSmall\" name=\"shippingstate\" id=\"shippingstate\" placeholder=\"State\"><br>\n";
        content = content + "<input type=\"text\" class=\"textFieldSmall\" name=\"shippingzip\" id=\"shippingzip\" placeholder=\"Zip Code\"><br>\n";
        content = content + "<input type=\"text\" class=\"textFieldSmall\" name=\"shippingemail\" id=\"shippingemail\" placeholder=\"Email\"><br>\n";
        content = content + "<input type=\"text\" class=\"textFieldSmall\" name=\"shippingphone\" id=\"shippingphone\" placeholder=\"Phone\"><br>\n";        
        content = content + "</div>";
        // A release code of length 0 or 1, or "Not Set!", adds no release-code fields.
        if (CPrefs.getStringPref("releasecode").length() > 1 && !CPrefs.getStringPref("releasecode").equalsIgnoreCase("Not Set!")) {
            content = content + "<div class=\"messageTextSmall\">Release Code Required (Please see staff for assistance):</div>\n";
            content = content + "<input type=\"password\" class=\"textFieldSmall\" name=\"releasecode\" id=\"releasecode\">";
            content = content + "<input type=\"hidden\" id=\"releasecodeverify\" name=\"releaseCodeVerify\" value=\""+ CPrefs.getStringPref("releasecode")+"\">";
        }
        data = SiteWorker.replaceContent("CHECKOUTCONFIRMATION",content, data);
        return data;
    }

    /**
     * One hidden div per product, keyed by its PLU code, with id, name and first price as child
     * tags; the price is the raw double, not formatted.
     */
    private static String productInfo() {
        String s = "";
        if (productList != null && productList.size() > 0) {
            for (int i = 0; i < productList.size(); i++) {
                TEProduct tp = productList.getElementAt(i);
                s = s + "<div style=\"display: none;\" id=\"productinfo" + tp.plucode + "\">";
                s = s + "<productid>" + tp.productid + "</productid>";
                s = s + "<productname>" + tp.name + "</productname>";
                s = s + "<productprice>" + tp.price.get(0).price + "</productprice>";
                s = s + "</div>";
            }
        }
        return s;
    }

    
    /**
     * Opens the given image's full-screen view as soon as the page parses this script.
     */
    private static String addView(int id) {
        String s = "<script language=\"javascript\">";
        s = s + "showimage(" + id + ");";
        s = s + "</script>";
        return s;
    }

    /**
     * Links to the scan action with the current search, which go turns into a return URL ending in
     * ",[code]".
     */
    private static String addCode(String code){
        String s = "";
        s = s + "<div class=\"addCodeTab\" onclick=\"window.location='/search/scan/?search=" + CSource.escapeScript(code) + "'\">";
        s = s + "Add Code";
        s = s + "</div>";
        return s;
    }

    /**
     * Links to the addcode action, where showAddCode builds a form to extend the current search.
     */
    private static String addCodeManually(String code) {
        String s = "";
        s = s + "<div class=\"finishText\">";
        s = s + "<button class=\"buttonLight\" onclick=\"window.location='/search/addcode/?search=" + CSource.escapeScript(code) + "'\">ADD CODE</button>";
        s = s + "</div>";
        return s;
    }

    /**
     * The form submits to /search, and formatsearch joins the prior search and the typed text with
     * a comma, e.g. prior "A1" and typed "B2" give search=A1,B2. The prior value is HTML-escaped
     * because it sits inside an attribute.
     */
    private static String showAddCode(String code) {
        String s = " <div class=\"search\" style=\"width: 100%;\" onclick=\"focus();\" >\n" +
"<form action=\"/search\" style=\"width: 100%; height: 100px;\" onclick=\"focus();\" onsubmit=\"formatsearch();\">\n" +
"<input type=\"hidden\" name=\"priorsearch\" id=\"priorsearch\" value=\"" + CSource.escapeHTML(code) + "\">" +
"<input class=\"searchField\" type=\"text\" name=\"search\" id=\"searchfield\"> <input type=\"submit\" class=\"buttonLight\" name=\"submit\" value=\"SEARCH\">\n" +
"</form></div>";

        // Focuses the field after 500 ms. While the field is not focused, each keydown appends
        // String.fromCharCode(event.which), so scanner input still reaches the field.
        s = s + "<script type=\"text/javascript\">\n" +
"    setTimeout(\"$(\\\"#searchfield\\\").focus()\",500);\n" +
"    //Capture keyboard input, and put into search field. \n" +
"    $(document).keydown(function(event) {\n" +
"        if (!$(\"#searchfield\").is(\":focus\")) {\n" +
"            //alert(\"Key Pressed: \" + event.which);\n" +
"            $(\"#searchfield\").val($(\"#searchfield\").val() + String.fromCharCode(event.which));\n" +
"        }\n" +
"    });\n";
        s = s + "    function focus() {\n" +
"        $(\"#searchfield\").focus();\n" +
"    }\n" + "</script>";
        s = s + "<script>function formatsearch() {$(\"#searchfield\").val($(\"#priorsearch\").val() + \",\" + $(\"#searchfield\").val());return true; }</script>";
        return s;
    }
}
