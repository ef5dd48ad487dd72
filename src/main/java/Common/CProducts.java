package Common;

import Bamboo.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultListModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CProducts {

    public static DefaultListModel<TEPKioskPackage> getKioskPackages() {
        return getKioskPackages(Config.KIOSK_PACKAGES_FOLDER);
    }

    // one package file (.xml, in the kiosk package format of CXml) a package
    public static DefaultListModel<TEPKioskPackage> getKioskPackages(String folder) {
        DefaultListModel<TEPKioskPackage> packages = new DefaultListModel<TEPKioskPackage>();
        DefaultListModel<String> files = CFile.getFolderContents(folder);
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).endsWith(".xml")) {
                packages.addElement(CXml.parseKioskPackageXML(CFile.getFileContents(files.get(i))));
            }
        }
        return packages;
    }

    public static DefaultListModel<TEPKioskPackage> getKioskAlaCart() {
        return getKioskPackages(Config.KIOSK_ALACART_FOLDER);
    }

    public static String firstCode(String codes) {
        // "A, B" gives "A"; an empty string gives "".
        return codes == null ? null : codes.split(",")[0].trim();
    }

    // Search's products: one folder a product under Config.PRODUCTS_FOLDER, each with its product.xml
    public static DefaultListModel<TEProduct> getProducts() {
        DefaultListModel<TEProduct> products = new DefaultListModel<TEProduct>();
        // Product folders are sorted by name. A missing products folder gives an empty list.
        File[] folders = new File(Config.PRODUCTS_FOLDER).listFiles(File::isDirectory);
        if (folders == null) {
            return products;
        }
        Arrays.sort(folders);
        for (File folder : folders) {
            File file = new File(folder, "product.xml");
            // Folders without a product.xml are skipped.
            if (!file.exists()) {
                continue;
            }
            String xml = CFile.getFileContents(file.getPath());
            TEProduct tp = new TEProduct();
            tp.productid = CXml.getXMLRootAttribute(xml, "id");
            tp.plucode = CXml.parseXMLString(xml, "plucode", 0);
            tp.name = CXml.parseXMLString(xml, "name", 0);
            tp.icon = CXml.parseXMLString(xml, "icon", 0);
            tp.productfolder = folder.getName();
            // Missing numbers become 0. Text that is not a number throws NumberFormatException and
            // stops the whole list.
            tp.baseshipping = (float) CXml.toDouble(CXml.parseXMLString(xml, "baseshipping", 0));
            tp.itemshipping = (float) CXml.toDouble(CXml.parseXMLString(xml, "itemshipping", 0));
            tp.digitaldownload = CXml.parseXMLString(xml, "digitaldownload", 0);
            tp.price = new ArrayList<TEPrice>();
            String price;
            // Price tiers are read until there is no i-th price, searching the whole file. For
            // example, <price start="1">2.00</price><price start="10">1.50</price> gives two
            // tiers.
            for (int i = 0; (price = CXml.parseXMLString(xml, "price", i)) != null; i++) {
                TEPrice tprice = new TEPrice();
                tprice.price = CXml.toDouble(price);
                // The cast truncates, so start="2.5" gives 2, and a missing start gives 0.
                tprice.start = (int) CXml.toDouble(CXml.getXMLFieldAttribute(xml, "price", i, "start"));
                tp.price.add(tprice);
            }
            // A missing landscape or portrait element gives a TEPAR with zero sizes and no layers,
            // not null.
            tp.landscape = getAR(CXml.parseXMLNode(xml, "landscape", 0));
            tp.portrait = getAR(CXml.parseXMLNode(xml, "portrait", 0));
            products.addElement(tp);
        }
        return products;
    }

    private static TEPAR getAR(String xml) {
        TEPAR tepar = new TEPAR();
        tepar.width = (int) CXml.toDouble(CXml.getXMLRootAttribute(xml, "width"));
        tepar.height = (int) CXml.toDouble(CXml.getXMLRootAttribute(xml, "height"));
        tepar.minaspectratio = CXml.toDouble(CXml.getXMLRootAttribute(xml, "minaspectratio"));
        tepar.maxaspectratio = CXml.toDouble(CXml.getXMLRootAttribute(xml, "maxaspectratio"));
        tepar.layer = new ArrayList<TEPLayer>();
        String type;
        // Layers are read until one has no type attribute, so a layer missing its type ends the
        // list there.
        for (int j = 0; (type = CXml.getXMLFieldAttribute(xml, "layer", j, "type")) != null; j++) {
            TEPLayer teplayer = new TEPLayer();
            teplayer.type = type;
            teplayer.prompt = CXml.getXMLFieldAttribute(xml, "layer", j, "prompt");
            teplayer.filename = CXml.getXMLFieldAttribute(xml, "layer", j, "filename");
            teplayer.zindex = (int) CXml.toDouble(CXml.getXMLFieldAttribute(xml, "layer", j, "zindex"));
            teplayer.startx = (int) CXml.toDouble(CXml.getXMLFieldAttribute(xml, "layer", j, "startx"));
            teplayer.starty = (int) CXml.toDouble(CXml.getXMLFieldAttribute(xml, "layer", j, "starty"));
            teplayer.width = (int) CXml.toDouble(CXml.getXMLFieldAttribute(xml, "layer", j, "width"));
            teplayer.height = (int) CXml.toDouble(CXml.getXMLFieldAttribute(xml, "layer", j, "height"));
            tepar.layer.add(teplayer);
        }
        return tepar;
    }

    // the print job, in the <data> form of the kiosk's print files, into the prints folder
    public static void savePrintFile(TEPrint tprint, String clientIP) {
        Document doc = CXml.newDocument();
        Element data = CXml.printData(doc, tprint.printid, tprint.product.plucode, tprint.product.name, tprint.quantity, tprint.imagepath, clientIP);
        data.appendChild(CXml.imageList(doc, tprint.filepaths));
        doc.appendChild(data);
        // The file is named by printid, so a second job with the same printid replaces the first.
        // The prints folder is created if needed.
        CXml.saveDataFile(Config.DEFAULT_PRINTS_FOLDER + File.separator + tprint.printid + ".xml", CXml.toXML(doc));
    }
}
