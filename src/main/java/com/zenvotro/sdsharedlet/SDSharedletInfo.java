/*
 * Describes the sharedlet to the framework: its MIME type, two view infos, one logic info, and the
 * capabilities, moderatable items and roles that the constructor registers through the
 * SharedletRCUtil setters. Supported document types are fetched from the native layer on each
 * call.
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletRCUtil;
import com.zenvotro.util.misc.LogManager;
import com.zenvotro.util.nativeutils.NativeUtilsWrapper;

import java.util.StringTokenizer;
import java.util.Vector;

public class SDSharedletInfo extends SharedletRCUtil implements SharedletInfo {

    /**
     * SDSharedlet uses this key to look up this info and to activate its views.
     */
    public static final String g_sharedletMIME = "application/x-sharedlet-sd";
    
    public static final String CAP_INPUTCONTROL = "1:input_control";
    public static final String CAP_ANNOTATION = "annotation";
    public static final String CAP_PRESENTATION = "1:presentation";

    public static final String ME_INPUTCONTROL = "Input Control";
    public static final String ME_ANNOTATION = "Annotation";
    public static final String ME_PRESENTATION = "Presentation";

    public static final String ROLE_HOST = "Host";
    public static final String ROLE_PARTICIPANT = "Participant";
    
    public static final String REQUEST_FULL_UPDATE = "<RUF>";
    
    private Vector viewInfos = new Vector();
    private Vector logicInfos = new Vector();
    private Vector extraInfos = new Vector();
    private NativeUtilsWrapper nativeUtils;
    
	public SDSharedletInfo() {
		nativeUtils = new NativeUtilsWrapper();
		viewInfos.addElement(new SDControlViewInfo());
		viewInfos.addElement(new SDPresentationViewInfo());
		logicInfos.addElement(new SDSessionLogicInfo());
        // capid reads 1:input_control,annotation,1:presentation; only the Host role gets it, and
        // Participant gets an empty capability list.
        String capid = CAP_INPUTCONTROL + "," +  CAP_ANNOTATION + "," + 
        				CAP_PRESENTATION;
        // Presentation is left out here and is not made moderatable below.
        String mecpabilities = ME_INPUTCONTROL + "," + ME_ANNOTATION;
        // Both roles get the same two views, and Shared Display is also the name that
        // SDSharedlet.loadControlView asks for.
        String viewid = "Shared Display" + "," + 
        					"sd_presentation_view";
        setCapabilities(capid);
        setModeratable(ME_INPUTCONTROL, CAP_INPUTCONTROL);
        setModeratable(ME_ANNOTATION, CAP_ANNOTATION);
        setRole(ROLE_HOST, capid, viewid, mecpabilities);
        setRole(ROLE_PARTICIPANT, "", viewid, mecpabilities);
	}

	public String getDescription() {
        return "Shared Display Sharedlet";
    }

    public String getMIMEType() {
        return g_sharedletMIME;
    }

    public String[] getSupportedDataTypes() {
        return null;      
    }

    public double getVersion() {
        return 1.0d;
    }

    public Vector getLogicInfos() {
        return logicInfos;
    }

    public Vector getViewInfos() {
        return viewInfos;
    }

	public String[] getSupportedDocumentTypes() {
		return splitFileTypes(nativeUtils.getAllSupportedFileTypes());
	}
	
	/**
	 * Splits on dots, and StringTokenizer skips empty pieces, so .doc.ppt gives {doc, ppt} and an
	 * empty string gives an empty array.
	 */
	private String[] splitFileTypes(String typeString) {
		StringTokenizer tokenizer = new StringTokenizer(typeString,".");
		int numOfTokens = tokenizer.countTokens();
		String[] tokens = new String[numOfTokens];
		for(int i =0;i<numOfTokens;i++) {
			tokens[i] = tokenizer.nextToken();
		}
		return tokens;
	}

    private void logError(String msg, Exception e) {
        LogManager.err("SDSharedlet::SDSharedletInfo", msg, e);
    }

    private void logInfo(String msg) {
        LogManager.log("SDSharedlet::SDSharedletInfo", msg);
    }

}
