package com.zenvotro.gxo;

import java.util.Hashtable;

/**
 * Stand-in for the client's in-process messaging service (gxo): a message with its body type (1
 * text, 3 object, 4 bytes) and properties.
 */
public class GMS_Message {
    private short bodyType;
    private Hashtable properties = new Hashtable();

    GMS_Message(int bodyType) {
        this.bodyType = (short)bodyType;
    }

    public short getBodyType() {
        return bodyType;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
