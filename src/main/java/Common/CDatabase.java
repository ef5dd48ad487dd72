/*
 * Stores and reads the application's records in an embedded Derby database: registrations with
 * their orders, ticket groups and tickets, print jobs, and capture sessions with their tickets and
 * images. Every public operation shares one static connection, and startDB lazily opens it and
 * creates any missing tables on first use. Background upload workers take one pending registration
 * at a time through the getXToUpload methods and then report back through the update*Uploaded
 * methods, each of which increments a shared attempts counter that removes the row from selection
 * once it reaches 50. SQL failures are logged and swallowed, so callers get blank objects, empty
 * lists, 0, false, null or the text "Error". The log*Table methods and logDatabase turn each table
 * into comma-separated text files.
 */
package Common;

import Bamboo.Config;
import Bamboo.StatusWindow;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.swing.DefaultListModel;

/**
 * Holds no instance state; every member is static, so the whole process shares one connection and
 * one set of flags.
 */
public class CDatabase {
	
	/**
	 * startDB joins this prefix, the database name and ";create=true", so the database files are
	 * created on the first connect.
	 */
	private static final String protocol = "jdbc:derby:";
	/**
	 * Set only after startDB obtains a non-null connection and cleared by stopDB; while it is
	 * true, startDB returns at once.
	 */
	private static boolean dbstarted = false;
	/**
	 * True while startDB is opening the database; any caller that enters startDB meanwhile sleeps
	 * in 10 ms steps until it drops back to false.
	 */
	public static boolean processing = false;
	/**
	 * Null until the first successful startDB and again after stopDB; every query method uses this
	 * single connection.
	 */
	private static Connection conn = null;
	
	/**
	 * The three upload flags start false so new rows are picked up by the upload selectors, and
	 * ATTEMPTS counts every flag update on the row, capped at 50 by those selectors.
	 */
	private static final String createRegTable = "CREATE TABLE registrations (REGID INT NOT NULL GENERATED ALWAYS AS IDENTITY, "
			+ "CODE VARCHAR(64), EMAIL VARCHAR(128), NAME VARCHAR(128), LASTNAME VARCHAR(128),PHONE VARCHAR(64), POSTALCODE VARCHAR(64), STREETADDRESS VARCHAR(64), DATEOFBIRTH VARCHAR(32), AGERANGE VARCHAR(16), PARTYSIZE VARCHAR(8), CHILDNAME VARCHAR(128), OPTIN BOOLEAN DEFAULT FALSE, EMAILUPLOADED BOOLEAN DEFAULT FALSE, PHONEUPLOADED BOOLEAN DEFAULT FALSE, "
			+ "USERDATAUPLOADED BOOLEAN DEFAULT FALSE, LASTACTION TIMESTAMP, ATTEMPTS INT DEFAULT 0 )";

	/**
	 * Each image row points to its capture ticket through ctid.
	 */
	private static final String createCaptureImagesTable = "CREATE TABLE captureimages ("
		    + "ciid INT NOT NULL GENERATED ALWAYS AS IDENTITY, ctid INT, "
		    + "capturetime TIMESTAMP, filename VARCHAR(255) )";
	
	/**
	 * length receives the session duration in seconds and images the total image count, both
	 * computed in insertSession.
	 */
	private static final String createCaptureSessionsTable = "CREATE TABLE capturesessions ("
		    + "csid INT NOT NULL GENERATED ALWAYS AS IDENTITY, "
		    + "sessionid VARCHAR(64), starttime TIMESTAMP,endtime TIMESTAMP,sessiondate DATE,timezone VARCHAR(32),photographer VARCHAR(128),room VARCHAR(128), name VARCHAR(128), length INT, images INT )";

	/**
	 * Links ticket numbers to a capture session through csid.
	 */
	private static final String createCaptureTicketsTable = "CREATE TABLE capturetickets ("
		    + "ctid INT NOT NULL GENERATED ALWAYS AS IDENTITY, "
		    + "csid INT, ticketnumber VARCHAR(255))";
	
	/**
	 * groupcode is generated by createCode and is the value the lookup methods search on.
	 */
	private static final String createGroupsTable = "CREATE TABLE groups ("
		    + "groupid INT NOT NULL GENERATED ALWAYS AS IDENTITY, groupcode VARCHAR(16), "
		    + "creationtime TIMESTAMP )";
	
	private static final String createPrintjobsTable = "CREATE TABLE printjobs ("
		    + "printjobid INT NOT NULL GENERATED ALWAYS AS IDENTITY, "
		    + "printid VARCHAR(64), printtime TIMESTAMP, timezone VARCHAR(6), "
		    + "ticketnumber VARCHAR(64), groupcode VARCHAR(64), "
		    + "printcode VARCHAR(64), printname VARCHAR(64), sheets INT )";
	
	/**
	 * groupid refers to groups.groupid; createCode and addIdsToCode fill it.
	 */
	private static final String createTicketsTable = "CREATE TABLE tickets ("
		    + "ticketid INT NOT NULL GENERATED ALWAYS AS IDENTITY, "
		    + "ticketnumber VARCHAR(32),"
		    + "groupid INT )";	
	
	/**
	 * Orders are looked up and updated by regid rather than by regorderid, so updates apply to
	 * every order row of a registration.
	 */
	private static final String createRegistrationOrdersTable = "CREATE TABLE registrationorders ("
		    + "regorderid INT NOT NULL GENERATED ALWAYS AS IDENTITY, "
		    + "regid INT, packages VARCHAR(255), addons VARCHAR(255), "
		    + "producttext CLOB, orderstatus INT, notes LONG VARCHAR, fastpass BOOLEAN DEFAULT FALSE, subtotal DOUBLE, tax DOUBLE, total DOUBLE, lastaction TIMESTAMP )";
	
    /**
     * Returns the generated REGID of the row it inserted, or 0 when the insert fails or no key
     * comes back. A value holding several addresses is split and inserted as one row per address
     * through recursion, and the id returned is that of the last row. Splitting on ';' is checked
     * first: "a;b,c" gives "a" and "b,c", and the recursive call on "b,c" then splits on ','. That
     * produces three rows in total.
     */
    public static int insertRegistration(TEPReg reg){
    	int insertid = 0;
    	startDB();
	    try {
	    	if(reg.email.contains(";")) { //several addresses, one row each
	    		String[] emaillist = reg.email.split(";");
	    		// A separate copy is used so that the caller's reg keeps its combined email string
	    		// while each pass overwrites treg.email.
	    		TEPReg treg = new TEPReg();
	    		treg.copy(reg);
	    		for (String emailItem : emaillist) {
	    			treg.email = emailItem;
	    			// Each pass overwrites insertid, so only the last address's id survives.
	    			insertid = insertRegistration(treg);
	    		}
	    	} else if(reg.email.contains(",")) { //several addresses, one row each
	    		String[] emaillist = reg.email.split(",");
	    		TEPReg treg = new TEPReg();
	    		treg.copy(reg);
	    		for (String emailItem : emaillist) {
	    			treg.email = emailItem;
	    			insertid = insertRegistration(treg);
	    		}
	    	} else {
				// The parameter indexes follow this column list rather than the table order: 5 is
				// OPTIN, and 12 is CHILDNAME, which comes after the CURRENT_TIMESTAMP literal.
				String query = "INSERT INTO registrations (CODE, EMAIL, NAME, PHONE, OPTIN, POSTALCODE, LASTNAME, STREETADDRESS, DATEOFBIRTH, AGERANGE, PARTYSIZE, LASTACTION, CHILDNAME ) VALUES (?,?,?,?,?,?,?,?,?,?,?, CURRENT_TIMESTAMP, ?)";
	    		PreparedStatement psInsert = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
	    		psInsert.setString(1, reg.code);
	    		psInsert.setString(2, reg.email);
	    		psInsert.setString(3, reg.name);	
	    		psInsert.setString(4, reg.phone);
	    		psInsert.setBoolean(5, reg.optin);
	    		psInsert.setString(6, reg.postalcode);
	    		psInsert.setString(7, reg.lastname);
	    		psInsert.setString(8, reg.streetAddress);
	    		psInsert.setString(9, reg.dateOfBirth);
	    		psInsert.setString(10, reg.ageRange);
	    		psInsert.setString(11, reg.partySize);
	    		psInsert.setString(12, reg.childName);
	    		
	    		psInsert.executeUpdate();
	    		// The generated REGID is available only because the statement was prepared with
	    		// RETURN_GENERATED_KEYS.
	    		ResultSet rs = psInsert.getGeneratedKeys();
				if (rs.next()) {
				   insertid = rs.getInt(1);
				}
				psInsert.close();
				
				if(!CPrefs.getBooleanPref("sendtext")) {  //texts disabled, mark the phone as already handled
					// This runs through updateUploadedRegistration, so the new row also starts
					// with attempts at 1 and a fresh lastaction.
					updatePhoneUploaded(insertid, true);
				}
				
	    	}
	    } catch (SQLException sqle) {
			printSQLException(sqle);
		}
	    return insertid;
    }
    
