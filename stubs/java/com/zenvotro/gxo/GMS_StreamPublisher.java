package com.zenvotro.gxo;

import java.util.Enumeration;

/**
 * Stand-in for the client's in-process messaging service (gxo): sends a stream's messages for the
 * user that made it, to the other users' subscribers.
 */
public class GMS_StreamPublisher {
    private GMS_Stream stream;

    GMS_StreamPublisher(GMS_Stream stream) {
        this.stream = stream;
    }

    public GMS_Message createMessage(short priority, short bodyType) {
        switch (bodyType) {
        case 1:
            return new GMS_TextMessage();
        case 3:
            return new GMS_ObjectMessage();
        case 4:
            return new GMS_BytesMessage();
        default:
            return null;
        }
    }

    public void broadcast(GMS_Message message) {
        for (Enumeration e = stream.getSubscribers().elements(); e.hasMoreElements();) {
            GMS_StreamSubscriber subscriber = (GMS_StreamSubscriber)e.nextElement();
            if (!subscriber.user.getUserID().equals(stream.user.getUserID())) {
                subscriber.deliver(message);
            }
        }
    }

    public Object createDestinationSelector(String type) {
        return "GMS_UserDestinationSelector".equals(type) ? new GMS_UserDestinationSelector() : null;
    }

    public void sendMessage(GMS_Message message, GMS_Destination destination) {
        destination.subscriber.deliver(message);
    }
}
