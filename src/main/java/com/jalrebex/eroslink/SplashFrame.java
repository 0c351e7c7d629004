/*
 * Shows a fixed-size splash window with a banner image above a status line; if the image cannot be
 * loaded, a text banner appears instead. Other code writes to the status line through
 * getStatusBar. materialize builds, centres and shows the window, and dematerialize closes it.
 * Closing the window before dematerialize is called exits the application.
 */
package com.jalrebex.eroslink;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Screen shown up-front
 * 
 */
public class SplashFrame extends JFrame {
    private GridBagLayout layout = new GridBagLayout();
    private JLabel bannerLabel = new JLabel();
    private StatusLabel statusLabel = new StatusLabel();

    public SplashFrame() {
        try {
            initUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * <b>initUi</b>(Initialize the user interface)
     * 
     */
    private void initUi() throws Exception {
        // A failure to load the window icon is ignored, leaving the default icon.
        try {
            setIconImage(Toolkit.getDefaultToolkit().createImage(SplashFrame.class.getResource("et16.gif")));
        } catch (Exception e) {
        }
        // If building the banner icon throws, for instance when the resource lookup returns null,
        // a repeated-name text banner is shown instead.
        try {
            Icon bannerIcon = new ImageIcon(SplashFrame.class.getResource("thick_banner.gif"));
            bannerLabel.setIcon(bannerIcon);
        } catch (Exception e) {
            bannerLabel.setText("ErosLink ErosLink ErosLink ErosLink ErosLink ErosLink ErosLink ErosLink");
        }

        getContentPane().setLayout(layout);

        // Exits the application if the user closes the splash while it is showing; dematerialize
        // changes this before disposing.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setResizable(false);
        statusLabel.setText("...");
        getContentPane().add(bannerLabel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                        ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        getContentPane().add(statusLabel,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                        ,GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    public StatusLabel getStatusBar() {
        return statusLabel;
    }

    /**
     * Creates, centres and shows the splash screen. For example, a 1920x1080 screen with a 600x200
     * frame gives xPos 960-300=660 and yPos 540-100=440.
     */
    public static SplashFrame materialize() {
        SplashFrame answer = new SplashFrame();
        answer.pack();
        Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
        double yPos = screenDimension.getHeight() / 2;
        double xPos = screenDimension.getWidth() / 2;
        // getHeight() / 2 is integer division, so an odd height such as 201 subtracts 100.
        yPos = yPos - (answer.getHeight() / 2);
        xPos = xPos - (answer.getWidth() / 2);
        // The clamps pin an oversized frame to the screen's top-left corner: a 2000-pixel-wide
        // frame on a 1920-pixel screen gives 960 - 1000 = -40, which becomes 0.
        if (yPos < 0) {
            yPos = 0;
        }
        if (xPos < 0) {
            xPos = 0;
        }
        answer.setLocation((int) xPos, (int) yPos);
        answer.setVisible(true);
        return answer;
    }

    /**
     * Switches the close operation away from exiting, then disposes the frame.
     */
    public void dematerialize() {
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        dispose();
    }
}