    /**
     * No key is returned, and notes stays null until addRegOrderNotes writes it.
     */
    public static void insertRegistrationOrder(TEPRegOrder trorder){
    	startDB();
	    try {
	    	String query = "INSERT INTO registrationorders (regid, packages, addons, orderstatus, lastaction, producttext, subtotal, tax, total, fastpass) VALUES (?,?,?,?,CURRENT_TIMESTAMP,?,?,?,?,?)";
    		PreparedStatement psInsert = conn.prepareStatement(query);
    		psInsert.setInt(1, trorder.regid);
    		psInsert.setString(2, trorder.packagesString);
    		psInsert.setString(3, trorder.addonsString);
    		psInsert.setInt(4, trorder.orderstatus);
    		psInsert.setString(5, trorder.ordertext);
    		psInsert.setDouble(6, trorder.subtotal);
    		psInsert.setDouble(7, trorder.tax);
    		psInsert.setDouble(8, trorder.total);
    		psInsert.setBoolean(9, trorder.fastpass);
    		
    		psInsert.executeUpdate();
    		psInsert.close();
	    } catch (SQLException sqle) {
			printSQLException(sqle);
		}
    }
    
    /**
     * Reads only the first order row for regid; with no ORDER BY, the row chosen is not fixed when
     * several exist. When nothing matches or an error occurs, the result is a freshly constructed
     * TEPRegOrder.
     */
    public static TEPRegOrder getRegistrationOrder(int regid){
    	
    	startDB();
    	TEPRegOrder tro = new TEPRegOrder();
	    try {
	    	
    		String query = "SELECT * FROM registrationorders WHERE regid = ?";
    		PreparedStatement ps = conn.prepareStatement(query);
    		ps.setInt(1, regid);
    		
    		ResultSet rs = ps.executeQuery();
		    if (rs.next()) {
		    	tro.regorderid = rs.getInt("regorderid");
		    	tro.regid = rs.getInt("regid");
		    	tro.addonsString = rs.getString("addons");
		    	tro.packagesString = rs.getString("packages");
		    	tro.orderstatus = rs.getInt("orderstatus");
		    	// The timestamp is read in its string form.
		    	tro.lastaction = rs.getString("lastaction");
		    	tro.ordertext = rs.getString("producttext");
		    	tro.notes = rs.getString("notes");
		    	tro.subtotal = rs.getDouble("subtotal");
		    	tro.tax = rs.getDouble("tax");
		    	tro.total = rs.getDouble("total");
		    	tro.fastpass = rs.getBoolean("fastpass");
		    }	
		    ps.close();
	    } catch (SQLException sqle) {
			printSQLException(sqle);
		} catch (Exception e){
			CLog.log("Error getting code from DB");
			CLog.log(e.toString());
			CLog.logStackTrace(e);
		}
	    
	    return tro;
    }

    /**
     * Uses the same address splitting as insertRegistration, but stores only CODE and EMAIL.
     * USERDATAUPLOADED is set true so getUserDataToUpload never selects these rows, while
     * emailuploaded and phoneuploaded keep their false defaults for the email and phone workers.
     * LASTACTION is left unset.
     */
    public static void insertDigitalDownloadEmail(TEPReg reg){
    	startDB();
	    try {
	    	if(reg.email.contains(";")) { //several addresses, one row each
	    		String[] emaillist = reg.email.split(";");
	    		TEPReg treg = new TEPReg();
	    		treg.copy(reg);
	    		for (String emailItem : emaillist) {
	    			treg.email = emailItem;
	    			insertDigitalDownloadEmail(treg);
	    		}
	    	} else if(reg.email.contains(",")) { //several addresses, one row each
	    		String[] emaillist = reg.email.split(",");
	    		TEPReg treg = new TEPReg();
	    		treg.copy(reg);
	    		for (String emailItem : emaillist) {
	    			treg.email = emailItem;
	    			insertDigitalDownloadEmail(treg);
	    		}
	    	} else {
	    		String query = "INSERT INTO registrations (CODE, EMAIL, USERDATAUPLOADED ) VALUES (?,?,?)";
		    	PreparedStatement psInsert = conn.prepareStatement(query);
	    		psInsert.setString(1, reg.code);
	    		psInsert.setString(2, reg.email);
	    		psInsert.setBoolean(3, true);
	    		psInsert.executeUpdate();
	    		psInsert.close();
	    	}
	    } catch (SQLException sqle) {
			printSQLException(sqle);
		}
	    
    }
    
    /**
     * A regid of 0 is resolved through getRegistration, which yields the newest row with the same
     * code. After the update, the email and user-data flags are cleared so both get uploaded
     * again. The phone flag and attempts are left unchanged.
     */
    public static void updateRegistration(TEPReg reg){
    	startDB();
	    try {
	    	int regid = reg.regid;
	    	if(regid == 0) {
	    		regid = getRegistration(reg.code).regid;
	    	}
	    	String query = "UPDATE registrations SET EMAIL = ?, NAME = ?, LASTNAME = ?, PHONE = ?, POSTALCODE = ?, OPTIN = ?, STREETADDRESS = ?, DATEOFBIRTH = ?, AGERANGE = ?, PARTYSIZE = ?, CHILDNAME = ?, LASTACTION = CURRENT_TIMESTAMP WHERE regid = ?";
    		PreparedStatement psInsert = conn.prepareStatement(query);
    		psInsert.setString(1, reg.email);
    		psInsert.setString(2, reg.name);	
    		psInsert.setString(3, reg.lastname);
    		psInsert.setString(4, reg.phone);
    		psInsert.setString(5, reg.postalcode);
    		psInsert.setBoolean(6, reg.optin);
    		psInsert.setString(7, reg.streetAddress);
    		psInsert.setString(8, reg.dateOfBirth);
    		psInsert.setString(9, reg.ageRange);
    		psInsert.setString(10, reg.partySize);	
    		psInsert.setString(11, reg.childName);	
    		psInsert.setInt(12, regid);
    		
    		psInsert.executeUpdate();
    		psInsert.close();
    		
    		// The reset runs after the update, so workers that pick the row up see the new values.
    		resendEmail(regid);
    		resendUserData(regid);
	    } catch (SQLException sqle) {
			printSQLException(sqle);
		}
    }
    
    /**
     * Changes only packages, addons and producttext; status, totals, notes and lastaction are
     * unchanged, and every order row with this regid is affected.
     */
    public static void updateRegistrationOrder(TEPRegOrder tro){
    	startDB();
	    try {
	    	String query = "UPDATE registrationorders SET packages = ?, addons = ?, producttext = ?  WHERE regid = ?";
    		PreparedStatement psInsert = conn.prepareStatement(query);
    		psInsert.setString(1, tro.packagesString);
    		psInsert.setString(2, tro.addonsString);
    		psInsert.setString(3, tro.ordertext);
    		psInsert.setInt(4, tro.regid);
    		psInsert.executeUpdate();
    		psInsert.close();
	    } catch (SQLException sqle) {
			printSQLException(sqle);
		}
    }
    
