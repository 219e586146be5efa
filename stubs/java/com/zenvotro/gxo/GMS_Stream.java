package com.zenvotro.gxo;

import com.zenvotro.concepts.User;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the client's in-process messaging service (gxo): one user's handle on a named stream;
 * all handles on that stream share its subscribers.
 */
public class GMS_Stream {
    private Vector subscribers;
    User user;

    public GMS_Stream(Vector subscribers, User user) {
        this.subscribers = subscribers;
        this.user = user;
    }

    public GMS_StreamPublisher createPublisher() {
        return new GMS_StreamPublisher(this);
    }

    public GMS_StreamSubscriber createSubscriber() {
        GMS_StreamSubscriber subscriber = new GMS_StreamSubscriber(user);
        subscribers.addElement(subscriber);
        return subscriber;
    }

    public GMS_Destination findDestination(GMS_UserDestinationSelector selector) {
        for (Enumeration e = getSubscribers().elements(); e.hasMoreElements();) {
            GMS_StreamSubscriber subscriber = (GMS_StreamSubscriber)e.nextElement();
            if (subscriber.user.getUserID().equals(selector.userID)) {
                return new GMS_Destination(subscriber);
            }
        }
        return null;
    }

    Vector getSubscribers() {
        return (Vector)subscribers.clone();
    }
}
