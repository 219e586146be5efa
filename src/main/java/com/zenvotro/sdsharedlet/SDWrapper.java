/*
 * Java side of the native sd library: a static initializer loads the library when the class is
 * first initialized, and the rest is mostly native method declarations. updateApplication hands an
 * id, name and command to a control view, and SDSharedlet drives sharing through ClickToShare with
 * the CTS modes.
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.util.misc.LogManager;

class SDWrapper {

    // ClickToShare Modes
    final static int CTS_DEFAULT = 0;
    /**
     * SDSharedlet passes CTS_SHARE for a newly launched window and CTS_ACTIVATE for a URL already
     * shared in a known window.
     */
    final static int CTS_SHARE = 1;
    final static int CTS_UNSHARE = 2;
    final static int CTS_ACTIVATE = 3;

    final static int COMMAND_APP_SHARED = 0x00000000;
    final static int COMMAND_APP_ACTIVATED = 0x00000001;
    final static int COMMAND_APP_UNSHARED = 0x00000002;
    final static int COMMAND_APP_CLOSED = 0x00000004;
    final static int COMMAND_APP_SHARECANCELED = 0x00000005;

    static {
    	loadNativeLibrary();
    }

	private static void loadNativeLibrary() {
		// The first name includes a directory; if the plain-name fallback also fails, the
		// UnsatisfiedLinkError escapes the static initializer and SDWrapper cannot be initialized.
		try {
			System.loadLibrary("zenvotro/bin/sd");
		} catch (UnsatisfiedLinkError e) {
			// Linux refuses a directory in a library name: load sd from java.library.path.
			System.loadLibrary("sd");
		}
	}
	
	/**
	 * Set only by the one-argument constructor, and updateApplication forwards to it.
	 */
	private SDControlView controlView; 

	public void updateApplication(int id, String name, int command)  {
		
		controlView.updateApplication(id, name, command);
		
	}

	public SDWrapper() {
		
	}
	
    public SDWrapper(SDControlView controlview) {
    	this.controlView = controlview;	
    }
	
    /**
     * Logs under the sd<native> source tag, apart from the SDSharedlet::SDWrapper tag used by
     * logInfo and logError.
     */
    void logC(String msg) {
        LogManager.log("sd<native>", msg);
    }

    private void logError(String msg, Exception e) {
        LogManager.err("SDSharedlet::SDWrapper", msg, e);
    }


    private void logInfo(String msg) {
        LogManager.log("SDSharedlet::SDWrapper", msg);
    }

    public native boolean init();

    public native boolean release();

    public native boolean listen(long uhParent);

    public native boolean setRole(int isHost);

    public native boolean connect(long uhServer);

    public native boolean SetPosition(int x, int y,
                                      int width, int height,
                                      boolean bVisible);

    public native boolean waitForEvents(int timeout);

    public native byte[] getQueuedEvent();

    public native boolean PostEvent(byte data[]);

    public native boolean RequestFullUpdate(int reqType);

    public native boolean EnableInputControl(boolean enable, long token);

    public native boolean ClickToShare(int reqWnd, int nMode);

    public native boolean pauseCapture(boolean bPause);

    public native boolean hilight();

    public native boolean mark();

    public native boolean clearAnnotations();

    public native boolean enableAnnotation(boolean enable);

    public native boolean setParent(String parent);

    public native boolean dummy();

}
