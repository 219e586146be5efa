/*
 * Ties the shared-display view to the sharedlet framework and a broadcast message stream, then
 * drives a native wrapper as either presenter or participant. The constructor finds the control
 * view, builds the renderer around that view's wrapper, and collects framework services, creating
 * the stream if none is found. activate must follow construction: it reads tokens and
 * capabilities, then either listens and re-shares windows saved by the last deactivate
 * (presenter), or connects and broadcasts a full-update request (participant). Incoming byte
 * messages go to the wrapper in both roles. The presenter also queues each requesting user for
 * getNextInRFUQue and asks the listener thread for a full update.
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.concepts.User;
import com.zenvotro.concepts.UserID;
import com.zenvotro.gxo.GMS_BytesMessage;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.CapabilitiesManager;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sharedlet.SessionManager;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewInfo;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.sharedlet.SharedletViewRenderer;
import com.zenvotro.util.misc.LogManager;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SDPresentationView implements SharedletView, GMS_MessageListener
{
    /**
     * Property name a participant uses to tag its full-update request and that processHostMessage
     * reads back on the presenter side.
     */
    private static final String REQUEST_PROPERTY = "req1";
    /**
     * The only MIME type for which getRenderer hands out the native renderer.
     */
    static final String JAVA_RENDERER_MIME = "application/java";
    private SDNativeRenderer nativeRenderer;
    private SDControlView controlView;
    private SDWrapper wrapper;
    private SDEventListenerThread listenerThread;
    /**
     * Set from the role string in initServices; at most one of these two flags becomes true.
     */
    private boolean isHost = false;
    private boolean isParticipant = false;
    private String role;
    /**
     * Window handles taken from the control view by deactivate and re-shared by restoreApps on the
     * next presenter activate; empty until the first deactivate.
     */
    private int[] sharedWindows = new int[0];
    private boolean isInputControl = false;
    /**
     * Chooses the handler used in onMessage; set from capabilities in activate and can be
     * overridden through setAsPresenter.
     */
    private boolean isPresenter = false;

    /**
     * The following are references to Sharedlet Framework services.
     */
    private SharedletManager sharedletManager;
    private SDSharedlet sdSharedlet;
    private SharedletInfo sharedletInfo;
    private SharedletViewManager viewManager;
    private CapabilitiesManager capabilitiesManager;
    private SessionManager sessionManager;
    private CommunicationService communicationService;
    private GMS_Stream stream;
    private GMS_StreamPublisher publisher;
    private GMS_StreamSubscriber subscriber;
    private User myUser;

    /**
     * Users waiting for a full update, oldest first; only touched through the two synchronized
     * queue methods so additions and removals do not interleave.
     */
    private Vector rfuQueue = new Vector();

    public SDPresentationView()
    {
        logInfo("Creating Presentation View ..."); 

        // Load the SDControlView
        try { 
            // getMyView throws when the view info or the named view is missing; the exception is
            // logged so construction continues with a null control view.
            controlView = (SDControlView)getMyView("Shared Display");
        }
        catch(Exception e) {
            logError("SDPresentationView: Err:", e);
        } 
        // Without a control view the renderer gets no wrapper, and activate later returns early,
        // so wrapper stays null in that case.
        if(controlView == null) {
            logInfo("### SDPresentationView: could not get the SDControl view ");
            nativeRenderer = new SDNativeRenderer( null);
        } else {
            wrapper = controlView.getSDWrapper();
            nativeRenderer = new SDNativeRenderer( wrapper);
        }
        // The listeners attach to nativeRenderer, so it has to exist before this call.
        addWindowListeners();
        
        // INITIALISE THE SERVICES OF SHAREDLET FRAMEWORK
        initServices();
    }

    /**
     * Depends on the constructor having set publisher, stream, capabilitiesManager and myUser;
     * with no control view it only logs and returns.
     */
    public void activate()
    {
        logInfo("activate: called ");
        if(controlView == null) {
            logInfo("### activate: no SDControl view, nothing to activate ");
            return;
        }
        // The wrapper is initialised before either listen or connect is called on it.
        wrapper.init( );
        // Create the event listener thread
        listenerThread = new SDEventListenerThread(publisher, stream, wrapper, this, controlView);
        
        // Get the deployment descriptor properties to check on
        // the token to be shared and the inputcontrol capability
        boolean isInputControl = isInputControlCapable(); 
        boolean canAnnotate = canAnnotate();
        // Both tokens come from the control view under the same keys that the capability checks
        // use.
        long token = controlView.getToken("1:presentation");
        long inToken = controlView.getToken("1:input_control");
        
        logInfo("Got Presentation Token ==========[" + token + "]===========");
        logInfo("Got input control Token ==========[" + inToken + "]===========");

        // Check the presentation capability
        isPresenter = isPresenterCapable();

        // Presenter path: listen on the presentation token, apply input control and annotation,
        // start the listener thread in presenter mode, then re-share the windows saved at the last
        // deactivate.
        if(isPresenter) { // Become presenter
            logInfo("==========> Presenter >> activated with Input control set to [" + isInputControl+ "]");
               
	       wrapper.listen(token);
            
            // Set the input control (is set at time off activate)
            wrapper.EnableInputControl(isInputControl, inToken);
            
            // Set Annotation
            wrapper.enableAnnotation( canAnnotate);
            listenerThread.beginThread(true);

            // restore the shared apps
            restoreApps();
            // Removing shared URLs is allowed only while presenting; deactivate switches it off
            // again.
            controlView.enableRemoveURL(true);
        }
        else { // Regular participant
            logInfo("==========> Participant >> activated with Input control set to [" + isInputControl+ "]");
               
	       // Participant path: connect with the same presentation token; here the listener thread
	       // starts before input control and annotation are set.
	       wrapper.connect(token);
            
            // Set the Thread flag to runinng
            listenerThread.beginThread(false);

            // Set the input control (is set at time off activate)
            wrapper.EnableInputControl(isInputControl, inToken);
            
            // Set Annotation
            wrapper.enableAnnotation( canAnnotate);

            // Send a message to the host requesting Refresh Ful Update 
            UserID userID = myUser.getUserID();
            logInfo("<<<<<<< Participant broadcasting the Request Full Update >>>>>");
            logInfo("User id = " + userID);
            // Sends this user's ID as an object message tagged with REQUEST_PROPERTY set to
            // "<RUF>"; the presenter acts only on that exact string.
            broadcastObjectMessage(userID, REQUEST_PROPERTY, "<RUF>");
        }
    }
    
    public void deactivate()
    {
        logInfo("deactivate: called ...");
        // listenerThread is created only in activate, so this does nothing before a successful
        // activate; shared windows are saved before the wrapper is released so restoreApps can
        // re-share them later.
        if( listenerThread != null) {
            controlView.enableRemoveURL(false);
            sharedWindows = controlView.getSharedWnds();
	       wrapper.release( );
            listenerThread.stopThread();
        }
    }

    private boolean isPresenterCapable()
    { 
        // Capabilities are checked against the SD sharedlet MIME type; the second argument is the
        // capability key.
        return capabilitiesManager.isCapable("application/x-sharedlet-sd", "1:presentation");
    }
    
    private boolean isInputControlCapable( )
    {
        return capabilitiesManager.isCapable("application/x-sharedlet-sd", "1:input_control");
    }

    boolean canAnnotate()
    { 
	return capabilitiesManager.isCapable( "application/x-sharedlet-sd", "annotation");
    }
    
    /**
     * Tries to re-share each saved window handle, and a failed share removes that window's URL
     * from the sharedlet so it goes back to off. For example, with saved handles {101, 202} where
     * only 202 fails, only 202 is removed. Afterwards the last activated window is activated again
     * to restore the highlight.
     */
    private void restoreApps()
    {
        logInfo("######### restoring apps ["+sharedWindows.length+"] ");
        for(int indx = 0; indx < sharedWindows.length; indx++) {
            logInfo("######### restoring app ["+sharedWindows[indx]+"] ");
            if(!wrapper.ClickToShare(sharedWindows[indx], SDWrapper.CTS_SHARE))
               // Turn the app back to OFF state ...
                sdSharedlet.removeURL(new Integer(sharedWindows[indx]));
            else 
                logInfo("####### app restored successfully #####");
        }

        // Now finally set the hilite
        int wnd = controlView.getLastActivatedWnd();
        // A zero handle means no window was last activated, so no highlight is set.
        if(wnd != 0)
             wrapper.ClickToShare( wnd, SDWrapper.CTS_ACTIVATE); 
    }

    public SharedletViewRenderer getRenderer(String requestedMIME)
    {
        logInfo("getRenderer: called with MIME type [" + requestedMIME+"]");
        // Only an exact match on application/java returns the renderer; every other type gets
        // null.
        if (requestedMIME.equals(JAVA_RENDERER_MIME)) {
            return nativeRenderer;
        } else {
            return null;
        }
    }

    // The MessageListener interface method
    public void onMessage(GMS_Message messageIn)
    {
        // processHostMessage treats 3 as an object message, the same value broadcastObjectMessage
        // passes when creating its message, and 4 as bytes.
        int type = (int)messageIn.getBodyType();
        // The role is read on every message, so a call to setAsPresenter changes routing from the
        // next message on.
        if(isPresenter) 
            processHostMessage( messageIn, type);
        else
            processParticipantMessage(messageIn, type);
    }

    public void onRequest (GMS_Message messageIn, GMS_MessageReplyer messageReplyer)
    {
    }

    synchronized void addToRFUQue(UserID user)
    {
        rfuQueue.addElement(user);
    }

    /**
     * Returns and removes the oldest queued user, or null when the queue is empty, because
     * elementAt(0) then throws and the catch leaves user null. removeElement drops the first equal
     * entry, which is the one just read at index 0, so a user queued twice is served twice.
     */
    synchronized UserID getNextInRFUQue()
    {
        UserID user = null;
        try {
            user = (UserID)rfuQueue.elementAt(0);
            rfuQueue.removeElement(user);
        }
        catch(ArrayIndexOutOfBoundsException ae) {} 
        return user;
    }
    
    private void processHostMessage( GMS_Message messageIn, int type)
    {
        switch(type) {
            case 4 : // bytes message
                try {
                    // Raw event bytes from the stream are handed to the wrapper unchanged.
                    byte[] buff = ((GMS_BytesMessage)messageIn).getBytes();
                    wrapper.PostEvent(buff);
                }
                catch(GXO_Exception e) {
                    logError("processHostMessage: Error", e);
                }
                break;
            case 3 : // object message
                try {
                     GMS_ObjectMessage objMsg = (GMS_ObjectMessage)messageIn;
                     logInfo("!!!!!!!!!!!!! Host got the object message !!!!!!!!!!!!!!");
                     String request = (String)((GMS_Message)objMsg).getProperty(REQUEST_PROPERTY);
                     // Only the exact "<RUF>" marker starts an update; other object messages are
                     // ignored.
                     if(request.equals("<RUF>")) { // Request for update full
                         UserID user = (UserID)objMsg.getObject();
                         logInfo("!!!!!!!!! Host sending RFU for user ["+user.getID()+"] !!!!!!!!!!!");
                         // The user is queued before the listener thread is asked for a full
                         // update.
                         addToRFUQue(user);
                         listenerThread.requestFullUpdate(SDEventListenerThread.RFU_USER_REQUEST);
                     }
                }
                catch(GXO_Exception e) {
                    logError("processHostMessage: Error", e);
                }
                break;
            // The presenter ignores other body types without logging.
            default :
        }
    }

    private void processParticipantMessage( GMS_Message messageIn, int type)
    {
        switch(type) {
            case 4 : // bytes message
                try {
                    byte[] buff = ((GMS_BytesMessage)messageIn).getBytes();
                    wrapper.PostEvent(buff);
                }
                catch(GXO_Exception e) {
                    logError("processParticipantMessage: Error", e);
                }
                break;
            // Participants act only on byte messages; anything else is logged and dropped.
            default :
                logInfo("processParticipantMessage: got invalid message ...");
        }
    }

    /**
     * Looks up services from the initial context in a fixed order. The stream must be found or
     * created before the publisher and subscriber, and the listener is registered before the role
     * and user lookups. Any exception skips the remaining steps, leaves later fields null, logs,
     * and returns false.
     */
    private boolean initServices()
    {
        try {
            // Get a handle to the initial context
            Context ic = ContextManager.getInitialContext();

            // Get the communication service object from the context
            communicationService = (CommunicationService)ic.lookup("services/CommunicationService");
            Hashtable properties = new Hashtable();
            properties.put("type", "streaming");
            // Now find a stream
            stream = communicationService.findStream("application/x-sharedlet-sd", properties);

            // A null from findStream means no stream exists yet for this MIME type and properties,
            // so one is created with the same arguments, including type=streaming.
            if(stream == null) { // Stream does not exist need to create one
                stream = communicationService.createStream("application/x-sharedlet-sd", properties);
            }

            // Now create the publisher and subscriber objects for the streams
            publisher = stream.createPublisher();
            subscriber = stream.createSubscriber();

            // Set the messageListener for the messages
            subscriber.setMessageListener( this);

            // Get the Capabilities manager for checking the Roles of the user
            capabilitiesManager = (CapabilitiesManager)ic.lookup("services/CapabilitiesManager");
            // The role is compared exactly to "Host" and "Participant"; any other value, or null,
            // leaves both flags false.
            role = capabilitiesManager.getRole("application/x-sharedlet-sd");
            if(role == null) {
                logInfo("Could not get role from the Capabilities manager ...");
            } 
            else if(role.equals("Host")) {
                isHost = true;
            } else if(role.equals("Participant")) {
                isParticipant = true;
            }
            
            // Get the Sharedlet manager service
           sharedletManager = (SharedletManager)ic.lookup("services/SharedletManager");
	   // The sharedlet instance is fetched through its own info and cast to SDSharedlet;
	   // restoreApps uses it to remove URLs.
	   sdSharedlet = (SDSharedlet)sharedletManager.getSharedlet(sharedletManager.getInfo("application/x-sharedlet-sd"));

            // Get the sessionManager for the myUser info
           sessionManager = (SessionManager)ic.lookup("services/SessionManager");
            // myUser supplies the user ID sent in the participant's full-update request.
            myUser = sessionManager.getMyUser();

            return true;
	}
	catch(Exception e) {
            logError("getServices: Error", e);
	}
        return false;
    }

    /**
     * Builds a message from the publisher, adds one property if a name is given, and broadcasts
     * it; a null message or any exception is treated as a lost connection through
     * SDSharedlet.handleDisconnected.
     */
    private void broadcastTextMessage(String payload, String prop, Object propValue)
    {
        try {
             GMS_TextMessage textMessage = (GMS_TextMessage)publisher.createMessage( (short)1, (short)1);
            if(textMessage == null) {
                logInfo("broadcastTextMessage: null message ..."); 
                SDSharedlet.handleDisconnected();
                return;
            }
            textMessage.setText(payload);
           if(prop != null)
               ((GMS_Message)textMessage).setProperty(prop, propValue);
            // Ensure that the text message is broadcast to all users
            publisher.broadcast(textMessage);
        }
        catch(Exception e) {
            SDSharedlet.handleDisconnected();
            logError("broadcastTextMessage: Error", e);
        }
    }
    
    /**
     * Same pattern as broadcastTextMessage, but the payload is cast to Serializable before
     * setObject, so a non-serializable object ends in the catch and is handled as a disconnect.
     */
    private void broadcastObjectMessage(Object obj, String prop, String propValue)
    {
        try {
            GMS_ObjectMessage objMsg = (GMS_ObjectMessage)publisher.createMessage( (short)1, (short)3);
            if(objMsg == null) {
                logInfo("broadcastObjectMessage: null message ..."); 
                SDSharedlet.handleDisconnected();
                return;
            }
            objMsg.setObject( (java.io.Serializable)obj);
           if(prop != null)
               ((GMS_Message)objMsg).setProperty(prop, propValue);
            
            // Ensure that the object message is broadcast to all users
            publisher.broadcast(objMsg);
        }
        catch(Exception e) {
            // handleDisconnected runs before the error is logged, as in the null-message branch.
            SDSharedlet.handleDisconnected();
            logError("broadcastObjectMessage: Error", e);
        }
    }

	/**
	 * The component and window listeners here only log position, size and visibility changes and
	 * alter no state.
	 */
	private void addWindowListeners() {

		nativeRenderer.addComponentListener(new ComponentAdapter() {
			public void componentMoved(java.awt.event.ComponentEvent e) {
				Point p = nativeRenderer.getLocation();
				logInfo("============> sd wnd moved to [" + p.x + "," + p.y + "]");
			}

			public void componentResized(java.awt.event.ComponentEvent e) {
				Dimension d = nativeRenderer.getDimension();
				logInfo("============> sd wnd resized to [" + d.width + "," + d.height + "]");
			}

			public void componentHidden(java.awt.event.ComponentEvent e) {

				logInfo("============> sd wnd hidden ");
			}

			public void componentShown(java.awt.event.ComponentEvent e) {

				logInfo("============> sd wnd shown ");
			}

		});

		nativeRenderer.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {

				logInfo("============> sd wnd opened ");
			}

			public void windowClosing(WindowEvent e) {

				logInfo("============> sd wnd closing ");
			}

			public void windowClosed(WindowEvent e) {

				logInfo("============> sd wnd closed ");
			}

			public void windowIconified(WindowEvent e) {

				logInfo("============> sd wnd iconified ");
			}

			public void windowDeiconified(WindowEvent e) {

				logInfo("============> sd wnd deiconified ");
			}

			public void windowActivated(WindowEvent e) {

				logInfo("============> sd wnd activated ");
			}

			public void windowDeactivated(WindowEvent e) {

				logInfo("============> sd wnd deactivated ");
			}
		});
	}
	
    void initJMS()
    {}

	void refresh() {

		nativeRenderer.refresh();
	}
	
    /**
     * Overrides the role set in activate; onMessage uses the new value for the next message.
     */
    void setAsPresenter(boolean isPresenter)
    {
        this.isPresenter = isPresenter;
    }

     /**
      * Caches sharedletInfo and viewManager for getMyView; missing sharedlet info throws, while a
      * missing view manager only returns false.
      */
     private boolean loadViewInfo() throws Exception
     {
        /* Load the sharedlet manager from the context */
        Context context = ContextManager.getInitialContext();
        SharedletManager manager = (SharedletManager)context.lookup("services/SharedletManager");
        sharedletInfo = manager.getInfo("application/x-sharedlet-sd");
        if(sharedletInfo == null)
       	    throw new Exception("### getMyViewInfo: cannot get sharedlet info for [application/x-sharedlet-sd]");

        /* Get the view manager from the sharedlet manager */
        viewManager = manager.getViewManager();
        if (viewManager == null) {
            return false;
        }
        return true;
     }

    SharedletView getMyView( final String viewName) throws Exception
    {
        // View info loads on first use and is reused once both fields are set.
        if(sharedletInfo == null || viewManager == null) {
           if( !loadViewInfo()) {
               logInfo("==========>> 1 : "+sharedletInfo+", "+viewManager+"<<======");
               // A failed load returns null instead of throwing, and the constructor treats that
               // as no control view.
               return null;
           }
        }
    
        Vector sdViewInfos = sharedletInfo.getViewInfos();
        if(sdViewInfos == null)
			throw new Exception("### getMyView: cannot get views for [application/x-sharedlet-sd]");
			
		Enumeration viewEnum = sdViewInfos.elements();
		SharedletViewInfo viewInfo = null;
		// Linear search by ID; the first view info with a matching ID is used.
		while (viewEnum.hasMoreElements()) {
			SharedletViewInfo info = (SharedletViewInfo) viewEnum.nextElement();
			if (info.getID().equals(viewName)) {
				viewInfo = info;
				break;
			}
		}
		
		if (viewInfo == null)
			throw new Exception("### getMyView: cannot get view named [" + viewName + "]");
        return viewManager.getView(viewInfo);
    }

	/**
	 * Null until activate creates the thread.
	 */
	SDEventListenerThread getEventListenerThread() {

		return listenerThread;
	}

    /**
     * Both logging helpers tag entries with the same fixed source name.
     */
    private void logError(String info, Exception e)
    {
        LogManager.err("SDSharedlet::SDPresentationView", info, e);
    }
    
    private void logInfo(String info)
    {
        LogManager.log("SDSharedlet::SDPresentationView", info);
    }
    
}
