/*
 * Checks that the native renderer's window follows the Swing component it sits in. Its location
 * must track its parent's screen position as the frame moves, and window events must reach its
 * component listeners. Adding and removing it must leave no listeners on ancestors. The host frame
 * is moved to a known spot before the views are activated, and one renderer is shared by every
 * test.
 */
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
import javax.swing.JPanel;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SDNativeRendererTest {
    private static JFrame frame;
    private static SDControlView controlView;
    private static SDNativeRenderer renderer;

    @BeforeClass
    public static void startClient() throws Exception {
        SDSharedlet sharedlet = TestClient.start("Host");
        // The first JFrame among the open frames is taken as the host's. Waiting for the event
        // queue to settle lets the move below act on a shown frame.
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
        // The parent sits inside the frame's border, so its x is at least the frame's: at 200 with
        // an 8 pixel border it would be 208.
        TestClient.waitFor("moved with the frame", () -> parent.getLocationOnScreen().x >= 200
                && renderer.getLocation().equals(parent.getLocationOnScreen()));
    }

    @Test
    public void aSetPositionReachesTheRenderersComponentListeners() throws Exception {
        Vector moves = new Vector();
        renderer.addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent e) {
                // A copy of the location is stored so each noted point keeps the value it had at
                // that move.
                moves.add(new Point(renderer.getLocation()));
            }
        });
        // Width and height are -1 here; the test only looks for the move to (30, 40).
        controlView.getSDWrapper().SetPosition(30, 40, -1, -1, true);
        TestClient.waitFor("the listener is told the new location", () -> moves.contains(new Point(30, 40)));
        renderer.toFront();
    }

    @Test
    public void aRendererPackedBeforeItsFrameShowsIsPlacedWhenItShows() throws Exception {
        JFrame other = new JFrame("packed first");
        other.setLocation(300, 250);
        other.getContentPane().add(new SDNativeRenderer(controlView.getSDWrapper()));
        other.pack();
        other.setVisible(true);
        try {
            // The shared renderer, not the newly packed one, is expected to move to the new
            // frame's content pane once that frame shows.
            TestClient.waitFor("placed at its parent once shown",
                    () -> renderer.getLocation().equals(other.getContentPane().getLocationOnScreen()));
        } finally {
            new Robot().waitForIdle();
            other.dispose();
            renderer.toFront();
        }
    }

    @Test
    public void removingTheRendererTakesItsListenerOffEveryAncestor() throws Exception {
        JFrame other = new JFrame("add and remove");
        other.setVisible(true);
        new Robot().waitForIdle();
        JPanel panel = new JPanel();
        other.getContentPane().add(panel);
        int listeners = other.getComponentListeners().length;
        SDNativeRenderer added = new SDNativeRenderer(controlView.getSDWrapper());
        panel.add(added);
        panel.remove(added);
        // Removal must take off every listener the renderer put on the frame and on the content
        // pane.
        assertEquals(listeners, other.getComponentListeners().length);
        assertEquals(0, other.getContentPane().getComponentListeners().length);
        other.dispose();
        renderer.toFront();
    }
}
