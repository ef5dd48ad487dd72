/*
 * Serves the digipass kiosk pages. go reads the action segment of the request path, starts each
 * page it builds from regheader.html, adds HTML for that action and a footer, and sends the result
 * through CNetwork. Only the save action changes anything: for each given ticket it renames the
 * matching image files so the ticket number in their names becomes the digipass value, then writes
 * a zero-priced DIGIPASS print file that lists the moved images. The scan actions pass a page and
 * a return URL to CNetwork.sendScan, and updateform first looks up the registration code in
 * CDatabase.
 */
package Site;

import Bamboo.Bamboo_2;

import Common.CDatabase;
import Common.CFile;
import Common.CNetwork;
import Common.CPrefs;
import Common.CProducts;
import Common.CSource;
import Common.TEPReg;
import Common.TEPrice;
import Common.TEPrint;
import Common.TEProduct;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;

import org.simpleframework.http.Path;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class Digipass
{
    public static void go(Request req, Response response)
    {
        String data = null;
        String action = CNetwork.getAction(req.getPath());
        String code = CNetwork.getQuery("code",req);
        String scanheader = CNetwork.getHeader(req, "PhotoTouch-Scan");
        TEPReg reg = new TEPReg();
        Path path = req.getPath();
        String controller = CNetwork.getController(path);
        
        boolean scan = false;
        if (scanheader == null)
            scan = false;
        else
        {
            scan = scanheader.equalsIgnoreCase("yes");          
        }
        
        // A path with no action segment falls through to the default case, which serves
        // digipass.html.
        if (action == null)
            action = "default";
        
        // Lower-casing lets "Save" or "SAVE" match the case labels below.
        action = action.toLowerCase();
        data = CSource.getSiteSource("regheader.html");
        
        switch (action)
        {               
            
            case "scan":
                data += "<div>scanning</div><div class=\"finishText\">\n" +                                                                       
                                                                 "     <button class=\"buttonLight\" onclick=\"window.location='/digipass'\">Cancel</button>\n" +
                                                                 " </div>";
                data += CSource.getFooter();
                // The literal [code] token is handed to sendScan exactly as written here.
                String returnURL = "/registration/?code=[code]";
                CNetwork.sendScan(response, data, returnURL, "text/html", 200);
                break;
            case "close":
                data += "<div>Closing window...</div><div class=\"finishText\">\n" +                                                                       
                         "     <button class=\"buttonLight\" onclick=\"self.close();\">Close</button>\n" +
                         " </div>";
                // Unlike the scan case, this footer is given Bamboo_2.networkOnline.
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.sendClose(response, data, "text/html", 200);
                break;
            case "scanupdate":
                data += "<div>scanning</div><div class=\"finishText\">\n" +                                                                       
                                                                 "     <button class=\"buttonLight\" onclick=\"window.location='/registration/update/'\">Cancel</button>\n" +
                                                                 " </div>";
                data += CSource.getFooter(Bamboo_2.networkOnline);
                String updateReturnURL = "/registration/updateform/?code=[code]";
                CNetwork.sendScan(response, data, updateReturnURL, "text/html", 200);
                break;
            case "save":
                // Ticket numbers arrive comma-separated. For example "1001,1002" runs two folder
                // searches in the loop below.
                String ticketstring = CNetwork.getQuery("tickets",req);
                String[] tickets = ticketstring.split(",");
                String searchFolder = CPrefs.getStringPref("searchfolder")+File.separator;
                String digipass = CNetwork.getQuery("digipass",req);
                String newfile = "";
                DefaultListModel allimages = new DefaultListModel();
                String searchbase = "";
                String sf;
                // When searchtoday is "true", searching is limited to today's date subfolder, and
                // searchbase keeps that subfolder as a prefix so recorded paths stay relative to
                // the search folder. Otherwise searchbase stays empty.
                if (CPrefs.getStringPref("searchtoday").equalsIgnoreCase("true"))
                {
                    searchbase = CFile.currentDateFolder()+File.separator;
                    sf = searchFolder+CFile.currentDateFolder()+File.separator;
                }
                else
                {
                    sf = searchFolder;
                }
                 
                for (String ticket : tickets)
                {
                    // CFile.searchFolder returns the file names in sf that match this ticket.
                    DefaultListModel images = CFile.searchFolder(sf,  ticket);

                    for (int i = 0; i < images.size();i++)    
                    {
                        String oldfile = images.get(i).toString();
                        // String.replace swaps every occurrence of the ticket number. For example,
                        // ticket "1001" and digipass "DP9" turn "1001_03.jpg" into "DP9_03.jpg".
                        newfile = oldfile.replace(ticket, digipass);
                        // If the target path is not inside sf, the request ends with error 400.
                        // Files already moved for earlier images or tickets stay moved, and no
                        // print file is written.
                        if (!CFile.inFolder(sf, sf+newfile))
                        {
                            ErrorPage.go(400, req, response);
                            return;
                        }
                        CFile.moveFile(sf+oldfile, sf+newfile);
                        // allimages gathers every moved file across all tickets and becomes the
                        // print's file list.
                        allimages.addElement(searchbase+newfile);
                        data += "Moved: "+oldfile+" to "+newfile+"<br>";
                    }
                }
                
                // The DIGIPASS product has zero base and item shipping and a single price tier of
                // 0.0 that starts at quantity 1, so the print is free.
                TEProduct tprod = new TEProduct();
                tprod.plucode = "DIGIPASS";
                tprod.baseshipping = 0f;
                tprod.itemshipping = 0f;
                List<TEPrice> priceList = new ArrayList();
                TEPrice tprice = new TEPrice();
                tprice.price = 0.0d;
                tprice.start = 1;
                priceList.add(tprice);
                tprod.price = priceList;
                
                TEPrint tprint = new TEPrint();
                tprint.product = tprod;
                // newfile holds the last file moved, so imagepath points at the final image of the
                // final ticket.
                tprint.imagepath = searchbase+newfile;
                // The print id is a random number from CFile rather than anything derived from the
                // tickets.
                tprint.printid = String.valueOf(CFile.getRandomNumber());
                tprint.quantity = 1;
                tprint.filepaths = allimages;
                
                // A print file is written only when at least one image was moved. With no matches,
                // the page just shows the continue button.
                if (allimages.size() > 0)
                {
                    CProducts.savePrintFile(tprint,CNetwork.getRemoteAddress(req));
                    data += "Print file saved...<br>";
                }
                
                data += "<button onclick=\"window.location='/digipass/';\" class=\"kioskButton\">CONTINUE</button>";
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            case "updateform":
                reg = CDatabase.getRegistration(code);
                // An unknown code leaves reg.code null, and the request ends with error 444 before
                // any page is built.
                if (reg.code == null)
                {
                    ErrorPage.go(444, req, response);
                    return;
                }
                
                data += CSource.getFooter();
                CNetwork.send(response, data, 200);
                break;
                
            default:
                data += CSource.getSiteSource("digipass.html");
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            
        }
    }
    
}
