/*
 * Two peers join a host client and one asks for a full update. The full update must reach only
 * that peer, while the diff copy reaches both.
 */
package com.zenvotro.sdsharedlet;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SDPresentationViewTest {

    @Test
    public void aFullUpdateRequestIsAnsweredToThatUserOnlyAndItsDiffCopyToEveryone() throws Exception {
        TestClient.Peer pat = new TestClient.Peer("pat");
        TestClient.Peer quinn = new TestClient.Peer("quinn");
        TestClient.activateViews(TestClient.start("Host"));

        pat.requestFullUpdate();
        TestClient.waitFor("the diff copy reaches everyone",
                () -> pat.received.contains("bytes 2 102 diff") && quinn.received.contains("bytes 2 102 diff"));
        assertTrue(pat.received.contains("bytes 2 102"));
        // Vector.contains compares whole strings, so the diff entry quinn holds does not match
        // here.
        assertFalse(quinn.received.contains("bytes 2 102"));
    }
}
