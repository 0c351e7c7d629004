/*
 * A Swing window whose control panel's Go toggle starts or stops one of three sessions: accepting
 * remote control as a network server, controlling a remote peer as a client, or driving the
 * locally connected device directly. When Go turns on, goChanged snapshots the selected mode, then
 * sends both start and stop to goServer, goClient or setLocalControl. A daemon thread started by
 * materialize polls every 500 ms, refreshing the connection-dependent controls and clearing Go if
 * the device drops during a session that needs it. The current network agent is shared between the
 * Swing code and agent callbacks, guarded by the frame's monitor.
 */
package com.jalrebex.eroslink;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFrame;

public class ET312ControlFrame extends JFrame
{
	private Context context;

	private ET312ControlPanel controlPanel = new ET312ControlPanel();
	private GridBagLayout layout = new GridBagLayout();

	/**
	 * 0 before the first check, 1 while the device is established, 2 otherwise; updateGUIConnect
	 * acts only when this changes, so the 500 ms polling does not keep overwriting the user's mode
	 * selection.
	 */
	private byte connectState = 0;
	private ET312ControlAgent controlAgent = null;
	/**
	 * Mode snapshot taken when Go turns on and left unchanged when it turns off, so stopping takes
	 * the same branch that started the session.
	 */
	private boolean controlRemote = false;
	private boolean controlLocal = false;
	private boolean acceptRemote = false;

	/**
	 * Guarded by this frame's monitor through the synchronized accessors below.
	 */
	private ET312NetworkAgent et312NetworkAgent = null;

