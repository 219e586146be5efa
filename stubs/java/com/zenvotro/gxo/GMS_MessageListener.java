package com.zenvotro.gxo;

/**
 * Stand-in for the client's in-process messaging service (gxo): what a subscriber hands messages to.
 */
public interface GMS_MessageListener {

    void onMessage(GMS_Message message);

    void onRequest(GMS_Message message, GMS_MessageReplyer replyer);
}
