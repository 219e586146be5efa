package com.zenvotro.gxo;

/**
 * Stand-in for the client's in-process messaging service (gxo): a text message.
 */
public class GMS_TextMessage extends GMS_Message {
    private String text;

    GMS_TextMessage() {
        super(1);
    }

    public void setText(String text) {
        this.text = text;
    }
}
