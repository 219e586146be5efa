/*
 * Builds and drives the toolbar panel of a screen-sharing sharedlet: buttons for listing running
 * applications, click-to-share, pause/resume, highlight, marker and clear, plus a combo box of
 * applications already shared. The constructor looks up the platform services through the naming
 * context before laying out the panel, and activate must run before the Show All button is used,
 * because it creates the applications dialog. Button presses arrive in actionPerformed as
 * one-letter commands and are sent to handlers that update button state and call SDWrapper.
 * Capability changes for annotation, input control and presentation enable or disable groups of
 * controls and call into the wrapper. updateApplication keeps appsById and the combo box in step
 * as applications are shared, unshared or activated.
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.concepts.User;
import com.zenvotro.concepts.UserID;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.CapabilitiesManager;
import com.zenvotro.sharedlet.CapabilityListener;
import com.zenvotro.sharedlet.JavaViewRenderer;
import com.zenvotro.sharedlet.LayoutService;
import com.zenvotro.sharedlet.SessionEvent;
import com.zenvotro.sharedlet.SessionListener;
import com.zenvotro.sharedlet.SessionManager;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewInfo;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.sharedlet.SharedletViewRenderer;
import com.zenvotro.sharedlet.framework.DefaultCapabilitiesManager;
import com.zenvotro.util.io.StreamUtil;
import com.zenvotro.util.misc.LogManager;
import com.zenvotro.util.nativeutils.NativeUtilsWrapper;
import com.zenvotro.util.nativeutils.NativeUtilsWrapper.SharedAppInfo;
import com.zenvotro.util.ui.ZenvotroToolTipManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Acts as its own action, capability and session listener, so every button and capability callback
 * lands in this one instance.
 */
public class SDControlView extends JPanel implements SharedletView, CapabilityListener, ActionListener, SessionListener {

    /**
     * Preferred size of the whole panel, applied in initLayout.
     */
    private final static int PREFERRED_WIDTH = 150;
    private final static int PREFERRED_HEIGHT = 35;
    private final static int UNUSED_WIDTH = 148;
    private final static int UNUSED_HEIGHT = 22;

    /**
     * actionPerformed matches these exact strings, so each command must stay distinct; the pause
     * button switches between CMD_PAUSE and CMD_RESUME to act as a toggle.
     */
    private final static String CMD_PAUSE = "a";
    private final static String CMD_CLICK_TO_SHARE = "b";
    private final static String CMD_SHARE_APP = "c";
    private final static String CMD_RESUME = "d";
    private final static String CMD_UNUSED_E = "e";
    private final static String CMD_SHOW_ALL = "f";
    private final static String CMD_HIGHLIGHT = "g";
    private final static String CMD_MARKER = "h";
    private final static String CMD_CLEAR_ALL = "i";

    /**
     * Loaded with getResourceAsStream relative to this class's package, so the image files must
     * sit beside the class.
     */
    private final static String PAUSE_ICON_FILE = "Pause.gif";
    private final static String CLICK_TO_SHARE_ICON_FILE = "ClickToShare.gif";
    private final static String SHARE_ICON_FILE = "share.gif";
    private final static String HIGHLIGHT_ICON_FILE = "Highlight.gif";
    private final static String MARKER_ICON_FILE = "Marker.gif";
    private final static String CLEAR_ALL_ICON_FILE = "ClearAll.gif";
    private final static String PAUSE_PRESSED_ICON_FILE = "PausePressed.gif";

    private final static String PAUSE_TOOLTIP = "Pause";
    private final static String CLICK_TO_SHARE_TOOLTIP = "Click to Share";
    private final static String SHOW_ALL_TOOLTIP = "Show All Applications";
    private final static String HIGHLIGHT_TOOLTIP = "Highlight";
    private final static String MARKER_TOOLTIP = "Marker";
    private final static String CLEAR_ALL_TOOLTIP = "Clear All";
    private final static String RESUME_TOOLTIP = "Resume";

    /**
     * Base colour for pressed buttons; applyPressedBorder derives the bevel's light and dark edges
     * from it.
     */
    private final static Color BACKGROUND_COLOR = new Color(170, 170, 170);
    /**
     * Two pixels of padding on every side; resetBorder restores this to show a button as
     * unpressed.
     */
    private final static Border EMPTY_BORDER = new EmptyBorder(2, 2, 2, 2);

    /**
     * Id of the application most recently reported as activated through updateApplication; stays 0
     * until then.
     */
    private int lastActivatedWnd = 0;
    /**
     * Set in initServices from the role string; at most one of isHost and isParticipant becomes
     * true.
     */
    private boolean isHost = false;
    private boolean isParticipant = false;
    /**
     * True while the highlight or marker tool is selected; endAnnotation clears it.
     */
    private boolean drawingToolActive = false;
    /**
     * When true, unsharing an application also asks sdSharedlet to remove the URL for that
     * application's id.
     */
    private boolean removeUrlEnabled = false;
    private String role;

