package com.zenvotro.gxo;

/**
 * Stand-in for the client's in-process messaging service (gxo): one user's subscriber as a target.
 */
public class GMS_Destination {
    GMS_StreamSubscriber subscriber;

    GMS_Destination(GMS_StreamSubscriber subscriber) {
        this.subscriber = subscriber;
    }
}
