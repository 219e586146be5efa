/*
 * Runs a background loop that drains native events from the SDWrapper queue and routes each one by
 * its type byte: full updates go to users waiting in the presentation view's RFU queue or to
 * everyone, annotation-end events go to the control view, window events become AWT window or
 * component events for the native renderer, and all other events are broadcast to peers. Callers
 * drive the loop through the volatile state field with beginThread, suspendThread, resumeThread
 * and stopThread. A suspended loop parks on this object's monitor, and the same monitor guards the
 * fullUpdatePending flag shared by requestFullUpdate and processFullUpdateEvent. An inner timer
 * thread asks for a full update every RFU_INTERVAL_MS, and getMyView looks up sharedlet services
 * lazily on first use.
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.concepts.UserID;
import com.zenvotro.gxo.GMS_BytesMessage;
import com.zenvotro.gxo.GMS_Destination;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_UserDestinationSelector;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.LayoutService;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewInfo;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.util.misc.LogManager;

import java.awt.Button;
import java.awt.Frame;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Nothing runs until beginThread is called; the constructor only stores collaborators and creates
 * the RFU timer without starting it.
 */
class SDEventListenerThread implements Runnable {
        
    // FIELDS =====================================================================

	private static final int NO_QUEUED_EVENT = 0;

    /**
     * WND_* codes are compared with the int read from byte offset 2 of a window event buffer in
     * processWindowEvent, and each one maps to a single AWT window or component event id.
     */
    private static final int WND_ACTIVATED = 0;

    private static final int WND_CLOSED = 1;

    private static final int WND_CLOSING = 2;

    private static final int WND_DEACTIVATED = 3;

    private static final int WND_DEICONIFIED = 4;

    private static final int WND_ICONIFIED = 5;

    private static final int WND_OPENED = 6;

    private static final int WND_HIDDEN = 7;

    private static final int WND_MOVED = 8;

    private static final int WND_RESIZED = 9;

    private static final int WND_SHOWN = 10;

    private static final int EVENT_CODE_11 = 11;

    private static final int EVENT_CODE_1_A = 1;
    
    /**
     * Event type codes are compared with byte 1 of a queued event buffer; any code other than 2, 7
     * or 9 falls to the default branch and is broadcast.
     */
    private static final int EVENT_FULL_UPDATE = 2;
    
    private static final int EVENT_CODE_3_A = 3;
    
    private static final int EVENT_CODE_6_A = 6;

    private static final int EVENT_ANNOTATION_END = 7;
    
    private static final int EVENT_WINDOW = 9;
    
    /**
     * Request type handed through requestFullUpdate to the native RequestFullUpdate; the timer
     * thread passes RFU_TIMEOUT_REQUEST, and this package-visible value is available to other
     * callers.
     */
    static final int RFU_USER_REQUEST = 102;
    
    private static final int RFU_TIMEOUT_REQUEST = 101;

    /**
     * run treats a state of 0 like STATE_ACTIVE, because only STATE_SUSPENDED and STATE_STOPPED
     * have their own branches.
     */
    private static final int STATE_NONE = 0;

    private static final int STATE_INITIALIZED = 0;
    
    private static final int STATE_ACTIVE = 1;
    
    private static final int STATE_SUSPENDED = 2;
    
    private static final int STATE_STOPPED = 3;

    // RFU refresh after 180 seconds.
    private static final int RFU_INTERVAL_MS = 180000; // 180 secs

    /**
     * Bounds each waitForEvents call, so when no events arrive a suspend or stop request is
     * noticed within about two seconds.
     */
    private static final int WAIT_FOR_EVENTS_MS = 2000;

    /**
     * Property key and value attached to the full update message just before its final broadcast.
     */
    private static final String DIFF_KEY = "diff";

    private static final String DIFF_VALUE = "diff_val";

    private GMS_Stream stream;

    private GMS_StreamPublisher publisher;

    private Thread thread;

    /**
     * Volatile because caller threads write it while the run loop reads it without holding a lock.
     */
    private volatile int state;

    private SDWrapper wrapper;

    private SDPresentationView presentationView;

    private SDControlView controlView;

    private RFUThread rfuThread;

    private SDNativeRenderer renderer;

    private static int instanceCount = 0;

