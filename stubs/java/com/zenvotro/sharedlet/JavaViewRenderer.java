package com.zenvotro.sharedlet;

import java.awt.Component;

/**
 * Stand-in for the client's sharedlet framework: renders a view by a Swing component of its own.
 */
public class JavaViewRenderer implements SharedletViewRenderer {
    private Component component;

    public JavaViewRenderer(SharedletView view, Component component) {
        this.component = component;
    }

    public Object getRendering() {
        return component;
    }
}
