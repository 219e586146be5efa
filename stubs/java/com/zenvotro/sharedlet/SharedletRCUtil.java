package com.zenvotro.sharedlet;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Stand-in for the client's sharedlet framework: keeps a sharedlet's capabilities, its moderatable
 * elements and its role table (each role's capabilities, views and moderatable elements), all
 * given as comma-separated lists.
 */
public class SharedletRCUtil {
    private Vector capabilities = new Vector();
    private Hashtable moderatables = new Hashtable();
    private Hashtable roles = new Hashtable();

    public void setCapabilities(String capabilityList) {
        capabilities = split(capabilityList);
    }

    public void setModeratable(String element, String capability) {
        moderatables.put(element, capability);
    }

    public void setRole(String role, String capabilityList, String viewList, String elementList) {
        roles.put(role, new Vector[] {split(capabilityList), split(viewList), split(elementList)});
    }

    public Vector getCapabilities() {
        return capabilities;
    }

    public Vector getRoleCapabilities(String role) {
        Vector[] entry = (Vector[])roles.get(role);
        return entry == null ? new Vector() : (Vector)entry[0].clone();
    }

    public Vector getRoleViews(String role) {
        Vector[] entry = (Vector[])roles.get(role);
        return entry == null ? new Vector() : entry[1];
    }

    private static Vector split(String list) {
        Vector items = new Vector();
        for (StringTokenizer t = new StringTokenizer(list, ","); t.hasMoreTokens();) {
            items.addElement(t.nextToken());
        }
        return items;
    }
}
