package com.zenvotro.sharedlet.framework;

import com.zenvotro.sharedlet.CapabilitiesManager;
import com.zenvotro.sharedlet.CapabilityListener;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletRCUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the client's capabilities manager: the user's role, and the capabilities that role
 * has in the role table of each registered sharedlet. The client (host side) may change a
 * capability or the role; the listeners of that sharedlet are told.
 */
public class DefaultCapabilitiesManager implements CapabilitiesManager {
    private SharedletManager sharedletManager;
    private String role;
    private Hashtable capabilities = new Hashtable();
    private Vector listeners = new Vector();

    public DefaultCapabilitiesManager(SharedletManager sharedletManager, String role) {
        this.sharedletManager = sharedletManager;
        this.role = role;
    }

    public synchronized boolean isCapable(String mimeType, String capability) {
        return held(mimeType).contains(capability);
    }

    public String getRole(String mimeType) {
        return role;
    }

    public void addCapabilityListener(CapabilityListener listener) {
        listeners.addElement(listener);
    }

    /**
     * The capability's place in the sharedlet's capability list, counted from 1, so every side
     * gets the same number; 0 for a capability that is not in the list.
     */
    public long getAtomicCapabilityNumber(String mimeType, String capability) {
        return rcUtil(mimeType).getCapabilities().indexOf(capability) + 1;
    }

    public void setCapability(String mimeType, String capability, boolean tf) {
        synchronized (this) {
            held(mimeType).removeElement(capability);
            if (tf) {
                held(mimeType).addElement(capability);
            }
        }
        for (Enumeration e = listenersOf(mimeType).elements(); e.hasMoreElements();) {
            ((CapabilityListener)e.nextElement()).capabilityChanged(capability, tf);
        }
    }

    public void setRole(String mimeType, String newRole) {
        synchronized (this) {
            role = newRole;
            capabilities.remove(mimeType);
        }
        for (Enumeration e = listenersOf(mimeType).elements(); e.hasMoreElements();) {
            ((CapabilityListener)e.nextElement()).roleChanged(newRole);
        }
    }

    private Vector held(String mimeType) {
        Vector held = (Vector)capabilities.get(mimeType);
        if (held == null) {
            held = rcUtil(mimeType).getRoleCapabilities(role);
            capabilities.put(mimeType, held);
        }
        return held;
    }

    private SharedletRCUtil rcUtil(String mimeType) {
        return (SharedletRCUtil)sharedletManager.getInfo(mimeType);
    }

    private Vector listenersOf(String mimeType) {
        Vector found = new Vector();
        for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
            CapabilityListener listener = (CapabilityListener)e.nextElement();
            if (listener.getSharedletMIME().equals(mimeType)) {
                found.addElement(listener);
            }
        }
        return found;
    }
}