    /**
     * Replaces any earlier notes instead of appending to them.
     */
    public static void addRegOrderNotes(int regid, String notes){
    	startDB();
	    try {
	    	String query = "UPDATE registrationorders SET notes = ?  WHERE regid = ?";
    		PreparedStatement psInsert = conn.prepareStatement(query);
    		psInsert.setString(1, notes);
    		psInsert.setInt(2, regid);
    		psInsert.executeUpdate();
    		psInsert.close();
	    } catch (SQLException sqle) {
			printSQLException(sqle);
		}
    }
    
    /**
     * Copies only the profile columns; regid is not read back, so callers keep using the id they
     * passed. The upload flags and attempts are not read either.
     */
    public static TEPReg getRegistrationFromID(int id){
    	
    	startDB();
    	TEPReg reg = new TEPReg();
	    try {
		    
    		String query = "SELECT * FROM registrations WHERE regid = ?";
    		PreparedStatement ps = conn.prepareStatement(query);
    		ps.setInt(1, id);
    		
    		ResultSet rs = ps.executeQuery();
		    if (rs.next()) {
		    	
		    	reg.code = rs.getString("code");
		    	reg.email = rs.getString("email");
		    	reg.name = rs.getString("name");
		    	reg.lastname = rs.getString("lastname");
		    	reg.postalcode = rs.getString("postalcode");
		    	reg.phone = rs.getString("phone");
		    	reg.optin = rs.getBoolean("optin");
		    	reg.streetAddress = rs.getString("streetaddress");
		    	reg.dateOfBirth = rs.getString("dateofbirth");
		    	reg.ageRange = rs.getString("agerange");
		    	reg.partySize = rs.getString("partysize");
		    	reg.childName = rs.getString("childname");
		    }	
		    ps.close();
	    } catch (SQLException sqle) {
			printSQLException(sqle);
		} catch (Exception e){
			CLog.log("Error getting code from DB");
			CLog.log(e.toString());
			CLog.logStackTrace(e);
		}
	    
	    return reg;
    }
    
    /**
     * Returns at most 100 orders with the given status whose lastaction falls within the past
     * hour, oldest first. For example, a call at 10:30 returns only rows stamped after 09:30. Only
     * ids, packages, addons, status, lastaction and product text are filled in.
     */
    public static DefaultListModel<TEPRegOrder> recentRegOrders(int status){
    	
    	startDB();
    	DefaultListModel<TEPRegOrder> dlmtro = new DefaultListModel<TEPRegOrder>();
	    try {
	    	
    		// {fn TIMESTAMPADD(...)} is JDBC escape syntax that the driver converts into Derby's
    		// own timestamp arithmetic.
    		String query = "SELECT * FROM registrationorders WHERE lastaction > {fn TIMESTAMPADD(SQL_TSI_HOUR, -1, CURRENT_TIMESTAMP)} AND orderstatus = ? ORDER BY lastaction ASC";
    		PreparedStatement ps = conn.prepareStatement(query);
    		ps.setInt(1,  status);
    		ps.setMaxRows(100);
    		ResultSet rs = ps.executeQuery();
		    while (rs.next()){
		    	TEPRegOrder regO = new TEPRegOrder();
		    	
		    	regO.regorderid = rs.getInt("regorderid");
		    	regO.regid = rs.getInt("regid");
		    	regO.packagesString = rs.getString("packages");
		    	regO.addonsString = rs.getString("addons");
		    	regO.orderstatus = rs.getInt("orderstatus");
		    	regO.lastaction = rs.getString("lastaction");
		    	regO.ordertext = rs.getString("producttext");
		    	
		    	dlmtro.addElement(regO);
		    }	
		    ps.close();
	    } catch (SQLException sqle) {
			printSQLException(sqle);
		} catch (Exception e){
			CLog.log("Error getting code from DB");
			CLog.log(e.toString());
			CLog.logStackTrace(e);
		}
	    
	    return dlmtro;
    }
    
    /**
     * Searches with the default window of 7 days.
     */
    public static DefaultListModel<TEPReg> searchRegs(String qry){
    	return searchRegs(qry, 7);
    }
    
    /**
     * Wraps qry as "%qry%" and binds it to all five slots. Names match ignoring case through
     * UPPER, email through LOWER, code against the uppercased pattern, and phone as-is. Only rows
     * whose lastaction falls within the last searchdays days are returned, sorted by name and then
     * last name. For example, "smi" becomes "%SMI%" for the name test and matches "Smith".
     */
    public static DefaultListModel<TEPReg> searchRegs(String qry, int searchdays){
    	startDB();
    	DefaultListModel<TEPReg> tdlm = new DefaultListModel<TEPReg>();
	    try {
	    	
    		// searchdays is an int and is written directly into the SQL text, since the escape
    		// function's interval is not bound here.
    		String query = "SELECT * FROM registrations WHERE (UPPER(name) LIKE UPPER(?) OR LOWER(email) LIKE LOWER(?) OR code LIKE UPPER(?) OR UPPER(lastname) LIKE UPPER(?) or phone LIKE ?) AND lastaction > {fn TIMESTAMPADD(SQL_TSI_DAY, -"+searchdays+", CURRENT_TIMESTAMP)} ORDER BY name, lastname";
    		PreparedStatement ps = conn.prepareStatement(query);
    		
    		String qrystr = "%" + qry +"%";
    		
    		ps.setString(1, qrystr);
    		ps.setString(2, qrystr);
    		ps.setString(3, qrystr);
    		ps.setString(4, qrystr);
    		ps.setString(5, qrystr);
    		
    		ResultSet rs = ps.executeQuery();
		    while (rs.next()){
		    	TEPReg reg = new TEPReg();
		    	reg.code = rs.getString("code");
		    	reg.email = rs.getString("email");
		    	reg.name = rs.getString("name");
		    	reg.lastname = rs.getString("lastname");
		    	reg.postalcode = rs.getString("postalcode");
		    	reg.phone = rs.getString("phone");
		    	reg.optin = rs.getBoolean("optin");
		    	reg.streetAddress = rs.getString("streetaddress");
		    	reg.dateOfBirth = rs.getString("dateofbirth");
		    	reg.ageRange = rs.getString("agerange");
		    	reg.partySize = rs.getString("partysize");
		    	reg.childName = rs.getString("childname");
		    	
		    	tdlm.addElement(reg);
		    }	
		    ps.close();
	    } catch (SQLException sqle) {
			printSQLException(sqle);
		} catch (Exception e){
			CLog.log("Error getting code from DB");
			CLog.log(e.toString());
			CLog.logStackTrace(e);
		}
	    
	    return tdlm;
    	
    }
    
    /**
     * The code is first resolved to its newest registration. The order status is then set on that
     * registration's order rows, and the lastaction stamp brings them back into recentRegOrders'
     * one-hour window.
     */
    public static void updateRegOrderStatus(String code, int status){
    	startDB();
	    try {
	    	TEPReg tr = getRegistration(code);
    		String query = "UPDATE registrationorders SET orderstatus = ?, lastaction = CURRENT_TIMESTAMP WHERE REGID = ?";
    		PreparedStatement ps = conn.prepareStatement(query);
    		ps.setInt(1, status);
    		ps.setInt(2,  tr.regid);
    		ps.executeUpdate();
    		ps.close();
	    } catch (SQLException sqle) {
			printSQLException(sqle);
		} catch (Exception e){
			CLog.log("Error getting code from DB");
			CLog.log(e.toString());
			CLog.logStackTrace(e);
		}
    }
    
    /**
     * The regid arrives as text. A value that is not numeric makes Integer.valueOf throw, and the
     * generic catch below logs it.
     */
    public static void updateRegIDOrderStatus(String regid, int status){
    	startDB();
	    try {
    		String query = "UPDATE registrationorders SET orderstatus = ?, lastaction = CURRENT_TIMESTAMP WHERE REGID = ?";
    		PreparedStatement ps = conn.prepareStatement(query);
    		ps.setInt(1, status);
    		ps.setInt(2,  Integer.valueOf(regid));
    		ps.executeUpdate();
    		ps.close();
	    } catch (SQLException sqle) {
			printSQLException(sqle);
		} catch (Exception e){
			CLog.log("Error getting code from DB");
			CLog.log(e.toString());
			CLog.logStackTrace(e);
		}
    }
    