    // Data structures storing the list of shared apps ...
    private Hashtable appsById = new Hashtable();
    /**
     * Replaced with a fresh table from nativeUtilsWrapper on each Show All press.
     */
    private Hashtable currentApps = new Hashtable();

    private SharedletInfo sharedletInfo;
    private SharedletViewManager sharedletViewManager;
    private SharedletManager sharedletManager;
    private SDSharedlet sdSharedlet;
    private User user;
    private JavaViewRenderer javaViewRenderer;
    private CapabilitiesManager capabilitiesManager;
    private SessionManager sessionManager;
    private LayoutService layoutService;
    private SDWrapper sdWrapper;
    private NativeUtilsWrapper nativeUtilsWrapper;
    private SDEventListenerThread eventListenerThread;
    private SDPresentationView presentationView;
    /**
     * Item last added or selected in the combo box; onShareSelectedApp compares against it by
     * reference to skip re-activating the same app.
     */
    private SharedAppInfo currentApp;
    /**
     * Loaded in initLayout; left null if reading either image fails.
     */
    private ImageIcon pauseIcon;
    private ImageIcon pausePressedIcon;
    private JLabel sharedApplicationsLabel = new JLabel("Shared Applications");
    /**
     * Fires CMD_SHARE_APP, but only after updateApplication first attaches this panel as its
     * listener.
     */
    private JComboBox appComboBox = new JComboBox();
    private JButton pauseButton = new JButton();
    private JButton clickToShareButton = new JButton();
    private JButton showAppsButton = new JButton();
    private JButton highlightButton = new JButton();
    private JButton markerButton = new JButton();
    private JButton clearAllButton = new JButton();
    private JPanel buttonPanel;
    private JButton unusedButton;
    /**
     * Created afresh in each activate call and disposed in deactivate; null before the first
     * activate.
     */
    private SDCurAppsDialog curAppsDialog;
    private JFrame mainFrame;

    /**
     * Creates the native wrappers and renderer, then looks up services, builds the layout and
     * moves the toolbar buttons to the custom tooltip manager, in that order.
     */
    public SDControlView() {
        logMessage("Creating ControlView ...");
        sdWrapper = new SDWrapper(this);
        nativeUtilsWrapper = new NativeUtilsWrapper();
        javaViewRenderer = new JavaViewRenderer(this, this);
        initServices();
        // This must run after initServices, because initLayout calls canAnnotate and canPresent,
        // and both read capabilitiesManager. It must also run before the buttons are unregistered
        // below, because setting a tooltip registers the button with the Swing manager.
        initLayout();

        // Register all buttons with the Zenvotro tooltip manager ...
        ToolTipManager swingToolTipManager = ToolTipManager.sharedInstance();
        // Each button is unregistered from Swing's shared tooltip manager and registered with this
        // one, which is given an initial delay of 2000.
        ZenvotroToolTipManager toolTipManager = new ZenvotroToolTipManager();
        toolTipManager.setInitialDelay(2000);
        swingToolTipManager.unregisterComponent(pauseButton);
        swingToolTipManager.unregisterComponent(clickToShareButton);
        swingToolTipManager.unregisterComponent(showAppsButton);
        swingToolTipManager.unregisterComponent(highlightButton);
        swingToolTipManager.unregisterComponent(markerButton);
        swingToolTipManager.unregisterComponent(clearAllButton);
        toolTipManager.registerComponent(pauseButton);
        toolTipManager.registerComponent(clickToShareButton);
        toolTipManager.registerComponent(showAppsButton);
        toolTipManager.registerComponent(highlightButton);
        toolTipManager.registerComponent(markerButton);
        toolTipManager.registerComponent(clearAllButton);
    }

    /**
     * Prepares the view for display: finds the main frame, creates the applications dialog,
     * retries the layout-service lookup, applies the annotation capability and resets the pause
     * button to its Pause state.
     */
    public void activate() {
        // canAnn is read once here, so the wrapper and the annotation buttons both get the same
        // value; canPresent is filled in further down.
        boolean canPresent, canAnn = canAnnotate();
        mainFrame = SDNativeRenderer.getMainFrame(this);
        logMessage("activate: called  with Annotation set to [" + canAnn + "]");
        // Create the Current Apps dialog ..
        curAppsDialog = new SDCurAppsDialog(sdWrapper, mainFrame);
        // A failed lookup leaves layoutService null; calculateDialogPosition tries again later.
        if (layoutService == null) {
            // Try to get layout service now ...
            lookupLayoutService();
        }

        // Enable Annotation ...
        sdWrapper.enableAnnotation(canAnn);
        // Highlight, marker and clear buttons follow the same flag just passed to the wrapper.
        enableAnnotationButtons(canAnn);

        // Set up button state
        pauseButton.setToolTipText(PAUSE_TOOLTIP);
        // Restores the command even if the view was deactivated while paused, so the next press
        // pauses again.
        pauseButton.setActionCommand(CMD_PAUSE);
        pauseButton.setIcon(pauseIcon);

        canPresent = canPresent();
        // Covers only the label, Show All and Pause; the Click to Share button is left as it is.
        setControlsEnabled(canPresent);
    }

