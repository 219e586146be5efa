package com.zenvotro.gxo;

/**
 * Stand-in for the client's in-process messaging service (gxo): its checked error.
 */
public class GXO_Exception extends Exception {

    public GXO_Exception(String msg) {
        super(msg);
    }
}