    private EventLog eventLog;

    // if this flag is true then full update need be acquired only
    // once.
    // This need to be done because there could multiple users in RFU que and
    // the full update be requested only once (firstly for the first one in the
    // que)
    // and then for further in que one by one ...
    private boolean fullUpdatePending = false;

    /**
     * Cached by initServices on the first getMyView call.
     */
    private SharedletInfo sharedletInfo;

    private SharedletViewManager viewManager;
    
    
    // CONSTRUCTOR =============================================================

    public SDEventListenerThread(GMS_StreamPublisher publisher,
            GMS_Stream stream, SDWrapper wrapper,
            SDPresentationView presentationView, SDControlView controlView) {
        this.stream = stream;
        this.publisher = publisher;
        state = STATE_INITIALIZED;
        this.wrapper = wrapper;
        this.presentationView = presentationView;
        this.controlView = controlView;
        // The renderer registered for "application/java" must be an SDNativeRenderer, or this cast
        // throws and the object is never built.
        renderer = (SDNativeRenderer) presentationView
                .getRenderer("application/java");
        rfuThread = new RFUThread();
    }

    // PRIVATE INNER CLASSES =========================================================

    // Inner class executed to refresh RFU viewers after every
    // RFU_INTERVAL_MS.milliseconds.
    private class RFUThread implements Runnable {

        /**
         * Volatile so the running loop sees a replacement worker set by a later beginThread.
         */
        private volatile Thread worker;

        private volatile boolean stopped;

        RFUThread() {
            // Starts stopped, so the timer does nothing until beginThread is called.
            stopped = true;
        }

        public void run() {
            log("RFU thread started ...");
            // Counts 100 ms sleeps: after 1800 sleeps the counter reaches 180000, and on the
            // following turn the request fires and the counter resets, giving roughly one request
            // every 180.1 seconds plus sleep drift.
            int ms_elapsed = 0;
            // A worker that a later beginThread replaced leaves too, so only one keeps the timer.
            while (!stopped && worker == Thread.currentThread()) {
                try {
                    // Any exception, including an interrupt during the sleep, is swallowed, and
                    // the loop keeps running until stopped is set.
                    Thread.sleep(100);
                    if (ms_elapsed >= RFU_INTERVAL_MS) {
                        requestFullUpdate(RFU_TIMEOUT_REQUEST);
                        ms_elapsed = 0;
                    } else {
                        ms_elapsed += 100;
                    }
                } catch (Exception e) {
                }
            }
        }

        /**
         * Each call makes a new worker; an earlier worker fails the identity check on its next
         * turn and exits.
         */
        public void beginThread() {
            worker = new Thread(this);
            stopped = false;
            worker.start();
        }

        public void stopThread() {
            log("Stopping RFU thread ...");
            // Only sets the flag, without joining, so the worker may run for up to one more 100 ms
            // sleep.
            stopped = true;
        }
    }

    // PUBLIC METHODS ==========================================================
    
    public void run() {
    	log("thread started ...");
        while (true) {
        	switch (state) {
        	
        	case STATE_STOPPED:
        		// onStop runs on this thread before the loop returns and the thread ends.
        		onStop();
        		return;
        	
        	case STATE_SUSPENDED:
	            // Parks here until resumeThread or stopThread calls notify on this same object. The
	            // state is read again under the lock, so a notify sent before the wait is not lost.
	            synchronized (this) {
	                try {
	                    if (state == STATE_SUSPENDED)
	                        wait();
	                } catch (InterruptedException ie) {
	                    log("interrupted while waiting ...");
	                }
                }	                
                break;
                
        	default:
	            // When waitForEvents returns false the loop comes back around and checks the state
	            // again.
	            if (wrapper.waitForEvents(WAIT_FOR_EVENTS_MS))
	                processEvents();
        	}
        }
    }

