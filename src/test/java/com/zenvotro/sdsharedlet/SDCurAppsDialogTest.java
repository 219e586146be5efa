/*
 * Checks the all-applications dialog reached from the control view. Its Share button must leave
 * the dialog open while no row is selected, and must share the chosen running application once one
 * is.
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.util.nativeutils.NativeUtilsWrapper;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JList;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SDCurAppsDialogTest {

    @Test
    public void shareSharesTheSelectedApplicationAndWithoutOneTheDialogStaysOpen() throws Exception {
        SDSharedlet sharedlet = TestClient.start("Host");
        SDControlView controlView = TestClient.activateViews(sharedlet);
        // An application is launched outside the sharedlet first, so the dialog has a known id to
        // look for.
        int id = new NativeUtilsWrapper().launch(new File(TestClient.document("running.txt", "r").toURI()).getPath());

        ((JButton)TestClient.find(controlView, JButton.class, "Show All Applications")).doClick();
        SDCurAppsDialog dialog = (SDCurAppsDialog)Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof SDCurAppsDialog && w.isShowing()).findFirst().get();
        // the Share button stands below the list, whose scroll bars hold buttons too
        JButton share = (JButton)TestClient.find((Container)dialog.getContentPane().getComponent(1), JButton.class, null);
        share.doClick();
        assertTrue(dialog.isShowing());

        JList apps = (JList)TestClient.find(dialog, JList.class, null);
        // Selects the row whose application id equals the launched one. The loop does not stop, so
        // if an id appeared twice the last match would be selected.
        for (int i = 0; i < apps.getModel().getSize(); i++) {
            if (((NativeUtilsWrapper.SharedAppInfo)apps.getModel().getElementAt(i)).getId() == id) {
                apps.setSelectedIndex(i);
            }
        }
        share.doClick();
        assertFalse(dialog.isShowing());
        assertTrue(Arrays.stream(controlView.getSharedWnds()).anyMatch(w -> w == id));
    }
}
