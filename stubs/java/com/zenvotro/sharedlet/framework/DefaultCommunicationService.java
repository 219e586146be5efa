package com.zenvotro.sharedlet.framework;

import com.zenvotro.concepts.User;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.sharedlet.CommunicationService;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the client's communication service: in-process streams by name, shared by every
 * user in this process; each user's handles publish and subscribe as that user.
 */
public class DefaultCommunicationService implements CommunicationService {
    private static Hashtable streams = new Hashtable();
    private User user;

    public DefaultCommunicationService(User user) {
        this.user = user;
    }

    public GMS_Stream findStream(String name, Hashtable properties) {
        Vector subscribers = (Vector)streams.get(name);
        return subscribers == null ? null : new GMS_Stream(subscribers, user);
    }

    public GMS_Stream createStream(String name, Hashtable properties) {
        Vector subscribers = new Vector();
        streams.put(name, subscribers);
        return new GMS_Stream(subscribers, user);
    }
}