    /**
     * When a code has several rows, ORDER BY regid DESC together with reading only the first row
     * returns the newest. For example, with regids 12 and 15 for the same code, row 15 is
     * returned. If nothing matches, the result is a freshly constructed TEPReg.
     */
    public static TEPReg getRegistration(String code){
    	
    	startDB();
    	TEPReg reg = new TEPReg();
	    try {
		    
    		String query = "SELECT * FROM registrations WHERE code = ? ORDER BY regid DESC";
    		PreparedStatement ps = conn.prepareStatement(query);
    		ps.setString(1, code);
    		
    		ResultSet rs = ps.executeQuery();
		    if (rs.next()) {
		    	
		    	reg.regid = rs.getInt("regid");
		    	reg.code = rs.getString("code");
		    	reg.email = rs.getString("email");
		    	reg.name = rs.getString("name");
		    	reg.lastname = rs.getString("lastname");
		    	reg.postalcode = rs.getString("postalcode");
		    	reg.phone = rs.getString("phone");
		    	reg.optin = rs.getBoolean("optin");
		    	reg.streetAddress = rs.getString("streetaddress");
		    	reg.dateOfBirth = rs.getString("dateofbirth");
		    	reg.ageRange = rs.getString("agerange");
		    	reg.partySize = rs.getString("partysize");
		    	reg.childName = rs.getString("childname");
		    }	
		    ps.close();
	    } catch (SQLException sqle) {
			printSQLException(sqle);
		} catch (Exception e){
			CLog.log("Error getting code from DB");
			CLog.log(e.toString());
			CLog.logStackTrace(e);
		}
	    
	    return reg;
    }
    
    /**
     * Returns one row per call whose email is not yet uploaded and whose attempts are below 50,
     * choosing the most recent lastaction first. The caller is expected to report back through
     * updateEmailUploaded, and that increments attempts whether or not the upload worked. For
     * example, a row at 49 is still returned; once it is marked it reaches 50 and is no longer
     * selected.
     */
    public static TEPReg getEmailToUpload(){
    	
    	startDB();
    	TEPReg reg = new TEPReg();
	    try {
		    
    		String query = "SELECT * FROM registrations WHERE emailuploaded = ? AND attempts < ? ORDER BY lastaction DESC";
    		PreparedStatement ps = conn.prepareStatement(query);
    		ps.setBoolean(1, false);
    		ps.setInt(2, 50);
    		
    		ResultSet rs = ps.executeQuery();
		    if (rs.next()) {
		    	
		    	reg.regid = rs.getInt("regid");
		    	reg.code = rs.getString("code");
		    	reg.email = rs.getString("email");
		    	reg.name = rs.getString("name");
		    	reg.phone = rs.getString("phone");
		    	reg.attempts = rs.getInt("attempts");
		    	reg.optin = rs.getBoolean("optin");
		    }	
		    ps.close();
	    } catch (SQLException sqle) {
			printSQLException(sqle);
		    // Beyond the log entry, the status window is switched to an error state.
		    StatusWindow.statusError("Database Error!");
		} catch (Exception e){
			CLog.log("Error getting code from DB");
			CLog.log(e.toString());
			CLog.logStackTrace(e);
			StatusWindow.statusError("Database Error!");
		}
	    
	    return reg;
    }
    
    /**
     * Same selection rule as getEmailToUpload, applied to the phone flag. The attempts counter is
     * shared with the other two flags, so uploads of any kind bring the row nearer the cap of 50.
     */
    public static TEPReg getPhoneToUpload(){
    	
    	startDB();
    	TEPReg reg = new TEPReg();
	    try {
		    
    		String query = "SELECT * FROM registrations WHERE phoneuploaded = ? AND attempts < ? ORDER BY lastaction DESC";
    		PreparedStatement ps = conn.prepareStatement(query);
    		ps.setBoolean(1, false);
    		ps.setInt(2, 50);
    		
    		ResultSet rs = ps.executeQuery();
		    if (rs.next()) {
		    	reg.regid = rs.getInt("regid");
		    	reg.code = rs.getString("code");
		    	reg.email = rs.getString("email");
		    	reg.name = rs.getString("name");
		    	reg.phone = rs.getString("phone");
		    	reg.attempts = rs.getInt("attempts");
		    	reg.optin = rs.getBoolean("optin");
		    }	
		    ps.close();
	    } catch (SQLException sqle) {
			printSQLException(sqle);
		    StatusWindow.statusError("Database Error!");
		} catch (Exception e){
			CLog.log("Error getting phone for upload from DB");
			CLog.log(e.toString());
			CLog.logStackTrace(e);
			StatusWindow.statusError("Database Error!");
		}
	    
	    return reg;
    }
    
    /**
     * Same selection rule, applied to the user-data flag. It also copies the address and
     * demographic columns that the user-data upload needs.
     */
    public static TEPReg getUserDataToUpload(){
    	
    	startDB();
    	TEPReg reg = new TEPReg();
	    try {
		    
    		String query = "SELECT * FROM registrations WHERE userdatauploaded = ? AND attempts < ? ORDER BY lastaction DESC";
    		PreparedStatement ps = conn.prepareStatement(query);
    		ps.setBoolean(1, false);
    		ps.setInt(2, 50);
    		
    		ResultSet rs = ps.executeQuery();
		    if (rs.next()) {
		    	
		    	reg.regid = rs.getInt("regid");
		    	reg.code = rs.getString("code");
		    	reg.email = rs.getString("email");
		    	reg.name = rs.getString("name");
		    	reg.lastname = rs.getString("lastname");
		    	reg.phone = rs.getString("phone");
		    	reg.postalcode = rs.getString("postalcode");
		    	
		    	reg.attempts = rs.getInt("attempts");
		    	reg.optin = rs.getBoolean("optin");
		    	reg.streetAddress = rs.getString("streetaddress");
		    	reg.dateOfBirth = rs.getString("dateofbirth");
		    	reg.ageRange = rs.getString("agerange");
		    	reg.partySize = rs.getString("partysize");	
		    	reg.childName = rs.getString("childname");	
		    }	
		    ps.close();
	    } catch (SQLException sqle) {
			printSQLException(sqle);
		    StatusWindow.statusError("Database Error!");
		} catch (Exception e){
			CLog.log("Error getting code from DB");
			CLog.log(e.toString());
			CLog.logStackTrace(e);
			StatusWindow.statusError("Database Error!");
		}
	    
	    return reg;
    }

    /**
     * These three wrappers pick which flag column updateUploadedRegistration writes.
     */
    public static void updateEmailUploaded(int regid, boolean uploaded){
    	updateUploadedRegistration(regid, uploaded, "emailuploaded");
    }
    
    public static void updateUserDataUploaded(int regid, boolean uploaded){
    	updateUploadedRegistration(regid, uploaded, "userdatauploaded");
    }
    
    public static void updatePhoneUploaded(int regid, boolean uploaded){
    	updateUploadedRegistration(regid, uploaded, "phoneuploaded");
    }
    
    /**
     * Clears only the flag. attempts and lastaction are left unchanged, so the row is selected
     * again only while attempts stays below 50.
     */
    public static void resendEmail(int regid){
    	startDB();
	    try {
	    	String query = "UPDATE registrations SET emailuploaded = ? WHERE REGID = ?";
    		PreparedStatement ps = conn.prepareStatement(query);
    		ps.setBoolean(1, false);
    		ps.setInt(2, regid);
    		ps.executeUpdate();
    		ps.close();
	    } catch (SQLException sqle) {
			printSQLException(sqle);
		    StatusWindow.statusError("Database Error!");
		} catch (Exception e){
			CLog.log("Error updating db");
			CLog.log(e.toString());
			CLog.logStackTrace(e);
			StatusWindow.statusError("Database Error!");
		}
    }
    
    /**
     * Clears the user-data flag under the same rule as resendEmail.
     */
    public static void resendUserData(int regid){
    	startDB();
	    try {
	    	String query = "UPDATE registrations SET userdatauploaded = ? WHERE REGID = ?";
    		PreparedStatement ps = conn.prepareStatement(query);
    		ps.setBoolean(1, false);
    		ps.setInt(2, regid);
    		ps.executeUpdate();
    		ps.close();
	    } catch (SQLException sqle) {
			printSQLException(sqle);
		    StatusWindow.statusError("Database Error!");
		} catch (Exception e){
			CLog.log("Error updating db");
			CLog.log(e.toString());
			CLog.logStackTrace(e);
			StatusWindow.statusError("Database Error!");
		}
    }
    
