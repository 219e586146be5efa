package com.zenvotro.gxo;

import java.io.Serializable;

/**
 * Stand-in for the client's in-process messaging service (gxo): a message carrying one object.
 */
public class GMS_ObjectMessage extends GMS_Message {
    private Serializable object;

    GMS_ObjectMessage() {
        super(3);
    }

    public void setObject(Serializable object) {
        this.object = object;
    }

    public Serializable getObject() throws GXO_Exception {
        return object;
    }
}