	/**
	 * Process incoming native events until the queue is empty. Full update,
	 * end of annotation and window events are handled here, every other event
	 * is broadcast to the peers.
	 */
    private void processEvents() {

        byte eventBuf[] = null;
        while (true) {
            eventBuf = wrapper.getQueuedEvent();
            // Byte 0 equal to zero means the queue is empty; control then returns to run, which
            // checks the state again.
            if (eventBuf[0] == NO_QUEUED_EVENT) {
            	// no more queued events
            	return;
            }
            // Byte 1 picks the handler.
            switch (eventBuf[1]) {
            case EVENT_FULL_UPDATE:
            	processFullUpdateEvent(eventBuf);
                break;

            case EVENT_ANNOTATION_END:
                controlView.endAnnotation();
                break;

            case EVENT_WINDOW:
                processWindowEvent(eventBuf);
                break;

            default:
	            // Sends everything except byte 0; a 10-byte buffer, for example, sends 9 bytes
	            // starting at index 1.
	            broadcastBytesMessage(eventBuf, 1, eventBuf.length - 1);              
	            break;
            }            
        }
    }

	/**
	 * processWindowEvent: Process Window related Native Events for Swing Paint
	 * Mechanism
	 */    
    private void processWindowEvent(byte eventBuf[]) {
        int evtID = 0;
        // These fresh components only serve as the event sources the AWT constructors require; the
        // event data itself reaches the renderer in eventBuf.
        Button dummySource = new Button();
        Frame dummyWnd = new Frame();
        evtID = SDNativeRenderer.byteArrToInt(eventBuf, 2);
        switch (evtID) {

        case WND_ACTIVATED:
            renderer.setWindowEvent(new WindowEvent(dummyWnd,
                    WindowEvent.WINDOW_ACTIVATED), eventBuf);
            break;

        case WND_CLOSED:
            // A closed window first deactivates the views for the sharedlet type and then forwards
            // the close to the renderer.
            deactivateControlView();
            renderer.setWindowEvent(new WindowEvent(dummyWnd,
                    WindowEvent.WINDOW_CLOSED), eventBuf);
            break;

        case WND_CLOSING:
            renderer.setWindowEvent(new WindowEvent(dummyWnd,
                    WindowEvent.WINDOW_CLOSING), eventBuf);
            break;

        case WND_DEACTIVATED:
            renderer.setWindowEvent(new WindowEvent(dummyWnd,
                    WindowEvent.WINDOW_DEACTIVATED), eventBuf);
            break;

        case WND_DEICONIFIED:
            renderer.setWindowEvent(new WindowEvent(dummyWnd,
                    WindowEvent.WINDOW_DEICONIFIED), eventBuf);
            break;

        case WND_ICONIFIED:
            renderer.setWindowEvent(new WindowEvent(dummyWnd,
                    WindowEvent.WINDOW_ICONIFIED), eventBuf);
            break;

        case WND_OPENED:
            renderer.setWindowEvent(new WindowEvent(dummyWnd,
                    WindowEvent.WINDOW_OPENED), eventBuf);
            break;

        case WND_HIDDEN:
            renderer.setComponentEvent(new ComponentEvent(dummySource,
                    ComponentEvent.COMPONENT_HIDDEN), eventBuf);
            break;

        case WND_MOVED:
            renderer.setComponentEvent(new ComponentEvent(dummySource,
                    ComponentEvent.COMPONENT_MOVED), eventBuf);
            break;

        case WND_RESIZED:
            renderer.setComponentEvent(new ComponentEvent(dummySource,
                    ComponentEvent.COMPONENT_RESIZED), eventBuf);
            break;

        case WND_SHOWN:
            renderer.setComponentEvent(new ComponentEvent(dummySource,
                    ComponentEvent.COMPONENT_SHOWN), eventBuf);
            break;

        default:
            // Unknown ids are logged and dropped, with nothing sent to the renderer.
            log("processWindowEvents: got unknown Window Event from native DLL ["
                            + evtID + "]");
            break;
        }
    }

    /**
     * use Full Update Event (not a Top level Window event here ...)
     */
    synchronized void requestFullUpdate(int reqType) {
        // Only one request may be outstanding; repeated calls from the timer or from joining users
        // return here until processFullUpdateEvent clears the flag after sending.
        if(fullUpdatePending){
            return;
        }
        fullUpdatePending = true;
        // send the request for Full Update Event
        wrapper.RequestFullUpdate(reqType);
    }