    /**
     * Only acts once activate has created the dialog; any selected drawing tool is released before
     * the dialog goes, and the field is not cleared afterwards.
     */
    public void deactivate() {
        logMessage("deactivate: called ");
        if (curAppsDialog != null) {
            endAnnotation();
            curAppsDialog.dispose();
        }
    }

    /**
    *	Used by SDControlView to listen for actions on the toolbar.
    */
    public void actionPerformed(ActionEvent e) {
        // CMD_SHARE_APP comes from the shared-application list, not from a button.
        if (e.getActionCommand().equals(CMD_RESUME)) {
            // Reached only after a pause, because onPausePressed switches the pause button's
            // command to CMD_RESUME.
            onResumePressed();
        }
        else if (e.getActionCommand().equals(CMD_PAUSE)) {
            onPausePressed();
        }
        else if (e.getActionCommand().equals(CMD_CLICK_TO_SHARE)) {
            onClickToSharePressed();
        }
        else if (e.getActionCommand().equals(CMD_SHARE_APP)) {
            // Comes from the combo box, whose command is set in initLayout.
            onShareSelectedApp();
        }
        else if (e.getActionCommand().equals(CMD_SHOW_ALL)) {
            onListAppsPressed();
        }
        else if (e.getActionCommand().equals(CMD_HIGHLIGHT)) {
            onHighlightPressed();
        }
        else if (e.getActionCommand().equals(CMD_MARKER)) {
            onMarkerPressed();
        }
        else if (e.getActionCommand().equals(CMD_CLEAR_ALL)) {
            // Commands that match no branch are ignored.
            onClearPressed();
        }
    }

    /**
     * Releases any selected drawing tool first, so no tool stays pressed once the annotations are
     * gone.
     */
    private void onClearPressed() {
        logMessage("Clear pressed ...");
        endAnnotation();
        sdWrapper.clearAnnotations();
    }

    /**
     * Re-enables controls, but the annotation buttons come back only if the annotation capability
     * is still granted at this moment.
     */
    private void onResumePressed() {
        logMessage("Resume pressed ...");
        setControlsEnabled(true);
        enableAnnotationButtons(canAnnotate());
        pauseButton.setToolTipText(PAUSE_TOOLTIP);
        setPauseIcon(false);
        pauseButton.setActionCommand(CMD_PAUSE);
        sdWrapper.pauseCapture(false);
    }

    /**
     * Pause itself stays enabled so it can be pressed again to resume; Show All and the annotation
     * buttons are disabled until then.
     */
    private void onPausePressed() {
        logMessage("Pause pressed ...");
        setPauseIcon(true);
        showAppsButton.setEnabled(false);
        enableAnnotationButtons(false);
        pauseButton.setToolTipText(RESUME_TOOLTIP);
        pauseButton.setActionCommand(CMD_RESUME);
        sdWrapper.pauseCapture(true);
    }

    /**
     * Chooses between the two icons loaded in initLayout; a null icon leaves the button without an
     * image.
     */
    private void setPauseIcon(boolean pressed) {
        ImageIcon icon = pressed ? pausePressedIcon : pauseIcon;
        pauseButton.setIcon(icon);
    }

    private void setControlsEnabled(boolean tf) {
        sharedApplicationsLabel.setEnabled(tf);
        showAppsButton.setEnabled(tf);
        pauseButton.setEnabled(tf);
    }

    /**
     * Draws a lowered bevel from the grey base: two brighter() steps take 170 to 242 and then to
     * the cap of 255, and two darker() steps take it to about 83.
     */
    private void applyPressedBorder(JComponent b) {
        b.setBackground(BACKGROUND_COLOR);
        Color select = b.getBackground();
        Color highlight = b.getBackground().brighter().brighter();
        Color shadow = b.getBackground().darker().darker();
        b.setBorder(new BevelBorder(BevelBorder.LOWERED, highlight, select, shadow, select));
    }

    /**
     * The button latches: a press while it is selected does nothing, and updateApplication
     * releases it when the next application update arrives. Id 0 with CTS_DEFAULT starts a new
     * share.
     */
    private void onClickToSharePressed() {
        logMessage("Click to Share pressed ...");
        if (!clickToShareButton.isSelected()) {
            applyPressedBorder(clickToShareButton);
            clickToShareButton.setSelected(true);
            sdWrapper.ClickToShare(0, SDWrapper.CTS_DEFAULT);
        }
    }

