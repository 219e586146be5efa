package com.zenvotro.util.ui;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;

/**
 * Stand-in for the maker's tool-tip manager: shows a registered component's tool tip below it once
 * the mouse has rested on it for the initial delay, and hides it when the mouse leaves or presses.
 */
public class ZenvotroToolTipManager extends MouseAdapter implements ActionListener {
    private Timer timer = new Timer(750, this);
    private JComponent component;
    private Popup popup;

    public ZenvotroToolTipManager() {
        timer.setRepeats(false);
    }

    public void setInitialDelay(int ms) {
        timer.setInitialDelay(ms);
    }

    public void registerComponent(JComponent c) {
        c.addMouseListener(this);
    }

    public void mouseEntered(MouseEvent e) {
        component = (JComponent)e.getSource();
        timer.restart();
    }

    public void mouseExited(MouseEvent e) {
        timer.stop();
        if (popup != null) {
            popup.hide();
            popup = null;
        }
    }

    public void mousePressed(MouseEvent e) {
        mouseExited(e);
    }

    public void actionPerformed(ActionEvent e) {
        if (component.getToolTipText() == null || !component.isShowing()) return;
        JToolTip tip = component.createToolTip();
        tip.setTipText(component.getToolTipText());
        Point p = component.getLocationOnScreen();
        popup = PopupFactory.getSharedInstance().getPopup(component, tip, p.x, p.y + component.getHeight());
        popup.show();
    }
}
