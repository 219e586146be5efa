/*
 * Opens a document from a file URL by launching it in its native application and sharing the new
 * window through SDWrapper's ClickToShare. loadDocument first activates the sharedlet's views
 * through the LayoutService and fetches the "Shared Display" control view. It then turns the URL
 * into a local path, reads the target out of .url files, and either re-activates a window already
 * holding the same URL or launches and shares a new one. urlsByHandle records which window handle
 * holds which URL. Sharedlet and view metadata are looked up lazily from the naming context and
 * cached in fields.
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.DefaultSharedletImpl;
import com.zenvotro.sharedlet.LayoutService;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewInfo;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.util.misc.LogManager;
import com.zenvotro.util.nativeutils.NativeUtilsWrapper;
import com.zenvotro.util.ui.ZenvotroMessageDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;

public class SDSharedlet extends DefaultSharedletImpl {
    /**
     * Maps an Integer window handle to the URL string shared in that window, so a repeated load
     * can reuse the window instead of launching the document again.
     */
    private Hashtable urlsByHandle = new Hashtable();
    private SDWrapper sdWrapper;
    /**
     * Static, so it is shared by all instances, yet each new SDSharedlet resets it to false.
     */
    private static boolean disconnectNotified;
    private SDControlView controlView;
    private NativeUtilsWrapper nativeUtils;
    
    private SharedletInfo sharedletInfo;
    private SharedletViewManager viewManager;
    private LayoutService layoutService;

    public SDSharedlet() {
        super(SDSharedletInfo.g_sharedletMIME);
        logInfo("Creating SDSharedlet ...");

        nativeUtils = new NativeUtilsWrapper();
        
        sdWrapper = new SDWrapper();

        disconnectNotified = false;
    }

    public void loadDocument(URL url) {

        logInfo("loadDocument: called with [" + url + "]");

		// Failures here are only logged, so the document is still opened when the views or the
		// control view could not be obtained.
		try {
			loadSDSharedletViews();
			loadControlView();
		} catch(Exception e) {
			logError("Error while loading SDSharedlet views", e);
		}
		
		String filePath = getFilePath(url);
		// getFilePath has already logged and shown an error for a non-file URL.
		if(filePath == null) return;
		
		File file = new File(filePath);
		if(!file.exists()) {
			logError("loadDocument: file doesn't exists [" 
					+ filePath + "]", new Exception());
			errMsg("File doesn't exist ...");
			return;
		}
		
		boolean isredirect = false;
		String urlstr = null;
		
		// For a .url file the target is read only for logging; the .url file itself is what gets
		// launched, and the duplicate check and table update below are skipped.
		if(filePath.endsWith(".url")) {
			urlstr = getActualURL(file);
			isredirect = true;
		} else
			urlstr = url.toString();
		
        logInfo("loadDocument: loading [" + urlstr + "]");
		
		if(!isredirect) {

			// First search the table to see if the document is already loaded
			for (Enumeration li = urlsByHandle.keys(); li.hasMoreElements();) {
				Integer key = (Integer) li.nextElement();
				String val = (String) urlsByHandle.get(key);
				logInfo("Key [" + key + "] Val [" + val + "]" );
				if (val.equals(urlstr)) {
				    logInfo("loadDocument: document already loaded : [" + urlstr + "]");
				    sdWrapper.ClickToShare(key.intValue(),
				                        SDWrapper.CTS_ACTIVATE);
				    return;
				}
			}
		}

        logInfo("loadDocument: calling launch with : " + filePath);
        int iHandle = nativeUtils.launch(filePath);
        // launch gives 0 when no new window handle was obtained and a negative value when no
        // application handles the file; only a positive handle goes on to sharing.
        if (iHandle == 0) {
            logInfo("##########################################");
            logInfo("loadDocument: Could not get new window handle ...");
            logInfo("##########################################");
            return;
        } else if (iHandle < 0) {
            logError("loadDocument: cannot launch the file", new Exception());
            errMsg("Cannot launch the file ...\nNo supported application " +
                    "for this file found ...");
            return;
        }

        logInfo("loadDocument: launch successful : window handle [" + iHandle + "]");
        boolean bRet = sdWrapper.ClickToShare(iHandle, SDWrapper.CTS_SHARE);
        // Only a successful share is recorded, so a failed share leaves nothing for the next load
        // to match.
        if (bRet) {
        	// don't save the .url files
        	if(!isredirect)
        		urlsByHandle.put(new Integer(iHandle), urlstr);
        } else {
            logInfo("loadDocument: could not share the new doc ...");
        }

    }

	/**
	 * Reads the file as Properties and returns the value of the first key equal to URL, ignoring
	 * case; a line url=X yields X. Returns an empty string when no such key exists or reading
	 * fails.
	 */
	String getActualURL(File file)  {
		Properties urlfile = new Properties();
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			urlfile.load(in);
			
			for(Enumeration e = urlfile.propertyNames(); 
					e.hasMoreElements();) {
				String key = (String)e.nextElement();
				if(key.equalsIgnoreCase("URL")) {
					return urlfile.getProperty(key);
				}
					
			}
		} catch (IOException e) {
			logError("getActualURL: Error", e);
			return "";
		} finally {
			try {
				if(in != null) in.close();
			} catch(Exception e) {
				logError("Cannot close file : " + file, e);
			}
		}
		
		return "";
	}
    
    /**
     * Once an entry is dropped, the next loadDocument for that URL launches and shares a new
     * window instead of activating the old handle.
     */
    void removeURL(Integer hwnd) {
    	urlsByHandle.remove(hwnd);
    }
    
    /**
     * Caches the service in layoutService on success; any lookup exception is swallowed and
     * reported as false.
     */
    private boolean lookupLayoutService() {
    	try {
			layoutService = (LayoutService)ContextManager.getInitialContext().
					lookup("services/LayoutService");
			return true;
		} catch (Exception e) {
			return false;
		}
    }
    
	void loadSDSharedletViews() throws Exception {
		// The lookup is tried only while no service is cached, so a found service is reused on
		// every later load.
		if(layoutService == null && !lookupLayoutService()) {
			logInfo("################################");
			logInfo("loadSDSharedletViews: Could not get the LayoutService ...");
			logInfo("################################");
		} else {
			logInfo(">>>>>>>>>>>> activating Sharedlet views <<<<<<<<<<<<<");
			layoutService.activateViews(SDSharedletInfo.g_sharedletMIME);
		}
	}
    
	private void loadControlView() throws Exception {
		// The name must equal a view info ID registered by SDSharedletInfo; getMyView throws when
		// none matches and returns null when the view manager is unavailable.
		controlView = (SDControlView)getMyView("Shared Display");
	}

	private String getFilePath(URL url) {
        String protocol = url.getProtocol();
        String path = url.getFile().replace('/', (System.getProperty("file.separator")).charAt(0));
        if (protocol.equalsIgnoreCase("file")) {
            // The path is percent-decoded, a '+' in it stays a plus, and a path that is not
            // percent-encoded (a bare '%') is kept as it is.
            try {
                path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {}
            String host = url.getHost();
            if (host.equals(""))
                return path;
            else
                return host.charAt(0) + ":" + path;
        } else {
            logError("getActualFile: not a file url ...", new Exception());
            errMsg("Cannot open the URL :" + url.toString());
            return null;
        }
	}
	
	/**
	 * A missing sharedlet info throws, while a missing view manager returns false; the info field
	 * is set even in that case.
	 */
	private boolean loadSharedletInfo() throws Exception {
		SharedletManager shm = 
				(SharedletManager) ContextManager.getInitialContext().lookup("services/SharedletManager");
			
		sharedletInfo = shm.getInfo(SDSharedletInfo.g_sharedletMIME);
		if (sharedletInfo == null) {
			throw new Exception("### getMyViewInfo: cannot get sharedlet info for [" + 
					SDSharedletInfo.g_sharedletMIME + "]");
		}
		
		viewManager = shm.getViewManager();
		if(viewManager != null)
			return true;
		else
			return false;
	}
	
	/**
	 * The cached info is reloaded while either field is null. The method then scans the view infos
	 * for an ID equal to viewName and asks the view manager for that view.
	 */
	SharedletView getMyView(String viewName) throws Exception {
		if(sharedletInfo == null || viewManager == null) {
			if(!loadSharedletInfo()) {	
				logInfo("==========>> 1 : " + sharedletInfo + ", " + 
								viewManager + "<<======");
				return null;
			}
		} 
		
		Vector viewInfos = sharedletInfo.getViewInfos();
		if (viewInfos == null) {
			throw new Exception("### getMyView: cannot get views for [" +
					SDSharedletInfo.g_sharedletMIME + "]");
		}
			
		SharedletViewInfo viewInfo = null;
		for (Enumeration sv = viewInfos.elements(); sv.hasMoreElements();) {
			SharedletViewInfo svi = (SharedletViewInfo) sv.nextElement();
			if (svi.getID().equals(viewName)) {
				viewInfo = svi;
				break;
			}
		}
			
		if (viewInfo == null) {
			throw new Exception("### getMyView: cannot get view named [" +
						viewName + "]");
			
		}
		return viewManager.getView(viewInfo);
	}
	
    public static void main(String[] args) throws Exception {
        SDSharedlet sdsl = new SDSharedlet();
        String file1 = "file://C:/jdoe/tmp/a.url";
        String file2 = "file://C:/jdoe/tmp/b.url";
        try {
            // Calling loadDocument with file1
	        sdsl.loadDocument(new URL(file1));
	        // After sometime - we have called LoadDocument for file2
	        Thread.sleep(5 * 1000);
	        logInfo("------------------ Now loading File 2 ---------------");
	        sdsl.loadDocument(new URL(file2));
        } catch (Exception e) {}
    }

    // ---- Utility Methods ----

    static void handleDisconnected() {
        // Because of the flag, repeated disconnects show a single dialog until a new SDSharedlet
        // resets it.
        if (!disconnectNotified) {
            disconnectNotified = true;
            errMsg("The connection with the Server is lost" +
                    "\nPlease restart the Application and Try again ...");
        }
    }

    static void errMsg(Object o) {
        new ZenvotroMessageDialog(null, o.toString(), "Error", JOptionPane.ERROR_MESSAGE).show();
    }

    private void logError(String msg, Exception e) {
        LogManager.err("SDSharedlet::SDSharedlet", msg, e);
    }


    private static void logInfo(String msg) {
        LogManager.log("SDSharedlet::SDSharedlet", msg);
    }

}
