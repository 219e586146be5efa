package com.zenvotro.sharedlet;

import com.zenvotro.gxo.GMS_Stream;

import java.util.Hashtable;

/**
 * Stand-in for the client's sharedlet framework: finds and creates message streams by name.
 */
public interface CommunicationService {

    GMS_Stream findStream(String name, Hashtable properties);

    GMS_Stream createStream(String name, Hashtable properties);
}
