/*
 * Editor for two lists, triggers and parameter sets, each in a NamedElementPanel whose new, edit
 * and delete buttons open editor frames or remove the selected entry. Save All writes a version
 * string, then each list as a count followed by its elements, then a CRC. Open reads that layout
 * back, appending entries and removing them again if anything fails. Write builds a module set
 * from both lists for the trigger chosen in the combo box and the slider value, resolves it and
 * sends it to the attached device. setContext must come before Write, since writeToDevice reads
 * the context without a null check.
 */
package com.jalrebex.eroslink;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.ListModel;

public class AdvancedDesignerPanel extends JPanel {

   private GridBagLayout panelLayout = new GridBagLayout();
   private JSlider valueSlider = new JSlider();
   private JTextField valueField = new JTextField();
   private JButton saveAllButton = new JButton();
   private JButton spareButton = new JButton();
   private JRadioButton scratchPadRadio = new JRadioButton();
   private JComboBox triggerComboBox = new JComboBox();
   private JButton auxButton = new JButton();
   private JButton openButton = new JButton();
   private JRadioButton nonVolatileRadio = new JRadioButton();
   private JTextField nameField = new JTextField();
   private JButton writeButton = new JButton();
   private ButtonGroup storageGroup = new ButtonGroup();
   /**
    * Null until setContext is called; it supplies the shared list models and the device.
    */
   private Context context;
   private JPanel listPanel = new JPanel();
   private GridBagLayout listLayout = new GridBagLayout();
   private NamedElementPanel parameterSetPanel = new NamedElementPanel();
   private NamedElementPanel triggerPanel = new NamedElementPanel();
   private JLabel locationLabel = new JLabel();
   private JLabel valueLabel = new JLabel();

   /**
    * Passed to the write helper in saveAll and to the read helper in openFile; the two uses must
    * stay equal.
    */
   private static final byte SERIALIZE_HELPER_ID = 5;