    /**
     * Must run only after activate, because curAppsDialog is created there. The first pass counts
     * the table's values and the second copies them into an array of that size, in the Hashtable's
     * enumeration order rather than the order of insertion.
     */
    private void onListAppsPressed() {
        logMessage("List All Apps Pressed");
        nativeUtilsWrapper.clearCurApps();
        currentApps = nativeUtilsWrapper.getCurApps();
        Object data = null;
        int counter = 0;

        // Fill up the currentApps dialog ...
        Enumeration e = currentApps.elements();
        while (e.hasMoreElements()) {
            data = e.nextElement();
            counter++;
        }
        logMessage("Total #of current apps [" + counter + "]");
        Object[] apps = new Object[counter];
        Enumeration e1 = currentApps.elements();
        int i = 0;
        while (e1.hasMoreElements()) {
            data = e1.nextElement();
            apps[i++] = data;
        }
        curAppsDialog.setLocation(calculateDialogPosition());
        curAppsDialog.show(apps);
    }

    /**
     * Centres the dialog over the main frame. Example: a frame at (100, 50) sized 800x600 gives a
     * corner of (900, 650) and a centre of (500, 350); a 200x100 dialog then goes to (400, 300).
     */
    private Point calculateDialogPosition() {
        // Returns the origin when the layout service can't be found or no main frame was obtained
        // in activate.
        if ((layoutService == null && !lookupLayoutService()) || mainFrame == null) {
            logMessage("######### calculateDialogPos: cannot get Layout Service ###########");
            return new Point(0, 0);
        }
        // Swing throws IllegalComponentStateException here if the frame is not showing on screen.
        Point pMainFramePos = mainFrame.getLocationOnScreen();
        Point dialogPos = new Point(0, 0);
        Point pCenter = new Point(0, 0);

        logMessage("######### calculateDialogPos: Got main frame Position [" + pMainFramePos + "] ########");
        Dimension mainFrameSize = mainFrame.getSize();
        logMessage("######### calculateDialogPos: Got main frame size [" + mainFrameSize + "] ########");
        // dialogPos briefly holds the frame's bottom-right corner, from which the centre is taken.
        dialogPos.x = pMainFramePos.x + mainFrameSize.width;
        dialogPos.y = pMainFramePos.y + mainFrameSize.height;
        pCenter.x = pMainFramePos.x + (dialogPos.x - pMainFramePos.x) / 2;
        pCenter.y = pMainFramePos.y + (dialogPos.y - pMainFramePos.y) / 2;
        Dimension dialogSize = curAppsDialog.getDimension();
        return new Point(pCenter.x - dialogSize.width / 2, pCenter.y - dialogSize.height / 2);
    }

    /**
     * Reacts to a combo box selection; reselecting the current app, or an empty selection, sends
     * nothing to the wrapper.
     */
    private void onShareSelectedApp() {
        SharedAppInfo app = (SharedAppInfo)appComboBox.getSelectedItem();
        if (app != null && currentApp != app) {
            currentApp = app;
            // The chosen app is already shared, so it is only activated.
            sdWrapper.ClickToShare(app.getId(), SDWrapper.CTS_ACTIVATE);
        }
    }

    /**
     * Ends any other tool first, so highlight and marker are never selected together; a second
     * press while selected does nothing, and the tool is released only through endAnnotation.
     */
    private void onHighlightPressed() {
        logMessage("Hilight pressed ...");
        if (!highlightButton.isSelected()) {
            endAnnotation();
            drawingToolActive = true;
            applyPressedBorder(highlightButton);
            highlightButton.setSelected(true);
            logMessage("Calling Hilight on SDWrapper ...");
            sdWrapper.hilight();
        }
    }

    /**
     * Same latch rule as the highlight button, using the marker tool instead.
     */
    private void onMarkerPressed() {
        logMessage("Marker pressed ...");
        if (!markerButton.isSelected()) {
            endAnnotation();
            drawingToolActive = true;
            applyPressedBorder(markerButton);
            markerButton.setSelected(true);
            sdWrapper.mark();
        }
    }

    /**
     * Highlight is checked before marker; because each tool's handler ends the other first, at
     * most one is selected. Nothing changes when neither is.
     */
    void endAnnotation() {
        AbstractButton b = null;
        if (highlightButton.isSelected()) b = highlightButton; else if (markerButton.isSelected()) b = markerButton;
        if (b != null) {
            unpressButton(b);
            b.setSelected(false);
            drawingToolActive = false;
        }
    }

    /**
     * Puts back the panel's own background, undoing the grey set in applyPressedBorder, then
     * restores the flat border.
     */
    private void unpressButton(JComponent b) {
        b.setBackground(this.getBackground());
        resetBorder(b);
    }

