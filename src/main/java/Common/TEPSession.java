/*
 * A capture session: id, start and end times with time zone, name, photographer, room and tickets.
 */
package Common;

import javax.swing.DefaultListModel;

public class TEPSession {
    public String sessionid;
    public String starttime;
    public String endtime;
    public String timezone;
    public String name;
    public String photographer;
    public String room;
    public DefaultListModel<TEPTicket> tickets;
}
