package com.zenvotro.sdsharedlet;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.Test;

public class SDNativeRendererTest {
    private static JFrame frame;
    private static SDControlView controlView;
    private static SDNativeRenderer renderer;

    @BeforeClass
    public static void startClient() throws Exception {
        SDSharedlet sharedlet = TestClient.start("Host");
        frame = (JFrame)Arrays.stream(Frame.getFrames()).filter(f -> f instanceof JFrame).findFirst().get();
        new Robot().waitForIdle();
        frame.setLocation(120, 80);
        TestClient.waitFor("the frame has moved", () -> frame.getLocationOnScreen().x == 120);
        controlView = TestClient.activateViews(sharedlet);
        renderer = (SDNativeRenderer)((SDPresentationView)controlView.getPresentationView()).getRenderer("application/java");
    }

    @Test
    public void theNativeWindowIsPlacedAtItsParentAndFollowsTheFrame() throws Exception {
        Container parent = renderer.getParent();
        TestClient.waitFor("placed at its parent", () -> renderer.getLocation().equals(parent.getLocationOnScreen()));
        frame.setLocation(200, 150);
        TestClient.waitFor("moved with the frame", () -> parent.getLocationOnScreen().x >= 200
                && renderer.getLocation().equals(parent.getLocationOnScreen()));
    }

    @Test
    public void aSetPositionReachesTheRenderersComponentListeners() throws Exception {
        Vector moves = new Vector();
        renderer.addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent e) {
                moves.add(new Point(renderer.getLocation()));
            }
        });
        controlView.getSDWrapper().SetPosition(30, 40, -1, -1, true);
        TestClient.waitFor("the listener is told the new location", () -> moves.contains(new Point(30, 40)));
        renderer.toFront();
    }
}