    private void resetBorder(JComponent b) {
        b.setBorder(EMPTY_BORDER);
    }

    /**
    *	Returns the renderer which will render our view. 
    */
    public SharedletViewRenderer getRenderer(String requestedMIME) {
        // Only the "application/java" renderer type is supported. Any other type gets null.
        if (requestedMIME.equals("application/java")) {
            // The same renderer built in the constructor is returned on every call; a null
            // argument throws NullPointerException before the check.
            return javaViewRenderer;
        }
        return null;
    }

    /**
     * The event source is cast to User; joins and departures are only logged.
     */
    public void userJoined(SessionEvent se) {
        User u = (User)se.getSource();
        logMessage("New user joined [" + u.getFirstName() + "]");
    }

    public void userLeft(SessionEvent se) {
        User u = (User)se.getSource();
        logMessage("User left [" + u.getFirstName() + "]");
    }

    /**
     * The same type string is the key for every capability, role and sharedlet lookup in this
     * panel.
     */
    public String getSharedletMIME() {
        return "application/x-sharedlet-sd";
    }

    /**
    Callback method for when a remote capability changes state. Logs the
    capability, the user ID and the new state of the remote capability.
    */
    public void remoteCapabilityChanged(String remoteCapability, boolean state, UserID userID) {
        // Remote changes are only logged; no control changes state.
        logMessage("Remote capability [" + remoteCapability + "] of user [" + userID.getID() + "] is [" + state + "]");
    }

    /**
    * Callback method for when a capability was set/unset from a program.
    */
    public void capabilityChanged(String capability, boolean tf) {
        // Names are matched exactly, so the "1:" prefix is part of the capability name; other
        // names are only logged.
        logMessage("My '" + capability + "' is now " + tf);
        if (capability.equals("1:input_control")) {
            setInputControl(tf);
        }
        else if (capability.equals("annotation")) {
            enableAnnotationCapability(tf);
        }
        else if (capability.equals("1:presentation")) {
            setPresentation(tf);
        }
        else {
            logMessage("Capability changed to : Unknown : " + capability);
        }
    }

    /**
     * Only refreshes the presentation view; the role field and the isHost and isParticipant flags
     * set at construction are left unchanged.
     */
    public void roleChanged(String newRole) {
        logMessage("roleChanged: ==========> My Role changed to [" + newRole + "]");
        // If the field is still null, the lookup both returns and caches the view, so
        // presentationView is non-null inside the branch.
        if (presentationView != null || getPresentationView() != null) {
            presentationView.refresh();
        }
    }

    /**
     * These three buttons are enabled and disabled together everywhere in this panel.
     */
    void enableAnnotationButtons(boolean tf) {
        highlightButton.setEnabled(tf);
        markerButton.setEnabled(tf);
        clearAllButton.setEnabled(tf);
    }

    /////////////////////////////////////////////////////////////////////////////////
    //annotation
    void enableAnnotationCapability(boolean tf) {
        // The wrapper's result is only logged; the buttons follow tf even if the wrapper reports
        // failure.
        logMessage("calling enable Annotation on SDWrapper with [" + tf + "]");
        boolean annRet = sdWrapper.enableAnnotation(tf);
        logMessage("enableAnnotation: returned : [" + annRet + "]");
        enableAnnotationButtons(tf);
    }

    //input ctrl
    private void setInputControl(boolean tf) {
        // The token is the numeric id the capabilities manager gives this capability.
        long token = getToken("1:input_control");
        sdWrapper.EnableInputControl(tf, token);
    }

    /**
     * Gaining presentation makes the wrapper listen and losing it makes it connect, each with the
     * same capability token; the event thread, presenter flag and controls then follow tf.
     */
    private void setPresentation(boolean tf) {
        if (tf) {
            long token = getToken("1:presentation");
            sdWrapper.listen(token);
        }
        else {
            long token = getToken("1:presentation");
            sdWrapper.connect(token);
        }
        // getEventListenerThread fills eventListenerThread from the presentation view as a side
        // effect, so the field is set inside the branch.
        if (eventListenerThread != null || getEventListenerThread()) {
            eventListenerThread.startRFUThread(tf);
        }
        if (presentationView != null || getPresentationView() != null) {
            logMessage("!!!!!!!!!!!!!!!!!!!! seting presenter as [" + tf + "] !!!!!!!!!!!!!!!!!!!!!!!!");
            presentationView.setAsPresenter(tf);
        }
        setControlsEnabled(tf);
    }