    /**
     * Synchronized on the same monitor as requestFullUpdate, so setting and clearing
     * fullUpdatePending never interleave.
     */
    private synchronized void processFullUpdateEvent(byte[] eventBuf) {

        log("<<<<<<<<< processFullUpdateEvent: called >>>>>>>>>>>");
        try {
            GMS_BytesMessage message = (GMS_BytesMessage) publisher
                    .createMessage((short) 2, (short) 4);
            // A null message is treated like a lost connection with the host.
            if (message == null) {
                log("processFullUpdateEvent: null message ...");
                SDSharedlet.handleDisconnected();
                return;
            }
            // copy the full update data here except the first byte which is the
            // Channel ID
            message.writeBytes(eventBuf, 1, eventBuf.length - 1);

            // send it to the newly joained user in RFU que ...
            int isCmd = SDNativeRenderer.byteArrToInt(eventBuf, 2);
            // Zero means the update goes to everyone, which also means the same message is
            // broadcast twice, first without the diff property and then with it. Any other value
            // sends it to each queued user in turn; with two users waiting, for example, there are
            // two sendMessage calls before the queue returns null.
            if (isCmd == 0) {
                // send it to all descendents (broadcast)
                publisher.broadcast(message);

            } else {
                // send to each user waiting in the RFU que

                UserID userID = null;
                while ((userID = presentationView.getNextInRFUQue()) != null) {
                    log("sending Full Update to [" + userID.getID()
                                    + "]");

                    GMS_UserDestinationSelector ds = (GMS_UserDestinationSelector) publisher
                            .createDestinationSelector("GMS_UserDestinationSelector");
                    // Breaking here leaves any remaining users in the RFU queue for a later full
                    // update.
                    if (ds == null) {
                        log("cannot get the selector ...");
                        break;
                    }
                    ds.setUserID(userID);
                    // A user whose destination is not found has already been taken off the queue
                    // and is only logged.
                    GMS_Destination dest = stream.findDestination(ds);
                    if (dest != null)
                        publisher.sendMessage(message, dest);
                    else
                        log("processFullUpdateEvent: destination null ...");
                }                
            }
            // mark the message as a full update before it goes to the recorder

            ((GMS_Message) message).setProperty(DIFF_KEY, DIFF_VALUE);
            log("sending it to recorder ...");
            // send it to recorder also
            publisher.broadcast(message);

            // the full update pending flag is released when the full
            // update broadcast is complete.

            fullUpdatePending = false;

        } catch (Exception e) {
            // we might have some problem with the host server ...
            // so disconnect the host sharedlet
            SDSharedlet.handleDisconnected();
            logError("processFullUpdateEvent: Error", e);
        }
    }

    /**
     * Start this thread, if requested start an RFU thread
     * also.
     */
    public void beginThread(boolean bMonitorRFU) {
        // Each call creates a new thread, and the state is set before start so the new loop begins
        // in the active branch.
        thread = new Thread(this);
        state = STATE_ACTIVE;
        thread.start();
        if (bMonitorRFU) {
            rfuThread.beginThread();
        }
    }

    public void suspendThread() {
        // Only sets the flag; run parks at the top of its next turn, after the current
        // waitForEvents call and any event draining have finished.
        state = STATE_SUSPENDED;
    }

    public void resumeThread() {

        // The state is set before notify, so a woken loop that reads it again sees active and does
        // not wait again.
        state = STATE_ACTIVE;
        synchronized (this) {
            notify();
        }
    }

    public void stopThread() {
    	log("stopping the thread ...");
        // feed the 'poison pill'
    	if ( state == STATE_SUSPENDED ) {
	        state = STATE_STOPPED;
            synchronized (this) {
                notify();
            }
        } 
        state = STATE_STOPPED;
        rfuThread.stopThread();
    }
    
    public int getState() {
        return state;
    }

    /**
     * Lets the caller switch the timer on or off at runtime; starting it again replaces the worker
     * instead of adding a second timer.
     */
    void startRFUThread(boolean bStart) {
        // Decide our RFU support at runtime.
        if (bStart) {
            rfuThread.beginThread();
        }
        else {
            rfuThread.stopThread();
        }
    }
       
    // PRIVATE METHODS =========================================================

    /**
     * Called when the thread has been stopped; there is nothing to clean up.
     */
    private void onStop() {
    }

