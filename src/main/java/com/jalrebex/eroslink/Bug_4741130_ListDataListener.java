package com.jalrebex.eroslink;

import javax.swing.JComboBox;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Resets the combo box selection when its selected item is removed from the model.
 */
public class Bug_4741130_ListDataListener implements ListDataListener {
   // Don't allow handling of unrelated JComboBox models.
   private final JComboBox comboBox;

   public Bug_4741130_ListDataListener(JComboBox cbox) {
      comboBox = cbox;
   }

   public void contentsChanged(ListDataEvent e) {
   }

   public void intervalAdded(ListDataEvent e) {
   }

   public void intervalRemoved(ListDataEvent e) {
      Object selectedValue = comboBox.getSelectedItem();
      ListModel lm = comboBox.getModel();
      // Events from any other model are ignored.
      if (e.getSource() != lm) {
         return; // not our model
      }
      if (lm != null) {
         // Identity (==) is compared, not equals().
         for (int i = 0; i < lm.getSize(); i++)
            if (lm.getElementAt(i) == selectedValue) {
               return; // Ok still there
            }
         // The selected item is gone, so select the first entry, or clear the selection if the
         // model is empty.
         if (lm.getSize() < 1) {
            comboBox.setSelectedItem(null);
         } else {
            comboBox.setSelectedIndex(0);
         }
      }
   }
}
