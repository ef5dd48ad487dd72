/*
 * Reads and edits XML held as strings using the JDK DOM. Each call parses the text afresh, and
 * each edit serializes the whole document back. Null or unparseable text gives null, or the input
 * unchanged, instead of an exception. The class also builds and reads the kiosk package document
 * for TEPKioskPackage and its items, with both directions using the same tag names. clientip and
 * each item's imgcode are written but not read back.
 */
package Common;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.DefaultListModel;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CXml {

    public static Document getXMLDocument(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            // Parse failures only go to the log file.
            CLog.passiveLog("Not XML: " + e.getMessage());
            return null;
        }
    }

    private static Element getElement(String xml, String tag, int i) {
        Document doc = getXMLDocument(xml);
        // getElementsByTagName searches the whole document, at any depth, in document order. i is
        // zero-based, and an index out of range gives null.
        return doc == null ? null : (Element) doc.getElementsByTagName(tag).item(i);
    }

    // the text of the i-th tag, null when there is none
    public static String parseXMLString(String xml, String tag, int i) {
        Element element = getElement(xml, tag, i);
        // getTextContent joins the text of all descendants.
        return element == null ? null : element.getTextContent();
    }

    // the i-th tag element as XML text, null when there is none
    public static String parseXMLNode(String xml, String tag, int i) {
        Element element = getElement(xml, tag, i);
        return element == null ? null : toXML(element);
    }

    public static String getXMLRootAttribute(String xml, String attr) {
        Document doc = getXMLDocument(xml);
        return doc == null ? null : getAttribute(doc.getDocumentElement(), attr);
    }

    public static String getXMLFieldAttribute(String xml, String tag, int i, String attr) {
        return getAttribute(getElement(xml, tag, i), attr);
    }

    private static String getAttribute(Element element, String attr) {
        // hasAttribute is checked because DOM's getAttribute returns "" for a missing attribute,
        // and callers expect null.
        return (element == null || !element.hasAttribute(attr)) ? null : element.getAttribute(attr);
    }

    // appends the root of nodes into the root of xml
    public static String addNodes(String xml, Document nodes) {
        Document doc = getXMLDocument(xml);
        if (doc == null || nodes == null) {
            return xml;
        }
        // importNode makes a deep copy owned by this document, since a node from another document
        // cannot be appended. Example: <a><b/></a> plus <c/> gives <a><b/><c/></a> with a
        // declaration.
        doc.getDocumentElement().appendChild(doc.importNode(nodes.getDocumentElement(), true));
        return toXML(doc);
    }

    // sets the text of the i-th tag
    public static String updateXMLFile(String xml, String tag, int i, String value) {
        Document doc = getXMLDocument(xml);
        Node node = doc == null ? null : doc.getElementsByTagName(tag).item(i);
        // A missing tag or unparseable XML returns the input unchanged.
        if (node == null) {
            return xml;
        }
        // setTextContent replaces every child of the node, child elements included.
        node.setTextContent(value);
        return toXML(doc);
    }

    public static void saveDataFile(String path, String xml) {
        CFile.writeToFile(xml, path);
    }

    // a photo (path relative to the search folder) is flagged when its data file PHOTO.xml says <marked>true</marked>
    public static boolean fileMarked(String path) {
        // Example: day1/A12.jpg is looked up as SEARCHFOLDER/day1/A12.jpg.xml. Only the first
        // marked tag whose text is exactly true counts.
        File data = new File(CPrefs.getStringPref("searchfolder") + File.separator + path + ".xml");
        return data.exists() && "true".equals(parseXMLString(CFile.getFileContents(data.getPath()), "marked", 0));
    }

    // a kiosk package: its fields, <items> holding a <data> print job per item, <allimages>, <imgcode>
    public static String generateKioskPackageXML(TEPKioskPackage tkp, String clientIP) {
        Document doc = newDocument();
        Element root = doc.createElement("package");
        doc.appendChild(root);
        addText(root, "id", tkp.id);
        addText(root, "code", tkp.code);
        addText(root, "title", tkp.title);
        addText(root, "price", String.valueOf(tkp.price));
        addText(root, "icon", tkp.icon);
        addText(root, "imgcode", tkp.imgcode);
        addText(root, "searchbase", tkp.searchBase);
        addText(root, "clientip", clientIP);
        Element items = doc.createElement("items");
        root.appendChild(items);
        for (int i = 0; i < tkp.items.size(); i++) {
            TEPKioskPackageItem tkpi = (TEPKioskPackageItem) tkp.items.get(i);
            Element data = printData(doc, tkpi.id, tkpi.code, tkpi.name, tkpi.quantity, tkpi.imgpath, clientIP);
            addText(data, "minar", String.valueOf(tkpi.minar));
            addText(data, "maxar", String.valueOf(tkpi.maxar));
            // Each item repeats the package's imgcode, as "" when the package has none. The
            // package-level imgcode is left out when it is null.
            addText(data, "imgcode", tkp.imgcode == null ? "" : tkp.imgcode);
            items.appendChild(data);
        }
        // allimages follows items as the root's last child.
        root.appendChild(imageList(doc, tkp.images));
        return toXML(doc);
    }

    public static TEPKioskPackage parseKioskPackageXML(String xml) {
        TEPKioskPackage tkp = new TEPKioskPackage();
        Document doc = getXMLDocument(xml);
        if (doc == null) {
            return tkp;
        }
        Element root = doc.getDocumentElement();
        tkp.id = childText(root, "id");
        tkp.code = childText(root, "code");
        tkp.title = childText(root, "title");
        // A missing or blank price becomes 0.
        tkp.price = toDouble(childText(root, "price"));
        tkp.icon = childText(root, "icon");
        tkp.imgcode = childText(root, "imgcode");
        tkp.searchBase = childText(root, "searchbase");
        // Finds every data element below the root, which here means the ones inside items.
        NodeList datas = root.getElementsByTagName("data");
        for (int i = 0; i < datas.getLength(); i++) {
            Element data = (Element) datas.item(i);
            TEPKioskPackageItem tkpi = new TEPKioskPackageItem();
            tkpi.id = childText(data, "printid");
            tkpi.code = childText(data, "code");
            tkpi.name = childText(data, "name");
            tkpi.imgpath = childText(data, "imagepath");
            String quantity = childText(data, "quantity");
            // A missing quantity defaults to 1; a non-numeric one throws NumberFormatException.
            tkpi.quantity = quantity == null ? 1 : Integer.parseInt(quantity.trim());
            tkpi.minar = toDouble(childText(data, "minar"));
            tkpi.maxar = toDouble(childText(data, "maxar"));
            tkp.items.addElement(tkpi);
        }
        NodeList images = root.getElementsByTagName("image");
        for (int i = 0; i < images.getLength(); i++) {
            tkp.images.addElement(images.item(i).getTextContent());
        }
        return tkp;
    }

    // one print job: imagepath only when the item has a photo
    static Element printData(Document doc, String printid, String code, String name, int quantity, String imagepath, String clientIP) {
        Element data = doc.createElement("data");
        addText(data, "printid", printid);
        addText(data, "code", code);
        addText(data, "name", name);
        addText(data, "quantity", String.valueOf(quantity));
        // addText skips null values, so an item with no photo gets no imagepath element.
        addText(data, "imagepath", imagepath);
        addText(data, "clientip", clientIP);
        return data;
    }

    static Element imageList(Document doc, DefaultListModel images) {
        Element allimages = doc.createElement("allimages");
        // A null list gives an empty allimages element.
        for (int i = 0; images != null && i < images.size(); i++) {
            addText(allimages, "image", images.get(i).toString());
        }
        return allimages;
    }

    static Document newDocument() {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // Marks the document as standalone, which the serializer reflects in the document's
            // XML declaration.
            doc.setXmlStandalone(true);
            return doc;
        } catch (Exception e) {
            // Rethrows a failure to create the builder unchecked, so callers need no try.
            throw new IllegalStateException(e);
        }
    }

    private static void addText(Element parent, String tag, String value) {
        // A null value leaves the tag out entirely, and childText later reads the missing tag back
        // as null.
        if (value != null) {
            Element element = parent.getOwnerDocument().createElement(tag);
            element.setTextContent(value);
            parent.appendChild(element);
        }
    }

    private static String childText(Element parent, String tag) {
        // Looks only at direct children and takes the first match. That keeps the package's own
        // imgcode apart from the imgcode inside each data element.
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeName().equals(tag)) {
                return child.getTextContent();
            }
        }
        return null;
    }

    static double toDouble(String value) {
        // A null or blank value becomes 0; any other text that is not a number throws
        // NumberFormatException.
        return (value == null || value.trim().length() == 0) ? 0 : Double.parseDouble(value.trim());
    }

    static String toXML(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Only whole documents get an XML declaration, so a serialized element can be embedded
            // in other XML. A failure is logged and gives "".
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node instanceof Document ? "no" : "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            CLog.logStackTrace(e);
            return "";
        }
    }
}
