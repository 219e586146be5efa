package com.zenvotro.gxo;

import com.zenvotro.concepts.User;

/**
 * Stand-in for the client's in-process messaging service (gxo): receives a stream's messages for the
 * user that made it.
 */
public class GMS_StreamSubscriber {
    User user;
    private GMS_MessageListener listener;

    GMS_StreamSubscriber(User user) {
        this.user = user;
    }

    public void setMessageListener(GMS_MessageListener listener) {
        this.listener = listener;
    }

    void deliver(GMS_Message message) {
        if (listener != null) {
            listener.onMessage(message);
        }
    }
}
