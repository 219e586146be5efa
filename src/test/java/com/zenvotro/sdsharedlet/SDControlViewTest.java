/*
 * Drives one host client's control view through its buttons, its application list and its native
 * wrapper, and checks how each action changes button states, the list and the shared windows. The
 * client, view, list and capabilities manager are set up once and shared by every test. A pressed
 * tool, a changed capability or a shared window left by one test is still there in the next.
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.sharedlet.LayoutService;
import com.zenvotro.sharedlet.framework.DefaultCapabilitiesManager;
import com.zenvotro.util.nativeutils.NativeUtilsWrapper;
import com.zenvotro.util.nativeutils.NativeUtilsWrapper.SharedAppInfo;

import java.net.URL;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.ToolTipManager;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SDControlViewTest {
    private static SDSharedlet sharedlet;
    private static SDControlView controlView;
    private static JComboBox appList;
    private static DefaultCapabilitiesManager capabilities;

    @BeforeClass
    public static void startClient() throws Exception {
        // Starting as host and loading a first document activates the views. The list and the
        // manager are then looked up once for all tests.
        sharedlet = TestClient.start("Host");
        controlView = TestClient.activateViews(sharedlet);
        appList = (JComboBox)TestClient.find(controlView, JComboBox.class, null);
        capabilities = (DefaultCapabilitiesManager)TestClient.service("CapabilitiesManager");
    }

    private static JButton button(String toolTip) {
        return (JButton)TestClient.find(controlView, JButton.class, toolTip);
    }

    /**
     * Loads a new document and returns the list's selection, so it relies on a load selecting the
     * application it shares.
     */
    private static SharedAppInfo share(String name) throws Exception {
        sharedlet.loadDocument(TestClient.document(name, name));
        return (SharedAppInfo)appList.getSelectedItem();
    }

    @Test
    public void theSwingManagerShowsNoSecondToolTip() {
        // Setting a tool tip normally registers the shared ToolTipManager as a mouse listener. The
        // Marker button carries the tip, since it is found by it, yet must not be registered.
        assertFalse(Arrays.asList(button("Marker").getMouseListeners()).contains(ToolTipManager.sharedInstance()));
    }

    @Test
    public void pauseAndResumeSwapTheButton() {
        JButton pause = button("Pause");
        Icon icon = pause.getIcon();
        // While paused, the tip reads Resume, the icon is another one and listing all applications
        // is off. A second click must restore the very same icon object.
        pause.doClick();
        assertEquals("Resume", pause.getToolTipText());
        assertNotSame(icon, pause.getIcon());
        assertFalse(button("Show All Applications").isEnabled());
        pause.doClick();
        assertEquals("Pause", pause.getToolTipText());
        assertSame(icon, pause.getIcon());
        assertTrue(button("Show All Applications").isEnabled());
    }

    @Test
    public void onlyOneDrawingToolIsPressedAndClearAllReleasesIt() {
        JButton highlight = button("Highlight");
        JButton marker = button("Marker");
        // Pressing a second drawing tool must release the first, and Clear All must release
        // whichever is pressed.
        highlight.doClick();
        marker.doClick();
        assertFalse(highlight.isSelected());
        assertTrue(marker.isSelected());
        button("Clear All").doClick();
        assertFalse(marker.isSelected());
    }

    @Test
    public void losingAnnotationDisablesItsButtonsAndTheNativeEndReleasesThePressedTool() throws Exception {
        JButton marker = button("Marker");
        marker.doClick();
        // Turning annotation off must disable all three drawing buttons at once. The native side
        // releases the pressed marker only later, hence the wait.
        capabilities.setCapability(TestClient.MIME, SDSharedletInfo.CAP_ANNOTATION, false);
        assertFalse(marker.isEnabled());
        assertFalse(button("Highlight").isEnabled());
        assertFalse(button("Clear All").isEnabled());
        TestClient.waitFor("the annotation end releases the marker", () -> !marker.isSelected());
        capabilities.setCapability(TestClient.MIME, SDSharedletInfo.CAP_ANNOTATION, true);
    }

    @Test
    public void deactivatingReleasesThePressedToolAndActivatingAgainResharesTheWindows() throws Exception {
        LayoutService layout = (LayoutService)TestClient.service("LayoutService");
        JButton marker = button("Marker");
        marker.doClick();
        int count = appList.getItemCount();
        layout.deactivateViews(TestClient.MIME);
        assertFalse(marker.isSelected());
        layout.activateViews(TestClient.MIME);
        // Reactivating adds each shared window to the list again: with 4 items and 2 shared
        // windows the list must then hold 6.
        assertEquals(count + controlView.getSharedWnds().length, appList.getItemCount());
    }

    @Test
    public void aClickToSharePressIsReleasedWhenTheNativeSideCancels() {
        JButton clickToShare = button("Click to Share");
        // There is no wait here: the press must already be released when doClick returns.
        clickToShare.doClick();
        assertFalse(clickToShare.isSelected());
    }

    @Test
    public void pickingTheOtherSharedApplicationActivatesIt() throws Exception {
        SharedAppInfo other = share("one.txt");
        share("two.txt");
        // Selecting the earlier entry must activate its window and keep it selected rather than
        // jump back to the newest.
        appList.setSelectedItem(other);
        assertEquals(other.getId(), controlView.getLastActivatedWnd());
        assertSame(other, appList.getSelectedItem());
    }

    @Test
    public void theNativeSideActivatesAndRemovesApplicationsByKnownIdOnly() throws Exception {
        URL url = TestClient.document("three.txt", "3");
        sharedlet.loadDocument(url);
        SharedAppInfo app = (SharedAppInfo)appList.getSelectedItem();
        share("four.txt");
        int count = appList.getItemCount();
        SDWrapper wrapper = controlView.getSDWrapper();

        wrapper.ClickToShare(app.getId(), SDWrapper.CTS_ACTIVATE);
        assertSame(app, appList.getSelectedItem());
        // Id -7 matches no listed application, so neither the activate nor the unshare command may
        // change the selection or the item count.
        wrapper.updateApplication(-7, "unknown", SDWrapper.COMMAND_APP_ACTIVATED);
        wrapper.updateApplication(-7, "unknown", SDWrapper.COMMAND_APP_UNSHARED);
        assertSame(app, appList.getSelectedItem());
        assertEquals(count, appList.getItemCount());

        // Unsharing the known id drops one entry. Loading its file again then launches a new
        // application instead of activating the old one.
        wrapper.ClickToShare(app.getId(), SDWrapper.CTS_UNSHARE);
        assertEquals(count - 1, appList.getItemCount());
        int running = new NativeUtilsWrapper().getCurApps().size();
        sharedlet.loadDocument(url);
        assertEquals(running + 1, new NativeUtilsWrapper().getCurApps().size());
    }
}
