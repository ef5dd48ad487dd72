/*
 * Exposes a transit API keyed on the action segment of the path. It creates group codes that map
 * to lists of ticket ids in CDatabase, adds ids to existing codes, looks up mappings in either
 * direction, and stores print-job and session records uploaded as XML in a multipart field named
 * data. Every request, the default page included, gets 401 unless the licensevalid preference is
 * true. Most replies go through transitResponse, which fills transitresponse.html with a status, a
 * message and optional code and id lists. The early errors in create and search are sent as plain
 * text instead.
 */
package Site;

import Common.CDatabase;
import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;
import Common.CSource;
import Common.CXml;
import Common.TEPImage;
import Common.TEPSession;
import Common.TEPTicket;
import Common.TEPrintJobRecord;

import java.io.IOException;

import javax.swing.DefaultListModel;

import org.simpleframework.http.Part;
import org.simpleframework.http.Path;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class Transit 
{
    public static void go(Request request, Response response)
    {
        String data = null;
        String action = CNetwork.getAction(request.getPath());
        Path path = request.getPath();
        // The license check runs before the switch, so no action is reachable without a valid
        // license.
        if (CPrefs.getBooleanPref("licensevalid") == false)
        {
            ErrorPage.go(401,request,response);
            return;
        }
        
        switch (action)
        {
            case "about":
                data = transitAbout();
                CNetwork.send(response, data, 200);
                break;
            case "create":
                String ids = CNetwork.getQuery("ids",request);
                // Fewer than two characters counts as no ids. The plain-text reply here skips the
                // transitResponse template.
                if (ids == null || ids.length() <2)
                {
                    CNetwork.send(response, "No ticket numbers sent", 400);
                    return;
                }

                // CDatabase.createCode gets the raw comma-separated string. The list built below
                // only echoes the ids back in the response.
                String code = CDatabase.createCode(ids);
                DefaultListModel createidlist = new DefaultListModel();
                String[] idstringlist = ids.split(",");
                for (String id : idstringlist)
                    createidlist.addElement(id);
                
                DefaultListModel createcodes = new DefaultListModel();
                createcodes.addElement(code);
                
                data = transitResponse("OK","Code created.",createcodes,createidlist);                
                CNetwork.send(response, data, 200);
                break;
            case "add":
                String addids = CNetwork.getQuery("ids",request);
                String addcode = CNetwork.getQuery("code",request);
                if (addids == null || addids.length() < 2)
                {
                    data = transitResponse("ERROR","No ids sent",null,null);                
                    CNetwork.send(response, data, 400);
                    return;
                }
                
                if (addcode == null || addcode.length() < 2)
                {
                    data = transitResponse("ERROR","No code sent",null,null);                
                    CNetwork.send(response, data, 400);
                    return;
                }
                
                DefaultListModel idlist = new DefaultListModel();
                String[] idlista = addids.split(",");
                for (String id : idlista)
                    idlist.addElement(id);
                
                // Returns false when the code does not exist, and that is reported as a 400 "Code
                // not found".
                boolean added = CDatabase.addIdsToCode(addcode, idlista);
                if (added)
                {
                    DefaultListModel addcodes = new DefaultListModel();
                    addcodes.addElement(addcode);
                    
                    data = transitResponse("OK","IDs Added",addcodes,idlist);
                    CNetwork.send(response, data, 200);
                }
                else
                {
                    data = transitResponse("ERROR","Code not found",null,null);
                    CNetwork.send(response, data, 400);
                }
                break;
            case "search":
                String searchcode = CNetwork.getQuery("code",request);
                String searchids = CNetwork.getQuery("id",request);
                // Only an absent code and an absent id together are rejected. Values shorter than
                // two characters are passed here but ignored below.
                if (searchcode ==null && searchids == null)
                {
                    CNetwork.send(response, "No code or ids sent", 400);
                    return;
                }
                
                DefaultListModel idsresult = new DefaultListModel();
                DefaultListModel coderesult = new DefaultListModel();
                // A code lookup takes priority, and the id lookup runs only if the code gave no
                // ids.
                if (searchcode != null && searchcode.length() > 1)
                {
                    idsresult = CDatabase.searchCode(searchcode);
                }
                
                // When a single id maps to exactly one code, the result expands to every id under
                // that code. For example, id=42 under code "AB" returns code AB with all of AB's
                // ids. If the id matches several codes, only the codes are returned and the id
                // list stays empty.
                if (idsresult.isEmpty() && searchids != null && searchids.length() > 1)
                {
                    coderesult = CDatabase.searchId(searchids);
                    if (coderesult.size() == 1)
                        idsresult = CDatabase.searchCode((String) coderesult.get(0));
                }
                else
                {
                    // A successful code search returns the searched code itself as the code list.
                    if  (!idsresult.isEmpty()) // if it was a code result....
                        coderesult.addElement(searchcode);
                }
                
                // Reached when neither lookup produced anything, including when both inputs were
                // too short to search.
                if (coderesult.isEmpty() && idsresult.isEmpty())
                {
                    data = transitResponse("ERROR","No data found",null,null);
                    CNetwork.send(response, data, 404);
                    break;
                }
                
                
                data = transitResponse("OK","Search Results",coderesult,idsresult);
                CNetwork.send(response, data, 200);
                
                break;
            case "reset":
                // Resetting sets the start code to the literal "Not Set!", which the Status page
                // then shows.
                CPrefs.setStringPref("transitstartcode", "Not Set!");
                data = transitResponse("OK","Code Reset",null,null);
                CNetwork.send(response, data, 200);
                break;
            case "saveprints":
                // The uploaded XML must arrive as the multipart part named "data". Its content is
                // trimmed before parsing.
                Part dataFilePart = request.getPart("data");
                
                if (dataFilePart == null)
                {
                    data = transitResponse("ERROR","No data file sent",null,null);
                    CNetwork.send(response, data, 400);
                    return;
                }
                String dataFileString;
                try
                {
                    dataFileString = dataFilePart.getContent().trim();                    
                }
                catch (IOException ex)
                {
                    data = transitResponse("ERROR","Error reading data file: " + ex.getMessage(),null,null);
                    CNetwork.send(response, data, 400);
                    CLog.logStackTrace(ex);
                    return;
                }                
                
                TEPrintJobRecord pjr = new TEPrintJobRecord();
                // Each field takes the first matching element (index 0), and printid comes from
                // the root element's id attribute.
                pjr.ticketnumber = CXml.parseXMLString(dataFileString, "ticket", 0);
                pjr.printid = CXml.getXMLRootAttribute(dataFileString, "id");
                pjr.timezone = CXml.parseXMLString(dataFileString, "timezone", 0);
                pjr.groupcode = CXml.parseXMLString(dataFileString, "groupcode", 0);
                pjr.printcode = CXml.parseXMLString(dataFileString, "printcode", 0);
                pjr.sheets = CXml.parseXMLString(dataFileString, "sheets", 0);
                pjr.printtime = CXml.parseXMLString(dataFileString, "printtime", 0);
                pjr.printname = CXml.parseXMLString(dataFileString, "printname", 0);
                
                // A print id shorter than two characters is rejected before anything touches the
                // database.
                if (pjr.printid == null || pjr.printid.length() < 2)
                {
                    data = transitResponse("ERROR","No print id provided",null,null);
                    CNetwork.send(response, data, 400);
                    return;
                    
                }

                // Deleting before inserting means re-uploading the same print id replaces the
                // stored session instead of adding a second one.
                CDatabase.deletePrintSession(pjr.printid);
                CDatabase.insertPrintSession(pjr);
                data = transitResponse("OK","Print session saved",null,null);
                CNetwork.send(response, data, 200);
                break;
            case "savesession":
   
                Part sessionFilePart = request.getPart("data");
                
                if (sessionFilePart == null)
                {
                    data = transitResponse("ERROR","No data file sent",null,null);
                    CNetwork.send(response, data, 400);
                    return;
                }
                String sessionFile;
                try
                {
                    sessionFile = sessionFilePart.getContent().trim();                    
                }
                catch (IOException ex)
                {
                    data = transitResponse("ERROR","Error reading data file: " + ex.getMessage(),null,null);
                    CNetwork.send(response, data, 400);
                    CLog.logStackTrace(ex);
                    return;
                }                
                
                TEPSession ts = new TEPSession();
                // The session id is the root element's id attribute and must be at least two
                // characters before other fields are parsed.
                ts.sessionid = CXml.getXMLRootAttribute(sessionFile, "id");
                if (ts.sessionid == null || ts.sessionid.length() < 2)
                {
                    data = transitResponse("ERROR","No session id provided",null,null);
                    CNetwork.send(response, data, 400);
                    return;
                }
                
                ts.starttime = CXml.parseXMLString(sessionFile, "starttime", 0);
                ts.endtime = CXml.parseXMLString(sessionFile, "endtime", 0);
                ts.timezone = CXml.parseXMLString(sessionFile, "timezone", 0);
                ts.name = CXml.parseXMLString(sessionFile, "name", 0);
                ts.photographer = CXml.parseXMLString(sessionFile, "photographer", 0);
                ts.room = CXml.parseXMLString(sessionFile, "room", 0);
                ts.tickets = new DefaultListModel();

                // Tickets are read from the tickets node. The loop stops at the first index that
                // returns null or an empty ticket node.
                String tickets = CXml.parseXMLNode(sessionFile, "tickets", 0);
                String ticket;
                for (int l = 0; (ticket = CXml.parseXMLNode(tickets,"ticket",l)) != null && ticket.length() >= 1; l++)
                {
                    TEPTicket tt = new TEPTicket();
                    String ticketid = CXml.getXMLRootAttribute(ticket, "id");
                    tt.ticketnumber = ticketid;
                    tt.images = new DefaultListModel();
                    String image;
                    // The image loop ends only when no img element exists at index m. Each
                    // capturetime is read from the attribute on that same m-th img element.
                    for (int m = 0; (image = CXml.parseXMLString(ticket, "img", m)) != null;m++)
                    {
                        TEPImage ti = new TEPImage();
                        ti.filename = image;
                        ti.capturetime = CXml.getXMLFieldAttribute(ticket, "img", m, "capturetime");
                        tt.images.addElement(ti);
                    }
                    ts.tickets.addElement(tt);
                }               
                
                // The whole session, with its tickets and their images, goes to CDatabase in one
                // call.
                CDatabase.insertSession(ts);
                data = transitResponse("OK","Session saved",null,null);
                CNetwork.send(response, data, 200);
                break;    
            default:
                data = CSource.getSiteSource("header.html");
                data += "Transit API";
                data += CSource.getFooter();
                CNetwork.send(response, data, 200);
                
        }
        
    }

    /**
     * Null lists become empty strings, so both placeholders are always replaced. For example,
     * codes ["AB"] and ids ["1","2"] give "<code>AB</code>" and "<id>1</id><id>2</id>".
     */
    private static String transitResponse(String status, String message, DefaultListModel groupcodes, DefaultListModel ids)
    {
        String data = CSource.getSiteSource("transitresponse.html");
        data = SiteWorker.replaceContent("status",status, data);
        data = SiteWorker.replaceContent("message", message, data);
        
        String gcs = "";
        if (groupcodes != null)
        {
            for (int i = 0; i < groupcodes.size(); i++)
                gcs += "<code>"+groupcodes.get(i)+"</code>";
        }
        
        String idss = "";
        if (ids != null)
        {
            for (int i = 0; i < ids.size(); i++)
                idss += "<id>"+ids.get(i)+"</id>";
        }
        
        data = SiteWorker.replaceContent("groupcodes", gcs, data);
        data = SiteWorker.replaceContent("ids", idss, data);
        return data;
    }

    /**
     * This is only called from go after the license check has passed, so there appname always
     * comes out as Bamboo.
     */
    private static String transitAbout()
    {
        String data = CSource.getSiteSource("transitabout.html");
        data = SiteWorker.replaceContent("status", "OK", data);
        data = SiteWorker.replaceContent("version","4.1.3", data);
        data = SiteWorker.replaceContent("appname",CPrefs.getBooleanPref("licensevalid") ? "Bamboo" : "Bonsai", data);
        
        return data;
    }
}