    /**
     * The column name is joined into the SQL text because column names cannot be bound as
     * parameters; the three wrappers above pass the only column names used in this class. Each
     * call adds one to attempts and stamps lastaction, whatever the value of uploaded. After a
     * failed upload the row therefore has the newest lastaction and is the first selected by the
     * next DESC query, until attempts reaches 50.
     */
    public static void updateUploadedRegistration(int regid, boolean uploaded, String field){
    	startDB();
    	TEPReg reg = new TEPReg();
	    try {
	    	String query = "UPDATE registrations SET " + field + " = ?, attempts = attempts + 1, lastaction = CURRENT_TIMESTAMP WHERE REGID = ?";
    		PreparedStatement ps = conn.prepareStatement(query);
    		ps.setBoolean(1, uploaded);
    		ps.setInt(2, regid);
    		ps.executeUpdate();
    		ps.close();
	    } catch (SQLException sqle) {
			printSQLException(sqle);
		    StatusWindow.statusError("Database Error!");
		} catch (Exception e){
			CLog.log("Error updating db");
			CLog.log(e.toString());
			CLog.logStackTrace(e);
			StatusWindow.statusError("Database Error!");
		}
    }
    
    /**
     * Does not call startDB, so conn must already be open from an earlier call. Builds a header
     * line followed by one CRLF-terminated line per row, newest first. Values are joined with
     * commas without quoting, and null columns come out as the text "null" through string
     * concatenation. On failure it returns "Error", and logDatabase writes that text to the file.
     */
    public static String logRegistrationTable(){
    	
    	try {
			Statement s = conn.createStatement();
			String query = "SELECT * FROM registrations ORDER BY regid DESC";
			ResultSet rs = s.executeQuery(query);
			String w = "REGID,CODE,EMAIL,NAME,LASTNAME,PHONE,POSTALCODE,OPTIN,STREETADDRESS,DATEOFBIRTH,AGERANGE,PARTYSIZE,CHILDNAME,EMAILUPLOADED,PHONEUPLOADED,USERDATAUPLOADED,LASTACTION,ATTEMPTS";
			w += "\r\n";
			while (rs.next()){
				w += rs.getInt("REGID");
				w += ",";
				w += rs.getString("code");
				w += ",";
				w += rs.getString("email");	
				w += ",";
				w += rs.getString("name");
				w += ",";
				w += rs.getString("lastname");
				w += ",";
				w += rs.getString("phone");
				w += ",";
				w += rs.getString("postalcode");
				w += ",";
				// Booleans are written out as the words true and false.
				w += rs.getBoolean("optin") ? "true" : "false";
				w += ",";
				w += rs.getString("streetaddress");
				w += ",";
				w += rs.getString("dateofbirth");
				w += ",";
				w += rs.getString("agerange");
				w += ",";
				w += rs.getString("partysize");
				w += ",";
				w += rs.getString("childname");
				w += ",";
				w += rs.getBoolean("emailuploaded") ? "true" : "false";
				w += ",";
				w += rs.getBoolean("phoneuploaded") ? "true" : "false";
				w += ",";
				w += rs.getBoolean("userdatauploaded") ? "true" : "false";
				w += ",";
				// The timestamp is written through its toString form.
				w += rs.getTimestamp("lastaction");
				w += ",";
				w += rs.getInt("attempts");
				w += "\r\n";
				
			}	
			s.close();
			return w;
		} catch (SQLException sqle) {
			printSQLException(sqle);
			StatusWindow.statusError("Database Error!");
			return "Error";
		}
    }
    
    /**
     * Uses the same text layout and error value as logRegistrationTable and likewise relies on an
     * already open connection.
     */
    public static String logGroupsTable(){
    	try {
			Statement s = conn.createStatement();
			String query = "SELECT * FROM groups ORDER BY groupid DESC";
			ResultSet rs = s.executeQuery(query);
			String w = "groupid, groupcode, creationtime";
			w += "\r\n";
			while (rs.next()){
				w += rs.getInt("groupid");
				w += ",";
				w += rs.getString("groupcode");
				w += ",";
				w += rs.getTimestamp("creationtime");
				w += "\r\n";
			}	
			s.close();
			return w;
		} catch (SQLException sqle) {
			printSQLException(sqle);
			StatusWindow.statusError("Database Error!");
			return "Error";
		}
    }
    
    /**
     * Dumps tickets newest first in the same layout.
     */
    public static String logTicketsTable(){
    	try {
			Statement s = conn.createStatement();
			String query = "SELECT * FROM tickets ORDER BY ticketid DESC";
			ResultSet rs = s.executeQuery(query);
			String w = "ticketid, ticketnumber, groupid";
			w += "\r\n";
			while (rs.next()){
				w += rs.getInt("ticketid");
				w += ",";
				w += rs.getString("ticketnumber");
				w += ",";
				w += rs.getInt("groupid");
				w += "\r\n";
			}	
			s.close();
			return w;
		} catch (SQLException sqle) {
			printSQLException(sqle);
			StatusWindow.statusError("Database Error!");
			return "Error";
		}
    }
    
    /**
     * Numeric and timestamp columns are read with getString, so they appear in the driver's text
     * form.
     */
    public static String logPrintJobsTable(){
    	try {
			Statement s = conn.createStatement();
			ResultSet rs = s.executeQuery("SELECT * FROM printjobs ORDER BY printjobid DESC");
			String w = "printjobid, printid, printtime, timezone, ticketnumber, groupcode, printcode, printname, sheets";
			w += "\r\n";
			while (rs.next()){
				w += rs.getInt("printjobid");
				w += ",";
				w += rs.getString("printid");
				w += ",";
				w += rs.getString("printtime");
				w += ",";
				w += rs.getString("timezone");
				w += ",";
				w += rs.getString("ticketnumber");
				w += ",";
				w += rs.getString("groupcode");
				w += ",";
				w += rs.getString("printcode");
				w += ",";
				w += rs.getString("printname");
				w += ",";
				w += rs.getString("sheets");
				w += "\r\n";
			}	
			s.close();
			return w;
		} catch (SQLException sqle) {
			printSQLException(sqle);
			StatusWindow.statusError("Database Error!");
			return "Error";
		}
    }
    
    /**
     * Dumps capture images newest first in the same layout.
     */
    public static String logCaptureImagesTable(){
    	try {
			Statement s = conn.createStatement();
			ResultSet rs = s.executeQuery("SELECT * FROM captureimages ORDER BY ciid DESC");
			String w = "ciid, ctid, capturetime, filename";
			w += "\r\n";
			while (rs.next()){
				w += rs.getInt("ciid");
				w += ",";
				w += rs.getInt("ctid");
				w += ",";
				w += rs.getString("capturetime");
				w += ",";
				w += rs.getString("filename");
				w += "\r\n";
			}	
			s.close();
			return w;
		} catch (SQLException sqle) {
			printSQLException(sqle);
			StatusWindow.statusError("Database Error!");
			return "Error";
		}
    }
    
    /**
     * Dumps capture sessions newest first; length is in seconds.
     */
    public static String logCaptureSessionsTable(){
    	try {
			Statement s = conn.createStatement();
			ResultSet rs = s.executeQuery("SELECT * FROM capturesessions ORDER BY csid DESC");
			String w = "csid, sessionid, starttime, endtime, sessiondate, timezone, photographer, room, name, length, images";

			w += "\r\n";
			while (rs.next()){
				w += rs.getInt("csid");
				w += ",";
				w += rs.getString("sessionid");
				w += ",";
				w += rs.getString("starttime");
				w += ",";
				w += rs.getString("endtime");
				w += ",";
				w += rs.getString("sessiondate");	
				w += ",";
				w += rs.getString("timezone");
				w += ",";
				w += rs.getString("photographer");
				w += ",";
				w += rs.getString("room");
				w += ",";
				w += rs.getString("name");
				w += ",";
				w += rs.getString("length");
				w += ",";
				w += rs.getString("images");
				w += "\r\n";
			}	
			s.close();
			return w;
		} catch (SQLException sqle) {
			printSQLException(sqle);
			StatusWindow.statusError("Database Error!");
			return "Error";
		}
    }
    
