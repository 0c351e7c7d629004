/*
 * Wraps a JList in a scroll pane under a titled border, with New, Edit and Delete buttons below,
 * and leaves all behaviour to the caller. The add…ActionListener methods attach handlers to the
 * buttons, and getElementList exposes the list so those handlers can read the selection and the
 * model.
 */
package com.jalrebex.eroslink;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.border.TitledBorder;

/**
 * A titled list with New, Edit and Delete buttons. The list starts with a DefaultListModel, and
 * callers cast its model to that class, so any model given later must be one too.
 */
public class NamedElementPanel extends JPanel {
    /**
     * Starts with an empty title; setTitle changes this border object in place.
     */
    private TitledBorder titledBorder = new TitledBorder("");
    private JList elementList = new JList(new DefaultListModel());
    private JButton newButton = new JButton("New");
    private JButton editButton = new JButton("Edit");
    private JButton deleteButton = new JButton("Delete");

    public NamedElementPanel() {
        setLayout(new BorderLayout());
        setBorder(titledBorder);
        add(new JScrollPane(elementList), BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.add(newButton);
        buttons.add(editButton);
        buttons.add(deleteButton);
        add(buttons, BorderLayout.SOUTH);
    }

    public void setTitle(String title) {
        titledBorder.setTitle(title);
        // Changing the border's title does not redraw the panel by itself, so repaint makes the
        // new title appear.
        repaint();
    }

    public void addNewActionListener(ActionListener l) {
        newButton.addActionListener(l);
    }

    public void addEditActionListener(ActionListener l) {
        editButton.addActionListener(l);
    }

    public void addDeleteActionListener(ActionListener l) {
        deleteButton.addActionListener(l);
    }

    public JList getElementList() {
        return elementList;
    }

    /**
     * JList.setModel also clears the current selection.
     */
    public void setElementListModel(ListModel model) {
        elementList.setModel(model);
    }
}
