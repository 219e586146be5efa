package com.zenvotro.sharedlet.framework;

import com.zenvotro.concepts.User;
import com.zenvotro.concepts.UserID;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sdsharedlet.SDControlView;
import com.zenvotro.sdsharedlet.SDControlViewInfo;
import com.zenvotro.sdsharedlet.SDPresentationView;
import com.zenvotro.sdsharedlet.SDPresentationViewInfo;
import com.zenvotro.sdsharedlet.SDSessionLogic;
import com.zenvotro.sdsharedlet.SDSessionLogicInfo;
import com.zenvotro.sdsharedlet.SDSharedlet;
import com.zenvotro.sdsharedlet.SDSharedletInfo;
import com.zenvotro.sharedlet.DefaultSharedletImpl;
import com.zenvotro.sharedlet.LayoutService;
import com.zenvotro.sharedlet.SessionEvent;
import com.zenvotro.sharedlet.SessionListener;
import com.zenvotro.sharedlet.SessionManager;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletRCUtil;
import com.zenvotro.sharedlet.SharedletSessionLogic;
import com.zenvotro.sharedlet.SharedletSessionLogicInfo;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewInfo;
import com.zenvotro.sharedlet.SharedletViewInfoImpl;
import com.zenvotro.sharedlet.SharedletViewManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * Stand-in for the collaboration client that loads the sharedlet, doing the client's part and no
 * more: it shows the main frame, binds its services in the initial context, registers the Shared
 * Display sharedlet, starts its session logic and loads each document given.
 * Usage: SharedletHost Host|Participant [file URL ...]
 */
public class SharedletHost implements SharedletManager, SharedletViewManager, LayoutService, SessionManager {
    private JFrame frame;
    private SharedletInfo info = new SDSharedletInfo();
    private DefaultSharedletImpl sharedlet;
    private DefaultCapabilitiesManager capabilitiesManager;
    private User myUser;
    // view and logic IDs -> the classes made for them
    private Hashtable classes = new Hashtable();
    private Hashtable views = new Hashtable();
    private Vector activeViews = new Vector();
    private Vector sessionListeners = new Vector();

    public static void main(String[] args) throws Exception {
        SharedletHost host = new SharedletHost(args[0]);
        for (int i = 1; i < args.length; i++) {
            host.sharedlet.loadDocument(new URL(args[i]));
        }
    }

    private SharedletHost(String role) throws Exception {
        myUser = new User(new UserID(role), role);
        frame = new JFrame("Zenvotro - " + role);
        frame.setSize(800, 600);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                deactivateViews(SDSharedletInfo.g_sharedletMIME);
                System.exit(0);
            }
        });
        frame.setVisible(true);

        Context context = ContextManager.getInitialContext();
        capabilitiesManager = new DefaultCapabilitiesManager(this, role);
        context.bind("services/SharedletManager", this);
        context.bind("services/LayoutService", this);
        context.bind("services/CapabilitiesManager", capabilitiesManager);
        context.bind("services/SessionManager", this);
        context.bind("services/CommunicationService", new DefaultCommunicationService(myUser));

        sharedlet = new SDSharedlet();
        classes.put(SDControlViewInfo.g_SDControlViewName, SDControlView.class);
        classes.put(SDPresentationViewInfo.PRESENTATION_VIEW_NAME, SDPresentationView.class);
        classes.put(new SDSessionLogicInfo().getID(), SDSessionLogic.class);
        for (Enumeration e = info.getLogicInfos().elements(); e.hasMoreElements();) {
            String id = ((SharedletSessionLogicInfo)e.nextElement()).getID();
            SharedletSessionLogic logic = (SharedletSessionLogic)((Class)classes.get(id)).getDeclaredConstructor().newInstance();
            logic.init(context);
        }
    }

    // ---- SharedletManager ----

    public SharedletInfo getInfo(String mimeType) {
        return info.getMIMEType().equals(mimeType) ? info : null;
    }

    public SharedletViewManager getViewManager() {
        return this;
    }

    public DefaultSharedletImpl getSharedlet(SharedletInfo sharedletInfo) {
        return sharedletInfo == info ? sharedlet : null;
    }

    // ---- SharedletViewManager: each view is made once ----

    public synchronized SharedletView getView(SharedletViewInfo viewInfo) throws Exception {
        SharedletView view = (SharedletView)views.get(viewInfo.getID());
        if (view == null) {
            view = (SharedletView)((Class)classes.get(viewInfo.getID())).getDeclaredConstructor().newInstance();
            views.put(viewInfo.getID(), view);
        }
        return view;
    }

    // ---- LayoutService ----

    /**
     * Puts each view of the user's role that is not active yet into the frame, a "control" view
     * above and any other below, then activates it.
     */
    public synchronized void activateViews(String mimeType) throws Exception {
        Vector ids = ((SharedletRCUtil)getInfo(mimeType)).getRoleViews(capabilitiesManager.getRole(mimeType));
        for (Enumeration e = getInfo(mimeType).getViewInfos().elements(); e.hasMoreElements();) {
            SharedletViewInfoImpl viewInfo = (SharedletViewInfoImpl)e.nextElement();
            if (!ids.contains(viewInfo.getID())) {
                continue;
            }
            SharedletView view = getView(viewInfo);
            if (activeViews.contains(view)) {
                continue;
            }
            Component c = (Component)view.getRenderer("application/java").getRendering();
            frame.getContentPane().add(c, "control".equals(viewInfo.getConstraints().getPosition()) ? BorderLayout.NORTH : BorderLayout.CENTER);
            frame.validate();
            view.activate();
            activeViews.addElement(view);
        }
    }

    public synchronized void deactivateViews(String mimeType) {
        for (Enumeration e = activeViews.elements(); e.hasMoreElements();) {
            ((SharedletView)e.nextElement()).deactivate();
        }
        activeViews.removeAllElements();
    }

    // ---- SessionManager ----

    public User getMyUser() {
        return myUser;
    }

    public void addSessionListener(SessionListener listener) {
        sessionListeners.addElement(listener);
    }

    public void join(User user) {
        for (Enumeration e = sessionListeners.elements(); e.hasMoreElements();) {
            ((SessionListener)e.nextElement()).userJoined(new SessionEvent(user));
        }
    }

    public void leave(User user) {
        for (Enumeration e = sessionListeners.elements(); e.hasMoreElements();) {
            ((SessionListener)e.nextElement()).userLeft(new SessionEvent(user));
        }
    }
}
