package Bamboo;

import Common.CDatabase;
import Common.CLog;
import Common.CPrefs;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

// The program's small window that shows its state. Without a display the state is only logged.
public class StatusWindow extends JFrame
{
    /**
     * This is static and set only by the constructor. It stays null when there is no display, and
     * showStatus checks for that.
     */
    private static JLabel statusLabel;

    public StatusWindow()
    {
        super("Bamboo 4.1.3");
        statusLabel = new JLabel("Starting...", SwingConstants.CENTER);
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.BOLD, 16f));
        add(statusLabel);
        setSize(420, 120);
        // Closing the window ends the whole program, the server included.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setVisible(true);
    }

    public static void statusError(String message)
    {
        showStatus(message, Color.RED);
    }

    public static void statusRunning()
    {
        showStatus("Bamboo is running on port " + CPrefs.getStringPref("serverport"), new Color(0, 128, 0));
    }

    private static void showStatus(String message, Color color)
    {
        CLog.log("Status: " + message);
        // Status may be reported from any thread. The label is changed later, on the Swing event
        // thread.
        if (statusLabel != null)
        {
            SwingUtilities.invokeLater(() -> {
                statusLabel.setText(message);
                statusLabel.setForeground(color);
            });
        }
    }

    // brings the database to 3.5.0: exports the tables of an older version, then, once startDB has
    // returned, drops them on a thread of its own (deleteDB records 3.5.0 and restarts, which recreates them)
    public static void updateDatabase()
    {
        CLog.log("Updating the database to 3.5.0...");
        // "Not Set!" means no dbversion was ever recorded, so there are no older tables to export.
        if (!CPrefs.getStringPref("dbversion").equals("Not Set!"))
            CDatabase.logDatabase();
        new Thread(CDatabase::deleteDB, "Database update").start();
    }
}