    /**
     * Dumps capture tickets newest first in the same layout.
     */
    public static String logCaptureTicketsTable(){
    	try {
			Statement s = conn.createStatement();
			ResultSet rs = s.executeQuery("SELECT * FROM capturetickets ORDER BY ctid DESC");
			String w = "ctid, csid, ticketnumber";
			w += "\r\n";
			while (rs.next()){
				w += rs.getInt("ctid");
				w += ",";
				w += rs.getInt("csid");
				w += ",";
				w += rs.getString("ticketnumber");
				w += "\r\n";
			}	
			s.close();
			return w;
		} catch (SQLException sqle) {
			printSQLException(sqle);
			StatusWindow.statusError("Database Error!");
			return "Error";
		}
    }
    
    /**
     * producttext, a CLOB column, and notes are read as whole strings and written unquoted.
     */
    public static String logRegistrationOrdersTable(){
    	try {
			Statement s = conn.createStatement();
			ResultSet rs = s.executeQuery("SELECT * FROM registrationorders ORDER BY regorderid DESC");
			String w = "regorderid, regid, packages, addons, orderstatus, notes, producttext, subtotal, tax, total, lastaction";
			w += "\r\n";
			while (rs.next()){
				w += rs.getInt("regorderid");
				w += ",";
				w += rs.getInt("regid");
				w += ", ";
				w += rs.getString("packages");
				w += ",";
				w += rs.getString("addons");
				w += ",";
				w += rs.getInt("orderstatus");
				w += ",";
				w += rs.getString("notes");
				w += ",";
				w += rs.getString("producttext");
				w += ",";
				w += rs.getDouble("subtotal");	
				w += ",";
				w += rs.getDouble("tax");	
				w += ",";
				w += rs.getDouble("total");	
				w += ",";
				w += rs.getString("lastaction");
				w += "\r\n";
			}	
			s.close();
			return w;
		} catch (SQLException sqle) {
			printSQLException(sqle);
			StatusWindow.statusError("Database Error!");
			return "Error";
		}
    }
    
    /**
     * All eight files share one date folder and one random number, so the files of a single export
     * can be matched: for example Groups-<date>-<n>.csv sits beside Tickets-<date>-<n>.csv. The
     * table methods do not open the database, so an earlier call must have done so.
     */
    public static void logDatabase(){
    	String date = CFile.currentDateFolder();
    	String exportNumber = String.valueOf(CFile.getRandomNumber());
    	
    	String basepath = Config.DEFAULT_DATABASE_EXPORTS + date + "/";
    	
    	String csvdata = logRegistrationTable();
    	String filepath = basepath + "Registration-"+date+"-"+exportNumber+".csv";
    	CFile.writeToFile(csvdata, filepath);	
    	
    	csvdata = logGroupsTable();
    	filepath = basepath + "Groups-"+date+"-"+exportNumber+".csv";
    	CFile.writeToFile(csvdata, filepath);	
    	
    	csvdata = logTicketsTable();
    	filepath = basepath + "Tickets-"+date+"-"+exportNumber+".csv";
    	CFile.writeToFile(csvdata, filepath);	
    	
    	csvdata = logPrintJobsTable();
    	filepath = basepath + "PrintJobs-"+date+"-"+exportNumber+".csv";
    	CFile.writeToFile(csvdata, filepath);	
    	
    	csvdata = logCaptureImagesTable();
    	filepath = basepath + "CaptureImages-"+date+"-"+exportNumber+".csv";
    	CFile.writeToFile(csvdata, filepath);	

    	csvdata = logCaptureSessionsTable();
    	filepath = basepath + "CaptureSessions-"+date+"-"+exportNumber+".csv";
    	CFile.writeToFile(csvdata, filepath);
    	
    	csvdata = logCaptureTicketsTable();
    	filepath = basepath + "CaptureTickets-"+date+"-"+exportNumber+".csv";
    	CFile.writeToFile(csvdata, filepath);
    	
    	csvdata = logRegistrationOrdersTable();
    	filepath = basepath + "RegistrationOrders-"+date+"-"+exportNumber+".csv";    	
    	CFile.writeToFile(csvdata, filepath);
    }

	/**
	 * Because the method is synchronized, concurrent callers wait on the class lock, and the
	 * processing loop adds a wait on the flag. After the first success it only checks dbstarted. A
	 * failed connect leaves dbstarted false, so the next call tries again.
	 */
	private static synchronized void startDB()
	{
		// Set on every call, and before connecting, because Derby reads this property to decide
		// where the database directory lives when the embedded engine boots.
		System.setProperty("derby.system.home", Config.DEFAULT_DATABASE_DIR);
			
		while(processing) { //allow only one db thread at a time
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				CLog.passiveLog(ex.getMessage());
			}
		}
		
		if(dbstarted) {
			return;
		}
		processing = true;
		CLog.log("Starting database...");
		
		try {
				Properties props = new Properties();
				props.put("user", "user1");
				props.put("password", "user1");
				String dbName = "BambooDB";
				// The connection is made with fixed user properties, and ";create=true" creates
				// the database when it does not exist.
				conn = DriverManager.getConnection(protocol + dbName + ";create=true",props);
				CLog.log("Connected to and created database " + dbName);
				// With auto-commit on, each statement commits by itself, so multi-step methods
				// such as insertSession and deleteSession commit each statement separately.
				conn.setAutoCommit(true);
							
				Statement s1 = conn.createStatement();
				
				// When the stored version preference differs from "3.5.0",
				// StatusWindow.updateDatabase runs before the tables are created; deleteDB writes
				// that value.
				if(!CPrefs.getStringPref("dbversion").equalsIgnoreCase("3.5.0")) { //update the database
					StatusWindow.updateDatabase();
				}
		
				// each create fails harmlessly when the table already exists
				try {
					s1.execute(createCaptureImagesTable);
				} catch (SQLException e){
					
				}
				
				try {
					s1.execute(createCaptureSessionsTable);
				} catch (SQLException e){
					
				}
				
				try {
					s1.execute(createCaptureTicketsTable);
				} catch (SQLException e){
					
				}
				
				try {
					s1.execute(createGroupsTable);
				} catch (SQLException e){
					
				}
				
				try {
					s1.execute(createPrintjobsTable);
				} catch (SQLException e){
					
				}
				
				try {
					s1.execute(createTicketsTable);
				} catch (SQLException e){
					
				}
				
				try {
					s1.execute(createRegTable);
				} catch (SQLException e){
					
				}
				
				try {
					s1.execute(createRegistrationOrdersTable);
				} catch (SQLException e){
					
				}
				s1.close();
				
				CLog.log("Created Database Tables");
				
		} catch (SQLException sqle) {
			// SQLExceptions with error code 30000 are not printed; any other one is logged. In
			// both cases the method goes on to set the flags.
			if(sqle.getErrorCode() != 30000)
				printSQLException(sqle);
		}
		
