package com.zenvotro.util.ui;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Stand-in for the maker's message dialog: a non-modal dialog with the message and an OK button
 * that closes it.
 */
public class ZenvotroMessageDialog extends JDialog {

    public ZenvotroMessageDialog(Frame owner, String message, String title, int type) {
        super(owner, title, false);
        JOptionPane pane = new JOptionPane(message, type);
        pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                dispose();
            }
        });
        getContentPane().add(pane);
        pack();
        setLocationRelativeTo(owner);
    }
}
