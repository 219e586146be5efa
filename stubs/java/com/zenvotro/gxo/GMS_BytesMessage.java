package com.zenvotro.gxo;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the client's in-process messaging service (gxo): a message carrying bytes.
 */
public class GMS_BytesMessage extends GMS_Message {
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    GMS_BytesMessage() {
        super(4);
    }

    public void writeBytes(byte[] data, int offset, int length) {
        bytes.write(data, offset, length);
    }

    public byte[] getBytes() throws GXO_Exception {
        return bytes.toByteArray();
    }
}
