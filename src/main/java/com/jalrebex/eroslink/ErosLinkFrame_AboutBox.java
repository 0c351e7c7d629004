package com.jalrebex.eroslink;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The About box: program name and versions, and, when opened through materialize, the device ID.
 * OK closes it.
 */
public class ErosLinkFrame_AboutBox extends JDialog {
    /**
     * The About menu uses this form, so no device line is shown.
     */
    public ErosLinkFrame_AboutBox(Frame parent) {
        this(parent, null);
    }

    /** deviceLine is left out when null. */
    private ErosLinkFrame_AboutBox(Frame parent, String deviceLine) {
        super(parent, "About");
        // Zero rows and one column: one row per label, however many are added.
        JPanel text = new JPanel(new GridLayout(0, 1));
        text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        text.add(new JLabel(RuntimeVersion.getNameAndSimpleVersion()));
        text.add(new JLabel("Version " + RuntimeVersion.getVersion()));
        text.add(new JLabel("Application version " + ApplicationVersion.getVersion()));
        if (deviceLine != null) {
            text.add(new JLabel(deviceLine));
        }
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(okButton);
        getContentPane().add(text, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /**
     * Shows a non-modal About box with the device ID, "not connected" when serial is null, and
     * returns at once.
     */
    public static ErosLinkFrame_AboutBox materialize(Frame parent, String serial) {
        // The dialog is not modal, so the caller goes on at once while it is open.
        ErosLinkFrame_AboutBox box = new ErosLinkFrame_AboutBox(parent,
                "Device ID: " + (serial == null ? "not connected" : serial));
        // With a null parent the box is centred on the screen.
        box.setLocationRelativeTo(parent);
        box.setVisible(true);
        return box;
    }
}
