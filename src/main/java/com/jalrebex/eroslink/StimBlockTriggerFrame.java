/*
 * Hosts a StimBlockTriggerPanel in a frame and, when the panel's OK action fires, stores the
 * edited trigger in the list given through setTriggerList. A trigger with the same name is updated
 * in place; otherwise a new one is appended. setTriggerList and setParameterSetList also pass
 * their lists' models to the panel's combos, so they need to be called before the user edits.
 */
package com.jalrebex.eroslink;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;

public class StimBlockTriggerFrame extends JFrame {
  private StimBlockTriggerPanel stimBlockTriggerPanel = new
      StimBlockTriggerPanel();
  private JList triggerList;
  private JList parameterSetList;
  private BorderLayout borderLayout = new BorderLayout();
  public StimBlockTriggerFrame() {
    try {
      initComponents();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void initComponents() throws Exception {
    try {
      setIconImage(Toolkit.getDefaultToolkit().createImage(
        (ErosLinkFrame.class.getResource("et16.gif"))));
    }
    catch (Exception e) {
      // the icon is optional
    }
    this.getContentPane().setLayout(borderLayout);
    this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    this.setTitle("Define / Edit Triggers");
    this.getContentPane().add(stimBlockTriggerPanel, BorderLayout.CENTER);
    stimBlockTriggerPanel.addOkActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        StimBlockTriggerFrame.this.onOkAction(e);
      }
    });
  }

  /**
   * Does nothing until setTriggerList has been called, and the list's model must be a
   * DefaultListModel. Names are matched exactly. Example: with list [A, B], panel name B updates B
   * in place, while name C appends a new trigger C.
   */
  private void onOkAction(ActionEvent e) {
    if (triggerList != null) {
      DefaultListModel listModel = (DefaultListModel) triggerList.getModel();
      int foundIndex = -1;
      Trigger foundTrigger = null;
      for (int i = 0; i < listModel.size(); ++i) {
        foundTrigger = (Trigger) listModel.get(i);
        if (foundTrigger.getName().compareTo(stimBlockTriggerPanel.
                                             getTriggerName()) == 0) {
          foundIndex = i;
          break;
        }
      }
      if (foundIndex >= 0) {
        foundTrigger.set(stimBlockTriggerPanel);
      }
      else {
        listModel.addElement(new Trigger(stimBlockTriggerPanel));
      }
    }
  }

  public void setTriggerList(JList list) {
    triggerList = list;
    stimBlockTriggerPanel.setTriggerModel(list.getModel());
  }

  public void setParameterSetList(JList list) {
    parameterSetList = list;
    stimBlockTriggerPanel.setParameterSetModel(list.getModel());
  }

  public void setFromTrigger(Trigger t) {
    stimBlockTriggerPanel.setFromTrigger(t);
  }
}
