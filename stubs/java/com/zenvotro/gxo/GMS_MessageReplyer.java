package com.zenvotro.gxo;

/**
 * Stand-in for the client's in-process messaging service (gxo): the reply handle of a request; no
 * request is ever made here.
 */
public interface GMS_MessageReplyer {
}
