package com.zenvotro.sdsharedlet;

import java.awt.Component;

import javax.swing.JFrame;

import org.junit.Test;

/**
 * With no client started the presentation view cannot look its control view up, so it has no
 * wrapper for the native side.
 */
public class SDPresentationViewWithoutControlViewTest {

    @Test
    public void itActivatesAndItsRendererGoesIntoAFrame() throws Exception {
        // Passes if activating and adding the renderer without a wrapper throw nothing.
        SDPresentationView view = new SDPresentationView();
        view.activate();
        JFrame frame = new JFrame("no control view");
        frame.setVisible(true);
        frame.getContentPane().add((Component)view.getRenderer(SDPresentationView.JAVA_RENDERER_MIME).getRendering());
        frame.validate();
        frame.dispose();
    }
}
