/*
 * Runs one client as a participant beside a peer acting as presenter, and checks the request, byte
 * and role messages between them.
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.sharedlet.framework.DefaultCapabilitiesManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class SDPresentationViewParticipantTest {
    private static TestClient.Peer presenter;

    @BeforeClass
    public static void startClient() throws Exception {
        // The presenter is on the stream before the client starts, so it sees the request sent on
        // activation.
        presenter = new TestClient.Peer("presenter");
        TestClient.activateViews(TestClient.start("Participant"));
    }

    @Test
    public void activationAsksThePresenterForAFullUpdate() {
        assertTrue(presenter.received.contains("object <RUF> Participant"));
    }

    @Test
    public void aBytesMessageReachesTheNativeSide() {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard output is captured only around the send and put back in finally. The log is
        // read without waiting, so delivery must finish within the send.
        System.setOut(new PrintStream(log, true));
        try {
            presenter.sendBytes(7);
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString().contains("[sd<native>] PostEvent: 7 bytes"));
    }

    @Test
    public void gainingPresentationMakesThePresentationViewPresenter() throws Exception {
        DefaultCapabilitiesManager capabilities = (DefaultCapabilitiesManager)TestClient.service("CapabilitiesManager");
        capabilities.setCapability(TestClient.MIME, SDSharedletInfo.CAP_PRESENTATION, true);
        presenter.requestFullUpdate();
        TestClient.waitFor("the new presenter answers the request", () -> presenter.received.contains("bytes 2 102"));
        capabilities.setCapability(TestClient.MIME, SDSharedletInfo.CAP_PRESENTATION, false);
    }
}