    /**
     * The LayoutService is looked up by name; a failed lookup is logged and no views are
     * deactivated.
     */
    private void deactivateControlView() {

        log("deactivateing the Control View");
        LayoutService ls = null;
        try {
            ls = (LayoutService) ContextManager.getInitialContext().lookup(
                    "services/LayoutService");
        } catch (Exception e) {
            logError("deactivateControlView: Error ", e);
        }

        if (ls != null) {
            ls.deactivateViews("application/x-sharedlet-sd");
        }
    }

    // broadcast non-full update messages
    private void broadcastBytesMessage(byte[] bytes, int offset, int length) {

        // Both a null message and any exception lead to handleDisconnected; unlike
        // processFullUpdateEvent, the exception is not logged here.
        try {
            GMS_BytesMessage message = (GMS_BytesMessage) publisher
                    .createMessage((short) 1, (short) 4);
            if (message == null) {
                log("broadcastBytesMessage: null message ...");
                SDSharedlet.handleDisconnected();
                return;
            }
            message.writeBytes(bytes, offset, length);
            publisher.broadcast(message);
        } catch (Exception e) {
            // we might have some problem with the host server ...
            // so disconnect the host sharedlet
            SDSharedlet.handleDisconnected();
        }
    }
    
    /**
     * Missing sharedlet info throws, while a missing view manager returns false so that getMyView
     * can return null.
     */
    private boolean initServices() throws Exception {
        SharedletManager manager = (SharedletManager) ContextManager
                .getInitialContext().lookup("services/SharedletManager");
        this.sharedletInfo = manager.getInfo("application/x-sharedlet-sd");
        if (sharedletInfo == null) {
            throw new Exception(
                    "### getMyViewInfo: cannot get sharedlet info for [application/x-sharedlet-sd]");
        }
        viewManager = manager.getViewManager();
        if (viewManager == null) {
            return false;
        }
        return true;
    }

    SharedletView getMyView(String viewName) throws Exception {
        // The lookup runs again on every call until both services have been cached.
        if ((sharedletInfo == null || viewManager == null)) {
            if (!initServices()) {
                log("==========>> 1 : " + this.sharedletInfo + ", "
                        + viewManager + "<<======");
                return null;
            }
        }
        Vector infos = sharedletInfo.getViewInfos();
        if (infos == null) {
            throw new Exception(
                    "### getMyView: cannot get views for [application/x-sharedlet-sd]");
        }
        SharedletViewInfo appviewinfo = null;
        // Linear search by view ID; the first match wins, and no match throws below.
        for (Enumeration e = infos.elements(); e.hasMoreElements();) {
            SharedletViewInfo tmp = (SharedletViewInfo) e.nextElement();
            if (tmp.getID().equals(viewName)) {
                appviewinfo = tmp;
                break;
            }
        }
        if (appviewinfo == null) {
            throw new Exception("### getMyView: cannot get view named ["
                    + viewName + "]");
        }
        // The view manager resolves the matching view info to its live view.
        return viewManager.getView(appviewinfo);
    }

    private void logError(String m, Exception e) {
        LogManager.err("SDSharedlet::SDEventListenerThread", m, e);
    }

    void log(String s) {
        LogManager.log("SDSharedlet::SDEventListenerThread", s);
    }

    /**
     * Event logging is disabled.
     */
    void elog(String message) {
    }

    class EventLog {

        private static final String LOG_FILE_PATH = "C:\\Documents and Settings\\sample_user\\Desktop\\SDEventLog.txt";

        private String fileName;

        private File logFile;

        private PrintWriter writer;

        EventLog() {
            this(LOG_FILE_PATH);
        }

        /**
         * Opens the file in append mode and writes a header line; if opening fails the error is
         * logged and writer stays null.
         */
        EventLog(String fileName) {
            this.fileName = fileName;
            logFile = new File(this.fileName);
            try {
                writer = new PrintWriter(new BufferedWriter(new FileWriter(
                        this.fileName, true)));
                writer.write("------------------- Log -----------------\r\n");
            } catch (Exception e) {
                logError("cannot open file for writting [" + logFile
                        + "]", e);
            }
        }

        void log(String s) {
            writer.write(s + "\r\n");
        }

        void closeLog() {
            try {
                // Any exception while closing is ignored.
                writer.close();
            } catch (Exception e) {
            }
        }
    }

}
