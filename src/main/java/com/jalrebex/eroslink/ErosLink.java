/*
 * Starts the program: main applies the system look and feel, then the constructor passes 5 and a
 * do-nothing Runnable to NavFrame.materialize.
 */
package com.jalrebex.eroslink;

import javax.swing.UIManager;

public class ErosLink {

    public ErosLink() {
      
        NavFrame.materialize(5, 
                new Runnable() {
                    public void run() {
                    }
                });
    }

    public static void main(String[] args) {

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            // A failure is only printed, so startup goes on with the current look and feel.
            ex.printStackTrace();
        }
        
        new ErosLink();
    }
}