  public AdvancedDesignerPanel() {
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  void jbInit() throws Exception {
      writeButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            writeToDevice(e);
         }
      });
      writeButton.setText("Write");
      nonVolatileRadio.setText("Non Volatile");
      openButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            openFile(e);
         }
      });
      openButton.setText("Open");
      auxButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            onAuxAction(e);
         }
      });
      scratchPadRadio.setText("Scratch Pad");
      scratchPadRadio.setSelected(true);
      spareButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            onSpareAction(e);
         }
      });
      saveAllButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            saveAll(e);
         }
      });
      saveAllButton.setText("Save All");
      // The slider ranges from 1 to 4, snaps to whole ticks and starts at 1. Its value is passed
      // with the trigger name to moduleSet.add in writeToDevice.
      valueSlider.setSnapToTicks(true);
      valueSlider.setMaximum(4);
      valueSlider.setValue(1);
      valueSlider.setMinimum(1);
      valueSlider.setPaintLabels(true);
      valueSlider.setMajorTickSpacing(1);
      this.setLayout(this.panelLayout);
      this.listPanel.setLayout(this.listLayout);
      this.parameterSetPanel.setTitle("Parameter Sets       ");
      this.parameterSetPanel.setTitle("Parameter Sets       ");
      this.triggerPanel.setTitle("Triggers");
      this.triggerPanel.setTitle("Triggers");
      locationLabel.setText("location");
      valueLabel.setText("value");
      // Row 0 holds the list panel across all five columns and takes all spare height. Row 1 holds
      // the trigger combo box, slider, storage radios and Write button. Row 2 holds Open and Save
      // All under the first two columns.
      this.add(valueSlider, new GridBagConstraints(1, 1, 1, 1, 0.1, 0.0
              ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      this.add(saveAllButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
              ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      this.add(scratchPadRadio, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
              ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      this.add(triggerComboBox, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
              ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      this.add(openButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
              ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      this.add(nonVolatileRadio, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
              , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      this.add(writeButton, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
              ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      this.add(listPanel, new GridBagConstraints(0, 0, 5, 1, 1.0, 1.0
              ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      // Triggers sit in column 0 and parameter sets in column 1, with equal weights so they share
      // the width.
      this.listPanel.add(parameterSetPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
              ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      this.listPanel.add(triggerPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
              ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      // Grouping makes the two radios exclusive; Scratch Pad starts selected, so nonVolatile in
      // writeToDevice is false unless Non Volatile is picked.
      storageGroup.add(scratchPadRadio);
      storageGroup.add(nonVolatileRadio);
      // Each list's new, edit and delete buttons go to the matching handler below.
      triggerPanel.addNewActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            newTrigger(e);
         }
      });
      triggerPanel.addEditActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            editTrigger(e);
         }
      });
      triggerPanel.addDeleteActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            deleteTrigger(e);
         }
      });
      parameterSetPanel.addNewActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            newParameterSet(e);
         }
      });
      parameterSetPanel.addEditActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            editParameterSet(e);
         }
      });
      parameterSetPanel.addDeleteActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            deleteParameterSet(e);
         }
      });
   }

   /**
    * Opens a trigger editor on a new Trigger and gives it both list components, so it can see the
    * parameter sets and the existing triggers. This method itself adds nothing to either list.
    */
   private void newTrigger(ActionEvent e) {
      StimBlockTriggerFrame triggerFrame = new StimBlockTriggerFrame();
      triggerFrame.setParameterSetList(parameterSetPanel.getElementList());
      triggerFrame.setTriggerList(triggerPanel.getElementList());
      triggerFrame.setFromTrigger(new Trigger());
      triggerFrame.pack();
      triggerFrame.setVisible(true);
   }

   /**
    * Does nothing without a selection; otherwise the selected Trigger object itself is handed to
    * the editor frame.
    */
   private void editTrigger(ActionEvent e) {
      Trigger t = (Trigger) triggerPanel.getElementList().getSelectedValue();
      if (t == null) return;
      StimBlockTriggerFrame triggerFrame = new StimBlockTriggerFrame();
      triggerFrame.setParameterSetList(parameterSetPanel.getElementList());
      triggerFrame.setTriggerList(triggerPanel.getElementList());
      triggerFrame.setFromTrigger(t);
      triggerFrame.pack();
      triggerFrame.setVisible(true);
   }

   /**
    * Removes by the selected index from the list's model, which must be a DefaultListModel or the
    * cast fails. With several rows selected, only the first is removed.
    */
   private void deleteTrigger(ActionEvent e) {
      Trigger t = (Trigger) triggerPanel.getElementList().getSelectedValue();
      if (t == null) return;
      DefaultListModel listModel = (DefaultListModel) triggerPanel.getElementList().getModel();
      listModel.removeElementAt(triggerPanel.getElementList().getSelectedIndex());
   }

   /**
    * Same pattern as newTrigger, but for parameter sets; the frame gets only the parameter-set
    * list.
    */
   private void newParameterSet(ActionEvent e) {
      StimBlockFrame stimBlockFrame = new StimBlockFrame();
      stimBlockFrame.setParameterSetList(parameterSetPanel.getElementList());
      stimBlockFrame.setFromParameterSet(new ParameterSet());
      stimBlockFrame.pack();
      stimBlockFrame.setVisible(true);
   }

   /**
    * As editTrigger, for the selected ParameterSet.
    */
   private void editParameterSet(ActionEvent e) {
      ParameterSet p = (ParameterSet) parameterSetPanel.getElementList().getSelectedValue();
      if (p == null) return;
      StimBlockFrame stimBlockFrame = new StimBlockFrame();
      stimBlockFrame.setParameterSetList(parameterSetPanel.getElementList());
      stimBlockFrame.setFromParameterSet(p);
      stimBlockFrame.pack();
      stimBlockFrame.setVisible(true);
   }

   private void deleteParameterSet(ActionEvent e) {
      ParameterSet p = (ParameterSet) parameterSetPanel.getElementList().getSelectedValue();
      if (p == null) return;
      DefaultListModel listModel = (DefaultListModel) parameterSetPanel.getElementList().getModel();
      listModel.removeElementAt(parameterSetPanel.getElementList().getSelectedIndex());
   }

   /**
    * Written first in every saved file; openFile rejects a file whose first string differs.
    */
   private static final String FILE_VERSION = "AdvancedDesignerPanel V1-20011027";

   /**
    * File layout: this version string, the trigger count and triggers, the parameter-set count and
    * parameter sets, then a long CRC from the helper. An existing file is overwritten, and
    * cancelling the chooser writes nothing.
    */
   private void saveAll(ActionEvent e) {
      JFileChooser chooser = new JFileChooser();
      int returnVal = chooser.showDialog(this, "Save");
      if (returnVal == JFileChooser.APPROVE_OPTION) {
         File f = chooser.getSelectedFile();
         FileOutputStream out;
         try {
            // If the file can't be opened for writing, the message is shown and nothing more
            // happens.
            out = new FileOutputStream(f);
         } catch (FileNotFoundException exception) {
            JOptionPane.showMessageDialog(this, exception.getMessage(), "I/O Exception", JOptionPane.ERROR_MESSAGE);
            return;
         }
         ObjectOutputStream objectOutputStream = null;
         try {
            objectOutputStream = new ObjectOutputStream(out);
            SerializeWriteHelper helper = SerializeWriteHelper.getInstance(objectOutputStream, SERIALIZE_HELPER_ID);
            helper.writeStringObject(FILE_VERSION);
            ListModel triggerModel = triggerPanel.getElementList().getModel();
            int nTriggers = triggerModel.getSize();

            // Each count goes before its elements so openFile knows how many objects to read; an
            // empty list writes 0 and no elements.
            helper.writeInt(nTriggers);
            for (int i = 0; i < nTriggers; i++) {
               objectOutputStream.writeObject(triggerModel.getElementAt(i));
            }
            ListModel parameterSetModel = parameterSetPanel.getElementList().getModel();
            int nParameterSets = parameterSetModel.getSize();
            helper.writeInt(nParameterSets);
            for (int i = 0; i < nParameterSets; i++) {
               helper.writeObject(parameterSetModel.getElementAt(i));
            }
            // The CRC is written last, after both lists.
            helper.writeLong(helper.getCrc32());
            objectOutputStream.flush();
         } catch (IOException writeException) {
            JOptionPane.showMessageDialog(this, "An I/O error has occurred. " + (writeException.getMessage() == null ? "" : writeException.getMessage()), "I/O Exception", JOptionPane.ERROR_MESSAGE);
         }
         // Closing the ObjectOutputStream also closes the FileOutputStream it wraps. If the
         // wrapper was never created, or its close fails, the raw stream is closed directly.
         try {
            if (objectOutputStream != null) {
               objectOutputStream.close();
            } else {
               out.close();
            }
         } catch (IOException closeException) {
            try {
               out.close();
            } catch (IOException ignored) {
            }
         }

      }
   }

   /**
    * Loaded entries are appended to the lists already shown rather than replacing them. The sizes
    * taken beforehand let a failed load remove exactly what it added.
    */
   private void openFile(ActionEvent e) {
      JFileChooser chooser = new JFileChooser();
      int returnVal = chooser.showDialog(this, "Open");
      if (returnVal == JFileChooser.APPROVE_OPTION) {
         File f = chooser.getSelectedFile();
         FileInputStream in;
         try {
            in = new FileInputStream(f);
         } catch (FileNotFoundException exception) {
            JOptionPane.showMessageDialog(this, exception.getMessage(), "File not found", JOptionPane.ERROR_MESSAGE);
            return;
         }
         ObjectInputStream objectIn = null;
         try {
            // This constructor reads the serialization stream header, so a file that isn't Java
            // serialized data fails here and is closed before the message is shown.
            objectIn = new ObjectInputStream(in);
         } catch (IOException headerException) {
            try {
               in.close();
            } catch (IOException ignored) {
            }
            JOptionPane.showMessageDialog(this, "File does not appear to contain valid ErosLink data", "Invalid file", JOptionPane.ERROR_MESSAGE);
            return;
         }
         SerializeReadHelper helper = SerializeReadHelper.getInstance(objectIn, SERIALIZE_HELPER_ID);
         DefaultListModel triggersModel = (DefaultListModel) triggerPanel.getElementList().getModel();
         DefaultListModel parameterSetModel = (DefaultListModel) parameterSetPanel.getElementList().getModel();
         // Example: with 3 triggers before, a file that adds 2 and then fails its CRC leaves 5;
         // the rollback removes index 3 until the size is back to 3.
         int triggersBefore = triggersModel.getSize();
         int parameterSetsBefore = parameterSetModel.getSize();
         String failure = null;

         try {
         // Checked before anything is added, so a wrong version leaves the lists unchanged.
         String version = helper.readStringObject();
         if (version.compareTo(FILE_VERSION) != 0)
         throw new IOException("Unrecognized version of "+getClass().getName());

         // Elements are added as they are read, without a type check, so each list grows one entry
         // at a time until the count is reached or reading fails.
         int nTriggers = helper.readInt();
            for (int i = 0; i < nTriggers; i++) {
               triggersModel.addElement(helper.readObject());
            }
            int nParameterSets = helper.readInt();
            for (int i = 0; i < nParameterSets; i++) {
               parameterSetModel.addElement(helper.readObject());
            }

            // The CRC is checked only after both lists are read, so corrupt data is detected after
            // its entries were added; the rollback below removes them.
            if (!helper.isReadAndCheckCrcOk()) {
               throw new IOException("data is corrupted");
         }
         } catch (IOException readException) {
            failure = "An I/O error has occurred. " + (readException.getMessage() == null ? "" : readException.getMessage());
         } catch (ClassNotFoundException classexception) {
            // Raised when the file names a class this program can't load.
            failure = "the file contains data not supported in this version of eroslink";
         }
         if (failure != null) {
            // nothing of a file that fails to load stays in the lists
            while (triggersModel.getSize() > triggersBefore)
               triggersModel.removeElementAt(triggersBefore);
            while (parameterSetModel.getSize() > parameterSetsBefore)
               parameterSetModel.removeElementAt(parameterSetsBefore);
            JOptionPane.showMessageDialog(this, failure, "Invalid file", JOptionPane.ERROR_MESSAGE);
         }
         try {
            // Closing the ObjectInputStream closes the file stream too; the file stream is closed
            // directly only if that fails.
            objectIn.close();
         } catch (IOException closeException) {
            try {
               in.close();
            } catch (IOException ignored) {
            }
         }
      }
   }
   //openFile

   private void writeToDevice(ActionEvent e) {
      // Returns quietly if no trigger is chosen or no device is attached.
      Trigger trigger = (Trigger) triggerComboBox.getSelectedItem();
      if (trigger == null)
         return;
      if (context.getStimBox() == null)
         return;
      boolean nonVolatile = false;
      if (nonVolatileRadio.getModel().isSelected()) {
         nonVolatile = true;
      }
      ListModel triggerModel = triggerPanel.getElementList().getModel();
      ListModel parameterSetModel = parameterSetPanel.getElementList().getModel();
      ET312.ModuleSet moduleSet = null;
      boolean okToContinue = true;
      try {
         // The module set is built from the complete trigger and parameter-set lists, not just the
         // chosen trigger. An EOFException here stops the write without a message.
         moduleSet = context.getStimBox().createModuleSet(nonVolatile, triggerModel, parameterSetModel);
      } catch (EOFException createException) {
         okToContinue = false;
      }
      if (okToContinue) {
         // Each step can return false to stop the chain; later steps run only while okToContinue
         // is still true.
         okToContinue = moduleSet.add(trigger.getName(), valueSlider.getValue());
      }
      try {
         if (okToContinue) {
            // A shortage of device memory during resolve_and_generate is reported and stops the
            // write before send.
            okToContinue = moduleSet.resolve_and_generate();
         }
      } catch (ET312.OutOfDeviceMemory e2) {
         JOptionPane.showMessageDialog(this, new String[]{
                 "There is insufficient memory in your device to perform",
                 "the reqested action. Either reduce the number of routines",
                 "you are trying to write, or perform an erase first."},
                 "Insufficient Memory", JOptionPane.INFORMATION_MESSAGE);
         okToContinue = false;
      }
      // The device is checked again before sending; a ResultWouldBeOutOfRange from send is shown
      // as a lack of free user modes.
      if ((okToContinue) && (context.getStimBox() != null)) {
         try {
            moduleSet.send();
         } catch (ET312.ResultWouldBeOutOfRange e2) {
            JOptionPane.showMessageDialog(this, new String[]{
                    "There are insufficient free user modes in your device to perform",
                    "the reqested action. Either reduce the number of routines",
                    "you are trying to write, or perform an erase first."},
                    "Insufficient Free Modes", JOptionPane.INFORMATION_MESSAGE);
         }
      }

   }

   private void onAuxAction(ActionEvent e) {

   }

   private void onSpareAction(ActionEvent e) {

   }

   /**
    * The combo box and the trigger list both get the context's trigger model, the combo box
    * through a ReferenceComboBoxModel, and the parameter-set list gets the context's parameter-set
    * model. The context must not be null here.
    */
   public void setContext(Context context) {
      this.context = context;
      triggerComboBox.setModel(new ReferenceComboBoxModel(this.context.getTriggerModel()));
      triggerPanel.setElementListModel(this.context.getTriggerModel());
      parameterSetPanel.setElementListModel(this.context.getParameterSetModel());
   }

   public Context getContext() {
      return context;
   }

}
