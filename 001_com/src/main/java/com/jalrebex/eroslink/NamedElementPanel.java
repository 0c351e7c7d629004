package com.jalrebex.eroslink;

import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListModel;

/**
 * SKELETON: a titled list with New, Edit and Delete.
 */
public class NamedElementPanel extends JPanel {
    private JList elementList = new JList(new DefaultListModel());

    public NamedElementPanel() {
    }

    public void setTitle(String title) {
    }

    public void addNewActionListener(ActionListener l) {
    }

    public void addEditActionListener(ActionListener l) {
    }

    public void addDeleteActionListener(ActionListener l) {
    }

    public JList getElementList() {
        return elementList;
    }

    public void setElementListModel(ListModel model) {
        elementList.setModel(model);
    }
}
