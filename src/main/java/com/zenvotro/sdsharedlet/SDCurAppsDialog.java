package com.zenvotro.sdsharedlet;

import com.zenvotro.util.misc.LogManager;
import com.zenvotro.util.nativeutils.NativeUtilsWrapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * <b>Description:</b>
 * <p>
 * Class provides UI for curently running applications and allows sharing of
 * selected app. UI provides two ways to share an app Share Button Double
 * clicking on application name in UI.
 * 
 */
public class SDCurAppsDialog extends JDialog {
    // FIELDS =================================================================

    private static final String TITLE = "Share Application";

    private static final int WIDTH = 190;

    private static final int HEIGHT = 300;

    private JButton shareButton = new JButton("Share");

    private JList appList = new JList();

    private JScrollPane scrollPane = new JScrollPane(appList);

    private Object[] appItems;

    private Object selectedApp;

    private SDWrapper wrapper;

    // CONSTRUCTORS ===========================================================

    SDCurAppsDialog(SDWrapper wrapper, JFrame parent) {
        // Starts with an empty list; the real entries arrive through show(Object[]) each time the
        // dialog opens.
        this(parent, new String[0]);
        this.wrapper = wrapper;
    }

    SDCurAppsDialog(JFrame parent, Object[] items) {
        // Non-modal, so the parent frame stays usable while the dialog is open.
        super(parent, TITLE, false);
        setSize(WIDTH, HEIGHT);
        appItems = items;
        appList.setListData(appItems);
        getContentPane().add(scrollPane);
        JPanel p = new JPanel();
        p.add(shareButton);
        getContentPane().add(p, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing the window clears the choice, so a later read of selectedApp after a
                // close sees null rather than a stale app.
                selectedApp = null;
            }
        });

        appList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Only a double click on an actual row shares; a double click on empty space gives
                // index -1 and is ignored.
                if (e.getClickCount() == 2) {
                    int index = appList.locationToIndex(e.getPoint());
                    if (index != -1) {
                        if (shareApp()) {
                            setVisible(false);
                        }
                    }
                }
            }
        });
        shareButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (shareApp()) {
                    setVisible(false);
                }
            }
        });
    }

    // PUBLIC METHODS =========================================================

    /**
     * get the selected application and share it
     * 
     * @return boolean return true if the application successfully shared else
     *         return false
     */

    boolean shareApp() {
        // Returns false and leaves the dialog open when nothing is selected.
        selectedApp = appList.getSelectedValue();
        if (selectedApp != null) {
            // Every list item must be a NativeUtilsWrapper.SharedAppInfo, or this cast throws.
            // Only the two-argument constructor can leave wrapper unset, so that path would fail
            // at the call below.
            int id = (((NativeUtilsWrapper.SharedAppInfo) selectedApp).getId());
            log("----------- Calling Click to share on wnd ["
                    + id + "] -----------");
            wrapper.ClickToShare(id, SDWrapper.CTS_SHARE);
            return true;
        }
        return false;
    }

    /**
     * Get the application to display and shows the UI for the current running
     * application so that user can share it.
     * 
     * @param items
     *                Objects List of running application to displayed
     */

    void show(Object[] items) {
        // Replaces the list contents before showing, so each opening reflects the currently
        // running apps.
        appItems = items;
        appList.setListData(appItems);
        show();
    }

    /**
     * Return the dimension of the UI
     * 
     * @return Dimension with and heights
     */

    Dimension getDimension() {
        return new Dimension(WIDTH, HEIGHT);
    }

    // MAIN ===================================================================

    /**
     * Main method called directly from the JVM
     */

    public static void main(String[] args) {
    }

    // PRIVATE METHODS ========================================================

    private void log(String s) {
        LogManager.log("SDSharedlet::SDCurAppsDialog", s);
    }

}