    /**
     * Lays out the button panel across grid columns 1 to 5, the label in column 6 and the combo
     * box in column 7; only the button panel has horizontal weight, so spare width goes to it.
     */
    private void initLayout() {
        this.setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));
        this.setLayout(new GridBagLayout());
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        setupButtons(buttonPanel);

        addToGrid(this, buttonPanel, 1, 1, 5, 2, GridBagConstraints.NONE, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);
        // No listener is added to the combo box here; updateApplication attaches it when the first
        // application is shared.
        appComboBox.setActionCommand(CMD_SHARE_APP);
        addToGrid(this, sharedApplicationsLabel, 6, 1, 1, 2, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0, 0, 4, 0, 4);
        addToGrid(this, appComboBox, 7, 1, 1, 2, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0, 0, 0, 0, 4);
        // Requires capabilitiesManager, which is why the constructor calls initServices first.
        enableAnnotationButtons(canAnnotate());
        setControlsEnabled(canPresent());
        // The pause images are read a second time so the button can switch between plain and
        // pressed; on failure both fields may stay null and the error is only logged.
        try {
            pauseIcon = new ImageIcon(StreamUtil.inputStreamToBytes(SDControlView.class.getResourceAsStream(PAUSE_ICON_FILE)));
            pausePressedIcon = new ImageIcon(StreamUtil.inputStreamToBytes(SDControlView.class.getResourceAsStream(PAUSE_PRESSED_ICON_FILE)));
        }
        catch (Exception ex) {
            logError("Error: loading button image icons: ", ex);
        }
    }

    /**
     * Gives every toolbar button its icon, flat border, tooltip, command, listeners and a fixed
     * 24x24 size, placing button i in column i of the button panel.
     */
    private void setupButtons(Container parent) {
        Dimension buttonDim = new Dimension(24, 24);
        // These parallel arrays must keep the same length and order, because index i picks the
        // button, icon, tooltip, command and grid column.
        JButton[] buttons = {
            showAppsButton, clickToShareButton, pauseButton, highlightButton, markerButton, clearAllButton};
        String[] iconfiles = {
            SHARE_ICON_FILE, CLICK_TO_SHARE_ICON_FILE, PAUSE_ICON_FILE, HIGHLIGHT_ICON_FILE, MARKER_ICON_FILE, CLEAR_ALL_ICON_FILE};
        String[] tooltips = {
            SHOW_ALL_TOOLTIP, CLICK_TO_SHARE_TOOLTIP, PAUSE_TOOLTIP, HIGHLIGHT_TOOLTIP, MARKER_TOOLTIP, CLEAR_ALL_TOOLTIP};
        String[] actions = {
            CMD_SHOW_ALL, CMD_CLICK_TO_SHARE, CMD_PAUSE, CMD_HIGHLIGHT, CMD_MARKER, CMD_CLEAR_ALL};

        // An IOException on any icon stops the loop, so that button and the ones after it are left
        // unconfigured and are not added to the panel.
        try {
            ImageIcon icon;
            // Mouse adapter will be used for all buttons so define it here.
            MouseAdapter mAdapt = new MouseAdapter() {
                // mouse entered
                public void mouseEntered(MouseEvent me) {
                    // Hover shows a raised bevel only on enabled buttons that are not selected, so
                    // a selected tool keeps its lowered look.
                    JButton j = (JButton)me.getSource();
                    if (!j.isSelected()) {
                        Color select = j.getBackground();
                        Color highlight = j.getBackground().brighter().brighter();
                        Color shadow = j.getBackground().darker().darker();
                        BevelBorder b = new BevelBorder(BevelBorder.RAISED, highlight, select, shadow, select);
                        if (j.isEnabled()) j.setBorder(b);
                    }
                }

                // Leaving restores the flat border under the same conditions, without touching a
                // selected button's pressed look.
                public void mouseExited(MouseEvent me) {
                    JButton b = (JButton)me.getSource();
                    if (!b.isSelected()) {
                        if (b.isEnabled()) resetBorder(b);
                    }
                }
            };

            // Setup buttons
            for (int i = 0; i < buttons.length; i++) {
                // Icon
                icon = new ImageIcon(StreamUtil.inputStreamToBytes(SDControlView.class.getResourceAsStream(iconfiles[i])));
                buttons[i].setIcon(icon);
                // Border
                resetBorder(buttons[i]);
                buttons[i].setFocusPainted(false);
                // Tooltip
                buttons[i].setToolTipText(tooltips[i]);
                // Action command
                buttons[i].setActionCommand(actions[i]);
                // Action listener
                buttons[i].addActionListener(this);
                // Mouse adapter
                buttons[i].addMouseListener(mAdapt);
                // Button size
                buttons[i].setMaximumSize(buttonDim);
                buttons[i].setMinimumSize(buttonDim);
                buttons[i].setPreferredSize(buttonDim);
                // Add to panel
                addToGrid(parent, buttons[i], i, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.SOUTH, 0.0, 1.0, 2, 0, 0, 0);
            }
        }
        catch (IOException ex) {
            logError("setButtonImages: Error", ex);
        }
    }

    /**
     * Asks the capabilities manager whether this sharedlet currently holds the annotation
     * capability.
     */
    boolean canAnnotate() {
        return capabilitiesManager.isCapable("application/x-sharedlet-sd", "annotation");
    }

    boolean canPresent() {
        return capabilitiesManager.isCapable("application/x-sharedlet-sd", "1:presentation");
    }

    private void addToGrid(Container target, Component component, int col, int row, int width, int height, int fill, int align, double weightx, double weighty, int top, int left, int bottom, int right) {
        // Insets are set only when the padding adds up to more than zero; otherwise the default
        // zero insets stay.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = col;
        gbc.gridy = row;
        gbc.gridwidth = width;
        gbc.gridheight = height;
        gbc.fill = fill;
        gbc.anchor = align;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        if (top+bottom+left+right > 0)// someone actually wanted some padding
        gbc.insets = new Insets(top, left, bottom, right);

        ((GridBagLayout)target.getLayout()).setConstraints(component, gbc);
        target.add(component);
    }

    /**
     * Any exception from the context or lookup gives false and leaves layoutService as it was.
     */
    private boolean lookupLayoutService() {
        try {
            Context cx = ContextManager.getInitialContext();
            layoutService = (LayoutService)cx.lookup("services/LayoutService");
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Read by updateApplication when an application is unshared.
     */
    void enableRemoveURL(boolean tf) {
        removeUrlEnabled = tf;
    }

    /**
     * Returns the ids of all applications in appsById, in Hashtable key order; an empty array when
     * none are shared.
     */
    int[] getSharedWnds() {
        int[] wnds = new int[appsById.size()];
        int i = 0;
        Enumeration keys = appsById.keys();
        Integer key;
        while (keys.hasMoreElements()) {
            key = (Integer)keys.nextElement();
            wnds[i++] = key.intValue();
        }
        return wnds;
    }

    /**
     * Every update, whatever its command, first releases a latched Click to Share button.
     */
    void updateApplication(int id, String name, int nCommand) {
        if (clickToShareButton.isSelected()) {
            logMessage("depressing Click-To-Share button ...");
            unpressButton(clickToShareButton);
            clickToShareButton.setSelected(false);
        }
        Integer appId = null;
        SharedAppInfo item = null;
        // The command codes come from the native side. Closed and cancelled are only logged.
        switch (nCommand) {
        case SDWrapper.COMMAND_APP_SHARED:
            logMessage("updateApplication: Adding application : " + name);
            item = new SharedAppInfo(id, name);
            appsById.put(new Integer(id), item);
            // The listener is removed while the item is added and selected, so this programmatic
            // change does not reach onShareSelectedApp and re-activate the app.
            appComboBox.removeActionListener(this);
            appComboBox.addItem(item);
            appComboBox.setSelectedItem(item);
            currentApp = item;
            appComboBox.addActionListener(this);

            break;

        case SDWrapper.COMMAND_APP_UNSHARED:
            logMessage("updateApplication: Removing application : " + name);
            appId = new Integer(id);
            if (removeUrlEnabled) {
                sdSharedlet.removeURL(appId);
            }// We have our own app list, so just
            // check if its present in the app list before we remove it.
            item = (SharedAppInfo)appsById.get(appId);
            // Ids that were never added are logged and otherwise ignored.
            if (item != null) {
                appsById.remove(appId);
                appComboBox.removeItem(item);
            }
            else {
                logMessage("updateApplication: Got invalid id from natie code while removing app [" + name + "]");
            }
            break;

        case SDWrapper.COMMAND_APP_ACTIVATED:
            logMessage("updateApplication: Activating application : " + name);
            appId = new Integer(id);
            item = (SharedAppInfo)appsById.get(appId);
            // lastActivatedWnd changes only for ids already in appsById; the listener is again
            // detached around the selection.
            if (item != null) {
                lastActivatedWnd = id;
                appComboBox.removeActionListener(this);
                appComboBox.setSelectedItem(item);
                currentApp = item;
                appComboBox.addActionListener(this);

            }
            else {
                logMessage("updateApplication: Got invalid id from natie code while activating app [" + name + "]");
            }
            break;

        // Closed and cancelled commands leave the list and selection unchanged.
        case SDWrapper.COMMAND_APP_CLOSED:
            logMessage("updateApplication: application closed: " + name);

            break;

        case SDWrapper.COMMAND_APP_SHARECANCELED:
            logMessage("updateApplication: application share cancelled: " + name);

            break;

        default:
            logMessage("updateApplication: updating application [" + name + "]");
            logMessage("Unknow command [" + nCommand + "] while updating application ...");
        }
    }

    /**
     * Looks up capabilities, sharedlet and session services in that order; any exception stops the
     * remaining steps, leaves their fields null and returns false.
     */
    private boolean initServices() {
        try {
            Context cx = ContextManager.getInitialContext();

            capabilitiesManager = (CapabilitiesManager)cx.lookup("services/CapabilitiesManager");
            capabilitiesManager.addCapabilityListener(this);
            role = capabilitiesManager.getRole("application/x-sharedlet-sd");
            if (role == null) {
                logMessage("Could not get role from the Capabilities manager ...");
            }
            else {
                logMessage("My role is [" + role + "]");
                // Role names are compared exactly and case-sensitively; any other value sets
                // neither flag.
                if (role.equals("Host")) {
                    isHost = true;
                }
                else if (role.equals("Participant")) {
                    isParticipant = true;
                }
            }

            sharedletManager = (SharedletManager)cx.lookup("services/SharedletManager");
            // The sharedlet found for this type string is cast to SDSharedlet, which
            // updateApplication uses to remove URLs.
            sdSharedlet = (SDSharedlet)sharedletManager.getSharedlet(sharedletManager.getInfo("application/x-sharedlet-sd"));

            sessionManager = (SessionManager)cx.lookup("services/SessionManager");
            sessionManager.addSessionListener(this);
            user = sessionManager.getMyUser();
            // A null user throws here, which the catch below turns into a false return.
            logMessage("The current user is [" + user.getFirstName() + "]");
        }
        catch (Exception ex) {
            logError("getServices: Error", ex);
            return false;
        }
        return true;
    }

    SDWrapper getSDWrapper() {
        return sdWrapper;
    }

    /**
     * Looks the view up again on every call and caches it; on failure the previous cached value,
     * possibly null, is returned.
     */
    Object getPresentationView() {
        try {
            presentationView = (SDPresentationView)getMyView("sd_presentation_view");
        }
        catch (Exception ex) {
            logError("getPresentationView: Error: ", ex);
        }
        return presentationView;
    }

    int getLastActivatedWnd() {
        return lastActivatedWnd;
    }

    /**
     * Refreshes eventListenerThread from the presentation view when one is available and reports
     * whether a thread is now known; a previously cached thread is kept otherwise.
     */
    boolean getEventListenerThread() {
        if (presentationView != null || getPresentationView() != null) {
            eventListenerThread = presentationView.getEventListenerThread();
        }
        return (eventListenerThread != null);
    }

    /**
     * Casts to DefaultCapabilitiesManager, so another CapabilitiesManager implementation throws
     * ClassCastException here.
     */
    long getToken(String cap) {
        return ((DefaultCapabilitiesManager)capabilitiesManager).getAtomicCapabilityNumber("application/x-sharedlet-sd", cap);
    }

    /**
     * Fills both sharedletInfo and sharedletViewManager; missing info throws, while a missing view
     * manager gives false.
     */
    private boolean loadSharedletViewManager() throws Exception {

        Context cx = ContextManager.getInitialContext();
        SharedletManager lSharedletManager = (SharedletManager)cx.lookup("services/SharedletManager");

        sharedletInfo = lSharedletManager.getInfo("application/x-sharedlet-sd");

        if (sharedletInfo == null) {
            throw new Exception("### getMyViewInfo: cannot get sharedlet info for [application/x-sharedlet-sd]");
        }

        sharedletViewManager = lSharedletManager.getViewManager();

        if (sharedletViewManager == null) {
            return false;
        }
        return true;
    }

    /**
     * Loads the view manager on first use, then returns the view whose info ID equals viewName;
     * the first match wins, and a missing list or name throws.
     */
    SharedletView getMyView(String viewName) throws Exception {

        SharedletViewInfo svi = null;
        if (sharedletInfo == null || sharedletViewManager == null) {
            if (!loadSharedletViewManager()) {
                logMessage("==========>> 1 : " + sharedletInfo + ", " + sharedletViewManager + "<<======");
                return null;
            }
        }
        Vector sharedletViewInfos = sharedletInfo.getViewInfos();
        if (sharedletViewInfos == null) {
            throw new Exception("### getMyView: cannot get views for [application/x-sharedlet-sd]");
        }

        // search for the view with same name.
        for (Enumeration e = sharedletViewInfos.elements(); e.hasMoreElements();) {
            SharedletViewInfo currentSVI = (SharedletViewInfo)e.nextElement();

            if (currentSVI.getID().equals(viewName)) {
                svi = currentSVI;
                break;
            }
        }

        // if view info was not found, throw an exception.
        if (svi == null) {
            throw new Exception("### getMyView: cannot get view named [" + viewName + "]");
        }

        // if view info found, get the view from the SharedletViewManager.
        return sharedletViewManager.getView(svi);
    }

    /**
     * Both log helpers tag entries with the same source name.
     */
    private void logError(String msg, Exception ex) {
        LogManager.err("SDSharedlet::SDControlView", msg, ex);
    }

    private void logMessage(String msg) {
        LogManager.log("SDSharedlet::SDControlView", msg);
    }

}
