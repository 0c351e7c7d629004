/*
 * Window titled Advanced Designer that shows one AdvancedDesignerPanel filling its content area
 * and passes the context on to it through setContext.
 */
package com.jalrebex.eroslink;

import java.awt.BorderLayout;
import java.awt.Toolkit;

import javax.swing.JFrame;

public class AdvancedDesignerFrame extends JFrame {

   private AdvancedDesignerPanel advancedDesignerPanel = new AdvancedDesignerPanel();

   public AdvancedDesignerFrame() {
      try {
         jbInit();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void jbInit() throws Exception {
      this.setTitle("Advanced Designer");
      //icon
      try {
         // The icon is a resource found beside the ErosLinkFrame class, which is loaded and cached
         // on first use; any exception leaves the default icon.
         this.setIconImage(Toolkit.getDefaultToolkit().createImage((erosLinkFrameClass == null
                 ? (erosLinkFrameClass = loadClass("com.jalrebex.eroslink.ErosLinkFrame"))
                 : erosLinkFrameClass).getResource("et16.gif")));
      } catch (Exception exception) {

      }
      getContentPane().add(advancedDesignerPanel, BorderLayout.CENTER);

   }

   void setContext(Context context) {
      advancedDesignerPanel.setContext(context);
   }

static Class erosLinkFrameClass;

/**
 * Rethrows a missing class as an unchecked NoClassDefFoundError.
 */
static Class loadClass(String className) {
  try {
    return Class.forName(className);
  } catch (ClassNotFoundException e) {
    throw new NoClassDefFoundError(e.getMessage());
  }
}
}
