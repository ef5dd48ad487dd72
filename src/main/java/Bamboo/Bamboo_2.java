/*
 * Starts the program: it shows the status window when a display exists, boots the database under
 * the base folder, and then serves HTTP on the configured port through SiteWorker.
 */
package Bamboo;

import Common.CDatabase;
import Common.CLog;
import Common.CPrefs;

import Site.SiteWorker;

import java.awt.GraphicsEnvironment;
import java.net.InetSocketAddress;

import javax.swing.SwingUtilities;

import org.simpleframework.http.core.ContainerSocketProcessor;
import org.simpleframework.transport.connect.SocketConnection;

public class Bamboo_2
{
    public static boolean networkOnline = false;

    public static void main(String[] args) throws Exception
    {
        // invokeAndWait builds the window on the Swing event thread and waits for it, so
        // StatusWindow's label exists before any later status call.
        if (!GraphicsEnvironment.isHeadless())
            SwingUtilities.invokeAndWait(StatusWindow::new);

        System.setProperty("derby.system.home", Config.DEFAULT_DATABASE_DIR); // before restartDB boots Derby
        CDatabase.restartDB();

        // When serverport is unset, getStringPref returns "Not Set!" and parseInt throws, which
        // ends main before the server starts.
        int port = Integer.parseInt(CPrefs.getStringPref("serverport"));
        new SocketConnection(new ContainerSocketProcessor(new SiteWorker())).connect(new InetSocketAddress(port));
        CLog.log("Bamboo 4.1.3 serving on port " + port + ", base folder " + Config.BASE_FOLDER);
    }
}