	public ET312ControlFrame()
	{
		try
		{
			initLayout();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		
		controlPanel.addGoListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				goChanged(evt);
			}
		});
	}

	/**
	 * Builds the frame, and setContext syncs the mode controls to the device state before packing.
	 * The monitor thread is then started whether or not the frame is shown.
	 */
	static ET312ControlFrame materialize(Context context, boolean initialVisible)
	{
		ET312ControlFrame frame = new ET312ControlFrame();
		frame.setContext(context);

		frame.pack();
		frame.controlPanel.setStatusMessage("Not connected");
		frame.controlPanel.realign();

		if (initialVisible)
			frame.setVisible(true);

		//background thread to watch for device disconnection
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				// The body always runs at least once, and polling continues only while the frame
				// is visible.
				do
				{
					ErosLinkHelper.swingInvoker(new Runnable()
					{
						public void run()
						{
							frame.updateGUIConnect();
						}
					});
					try
					{
						Thread.sleep(500);
					}
					catch (InterruptedException ie)
					{
					}
					ET312 stim = null;
					if (frame.context != null)
					{
						stim = frame.context.getStimBox();
					}
					// Only the accept-remote and local modes depend on the local device, so a
					// dropped device ends those sessions and leaves a control-remote session
					// alone.
					if (stim != null && !stim.isEstablished() && frame.controlPanel.isGo() && (frame.controlPanel.isAcceptRemote() || frame.controlPanel.isControlLocal()))
					{
						// the go listeners stop the session on the Swing event thread
						ErosLinkHelper.swingInvoker(new Runnable()
						{
							public void run()
							{
								frame.controlPanel.setGo(false);
							}
						});
					}
				}while(frame.isVisible());
			}
		});
		t.setName("ET312ControlFrame Monitor device connection");
		t.setDaemon(true);
		t.start();

		return frame;
	}

	public void setContext(Context context)
	{
		this.context = context;
		updateGUIConnect();
	}

	/**
	 * With a null context nothing happens. A connected device enables the local and accept-remote
	 * choices, and a disconnected one disables them and falls back to control remote.
	 */
	public void updateGUIConnect()
	{
		if (context != null)
		{
			ET312 et312 = context.getStimBox();
			if (et312 != null && et312.isEstablished())
			{
				if (connectState != 1)
				{
					connectState = 1;
					controlPanel.setControlLocalEnabled(true);
					controlPanel.setAcceptRemoteEnabled(true);
					// New session should default to accept remote
					controlPanel.selectAcceptRemote();
				}
			}
			else // not connected
			{
				if (connectState != 2)
				{
					connectState = 2;
					controlPanel.setControlLocalEnabled(false);
					controlPanel.setAcceptRemoteEnabled(false);
					// New session should default to controlling remote.
					controlPanel.selectControlRemote();
				}
			}
		}
	}

	private void initLayout() throws Exception
	{
		getContentPane().setLayout(layout);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		setTitle("Remote control");
		try
		{
			// A missing or unreadable icon is ignored, so the frame keeps the default icon.
			setIconImage(Toolkit.getDefaultToolkit().createImage(ErosLinkFrame.class.getResource("et16.gif")));
		}
		catch(Exception e)
		{
		}

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent evt)
			{
				this_windowClosing(evt);
			}
		});

		getContentPane().add(controlPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	private void goChanged(PropertyChangeEvent evt)
	{
		// Reads the new Go state and, only when starting, captures the mode choices. An
		// accept-remote session takes priority over control remote, and local control is the
		// fallback when neither is set.
		boolean go = controlPanel.isGo();
		if (go)
		{
			controlRemote = controlPanel.isControlRemote();
			controlLocal = controlPanel.isControlLocal();
			acceptRemote = controlPanel.isAcceptRemote();
		}
		updateGUIConnect();
		if (acceptRemote)
		{
			goServer(go);
		}
		else if (controlRemote)
		{
			goClient(go);
		}
		else
		{
			setLocalControl(go);
		}
	}

	/**
	 * Starting requires a context with an established device, and each failed check clears Go
	 * instead of starting. Stopping is a no-op for the agent if none exists, but still resets the
	 * status text.
	 */
	private void setLocalControl(boolean go)
	{
		if (go)
		{
			if (context == null)
			{
				controlPanel.setGo(false);
				return;
			}
			ET312 et312 = context.getStimBox();
			if (et312 == null)
			{
				controlPanel.setGo(false);
				return;
			}
			if (!et312.isEstablished())
			{
				controlPanel.setGo(false);
				return;
			}
			// The device's own controls are locked before the agent takes over, and stopping
			// reverses this.
			et312.lockoutControls(true);
			controlAgent = new ET312ControlAgent(et312, controlPanel);
			controlPanel.setStatusMessage("Controlling local");
		}
		else
		{
			if (controlAgent != null)
			{
				// The ramp and unlock are sent through the agent before it is asked to stop and
				// dropped.
				controlAgent.initiateModeRamp();
				controlAgent.lockoutControls(false);
				controlAgent.requestStop();
				controlAgent = null;
			}
			controlPanel.setStatusMessage("Not connected");
		}
	}

	private synchronized void setNetworkAgent(ET312NetworkAgent et312NetworkAgent)
	{
		this.et312NetworkAgent = et312NetworkAgent;
	}

	private synchronized ET312NetworkAgent getNetworkAgent()
	{
		return et312NetworkAgent;
	}

	/**
	 * Clears the field only if it still holds this agent, so a late stop callback from an old
	 * agent cannot erase a newer one.
	 */
	private synchronized void  clearNetworkAgent(ET312NetworkAgent et312NetworkAgent)
	{
		if (et312NetworkAgent == this.et312NetworkAgent)
		{
			this.et312NetworkAgent = null;
		}
	}

	private void goClient(boolean go)
	{
		setNetworkState(false, go);
	}

	private void goServer(boolean go)
	{
		setNetworkState(true, go);
	}

	private void setNetworkState(boolean server, boolean go)
	{
		if (go)
		{
			// Falls back to this port when the text does not parse, e.g. "abc" throws and 52323 is
			// kept.
			int port = 52323;
			try
			{
				port = Integer.parseInt(controlPanel.getPort());
			}
			catch (NumberFormatException nfe)
			{
			}
			// An existing agent is stopped first, and the caller's thread waits two seconds before
			// the new one is built.
			if (getNetworkAgent() != null)
			{
				setNetworkState(server, false); // turn it off.
				try
				{
					Thread.sleep(2000);
				}
				catch (InterruptedException ie)
				{
				}
			}
			// When the device is connected, local control also starts, locking the device for the
			// network session.
			if (context != null && context.getStimBox() != null && context.getStimBox().isEstablished())
				setLocalControl(go);

			final ET312NetworkAgent et312NetworkAgent = new ET312NetworkAgent();
			et312NetworkAgent.setEt312ControlPanel(controlPanel);
			et312NetworkAgent.setPort(port);
			et312NetworkAgent.setHost(controlPanel.getHost());
			et312NetworkAgent.setServer(server);

			PropertyChangeListener pcl = new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent evt)
				{
					ET312NetworkAgent.Status status = et312NetworkAgent.getStatus();
					if (status == ET312NetworkAgent.Status.CONNECTING)
					{
						String s[] = { "Connecting", ".CONNECTING.", "..Connecting..", "...CONNECTING...", };
						controlPanel.animateStatusMessage(s);
					}
					else if (status == ET312NetworkAgent.Status.CONNECTED_NOT_AUTH)
					{
						controlPanel.setStatusMessage("Connected, not authenticated");
					}
					else if (status == ET312NetworkAgent.Status.CONNECTED_AUTH)
					{
						controlPanel.setStatusMessage("Connected");
					}
					else if (status == ET312NetworkAgent.Status.LISTENING)
					{
						String s[] = { "Waiting for connection", ".WAITING FOR CONNECTION.", "..Waiting for connection..", "...WAITING FOR CONNECTION..." };
						controlPanel.animateStatusMessage(s);
					}
					else
					{
						controlPanel.setStatusMessage("Not connected");
					}
				}
			};
			et312NetworkAgent.addStatusListener(pcl);
			// Fires once per agent: it queues Go off on the Swing thread, detaches both listeners
			// and releases the agent reference if it is still current.
			et312NetworkAgent.addStoppedListener(new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent evt)
				{
					ErosLinkHelper.swingInvoker(new Runnable()
					{
						public void run()
						{
							controlPanel.setGo(false);
						}
					});
					et312NetworkAgent.removeStoppedListener(this);
					et312NetworkAgent.removeStatusListener(pcl);
					clearNetworkAgent(et312NetworkAgent);
				}
			});

			// Storing and starting under the monitor means the stop path, which holds the same
			// lock, sees the agent only after start has been called.
			synchronized(this)
			{
				setNetworkAgent(et312NetworkAgent);
				et312NetworkAgent.start();
			}
		}
		else
		{
			synchronized(this)
			{
				// Only a stop is requested here; the reference is released by the stopped listener
				// once the agent finishes.
				if (context != null && context.getStimBox()!= null)
				{
					setLocalControl(go);
				}
				if (getNetworkAgent() != null)
				{
					getNetworkAgent().requestStop();
				}
			}
		}
	}

	void this_windowClosing(WindowEvent e)
	{
		// Ends any running session before the frame unregisters itself from the context.
		if (controlPanel.isGo())
			controlPanel.setGo(false);
		if (context != null)
			context.setRemoteControlWindow(null);
	}

	public void dematerialize()
	{
		// Same shutdown as closing the window, followed by disposing the frame.
		if (controlPanel.isGo())
			controlPanel.setGo(false);
		if (context != null)
			context.setRemoteControlWindow(null);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		dispose();
	}

	public boolean isGo()
	{
		return controlPanel.isGo();
	}
}
