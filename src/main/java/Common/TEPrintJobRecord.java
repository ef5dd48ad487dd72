/*
 * One recorded print job: id, time and zone, ticket, group and print codes, name and sheets.
 */
package Common;

public class TEPrintJobRecord {
    public String printid;
    public String printtime;
    public String timezone;
    public String ticketnumber;
    public String groupcode;
    public String printcode;
    public String printname;
    public String sheets;
}
