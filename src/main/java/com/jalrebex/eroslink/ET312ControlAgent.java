/*
 * Keeps an ET312ControlPanel and an ET312 box in step in both directions. Listeners registered in
 * the constructor send user changes of the channel levels, the MA value and the mode to the box. A
 * daemon thread polls the box, sleeping 75 ms between passes, and posts changed values back to the
 * panel through ErosLinkHelper.swingInvoker. The updatingPanel flag is set around each
 * programmatic panel update so the listeners ignore the events those updates raise, which keeps
 * values from echoing back to the box. requestStop ends the polling loop, after which the thread
 * unregisters the panel listeners.
 */
package com.jalrebex.eroslink;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ET312ControlAgent {
	private PropertyChangeListener chanALevelListener;
	private PropertyChangeListener chanBLevelListener;
	private PropertyChangeListener maListener;
	private PropertyChangeListener modeListener;
	private PropertyChangeListener currentPowerListener;
	private ET312 stimBox;
	private ET312ControlPanel controlPanel;
	/**
	 * Volatile so the polling thread sees the write made by requestStop on another thread.
	 */
	private volatile boolean stopRequested = false;
	private final int POLL_INTERVAL_MS = 75;
	/**
	 * True only while the agent itself writes to the panel; every listener returns early while it
	 * is set.
	 */
	private boolean updatingPanel = false;
	
	public ET312ControlAgent(ET312 stimBox, ET312ControlPanel controlPanel) {
		this.stimBox = stimBox;
		this.controlPanel = controlPanel;

		Thread controlAgentThread 
		= new Thread(new Runnable() {
			public void run() {
				runLoop();
			}
		}, "ET312 Control Agent");

		// A daemon thread does not keep the JVM alive if requestStop is never called.
		controlAgentThread.setDaemon(true);

		// Listeners are attached before polling starts, so user changes are forwarded from the
		// first poll on.
		addListeners();
	
		controlAgentThread.start();
	}
	
	private void addListeners() {
		controlPanel.addChanALevelListener(chanALevelListener 
		= new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (isUpdatingPanel())
					return;
				int level = controlPanel.getChanALevel();
				int maxLevel = controlPanel.getChanAMaxLevel();				
				// Levels up to the panel's maximum go straight to the box; a higher level is
				// ignored while the slider is still being dragged and snapped back to the maximum
				// once released, with updatingPanel set so the snap is not sent on.
				if (level <= maxLevel) {
					stimBox.setCurrentLevel((byte)level, ET312.ChannelID.A);
				}
				else if (!controlPanel.getChanALevelIsAdjusting()) {
					updatingPanel = true;
					controlPanel.setChanALevel(maxLevel);
					updatingPanel = false;					
				}
			}
		});		
		
		controlPanel.addChanBLevelListener(chanBLevelListener 
		= new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (isUpdatingPanel())
					return;
				int level = controlPanel.getChanBLevel();
				int maxLevel = controlPanel.getChanBMaxLevel();				
				if (level <= maxLevel) {
					stimBox.setCurrentLevel((byte)level, ET312.ChannelID.B);
				}
				else if (!controlPanel.getChanBLevelIsAdjusting()) {
					updatingPanel = true;
					controlPanel.setChanBLevel(maxLevel);
					updatingPanel = false;					
				}
			}
		});
		
		
		controlPanel.addMaListener(maListener 
		= new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (isUpdatingPanel())
					return;
				stimBox.setCurrentMaValue((byte)controlPanel.getMaValue());
			}
		});		
		
		controlPanel.addModeListener(modeListener 
		= new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (isUpdatingPanel())
					return;
				stimBox.setCurrentMode(controlPanel.getModeValue());
			}
		});		
		
		controlPanel.addCurrentPowerListener(currentPowerListener 
		= new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (isUpdatingPanel())
					return;
			}
		});		
	}
	
	public synchronized void requestStop() {
		stopRequested = true;		
	}

	private boolean isUpdatingPanel() {
		return updatingPanel;
	}
	
	/**
	 * Forwarded only when a box exists and its link is established; otherwise nothing happens.
	 */
	public synchronized void lockoutControls(boolean lockout) {
		if (stimBox != null && stimBox.isEstablished()) 
			stimBox.lockoutControls(lockout);
	}
	
	public synchronized void initiateModeRamp() {
		if (stimBox != null && stimBox.isEstablished()) 
			stimBox.initiateModeRamp();
	}
	
	private synchronized void updateChanALevel() {
		Byte curLevel = stimBox.getCurrentLevel(ET312.ChannelID.A);
		int level = curLevel.byteValue();
		// The box reports a signed byte; adding 256 maps it to 0 to 255, so -56 becomes 200 and
		// compares correctly with the panel's int level.
		if (level < 0)
			level += 256;
		// Skipped while the user is dragging, so polling does not fight the slider.
		if (level != controlPanel.getChanALevel() && !controlPanel.getChanALevelIsAdjusting()) {
			final int finalLevel = level;
			ErosLinkHelper.swingInvoker(new Runnable() {
				public void run() {
					updatingPanel = true;
					controlPanel.setChanALevel(finalLevel);
					updatingPanel = false;
				}
			});
		}
	}
	
	private synchronized void updateChanBLevel() {
		Byte curLevel = stimBox.getCurrentLevel(ET312.ChannelID.B);
		int level = curLevel.byteValue();
		if (level < 0)
			level += 256;
		if (level != controlPanel.getChanBLevel() && !controlPanel.getChanBLevelIsAdjusting()) {
			final int finalLevel = level;
			ErosLinkHelper.swingInvoker(new Runnable() {
				public void run() {
					updatingPanel = true;
					controlPanel.setChanBLevel(finalLevel);
					updatingPanel = false;
				}
			});
		}
	}	
	
	private synchronized void updateMaValue() {
		Byte curValue = stimBox.getCurrentMaValue(); 
		int value = curValue.byteValue();
		if (value < 0)
			value += 256;
		if (value != controlPanel.getMaValue() && !controlPanel.getMaValueIsAdjusting()) {
			final int finalValue = value;
			ErosLinkHelper.swingInvoker(new Runnable() {
				public void run() {
					updatingPanel = true;
					controlPanel.setMaValue(finalValue);
					updatingPanel = false;
				}
			});
		}
	}
	
	private synchronized void updateMode() {
		byte modeNum = stimBox.getCurrentModeNum();
		
		boolean usingDefaultMode = false;
		// A mode number of 0 is replaced by 0x76 before display.
		if (modeNum == 0) {
			modeNum = new Byte((byte)0x76);
			usingDefaultMode = true;
		}
		
		// Modes the box does not report as selectable are never pushed to the panel.
		if (modeNum != controlPanel.getModeValue() 
				&& stimBox.isModeNumSelectable(modeNum)) {
			final boolean finalDefaultMode = usingDefaultMode; 
			final byte finalModeNum = modeNum;
			ErosLinkHelper.swingInvoker(new Runnable() {
				public void run() {
					// Leaving the flag false for the substituted mode lets the mode listener run
					// and send that mode to the box through setCurrentMode.
					updatingPanel = !finalDefaultMode; // hack to force a notification if displaying default mode
					controlPanel.setModeValue(finalModeNum);
					updatingPanel = false;
				}
			});
		}
	}	
	
	private synchronized void updateCurrentPower() {
		ET312.PowerLevel currentPower = stimBox.getCurrentPower();
		if (currentPower != controlPanel.getCurrentPower()) {
			final ET312.PowerLevel finalCurrentPower = currentPower; 
			ErosLinkHelper.swingInvoker(new Runnable() {
				public void run() {
					updatingPanel = true;
					controlPanel.setCurrentPower(finalCurrentPower);
					updatingPanel = false;
				}
			});
		}
	}	
	
	private synchronized void updateSplitModes() {
		byte currentASplitMode = stimBox.getCurrentSplitAModeNum();
		byte currentBSplitMode = stimBox.getCurrentSplitBModeNum();
		
		// If either split mode differs, both are rewritten together.
		if (currentASplitMode != controlPanel.getChanASplitModeNum() ||
				currentBSplitMode != controlPanel.getChanBSplitModeNum()) {
			final byte finalASplitMode = currentASplitMode; 
			final byte finalBSplitMode = currentBSplitMode;
			ErosLinkHelper.swingInvoker(new Runnable() {
				public void run() {
					updatingPanel = true;
					controlPanel.setChanASplitModeNum(finalASplitMode);
					controlPanel.setChanBSplitModeNum(finalBSplitMode);
					updatingPanel = false;
				}
			});
		}
	}	
	
	private synchronized void updateUserModeCount() {
		int numUserModes = stimBox.getCurrentUserModeCount(); 
		if (numUserModes != controlPanel.getNumUserModes()) {
			final int finalNumUserModes = numUserModes; 
			ErosLinkHelper.swingInvoker(new Runnable() {
				public void run() {
					updatingPanel = true;
					controlPanel.setNumUserModes(finalNumUserModes);
					updatingPanel = false;
				}
			});
		}
	}	
	
	private void runLoop() {
		// Starting at 1 makes the first pass also run the slower group.
		int modes_to_do = 1;		// fetch all the modes at the beginning
		try {
		
		while (!stopRequested) {
				updateChanALevel();
				updateChanBLevel();
				updateMaValue();
			
			// The counter goes 1 to 0 (group runs, reset to 2), then 2 to 1 (skipped), then 1 to 0
			// (runs), so the slower group runs on every second pass after the first.
			if (--modes_to_do <= 0)
				{
				modes_to_do = 2;		// can fetch it every <n> times as this transfer is slower than the fast codes
				updateMode();
				updateCurrentPower();
				updateSplitModes();
				updateUserModeCount();
				}
			

			try {
				Thread.sleep(POLL_INTERVAL_MS);
			} catch (InterruptedException e) {
				// ignore				
			}
		}
		} catch (NullPointerException x) {}

		// Reached after a stop or an exception alike, so the panel stops driving the box once
		// polling ends.
		controlPanel.removeChanALevelListener(chanALevelListener);
		controlPanel.removeChanBLevelListener(chanBLevelListener);
		controlPanel.removeMaListener(maListener);
		controlPanel.removeModeListener(modeListener);
		controlPanel.removeCurrentPowerListener(currentPowerListener);		
		
		chanALevelListener = null;
		chanBLevelListener = null;
		maListener = null;
		modeListener = null;
	}
}