		processing = false;
		// processing is cleared first so waiting callers can continue; the database counts as
		// started only when a connection exists.
		dbstarted = conn != null;
	}
	
	/**
	 * Drops all eight tables, each in its own try so that a missing table does not stop the rest.
	 * It then stores the version preference so the restart skips updateDatabase, and restartDB
	 * recreates empty tables through startDB.
	 */
	public static void deleteDB(){
		CLog.log("Deleting Database...");
		startDB();
		try {
			
			Statement s = conn.createStatement();
			
			try {
				s.execute("DROP TABLE registrations");
			} catch(SQLException e){}
			try {
				s.execute("DROP TABLE printjobs");
			} catch(SQLException e){}
			try {
				s.execute("DROP TABLE groups");
			} catch(SQLException e){}
			try {
				s.execute("DROP TABLE capturetickets");
			} catch(SQLException e){}
			try {
				s.execute("DROP TABLE capturesessions");
			} catch(SQLException e){}
			try {
				s.execute("DROP TABLE captureimages");
			} catch(SQLException e){}
			try {
				s.execute("DROP TABLE tickets");
			} catch(SQLException e){}
			try {
				s.execute("DROP TABLE registrationorders");
			} catch(SQLException e){}
			s.close();

		} catch (SQLException sqle) {
			printSQLException(sqle);
			StatusWindow.statusError("Database Error!");
		}
		CLog.log("Database Deleted!");
		CPrefs.setStringPref("dbversion", "3.5.0");
		restartDB();
	}
	
	/**
	 * Moves rows stuck at exactly 50 back to 48, giving each two more tries. For example, 48 is
	 * selected (48 < 50) and marking raises it to 49; that is selected again and marking raises it
	 * to 50, which is excluded. Rows at any other count are untouched.
	 */
	public static void resetAttempts(){
    	startDB();
	    try {
	    	String query = "UPDATE registrations SET attempts = ? WHERE attempts = ?";
    		PreparedStatement ps = conn.prepareStatement(query);
    		ps.setInt(1, 48);
    		ps.setInt(2, 50);
    		ps.executeUpdate();
    		ps.close();
	    } catch (SQLException sqle) {
			printSQLException(sqle);
		    StatusWindow.statusError("Database Error!");
		} catch (Exception e){
			CLog.log("Error resetting attempts in db");
			CLog.log(e.toString());
			CLog.logStackTrace(e);
			StatusWindow.statusError("Database Error!");
		}
	}
	
	/**
	 * The embedded driver class is loaded again after stopDB so that DriverManager can open Derby
	 * after the full engine shutdown.
	 */
	public static void restartDB()
	{
		StatusWindow.statusError("Restarting DB...");
		stopDB();
		try {
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
			CLog.log(ex.getMessage());
		}
		
		startDB();
		StatusWindow.statusRunning();
	}
	
	/**
	 * The shutdown URL names no database, so the whole Derby engine stops. Derby reports that by
	 * throwing, and the code treats error 50000 with state XJ015 as a normal shutdown. The
	 * connection is then closed and cleared, and dbstarted is reset so the next startDB
	 * reconnects.
	 */
	public static void stopDB()
	{
		if(!dbstarted) {
			return;
		}
		
		try
		 {
		   DriverManager.getConnection("jdbc:derby:;shutdown=true");
		 }
		 catch (SQLException se)
		 {
			 if (( (se.getErrorCode() == 50000)
				&& ("XJ015".equals(se.getSQLState()) ))) {
				 CLog.log("Derby shut down normally");
			   } else {
				 CLog.log("Derby did not shut down normally");
				 printSQLException(se);
			   }
		 } finally {
			try {
				if(conn != null) {
					conn.close();
					conn = null;
				}
			} catch (SQLException sqle) {
				printSQLException(sqle);
			}
		 }
		dbstarted = false;
	}
	
	/**
	 * Walks the chain through getNextException so that every linked error is logged.
	 */
	private static void printSQLException(SQLException e){
		while (e != null) {
			CLog.log("\n----- SQLException -----");
			CLog.log("  SQL State:  " + e.getSQLState());
			CLog.log("  Error Code: " + e.getErrorCode());
			CLog.log("  Message:    " + e.getMessage());
			CLog.logStackTrace(e);
			e = e.getNextException();
		}
	}
	
	/**
	 * Returns true when the group code exists, even if ids is empty, and false when it does not
	 * exist or an error occurs. An id is inserted only when no ticket with that number is already
	 * linked to the group. For example, with "A1" present, ids {"A1","B2","B2"} adds B2 once,
	 * because auto-commit makes the first B2 visible to the second check.
	 */
	public static boolean addIdsToCode(String groupcode, String[] ids){
		
		startDB();
		
	    try {
			    
			String query = "SELECT * FROM groups WHERE groupcode = ? ";
	    	PreparedStatement ps = conn.prepareStatement(query);
			ps.setString(1, groupcode);
					
			ResultSet rs = ps.executeQuery();
			if(rs.next()) {
				int groupidInt = rs.getInt("groupid");
				for(String id : ids) {
					// Closing ps also closes the group ResultSet, which is safe here because
					// groupidInt has already been read.
					ps.close();
					query = "SELECT * FROM tickets WHERE ticketnumber = ? AND groupid = ?";
	    			ps = conn.prepareStatement(query);
					ps.setString(1, id);
					ps.setInt(2, groupidInt);
					rs = ps.executeQuery();
					if(!rs.next()) {
						ps.close();
					    query = "INSERT INTO tickets (ticketnumber,groupid) VALUES (?,?)";
			            ps = conn.prepareStatement(query);
			            ps.setString(1, id); 
			            ps.setInt(2, groupidInt);
				        ps.execute(); //add ticket
					}
				}
				ps.close();
				return true;
					
			} else {
				ps.close();
				return false;
			}
		 	
	    } catch (SQLException sqle) {
			printSQLException(sqle);
		    StatusWindow.statusError("Database Error!");
		} catch (Exception e){
			CLog.log("Error getting code from DB");
			CLog.log(e.toString());
			CLog.logStackTrace(e);
			StatusWindow.statusError("Database Error!");
		}
		
		return false;
		
	} 
	
	/**
	 * Returns null when the prefix from CNetwork.getTransitCode is not exactly 3 characters long.
	 * Otherwise it tries up to 100 candidate codes, each the prefix followed by
	 * CNetwork.generateCode(6), and takes the first one not yet in groups. It inserts that code as
	 * a group and then adds one ticket per comma-separated id. The result is the new code, or null
	 * if no group id was obtained.
	 */
	public static String createCode(String ids){
		String startcode = CNetwork.getTransitCode();
			
		if(startcode.length() != 3){
			return null;
		}
		
		try {
			
			startDB();
			int attempts = 0;
			String groupid = null;
			String code;
			
			while(true){ //insert a new ticket grouping
				attempts++;
				code = startcode + CNetwork.generateCode(6);			
				//check if code exists
				
				String query = "SELECT * FROM groups WHERE groupcode = ?";
		    	PreparedStatement ps = conn.prepareStatement(query);
				ps.setString(1, code);
				
				ResultSet rs = ps.executeQuery();
				
				//code doesn't exist, create it
				if(!rs.next()){ 
					ps.close();
					query = "INSERT INTO groups (groupcode, creationtime) VALUES (?, CURRENT_TIMESTAMP)";
		            ps = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
		            ps.setString(1, code); 
		            ps.execute();
		            
		            rs = ps.getGeneratedKeys();
					// The loop is left only once the generated group id comes back; otherwise it
					// tries another code.
					if(rs != null && rs.next()) {
						groupid = String.valueOf(rs.getLong(1));
						ps.close();
						break;
					}
				}
				ps.close();
				
				// Bounds the search, so the code becomes null after 100 candidates.
				if(attempts >= 100){
					break;
				}
			}
			
			if(groupid == null){
				return null;
			}
			
			// Every comma-separated entry becomes a ticket row, including empty entries between
			// adjacent commas except trailing ones, which String.split drops.
			String[] idlist = ids.split(",");
			for(String id : idlist){
				String query = "INSERT INTO tickets (ticketnumber,groupid) VALUES (?,?)";
		        PreparedStatement ps = conn.prepareStatement(query);
		        ps.setString(1, id); 
		        ps.setString(2, groupid); 
		        ps.execute();
		        ps.close();
			}
			
			return code;
			
		} catch (SQLException sqle) {
			printSQLException(sqle);
		} catch (Exception e){
			CLog.log("Error getting code from DB");
			CLog.log(e.toString());
			CLog.logStackTrace(e);
		}
		
		return null;
	}
	
	/**
	 * Returns the ticket numbers linked to a group code as Strings. Rows are added only when the
	 * result set reports a fetch size above zero, and the list stays empty on an error.
	 */
	public static DefaultListModel searchCode(String code){
		DefaultListModel ids = new DefaultListModel();
		
		try {
			
			startDB();
			
			String query = "SELECT * FROM groups, tickets WHERE groups.groupcode  = ? AND tickets.groupid = groups.groupid";
	    	PreparedStatement ps = conn.prepareStatement(query);
			ps.setString(1, code);
			
			ResultSet rs = ps.executeQuery();
			if (rs.getFetchSize()>0){
				while(rs.next()){
					ids.addElement(rs.getString("ticketnumber"));
				}
			}	
			ps.close();
		} catch (SQLException sqle) {
			printSQLException(sqle);
		}
		
		return ids;
	}
	
	/**
	 * Is the reverse of searchCode: it returns the group codes whose tickets carry the given
	 * number.
	 */
	public static DefaultListModel searchId(String id){
		DefaultListModel ids = new DefaultListModel();
		
		try {
			
			startDB();
			
			String query = "SELECT * FROM groups, tickets WHERE tickets.ticketnumber  = ? AND tickets.groupid = groups.groupid";
	    	PreparedStatement ps = conn.prepareStatement(query);
			ps.setString(1, id);
			
			ResultSet rs = ps.executeQuery();
			if (rs.getFetchSize()>0){
				while(rs.next()){
					ids.addElement(rs.getString("groupcode"));
				}
			}	
			ps.close();
		} catch (SQLException sqle) {
			printSQLException(sqle);
		}
		
		return ids;
	}
	
	/**
	 * Removes every print job row that shares this printid.
	 */
	public static void deletePrintSession(String printid){
		try {
			
			startDB();
			String query = "DELETE FROM printjobs WHERE printid = ?";
	    	PreparedStatement ps = conn.prepareStatement(query);
			ps.setString(1, printid);
			
			ps.executeUpdate();			
			ps.close();

		} catch (SQLException sqle) {
			printSQLException(sqle);
		}
	}
	
	/**
	 * All eight values are bound as strings, including the TIMESTAMP and INT columns, so the
	 * driver must convert them; a conversion failure is logged like any other SQLException.
	 */
	public static void insertPrintSession(TEPrintJobRecord pjr){
		startDB();
		try {
			String query = "INSERT INTO printjobs (printid, printtime, timezone, ticketnumber, groupcode, printcode, printname, sheets) VALUES (?,?,?,?,?,?,?,?)";
	    	PreparedStatement psInsert = conn.prepareStatement(query);
	    	psInsert.setString(1, pjr.printid);
	    	psInsert.setString(2, pjr.printtime);
	    	psInsert.setString(3, pjr.timezone);
	    	psInsert.setString(4, pjr.ticketnumber);
	    	psInsert.setString(5, pjr.groupcode);
	    	psInsert.setString(6, pjr.printcode);
	    	psInsert.setString(7, pjr.printname);
	    	psInsert.setString(8, pjr.sheets);
	    	
			psInsert.executeUpdate();
			psInsert.close();
		} catch (SQLException sqle) {
			printSQLException(sqle);
		} 
	}
	
	/**
	 * Deletes child rows before their parents: images for each capture ticket, then the capture
	 * tickets, then the session. Children are removed only for the first session row with this
	 * sessionid, while the final DELETE removes every session row with that id.
	 */
	public static void deleteSession(TEPSession ts){
		startDB();
		try {
			String query = "SELECT * FROM capturesessions WHERE sessionid = ? ";
	    	PreparedStatement ps = conn.prepareStatement(query);
			ps.setString(1, ts.sessionid);
			
			ResultSet rs = ps.executeQuery();
			if(rs.next()) {
				String csid = rs.getString("csid");
				query = "SELECT * FROM capturetickets WHERE csid = ?";
		    	PreparedStatement pss = conn.prepareStatement(query);
				pss.setString(1, csid);
				
				ResultSet rss = pss.executeQuery();
				while(rss.next()) {
					String ctid = rss.getString("ctid");
					query = "DELETE FROM captureimages WHERE ctid = ?";
			    	PreparedStatement psss = conn.prepareStatement(query);
			    	psss.setString(1, ctid);
			    	psss.executeUpdate();
			    	psss.close();
				}
				pss.close();
				query = "DELETE FROM capturetickets WHERE csid = ?";
		    	pss = conn.prepareStatement(query);
		    	pss.setString(1, csid);
		    	pss.executeUpdate();
		    	pss.close();
			}
			ps.close();
			query = "DELETE FROM capturesessions WHERE sessionid = ?";
	    	ps = conn.prepareStatement(query);
	    	ps.setString(1, ts.sessionid);
	    	ps.executeUpdate();	
	    	ps.close();
		} catch (SQLException sqle) {
			printSQLException(sqle);
		} 
	}
	
	/**
	 * The duration is worked out from starttime and endtime, which must use the form "yyyy-MM-dd
	 * HH:mm:ss"; a parse failure is logged and leaves it at 0. For example, 10:00:00 to 10:25:30
	 * on the same day gives 1530 seconds. The session row is inserted first, then each ticket
	 * using the session's key, then each image using its ticket's key.
	 */
	public static void insertSession(TEPSession ts){
		
		long diff = 0;
		
		try {
		
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date startDate = formatter.parse(ts.starttime);
			Calendar c = Calendar.getInstance();
			c.setTime(startDate);
			
			long startTime = c.getTimeInMillis();
			
			Date endDate = formatter.parse(ts.endtime);
			c.setTime(endDate);
			
			long endTime = c.getTimeInMillis();
			
			// Dividing by 1000 truncates the milliseconds to whole seconds, and the result is cast
			// to int when it is bound.
			diff = (endTime - startTime) / 1000; //get seconds
			
		} catch (Exception e){
			CLog.log(e.getMessage());
		}
		
		// The session row stores the total across all tickets, for example 3 tickets with 4, 0 and
		// 2 images gives 6.
		int images = 0;
		for(int i = 0; i < ts.tickets.getSize(); i++) {
			images += ts.tickets.get(i).images.getSize();
		}

		startDB();
		int csid = 0;
		try {
			String query = "INSERT INTO capturesessions (sessionid, starttime, endtime, sessiondate, timezone, photographer, room, length, images) VALUES (?,?,?,?,?,?,?,?,?)";
	    	PreparedStatement ps = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
	    	ps.setString(1, ts.sessionid);
	    	ps.setString(2, ts.starttime);
	    	ps.setString(3, ts.endtime);
	    	// sessiondate receives the same starttime string.
	    	ps.setString(4, ts.starttime);
	    	ps.setString(5, ts.timezone);
	    	ps.setString(6, ts.photographer);
	    	ps.setString(7, ts.room);
	    	ps.setInt(8, (int)diff);
	    	ps.setInt(9, images);
	    	
			ps.executeUpdate();
			
			ResultSet rs = ps.getGeneratedKeys();
			// csid stays 0 when no key comes back, and the ticket inserts below still run with
			// that value.
			if(rs != null && rs.next()) csid = (int)rs.getLong(1);
			ps.close();
		} catch (SQLException sqle) {
			printSQLException(sqle);
		} 
		

		for(int i = 0; i < ts.tickets.getSize(); i++) {
			
			int ctid = 0;
			try {
				String query = "INSERT INTO capturetickets (csid, ticketnumber) VALUES (?,?)";
		    	PreparedStatement ps = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
		    	ps.setInt(1, csid);
		    	ps.setString(2, ts.tickets.get(i).ticketnumber);
		    	
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				// ctid works the same way: it stays 0 without a key, and the image inserts still
				// use it.
				if(rs != null && rs.next()) ctid = (int)rs.getLong(1);
				ps.close();
			} catch (SQLException sqle) {
				printSQLException(sqle);
			}
						
			for(int j = 0; j < ts.tickets.get(i).images.getSize(); j++) {
				
				try {
					String query = "INSERT INTO captureimages (ctid, capturetime, filename) VALUES (?,?,?)";
			    	PreparedStatement ps = conn.prepareStatement(query);
			    	ps.setInt(1, ctid);
			    	ps.setString(2, ts.tickets.get(i).images.get(j).capturetime);
			    	ps.setString(3, ts.tickets.get(i).images.get(j).filename);
			    	
					ps.executeUpdate();
					ps.close();
				} catch (SQLException sqle) {
					printSQLException(sqle);
				}
			}

		}
	}
}
