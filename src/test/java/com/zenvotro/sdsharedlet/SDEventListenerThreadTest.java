/*
 * Checks what the presentation view's event listener thread sends to the stream, and how it reacts
 * to window events and to a failing send. It uses one host client and one other user, pat, who
 * records every message. The peer is created before the client starts, and the client and views
 * are shared by all tests.
 */
package com.zenvotro.sdsharedlet;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SDEventListenerThreadTest {
    private static TestClient.Peer pat;
    private static SDSharedlet sharedlet;
    private static SDControlView controlView;
    private static SDPresentationView presentationView;

    @BeforeClass
    public static void startClient() throws Exception {
        pat = new TestClient.Peer("pat");
        sharedlet = TestClient.start("Host");
        controlView = TestClient.activateViews(sharedlet);
        presentationView = (SDPresentationView)controlView.getPresentationView();
    }

    /**
     * The highest id among the shared windows, taken as the most recently shared one.
     */
    private static int lastShared() {
        return Arrays.stream(controlView.getSharedWnds()).max().getAsInt();
    }

    @Test
    public void aScreenUpdateIsBroadcastFromItsSecondByteOn() throws Exception {
        sharedlet.loadDocument(TestClient.document("second.txt", "2"));
        // The update kind and the window id are checked together; the test waits because the
        // thread sends on its own.
        TestClient.waitFor("the screen update reaches pat", () -> pat.received.contains("bytes 1 " + lastShared()));
    }

    @Test
    public void aFullUpdateForEveryoneIsBroadcastWithItsDiffCopy() throws Exception {
        presentationView.getEventListenerThread().requestFullUpdate(101);
        TestClient.waitFor("the full update reaches pat",
                () -> pat.received.contains("bytes 2 0") && pat.received.contains("bytes 2 0 diff"));
    }

    @Test
    public void aWindowEventSetsTheRenderersLocationAndDimension() throws Exception {
        SDNativeRenderer renderer = (SDNativeRenderer)presentationView.getRenderer("application/java");
        // A window event for (10, 20) sized 300 by 200 must show up in both the renderer's
        // location and its dimension.
        controlView.getSDWrapper().SetPosition(10, 20, 300, 200, true);
        TestClient.waitFor("the renderer reports the new edges", () -> renderer.getLocation().equals(new Point(10, 20))
                && renderer.getDimension().equals(new Dimension(300, 200)));
        renderer.toFront();
    }

    @Test
    public void aFailedSendShowsTheDisconnectNoticeOnce() throws Exception {
        SDWrapper wrapper = controlView.getSDWrapper();
        SDNativeRenderer renderer = (SDNativeRenderer)presentationView.getRenderer("application/java");
        pat.failing = true;
        try {
            wrapper.ClickToShare(lastShared(), SDWrapper.CTS_ACTIVATE);
            wrapper.ClickToShare(lastShared(), SDWrapper.CTS_ACTIVATE);
            // a window event queued behind both updates tells when they are sent
            wrapper.SetPosition(-1, -1, 50, 60, true);
            TestClient.waitFor("both updates are sent", () -> renderer.getDimension().width == 50);
        } finally {
            pat.failing = false;
        }
        // Two failed sends must give exactly one notice; closing it also keeps it out of later
        // dialog checks.
        assertEquals(1, TestClient.closeMessageDialogs().size());
    }
}
