/*
 * Pop-up frame that wraps a StimBlockPanel for defining or editing a named parameter set. The
 * caller supplies the list of parameter sets through setParameterSetList and may preload the panel
 * with setFromParameterSet. The panel's OK action then updates the set with the same name in that
 * list, or appends a new one. Without a list, OK does nothing.
 */
package com.jalrebex.eroslink;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;

/**
 * Pop-up window to define or edit a parameter set
 * 
 */
public class StimBlockFrame extends JFrame {

    private StimBlockPanel stimBlockPanel = new StimBlockPanel();
    private JList parameterSetList;

    public StimBlockFrame() {

        try {
            initUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The OK listener is attached even if initUi threw, since that exception is caught above.
        stimBlockPanel.addOkActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                onOk(e);
            }
        });
    }

    private BorderLayout borderLayout = new BorderLayout();

    private void initUi() throws Exception {
        try {
            setIconImage(Toolkit.getDefaultToolkit().createImage(ErosLinkFrame.class.getResource("et16.gif")));
        } catch (Exception e) {
        }
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setTitle("Define / Edit Parameter Set");
        getContentPane().setLayout( borderLayout);
        getContentPane().add(stimBlockPanel, BorderLayout.CENTER);
    }

    /**
     * The list's model must be a DefaultListModel holding ParameterSet objects, because onOk casts
     * both.
     */
    public void setParameterSetList(JList parameterSetList) {
        this.parameterSetList = parameterSetList;
    }

    public void setFromParameterSet(ParameterSet blockSpecification) {
        stimBlockPanel.setFromParameterSet(blockSpecification);

    }

    /**
     * <b>onOk</b>When the user hits ok, merge the result with the parameter set list
     * 
     * @param e The event
     * 
     */
    private void onOk(ActionEvent e) {
        if (parameterSetList == null) {
            return;
        }

        // Names are compared exactly with compareTo, so "Pulse" and "pulse" count as different
        // sets, and the first match wins.
        DefaultListModel parameterDefinitionListModel = (DefaultListModel)parameterSetList.getModel();
        int matchPos = -1;
        ParameterSet parameterSet = null;
        for (int i = 0; i < parameterDefinitionListModel.size(); i++) {
            parameterSet = (ParameterSet)parameterDefinitionListModel.get(i);
            if (parameterSet.getName().compareTo( stimBlockPanel.getParameterSetName()) == 0) {
                matchPos = i;
                break;
            }
        }
        // On a match, parameterSet still refers to the matched element because the loop broke
        // there, and it is updated in place from the panel. Otherwise, a new set is built from the
        // panel and appended.
        if (matchPos >= 0) {
            // Replace existing
            parameterSet.set( stimBlockPanel);
        } else {
            // Add new
            parameterSet = new ParameterSet(stimBlockPanel);
            parameterDefinitionListModel.addElement(parameterSet);
        }
    }
}
