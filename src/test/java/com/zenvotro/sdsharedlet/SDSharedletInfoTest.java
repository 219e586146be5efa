/*
 * Checks the three capabilities granted by role, and the document types read from the
 * zenvotro.filetypes system property.
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.sharedlet.framework.DefaultCapabilitiesManager;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class SDSharedletInfoTest {
    private static final String[] CAPABILITIES = {
        SDSharedletInfo.CAP_INPUTCONTROL, SDSharedletInfo.CAP_ANNOTATION, SDSharedletInfo.CAP_PRESENTATION};

    private static void assertCapable(DefaultCapabilitiesManager manager, boolean expected) {
        for (int i = 0; i < CAPABILITIES.length; i++) {
            // The capability name is the assertion message, so a failure tells which of the three
            // was wrong.
            assertEquals(CAPABILITIES[i], expected, manager.isCapable(TestClient.MIME, CAPABILITIES[i]));
        }
    }

    @Test
    public void theHostHasEveryCapabilityAndAParticipantNone() throws Exception {
        TestClient.start("Host");
        DefaultCapabilitiesManager manager = (DefaultCapabilitiesManager)TestClient.service("CapabilitiesManager");
        assertCapable(manager, true);
        manager.setRole(TestClient.MIME, SDSharedletInfo.ROLE_PARTICIPANT);
        assertCapable(manager, false);
    }

    @Test
    public void theSupportedDocumentTypesAreSplitFromTheNativeList() {
        // Each type starts with a dot: ".doc.ppt" gives doc and ppt, and an empty value gives an
        // empty array.
        System.setProperty("zenvotro.filetypes", ".doc.ppt");
        assertArrayEquals(new String[] {"doc", "ppt"}, new SDSharedletInfo().getSupportedDocumentTypes());
        System.setProperty("zenvotro.filetypes", "");
        assertEquals(0, new SDSharedletInfo().getSupportedDocumentTypes().length);
        // The property is cleared so other tests see it unset.
        System.clearProperty("zenvotro.filetypes");
    }
}
