package com.jalrebex.eroslink;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * SKELETON: the About box.
 */
public class ErosLinkFrame_AboutBox extends JDialog {
    public ErosLinkFrame_AboutBox(Frame parent) {
        super(parent);
        pack();
    }

    public static ErosLinkFrame_AboutBox materialize(Frame parent, String serial) {
        return null;
    }
}
