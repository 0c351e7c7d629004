/*
 * Builds a Swing control panel for an ET312 unit: two channel level panels, a Multi A slider, a
 * scrolling grid of mode radio buttons with block checkboxes, current and maximum power buttons,
 * read-only power and split fields, and an embedded network connect panel. Changes to the level
 * panels, slider, mode buttons, block checkboxes and power buttons are turned into named
 * PropertyChangeSupport events, with the previous value taken from a matching field. Callers
 * subscribe through the add and remove listener methods and push device state back through setters
 * that move the widgets. Modes and lockouts are exchanged as single mode bytes, each tied to one
 * radio button and one block checkbox. The constructor runs jbInit before wiring any listener.
 */
package com.jalrebex.eroslink;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.jalrebex.eroslink.ET312.PowerLevel;

/**
 * Every widget is a field built when the panel is created. jbInit assigns grid cells, texts and
 * group membership, and the constructor attaches listeners afterwards.
 */
public class ET312ControlPanel extends JPanel {
	private GridBagLayout mainLayout = new GridBagLayout();
	/**
	 * Each level panel supplies a current level and a maximum level, each with its own change
	 * listener. The constructor forwards these as four separate properties: chanALevel,
	 * chanBLevel, chanAMaxLevel and chanBMaxLevel.
	 */
	private LevelControlPanel chanALevelPanel = new LevelControlPanel();
	private LevelControlPanel chanBLevelPanel = new LevelControlPanel();
	private JScrollPane scrollPane = new JScrollPane();
	private JPanel modePanel = new JPanel();
	private GridBagLayout modePanelLayout = new GridBagLayout();
	private JCheckBox lockAudio1 = new JCheckBox();
	private JCheckBox lockAudio2 = new JCheckBox();
	private JCheckBox lockAudio3 = new JCheckBox();
	private JCheckBox lockClimb = new JCheckBox();
	private JCheckBox lockCombo = new JCheckBox();
	private JCheckBox lockIntense = new JCheckBox();
	private JCheckBox lockOrgasm = new JCheckBox();
	private JCheckBox lockPhase1 = new JCheckBox();
	private JCheckBox lockPhase2 = new JCheckBox();
	private JCheckBox lockPhase3 = new JCheckBox();
	private JCheckBox lockRandom1 = new JCheckBox();
	private JCheckBox lockRandom2 = new JCheckBox();
	private JCheckBox lockRhythm = new JCheckBox();
	private JCheckBox lockSplit = new JCheckBox();
	private JCheckBox lockStroke = new JCheckBox();
	private JCheckBox lockToggle = new JCheckBox();
	private JCheckBox lockTorment = new JCheckBox();
	private JCheckBox lockWaves = new JCheckBox();
	private JCheckBox lockUser1 = new JCheckBox();
	private JCheckBox lockUser2 = new JCheckBox();
	private JCheckBox lockUser3 = new JCheckBox();
	private JCheckBox lockUser4 = new JCheckBox();
	private JCheckBox lockUser5 = new JCheckBox();
	private JCheckBox lockUser6 = new JCheckBox();
	private JRadioButton intenseMode = new JRadioButton();
	private JLabel modeLabel = new JLabel();
	private JLabel blockLabel = new JLabel();
	private JRadioButton wavesMode = new JRadioButton();
	private JRadioButton toggleMode = new JRadioButton();
	private JRadioButton orgasmMode = new JRadioButton();
	private JRadioButton splitMode = new JRadioButton();
	private JRadioButton comboMode = new JRadioButton();
	private JRadioButton phase1Mode = new JRadioButton();
	private JRadioButton phase2Mode = new JRadioButton();
	private JRadioButton phase3Mode = new JRadioButton();
	private JRadioButton rhythmMode = new JRadioButton();
	private JRadioButton random1Mode = new JRadioButton();
	private JRadioButton random2Mode = new JRadioButton();
	private JRadioButton audio1Mode = new JRadioButton();
	private JRadioButton audio2Mode = new JRadioButton();
	private JRadioButton audio3Mode = new JRadioButton();
	private JRadioButton tormentMode = new JRadioButton();
	private JRadioButton climbMode = new JRadioButton();
	private JRadioButton strokeMode = new JRadioButton();
	private JRadioButton user1Mode = new JRadioButton();
	private JRadioButton user2Mode = new JRadioButton();
	private JRadioButton user3Mode = new JRadioButton();
	private JRadioButton user4Mode = new JRadioButton();
	private JRadioButton user5Mode = new JRadioButton();
	private JRadioButton user6Mode = new JRadioButton();
	/**
	 * Only the mode buttons join this group, so at most one mode is selected at a time. The block
	 * checkboxes stay independent.
	 */
	private ButtonGroup modeGroup = new ButtonGroup();
	private JPanel splitPanel = new JPanel();
	private GridBagLayout splitLayout = new GridBagLayout();
	private JPanel powerPanel = new JPanel();
	private GridBagLayout powerLayout = new GridBagLayout();
	private JRadioButton currentPowerLow = new JRadioButton();
	private JRadioButton currentPowerNormal = new JRadioButton();
	private JRadioButton currentPowerHigh = new JRadioButton();
	private JLabel powerPanelLabel = new JLabel();
	private JLabel currentLabel = new JLabel();
	private JRadioButton maxPowerHigh = new JRadioButton();
	private JRadioButton maxPowerNormal = new JRadioButton();
	private JRadioButton maxPowerLow = new JRadioButton();
	private JLabel maximumLabel = new JLabel();
	private JPanel multiPanel = new JPanel();
	private JLabel multiALabel = new JLabel();
	private GridBagLayout multiLayout = new GridBagLayout();
	/**
	 * getValue is read back as an int and reported as the maValue property. jbInit then sets the
	 * slider to 127, turns truncating on and sets its high percent to 99.
	 */
	private InteractiveSliderPanel multiASlider = new InteractiveSliderPanel(
			0, 255, 0, true);
	/**
	 * These fields hold the last values handed to listeners and serve as the old value of the next
	 * event. PropertyChangeSupport drops an event whose old and new values are equal and non-null,
	 * so a repeat of the same level is not delivered twice.
	 */
	private Integer chanALevelValue;
	private Integer chanBLevelValue;
	private Integer chanAMaxLevelValue;
	private Integer chanBMaxLevelValue;
	private Integer multiAValue;
	private Byte modeValue;
	/**
	 * PropertyChangeSupport compares arrays with equals, which for arrays means identity.
	 * getLockouts builds a new array on every call, so a lockout event is delivered even when the
	 * set of blocked modes has not changed.
	 */
	private byte[] lockoutsValue;
	/**
	 * The power fields start as null, so the first power change after construction is always
	 * delivered whatever level it reports.
	 */
	private PowerLevel currentPowerValue;
	private PowerLevel maxPowerValue;
	/**
	 * Created in the instance initializer with this panel as the event source. It is
	 * package-visible, so code in the same package can fire or register on it directly.
	 */
	PropertyChangeSupport propertySupport;
	private NetworkConnectPanel networkPanel;
	/**
	 * Remembers the last enable request for mode buttons. Lockout changes and setNumUserModes
	 * re-apply it, so a blocked or out-of-range button can be disabled without losing the caller's
	 * wish.
	 */
	private boolean modesEnabled;
	private boolean modeBlockEnabled;
	/**
	 * Sets how many user mode buttons may be enabled. setModesEnabled compares it against 1 to 6:
	 * a count of 0 or less disables all six, and any count of 6 or more enables all six.
	 */
	private int numUserModes;
	/**
	 * Mode bytes shown for channels A and B in splitField, formatted as "A : B" by
	 * updateSplitText. Both start at 0x01, but the field shows no text until one of the setters is
	 * called.
	 */
	private byte chanASplitModeNum;
	private byte chanBSplitModeNum;
	private boolean powerEnabled;
	private boolean maxPowerEnabled;
	/**
	 * Enable states requested for the network panel's local-control and accept-remote choices.
	 * They are stored even while go is active, so the go listener can restore them when go turns
	 * off.
	 */
	private boolean controlLocalEnabled;
	private boolean acceptRemoteEnabled;
	/**
	 * Property name under which the network panel's go changes are re-fired. addGoListener and
	 * removeGoListener use the same constant, so the two sides always match.
	 */
	private final String goPropertyName = "go";
	private JLabel chanAModeLabel = new JLabel();
	private JLabel chanABlockLabel = new JLabel();
	private ButtonGroup powerGroup = new ButtonGroup();
	private ButtonGroup maxPowerGroup = new ButtonGroup();
	private JLabel powerLabel = new JLabel();
	private JTextField powerField = new JTextField();
	private JLabel splitLabel = new JLabel();
	private JTextField splitField = new JTextField();
	private JLabel chanBModeLabel = new JLabel();

	private JLabel chanBBlockLabel = new JLabel();
	/**
	 * Fixed at false. jbInit therefore makes powerField and splitField read-only, and
	 * setCurrentPower writes the selected level's text into powerField.
	 */
	static final boolean powerEditable = false;

	
	{	
		
		// Runs after the field initializers above and before the constructor body, so the panels
		// and slider already exist here. The values are captured before jbInit runs, so
		// multiAValue holds the slider's value as constructed, not the 127 set later.
		chanALevelValue = new Integer(chanALevelPanel.getCurrentLevel());
		chanBLevelValue = new Integer(chanBLevelPanel.getCurrentLevel());
		chanAMaxLevelValue = new Integer(chanALevelPanel.getMaxLevel());
		chanBMaxLevelValue = new Integer(chanBLevelPanel.getMaxLevel());
		multiAValue = new Integer(multiASlider.getValue());
		// Starts at 0x01, the same byte getModeValue returns when no mode button is selected.
		modeValue = new Byte((byte)0x01);
		// An empty array matches what getLockouts returns when no block checkbox is checked.
		lockoutsValue = new byte[0];
		currentPowerValue = null;
		maxPowerValue = null;
		propertySupport = new PropertyChangeSupport(this);
		// The network panel is created here, so it exists before jbInit places it in row 0 and
		// before the constructor attaches the go listener.
		networkPanel = new NetworkConnectPanel();
		modesEnabled = true;
		modeBlockEnabled = true;
		numUserModes = 6;
		chanASplitModeNum = 0x01;
		chanBSplitModeNum = 0x01;
		powerEnabled = true;
		maxPowerEnabled = true;
		controlLocalEnabled = true;
		acceptRemoteEnabled = true;
	}
	
	/**
	 * Lays out the components first, then attaches listeners. Because listeners come last, the
	 * selection of maxPowerLow and the slider value of 127 set in jbInit fire no property events.
	 */
	public ET312ControlPanel() {
		try {
			jbInit();
		} catch (Exception e) {
			// A failure in jbInit is only printed. Construction carries on, and the listeners
			// below are still attached to whatever components exist.
			e.printStackTrace();
		}
		
		// Each current-level change reads the panel, swaps the cached value and fires chanALevel.
		// For example, moving from 10 to 12 fires old 10, new 12, and leaves chanALevelValue at 12
		// for the next event.
		chanALevelPanel.addCurrentChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent changeEvent) {
				Integer newChanALevelValue =
					new Integer(
						chanALevelPanel.getCurrentLevel());
				// The old value must be read before the field is overwritten, or listeners would
				// receive the same value as old and new and PropertyChangeSupport would drop the
				// event.
				Integer oldChanALevelValue = chanALevelValue;
				chanALevelValue = newChanALevelValue;
				propertySupport.firePropertyChange(
					"chanALevel",
					oldChanALevelValue,
					newChanALevelValue);
			}
		});

		// Same read, swap and fire sequence as channel A, but under the property name chanBLevel.
		chanBLevelPanel.addCurrentChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent changeEvent) {
				Integer newChanBLevelValue =
					new Integer(
						chanBLevelPanel.getCurrentLevel());
				Integer oldChanBLevelValue = chanBLevelValue;
				chanBLevelValue = newChanBLevelValue;
				propertySupport.firePropertyChange(
					"chanBLevel",
					oldChanBLevelValue,
					newChanBLevelValue);
			}
		});

		// Maximum-level changes follow the same sequence and are reported separately from the
		// current level, as chanAMaxLevel and chanBMaxLevel.
		chanALevelPanel.addMaxChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent changeEvent) {
				Integer newChanAMaxLevelValue =
					new Integer(
						chanALevelPanel.getMaxLevel());
				Integer oldChanAMaxLevelValue = chanAMaxLevelValue;
				chanAMaxLevelValue = newChanAMaxLevelValue;
				propertySupport.firePropertyChange(
					"chanAMaxLevel",
					oldChanAMaxLevelValue,
					newChanAMaxLevelValue);
			}
		});

		chanBLevelPanel.addMaxChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent changeEvent) {
				Integer newChanBMaxLevelValue =
					new Integer(
						chanBLevelPanel.getMaxLevel());
				Integer oldChanBMaxLevelValue = chanBMaxLevelValue;
				chanBMaxLevelValue = newChanBMaxLevelValue;
				propertySupport.firePropertyChange(
					"chanBMaxLevel",
					oldChanBMaxLevelValue,
					newChanBMaxLevelValue);
			}
		});

		// Forwards slider movement as maValue. The first event's old value is the value captured
		// in the initializer before jbInit set 127.
		multiASlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent changeEvent) {
				Integer newMultiAValue =
					new Integer(
							multiASlider.getValue());
				Integer oldMultiAValue = multiAValue;
				multiAValue = newMultiAValue;
				propertySupport.firePropertyChange(
					"maValue",
					oldMultiAValue,
					newMultiAValue);
			}
		});

		// One listener is shared by all 24 mode buttons. Both deselection and selection are
		// handled, so switching from one button to another inside modeGroup produces two item
		// events, and each reads getModeValue at the moment it runs. The old value is taken from
		// modeValue.
		ItemListener modeListener = new ItemListener() {
			public void itemStateChanged(ItemEvent itemEvent) {
				if (itemEvent.getStateChange() == ItemEvent.SELECTED ||
						itemEvent.getStateChange() == ItemEvent.DESELECTED) {
					Byte newModeValue =
						new Byte(getModeValue());
					Byte oldModeValue = modeValue;
					propertySupport.firePropertyChange(
						"modeValue",
						oldModeValue,
						newModeValue);
				}
			}
		};
		// Every mode button must be registered here. A new button must also be added to modeGroup,
		// getModeValue, setModeValue and the lock methods with the same byte.
		audio1Mode.addItemListener(modeListener);
		audio2Mode.addItemListener(modeListener);
		audio3Mode.addItemListener(modeListener);
		phase1Mode.addItemListener(modeListener);
		phase2Mode.addItemListener(modeListener);
		phase3Mode.addItemListener(modeListener);
		wavesMode.addItemListener(modeListener);
		strokeMode.addItemListener(modeListener);
		climbMode.addItemListener(modeListener);
		tormentMode.addItemListener(modeListener);
		comboMode.addItemListener(modeListener);
		rhythmMode.addItemListener(modeListener);
		splitMode.addItemListener(modeListener);
		orgasmMode.addItemListener(modeListener);
		intenseMode.addItemListener(modeListener);
		random1Mode.addItemListener(modeListener);
		random2Mode.addItemListener(modeListener);
		toggleMode.addItemListener(modeListener);
		user1Mode.addItemListener(modeListener);
		user2Mode.addItemListener(modeListener);
		user3Mode.addItemListener(modeListener);
		user4Mode.addItemListener(modeListener);
		user5Mode.addItemListener(modeListener);
		user6Mode.addItemListener(modeListener);

		// Shared by all 24 block checkboxes. It first re-applies the stored modesEnabled flag, so
		// a newly checked box disables its mode button and an unchecked one restores it. It then
		// reads a fresh lockout array and fires lockouts, so listeners see the buttons already
		// updated.
		ItemListener lockoutListener = new ItemListener() {
			public void itemStateChanged(ItemEvent itemEvent) {
				if (itemEvent.getStateChange() == ItemEvent.SELECTED ||
						itemEvent.getStateChange() == ItemEvent.DESELECTED) {
					setModesEnabled(modesEnabled);
					byte[] newLockoutsValue =
						getLockouts();
					byte[] oldLockoutsValue = lockoutsValue;
					lockoutsValue = newLockoutsValue;
					propertySupport.firePropertyChange(
						"lockouts",
						oldLockoutsValue,
						newLockoutsValue);
				}
			}
		};
		// Registration order does not matter here. getLockouts always lists blocked modes in its
		// own fixed order, whichever checkbox triggered the event.
		lockAudio1.addItemListener(lockoutListener);
		lockAudio2.addItemListener(lockoutListener);
		lockAudio3.addItemListener(lockoutListener);
		lockPhase1.addItemListener(lockoutListener);
		lockPhase2.addItemListener(lockoutListener);
		lockPhase3.addItemListener(lockoutListener);
		lockWaves.addItemListener(lockoutListener);
		lockStroke.addItemListener(lockoutListener);
		lockClimb.addItemListener(lockoutListener);
		lockTorment.addItemListener(lockoutListener);
		lockCombo.addItemListener(lockoutListener);
		lockRhythm.addItemListener(lockoutListener);
		lockIntense.addItemListener(lockoutListener);
		lockOrgasm.addItemListener(lockoutListener);
		lockSplit.addItemListener(lockoutListener);
		lockRandom1.addItemListener(lockoutListener);
		lockRandom2.addItemListener(lockoutListener);
		lockToggle.addItemListener(lockoutListener);
		lockUser1.addItemListener(lockoutListener);
		lockUser2.addItemListener(lockoutListener);
		lockUser3.addItemListener(lockoutListener);
		lockUser4.addItemListener(lockoutListener);
		lockUser5.addItemListener(lockoutListener);
		lockUser6.addItemListener(lockoutListener);

		// Fires currentPower with the level now selected. getCurrentPower returns UNKNOWN if no
		// current-power button is selected at the moment of the event.
		ItemListener currentPowerListener = new ItemListener() {
			public void itemStateChanged(ItemEvent itemEvent) {
				if (itemEvent.getStateChange() == ItemEvent.SELECTED ||
						itemEvent.getStateChange() == ItemEvent.DESELECTED) {
					PowerLevel newCurrentPowerValue =
						getCurrentPower();
					PowerLevel oldCurrentPowerValue = currentPowerValue;
					currentPowerValue = newCurrentPowerValue;
					propertySupport.firePropertyChange(
						"currentPower",
						oldCurrentPowerValue,
						newCurrentPowerValue);
				}
			}
		};
		currentPowerLow.addItemListener(currentPowerListener);
		currentPowerNormal.addItemListener(currentPowerListener);
		currentPowerHigh.addItemListener(currentPowerListener);

		// Same pattern for the maximum power buttons. maxPowerValue is still null the first time,
		// so the first change is delivered even though maxPowerLow was selected from the start.
		ItemListener maxPowerListener = new ItemListener() {
			public void itemStateChanged(ItemEvent itemEvent) {
				if (itemEvent.getStateChange() == ItemEvent.SELECTED ||
						itemEvent.getStateChange() == ItemEvent.DESELECTED) {
					PowerLevel newMaxPowerValue =
						getMaxPower();
					PowerLevel oldMaxPowerValue = maxPowerValue;
					maxPowerValue = newMaxPowerValue;
					propertySupport.firePropertyChange(
						"maxPower",
						oldMaxPowerValue,
						newMaxPowerValue);
				}
			}
		};
		maxPowerLow.addItemListener(maxPowerListener);
		maxPowerNormal.addItemListener(maxPowerListener);
		maxPowerHigh.addItemListener(maxPowerListener);

		// While go is on, the network panel's three mode choices and its fields are disabled. When
		// go turns off, local control and accept remote return to the enable states stored by the
		// setters, and remote control and the fields are always re-enabled.
		networkPanel.addGoListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (networkPanel.isGo()) {
					networkPanel.setControlLocalEnabled(false);
					networkPanel.setAcceptRemoteEnabled(false);
					networkPanel.setControlRemoteEnabled(false);
					networkPanel.setFieldsEnabled(false);
				} else {
					networkPanel.setControlLocalEnabled(controlLocalEnabled);
					networkPanel.setAcceptRemoteEnabled(acceptRemoteEnabled);
					networkPanel.setControlRemoteEnabled(true);
					networkPanel.setFieldsEnabled(true);
				}
				// The network panel's go change is re-fired under this panel's own property name
				// with the same old and new values. This lets callers subscribe through
				// addGoListener without reaching the network panel.
				propertySupport.firePropertyChange(
					goPropertyName,
					evt.getOldValue(),
					evt.getNewValue());
			}
		});

	}

	//Component initialization
	void jbInit() throws Exception {
		// The main panel stacks its children by gridy: network panel at row 0, channel A at row 1,
		// channel B at row 2, Multi A at row 3, the scrolling mode grid at row 4, and the power
		// and split fields at row 5.
		setLayout(mainLayout);
		modePanel.setLayout(modePanelLayout);
		// LEADING puts each label to the left of its radio button, so a label reads first and the
		// matching block checkbox sits in the next cell to the right.
		intenseMode.setHorizontalTextPosition(SwingConstants.LEADING);
		intenseMode.setText("Intense");
		modeLabel.setText("Mode");
		blockLabel.setText("Block");
		wavesMode.setHorizontalTextPosition(SwingConstants.LEADING);
		wavesMode.setText("Waves");
		toggleMode.setHorizontalTextPosition(SwingConstants.LEADING);
		toggleMode.setText("Toggle");
		orgasmMode.setHorizontalTextPosition(SwingConstants.LEADING);
		orgasmMode.setText("Orgasm");
		splitMode.setHorizontalTextPosition(SwingConstants.LEADING);
		splitMode.setText("Split");
		comboMode.setHorizontalTextPosition(SwingConstants.LEADING);
		comboMode.setText("Combo");
		phase1Mode.setHorizontalTextPosition(SwingConstants.LEADING);
		phase1Mode.setText("Phase 1");
		phase2Mode.setHorizontalTextPosition(SwingConstants.LEADING);
		phase2Mode.setText("Phase 2");
		phase3Mode.setHorizontalTextPosition(SwingConstants.LEADING);
		phase3Mode.setText("Phase 3");
		rhythmMode.setHorizontalTextPosition(SwingConstants.LEADING);
		rhythmMode.setText("Rhythm");
		random1Mode.setHorizontalTextPosition(SwingConstants.LEADING);
		random1Mode.setText("Random 1");
		random2Mode.setHorizontalTextPosition(SwingConstants.LEADING);
		random2Mode.setText("Random 2");
		audio1Mode.setHorizontalTextPosition(SwingConstants.LEADING);
		audio1Mode.setText("Audio 1");
		audio2Mode.setHorizontalTextPosition(SwingConstants.LEADING);
		audio2Mode.setText("Audio 2");
		audio3Mode.setHorizontalTextPosition(SwingConstants.LEADING);
		audio3Mode.setText("Audio 3");
		tormentMode.setHorizontalTextPosition(SwingConstants.LEADING);
		tormentMode.setText("Torment");
		climbMode.setHorizontalTextPosition(SwingConstants.LEADING);
		climbMode.setText("Climb");
		strokeMode.setHorizontalTextPosition(SwingConstants.LEADING);
		strokeMode.setText("Stroke");
		user1Mode.setHorizontalTextPosition(SwingConstants.LEADING);
		user1Mode.setText("User 1");
		user2Mode.setHorizontalTextPosition(SwingConstants.LEADING);
		user2Mode.setText("User 2");
		user3Mode.setHorizontalTextPosition(SwingConstants.LEADING);
		user3Mode.setText("User 3");
		user4Mode.setHorizontalTextPosition(SwingConstants.LEADING);
		user4Mode.setText("User 4");
		user5Mode.setHorizontalTextPosition(SwingConstants.LEADING);
		user5Mode.setText("User 5");
		user6Mode.setHorizontalTextPosition(SwingConstants.LEADING);
		user6Mode.setText("User 6");
		// The same etched border, white highlight with a grey shadow of 142,142,142, is applied to
		// both level panels and the Multi A panel, so the three rows look alike.
		chanALevelPanel.setBorder(
			BorderFactory.createEtchedBorder(
				Color.white,
				new Color(142, 142, 142)));
		chanALevelPanel.setToolTipText("");
		chanALevelPanel.setLevelLabel("A");
		splitPanel.setLayout(splitLayout);
		powerPanel.setLayout(powerLayout);
		currentPowerLow.setHorizontalTextPosition(SwingConstants.LEADING);
		currentPowerLow.setText("Low");
		currentPowerNormal.setHorizontalTextPosition(SwingConstants.LEADING);
		currentPowerNormal.setText("Normal");
		currentPowerHigh.setHorizontalTextPosition(SwingConstants.LEADING);
		currentPowerHigh.setText("High");
		powerPanelLabel.setText("Power");
		currentLabel.setText("Current");
		maxPowerHigh.setHorizontalTextPosition(SwingConstants.LEADING);
		maxPowerHigh.setText("High");
		maxPowerNormal.setHorizontalTextPosition(SwingConstants.LEADING);
		maxPowerNormal.setText("Normal");
		maxPowerLow.setHorizontalTextPosition(SwingConstants.LEADING);
		// Selected before maxPowerGroup exists and before listeners are attached. When the button
		// is added to the group later, it becomes the group's selection, so getMaxPower reports
		// LOW from the start without firing maxPower.
		maxPowerLow.setSelected(true);
		maxPowerLow.setText("Low");
		maximumLabel.setText("Maximum");
		// Right-aligning the text keeps it next to the slider once realign widens the label with
		// ipadx.
		multiALabel.setHorizontalAlignment(SwingConstants.TRAILING);
		multiALabel.setText("Multi A");
		multiASlider.setToolTipText("Multi-Adjust, 100 is fully clockwise");
		// Setting 127 here fires no maValue event, because the slider listener is only attached
		// after jbInit returns.
		multiASlider.setValue(127);
		multiASlider.setTruncating(true);
		multiASlider.setHighPercent(99);
		multiPanel.setLayout(multiLayout);
		chanBLevelPanel.setBorder(
			BorderFactory.createEtchedBorder(
				Color.white,
				new Color(142, 142, 142)));
		multiPanel.setBorder(
			BorderFactory.createEtchedBorder(
				Color.white,
				new Color(142, 142, 142)));
		chanAModeLabel.setText("Mode");
		chanABlockLabel.setText("Block");
		powerLabel.setText("Power:");
		// powerEditable is a compile-time constant, so this branch always runs and both fields act
		// as read-only displays.
		if (powerEditable == false) {
			powerField.setEditable(false);
		}
		splitLabel.setText("Split:");
		if (powerEditable == false) {
			splitField.setEditable(false);
		}
		chanBModeLabel.setText("Mode");
		chanBBlockLabel.setText("Block");
		networkPanel.setToolTipText("");
		modePanel.setToolTipText("");
		// Channel A spans both columns with weightx 1.0 and HORIZONTAL fill, so it stretches with
		// the panel width. The bottom inset of 5 separates it from the row below.
		this.add(
			chanALevelPanel,
			new GridBagConstraints(
				0,
				1,
				2,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0),
				0,
				0));
		chanBLevelPanel.setLevelLabel("B");
		this.add(
			chanBLevelPanel,
			new GridBagConstraints(
				0,
				2,
				2,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0),
				0,
				0));
		// NONE fill with NORTHWEST anchor keeps the scroll pane at its preferred size in the
		// top-left of row 4, instead of stretching it.
		this.add(
			scrollPane,
			new GridBagConstraints(
				0,
				4,
				2,
				1,
				0.0,
				0.0,
				GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		// Row 5 holds the read-only power and split fields, stretched horizontally across both
		// columns.
		this.add(
			splitPanel,
			new GridBagConstraints(
				0,
				5,
				2,
				1,
				0.0,
				0.0,
				GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0),
				0,
				0));

		// Labels sit in column 0, anchored EAST against their fields. The fields sit in column 1
		// with weightx 0.1 and HORIZONTAL fill, so they take the spare width.
		splitPanel.add(
			powerLabel,
			new GridBagConstraints(
				0,
				0,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		splitPanel.add(
			powerField,
			new GridBagConstraints(
				1,
				0,
				1,
				1,
				0.1,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0),
				0,
				0));
		splitPanel.add(
			splitLabel,
			new GridBagConstraints(
				0,
				1,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		splitPanel.add(
			splitField,
			new GridBagConstraints(
				1,
				1,
				1,
				1,
				0.1,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0),
				0,
				0));
		// Power grid: column 1 holds the current power buttons and column 2 the maximum buttons,
		// with High, Normal and Low from row 1 down to row 3. The Power label sits in column 0 at
		// the middle row, and the column headers are in row 0.
		powerPanel.add(
			currentPowerLow,
			new GridBagConstraints(
				1,
				3,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		powerPanel.add(
			currentPowerNormal,
			new GridBagConstraints(
				1,
				2,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		powerPanel.add(
			currentPowerHigh,
			new GridBagConstraints(
				1,
				1,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		powerPanel.add(
			powerPanelLabel,
			new GridBagConstraints(
				0,
				2,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		powerPanel.add(
			currentLabel,
			new GridBagConstraints(
				1,
				0,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		powerPanel.add(
			maxPowerHigh,
			new GridBagConstraints(
				2,
				1,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		powerPanel.add(
			maxPowerNormal,
			new GridBagConstraints(
				2,
				2,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		powerPanel.add(
			maxPowerLow,
			new GridBagConstraints(
				2,
				3,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		powerPanel.add(
			maximumLabel,
			new GridBagConstraints(
				2,
				0,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		// Multi A takes row 3, between channel B and the mode grid, with the same horizontal
		// stretch and bottom inset as the level panels.
		this.add(
			multiPanel,
			new GridBagConstraints(
				0,
				3,
				2,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0),
				0,
				0));
		// The mode grid is placed in the viewport rather than directly in the main panel, so it
		// scrolls when there is less room than it needs.
		scrollPane.getViewport().add(modePanel, null);

		// Mode grid: columns 0, 2 and 4 hold mode buttons, and columns 1, 3 and 5 hold their block
		// checkboxes, with headers in row 0 and entries in rows 1 to 8. Each checkbox sits right
		// of its button, such as audio1Mode at 0,1 beside lockAudio1 at 1,1, so moving one means
		// moving both.
		modePanel.add(
			lockAudio1,
			new GridBagConstraints(
				1,
				1,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			lockAudio2,
			new GridBagConstraints(
				1,
				2,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			lockAudio3,
			new GridBagConstraints(
				1,
				3,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			lockClimb,
			new GridBagConstraints(
				1,
				4,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			lockCombo,
			new GridBagConstraints(
				1,
				5,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			lockIntense,
			new GridBagConstraints(
				1,
				6,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			lockOrgasm,
			new GridBagConstraints(
				1,
				7,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			lockPhase1,
			new GridBagConstraints(
				1,
				8,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		// The second column pair starts here. lockPhase2 at 3,1 pairs with phase2Mode at 2,1.
		modePanel.add(
			lockPhase2,
			new GridBagConstraints(
				3,
				1,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			lockPhase3,
			new GridBagConstraints(
				3,
				2,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			lockRandom1,
			new GridBagConstraints(
				3,
				3,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			lockRandom2,
			new GridBagConstraints(
				3,
				4,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			lockRhythm,
			new GridBagConstraints(
				3,
				5,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			lockSplit,
			new GridBagConstraints(
				3,
				6,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			lockStroke,
			new GridBagConstraints(
				3,
				7,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			lockToggle,
			new GridBagConstraints(
				3,
				8,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		// The third column pair holds Torment, Waves and the six user modes. These are the buttons
		// that setNumUserModes can disable.
		modePanel.add(
			lockTorment,
			new GridBagConstraints(
				5,
				1,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			lockWaves,
			new GridBagConstraints(
				5,
				2,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			lockUser1,
			new GridBagConstraints(
				5,
				3,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			lockUser2,
			new GridBagConstraints(
				5,
				4,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			lockUser3,
			new GridBagConstraints(
				5,
				5,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			lockUser4,
			new GridBagConstraints(
				5,
				6,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			lockUser5,
			new GridBagConstraints(
				5,
				7,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			lockUser6,
			new GridBagConstraints(
				5,
				8,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		// Mode buttons are anchored EAST so their leading labels line up against the checkbox
		// column to their right.
		modePanel.add(
			intenseMode,
			new GridBagConstraints(
				0,
				6,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			modeLabel,
			new GridBagConstraints(
				0,
				0,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			blockLabel,
			new GridBagConstraints(
				1,
				0,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			wavesMode,
			new GridBagConstraints(
				4,
				2,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			toggleMode,
			new GridBagConstraints(
				2,
				8,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			orgasmMode,
			new GridBagConstraints(
				0,
				7,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			splitMode,
			new GridBagConstraints(
				2,
				6,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			comboMode,
			new GridBagConstraints(
				0,
				5,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			phase1Mode,
			new GridBagConstraints(
				0,
				8,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			phase2Mode,
			new GridBagConstraints(
				2,
				1,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			phase3Mode,
			new GridBagConstraints(
				2,
				2,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			rhythmMode,
			new GridBagConstraints(
				2,
				5,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			random1Mode,
			new GridBagConstraints(
				2,
				3,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			random2Mode,
			new GridBagConstraints(
				2,
				4,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			audio1Mode,
			new GridBagConstraints(
				0,
				1,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			audio2Mode,
			new GridBagConstraints(
				0,
				2,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			audio3Mode,
			new GridBagConstraints(
				0,
				3,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			tormentMode,
			new GridBagConstraints(
				4,
				1,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			climbMode,
			new GridBagConstraints(
				0,
				4,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			strokeMode,
			new GridBagConstraints(
				2,
				7,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			user1Mode,
			new GridBagConstraints(
				4,
				3,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			user2Mode,
			new GridBagConstraints(
				4,
				4,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			user3Mode,
			new GridBagConstraints(
				4,
				5,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			user4Mode,
			new GridBagConstraints(
				4,
				6,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			user5Mode,
			new GridBagConstraints(
				4,
				7,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			user6Mode,
			new GridBagConstraints(
				4,
				8,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		// Headers over the second and third column pairs, matching modeLabel and blockLabel over
		// the first pair.
		modePanel.add(
			chanAModeLabel,
			new GridBagConstraints(
				2,
				0,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			chanABlockLabel,
			new GridBagConstraints(
				3,
				0,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			chanBModeLabel,
			new GridBagConstraints(
				4,
				0,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		modePanel.add(
			chanBBlockLabel,
			new GridBagConstraints(
				5,
				0,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		// No mode button is selected when the group is built. getModeValue therefore returns 0x01
		// until a button is chosen by the user or through setModeValue.
		modeGroup.add(audio3Mode);
		modeGroup.add(audio1Mode);
		modeGroup.add(audio2Mode);
		modeGroup.add(climbMode);
		modeGroup.add(comboMode);
		modeGroup.add(intenseMode);
		modeGroup.add(orgasmMode);
		modeGroup.add(phase1Mode);
		modeGroup.add(phase2Mode);
		modeGroup.add(phase3Mode);
		modeGroup.add(random1Mode);
		modeGroup.add(random2Mode);
		modeGroup.add(rhythmMode);
		modeGroup.add(splitMode);
		modeGroup.add(strokeMode);
		modeGroup.add(toggleMode);
		modeGroup.add(tormentMode);
		modeGroup.add(wavesMode);
		modeGroup.add(user1Mode);
		modeGroup.add(user2Mode);
		modeGroup.add(user3Mode);
		modeGroup.add(user4Mode);
		modeGroup.add(user5Mode);
		modeGroup.add(user6Mode);
		// The label takes its natural width in column 0. The slider in column 1 has weightx 1.0
		// and HORIZONTAL fill, so it takes all the remaining width.
		multiPanel.add(
			multiALabel,
			new GridBagConstraints(
				0,
				0,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		multiPanel.add(
			multiASlider,
			new GridBagConstraints(
				1,
				0,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0),
				0,
				0));
		// The network panel is centered in row 0 across both columns with no fill, so it keeps its
		// preferred size.
		this.add(
			networkPanel,
			new GridBagConstraints(
				0,
				0,
				2,
				1,
				0.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0),
				0,
				0));

		// Grouping makes each column of power buttons mutually exclusive. maxPowerLow, already
		// selected, becomes the selection of its group when added.
		powerGroup.add(currentPowerLow);
		powerGroup.add(currentPowerNormal);
		powerGroup.add(currentPowerHigh);
		maxPowerGroup.add(maxPowerLow);
		maxPowerGroup.add(maxPowerNormal);
		maxPowerGroup.add(maxPowerHigh);
	}

	// Pads the Multi A label so it lines up with the channel level labels.
	public void realign() {
		// getConstraints returns a copy, so changed constraints only take effect once written back
		// with setConstraints. The rebuilt copy keeps every field except ipadx.
		GridBagConstraints multiAConstraints = multiLayout.getConstraints(multiALabel);
		// For example, a channel label 48 pixels wide against a Multi A label 36 pixels wide gives
		// 12 pixels of internal padding. Both widths are 0 before the panel is laid out, so
		// calling this earlier has no visible effect.
		int multiAPadding = chanBLevelPanel.getLabelWidth() - multiALabel.getWidth();
		// A Multi A label already wider than the channel label gets no padding. A negative ipadx
		// would shrink it instead.
		if (multiAPadding < 0) multiAPadding = 0;
		multiAConstraints = new GridBagConstraints(multiAConstraints.gridx,
				multiAConstraints.gridy, multiAConstraints.gridwidth,
				multiAConstraints.gridheight, multiAConstraints.weightx,
				multiAConstraints.weighty, multiAConstraints.anchor,
				multiAConstraints.fill, multiAConstraints.insets,
				multiAPadding, multiAConstraints.ipady);
		multiLayout.setConstraints(multiALabel, multiAConstraints);
		
		// invalidate and validate redo the layout with the new padding. Hiding and showing the
		// panel, then repainting, forces the changed layout to be drawn.
		multiPanel.invalidate();
		multiPanel.validate();
		multiPanel.setVisible(false);
		multiPanel.setVisible(true);
		multiPanel.repaint();
	}

	/**
	 * Listener registration is done per property name. Each add and remove pair must use exactly
	 * the name passed to the matching firePropertyChange call in the constructor, or listeners
	 * never hear anything.
	 */
	public void addChanALevelListener(PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener("chanALevel", listener);
	}

	public void removeChanALevelListener(PropertyChangeListener listener) {
		propertySupport.removePropertyChangeListener("chanALevel", listener);
	}

	public void addChanBLevelListener(PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener("chanBLevel", listener);
	}

	public void removeChanBLevelListener(PropertyChangeListener listener) {
		propertySupport.removePropertyChangeListener("chanBLevel", listener);
	}

	public void addChanAMaxLevelListener(PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener("chanAMaxLevel", listener);
	}

	public void removeChanAMaxLevelListener(PropertyChangeListener listener) {
		propertySupport.removePropertyChangeListener("chanAMaxLevel", listener);
	}

	public void addChanBMaxLevelListener(PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener("chanBMaxLevel", listener);
	}

	public void removeChanBMaxLevelListener(PropertyChangeListener listener) {
		propertySupport.removePropertyChangeListener("chanBMaxLevel", listener);
	}

	/**
	 * Subscribes to maValue, the name fired by the Multi A slider listener.
	 */
	public void addMaListener(PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener("maValue", listener);
	}

	public void removeMaListener(PropertyChangeListener listener) {
		propertySupport.removePropertyChangeListener("maValue", listener);
	}

	/**
	 * Subscribes to modeValue. This fires on both deselection and selection of mode buttons, so a
	 * single switch between modes can reach a listener twice.
	 */
	public void addModeListener(PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener("modeValue", listener);
	}

	public void removeModeListener(PropertyChangeListener listener) {
		propertySupport.removePropertyChangeListener("modeValue", listener);
	}

	/**
	 * Subscribes to lockouts. It is delivered on every checkbox change, because each event carries
	 * a newly built array.
	 */
	public void addLockoutsListener(PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener("lockouts", listener);
	}

	public void removeLockoutsListener(PropertyChangeListener listener) {
		propertySupport.removePropertyChangeListener("lockouts", listener);
	}

	public void addCurrentPowerListener(PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener("currentPower", listener);
	}

	public void removeCurrentPowerListener(PropertyChangeListener listener) {
		propertySupport.removePropertyChangeListener("currentPower", listener);
	}

	public void addMaxPowerListener(PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener("maxPower", listener);
	}

	public void removeMaxPowerListener(PropertyChangeListener listener) {
		propertySupport.removePropertyChangeListener("maxPower", listener);
	}

	/**
	 * The level setters and getters pass straight through to the level panels. Any property event
	 * comes only from the panel's own change listener registered in the constructor.
	 */
	public void setChanALevel(int currentLevel) {
		chanALevelPanel.setCurrentLevel(currentLevel);
	}

	public int getChanALevel() {
		return chanALevelPanel.getCurrentLevel();
	}

	public void setChanBLevel(int currentLevel) {
		chanBLevelPanel.setCurrentLevel(currentLevel);
	}

	public int getChanBLevel() {
		return chanBLevelPanel.getCurrentLevel();
	}

	public void setChanAMaxLevel(int maxLevel) {
		chanALevelPanel.setMaxLevel(maxLevel);
	}

	public int getChanAMaxLevel() {
		return chanALevelPanel.getMaxLevel();
	}

	public void setChanBMaxLevel(int maxLevel) {
		chanBLevelPanel.setMaxLevel(maxLevel);
	}

	public int getChanBMaxLevel() {
		return chanBLevelPanel.getMaxLevel();
	}

	/**
	 * Passes through to the slider. The reported maValue is whatever the slider's getValue returns
	 * afterwards.
	 */
	public void setMaValue(int value) {
		multiASlider.setValue(value);
	}

	public int getMaValue() {
		return multiASlider.getValue();
	}

	/**
	 * Checks the mode buttons in a fixed order and returns the byte of the first one selected.
	 * modeGroup allows at most one, and 0x01 is returned when none is. Bytes above 0x7F are
	 * negative as Java bytes, so 0x88 comes back as -120.
	 */
	public byte getModeValue() {
		if (audio1Mode.isSelected())
			return (byte)0x7C;
		if (audio2Mode.isSelected())
			return (byte)0x7D;
		if (audio3Mode.isSelected())
			return (byte)0x7E;
		if (climbMode.isSelected())
			return (byte)0x78;
		if (comboMode.isSelected())
			return (byte)0x79;
		if (intenseMode.isSelected())
			return (byte)0x7A;
		if (orgasmMode.isSelected())
			return (byte)0x83;
		if (phase1Mode.isSelected())
			return (byte)0x85;
		if (phase2Mode.isSelected())
			return (byte)0x86;
		if (phase3Mode.isSelected())
			return (byte)0x87;
		if (random1Mode.isSelected())
			return (byte)0x80;
		if (random2Mode.isSelected())
			return (byte)0x81;
		if (rhythmMode.isSelected())
			return (byte)0x7B;
		if (splitMode.isSelected())
			return (byte)0x7F;
		if (strokeMode.isSelected())
			return (byte)0x77;
		if (toggleMode.isSelected())
			return (byte)0x82;
		if (tormentMode.isSelected())
			return (byte)0x84;
		if (wavesMode.isSelected())
			return (byte)0x76;
		if (user1Mode.isSelected())
			return (byte)0x88;
		if (user2Mode.isSelected())
			return (byte)0x89;
		if (user3Mode.isSelected())
			return (byte)0x8A;
		if (user4Mode.isSelected())
			return (byte)0x8B;
		if (user5Mode.isSelected())
			return (byte)0x8C;
		if (user6Mode.isSelected())
			return (byte)0x8D;
		return (byte)0x01;
	}

	/**
	 * Selects the button for the given byte, using the same table as getModeValue. An unmatched
	 * byte, including 0x01, leaves the current selection unchanged, so this method cannot clear
	 * it. Case values above 0x7F need a byte cast because a byte switch only accepts -128 to 127.
	 */
	public void setModeValue(byte modeValue) {
		switch (modeValue) {
			case 0x7C:
				// setSelected moves the group selection even if the button is disabled, and it
				// triggers the mode listener, which fires modeValue.
				audio1Mode.setSelected(true);
				break;
			case 0x7D:
				audio2Mode.setSelected(true);
				break;
			case 0x7E:
				audio3Mode.setSelected(true);
				break;
			case 0x78:
				climbMode.setSelected(true);
				break;
			case 0x79:
				comboMode.setSelected(true);
				break;
			case 0x7A:
				intenseMode.setSelected(true);
				break;
			case (byte)0x83:
				orgasmMode.setSelected(true);
				break;
			case (byte)0x85:
				phase1Mode.setSelected(true);
				break;
			case (byte)0x86:
				phase2Mode.setSelected(true);
				break;
			case (byte)0x87:
				phase3Mode.setSelected(true);
				break;
			case (byte)0x80:
				random1Mode.setSelected(true);
				break;
			case (byte)0x81:
				random2Mode.setSelected(true);
				break;
			case 0x7B:
				rhythmMode.setSelected(true);
				break;
			case 0x7F:
				splitMode.setSelected(true);
				break;
			case 0x77:
				strokeMode.setSelected(true);
				break;
			case (byte)0x82:
				toggleMode.setSelected(true);
				break;
			case (byte)0x84:
				tormentMode.setSelected(true);
				break;
			case 0x76:
				wavesMode.setSelected(true);
				break;
			case (byte)0x88:
				user1Mode.setSelected(true);
				break;
			case (byte)0x89:
				user2Mode.setSelected(true);
				break;
			case (byte)0x8A:
				user3Mode.setSelected(true);
				break;
			case (byte)0x8B:
				user4Mode.setSelected(true);
				break;
			case (byte)0x8C:
				user5Mode.setSelected(true);
				break;
			case (byte)0x8D:
				user6Mode.setSelected(true);
				break;
		}
	}

	/**
	 * Stores the request, then enables each mode button only if its block checkbox is clear, so a
	 * blocked mode stays disabled even when enabled is true. The lockout listener and
	 * setNumUserModes call this again with the stored flag.
	 */
	public void setModesEnabled(boolean enabled) {
		modesEnabled = enabled;
		audio1Mode.setEnabled(lockAudio1.isSelected()?false:enabled);
		audio2Mode.setEnabled(lockAudio2.isSelected()?false:enabled);
		audio3Mode.setEnabled(lockAudio3.isSelected()?false:enabled);
		climbMode.setEnabled(lockClimb.isSelected()?false:enabled);
		comboMode.setEnabled(lockCombo.isSelected()?false:enabled);
		intenseMode.setEnabled(lockIntense.isSelected()?false:enabled);
		orgasmMode.setEnabled(lockOrgasm.isSelected()?false:enabled);
		phase1Mode.setEnabled(lockPhase1.isSelected()?false:enabled);
		phase2Mode.setEnabled(lockPhase2.isSelected()?false:enabled);
		phase3Mode.setEnabled(lockPhase3.isSelected()?false:enabled);
		random1Mode.setEnabled(lockRandom1.isSelected()?false:enabled);
		random2Mode.setEnabled(lockRandom2.isSelected()?false:enabled);
		rhythmMode.setEnabled(lockRhythm.isSelected()?false:enabled);
		splitMode.setEnabled(lockSplit.isSelected()?false:enabled);
		strokeMode.setEnabled(lockStroke.isSelected()?false:enabled);
		toggleMode.setEnabled(lockToggle.isSelected()?false:enabled);
		tormentMode.setEnabled(lockTorment.isSelected()?false:enabled);
		wavesMode.setEnabled(lockWaves.isSelected()?false:enabled);
		// User buttons also need their index to be within getNumUserModes. With 2 user modes and
		// enabled true, User 1 and User 2 follow the flag unless blocked, and User 3 to 6 are
		// disabled.
		user1Mode.setEnabled(!lockUser1.isSelected() && 1 <= getNumUserModes() ? enabled : false);
		user2Mode.setEnabled(!lockUser2.isSelected() && 2 <= getNumUserModes() ? enabled : false);
		user3Mode.setEnabled(!lockUser3.isSelected() && 3 <= getNumUserModes() ? enabled : false);
		user4Mode.setEnabled(!lockUser4.isSelected() && 4 <= getNumUserModes() ? enabled : false);
		user5Mode.setEnabled(!lockUser5.isSelected() && 5 <= getNumUserModes() ? enabled : false);
		user6Mode.setEnabled(!lockUser6.isSelected() && 6 <= getNumUserModes() ? enabled : false);
	}

	/**
	 * Re-applies the enable rules only when the count actually changes. Passing 0 disables all six
	 * user buttons, and any count from 6 up enables all of them.
	 */
	public void setNumUserModes(int numUserModes) {
		if (numUserModes != this.numUserModes) {
			this.numUserModes = numUserModes;
			setModesEnabled(modesEnabled);
		}
	}

	public int getNumUserModes() {
		return numUserModes;
	}

	/**
	 * Enables or disables the block checkboxes only. Their checked state, and so getLockouts and
	 * the enabled state of the mode buttons, is left as it was.
	 */
	public void setModeBlockEnabled(boolean enabled) {
		modeBlockEnabled = enabled;
		lockAudio1.setEnabled(enabled);
		lockAudio2.setEnabled(enabled);
		lockAudio3.setEnabled(enabled);
		lockClimb.setEnabled(enabled);
		lockCombo.setEnabled(enabled);
		lockIntense.setEnabled(enabled);
		lockOrgasm.setEnabled(enabled);
		lockPhase1.setEnabled(enabled);
		lockPhase2.setEnabled(enabled);
		lockPhase3.setEnabled(enabled);
		lockRandom1.setEnabled(enabled);
		lockRandom2.setEnabled(enabled);
		lockRhythm.setEnabled(enabled);
		lockSplit.setEnabled(enabled);
		lockStroke.setEnabled(enabled);
		lockToggle.setEnabled(enabled);
		lockTorment.setEnabled(enabled);
		lockWaves.setEnabled(enabled);
		lockUser1.setEnabled(enabled);
		lockUser2.setEnabled(enabled);
		lockUser3.setEnabled(enabled);
		lockUser4.setEnabled(enabled);
		lockUser5.setEnabled(enabled);
		lockUser6.setEnabled(enabled);
	}

	/**
	 * Each setter stores its channel's byte and refreshes splitField with both channels. Setting
	 * only A still shows B's stored value, which defaults to 0x01.
	 */
	public void setChanASplitModeNum(byte splitModeNum) {
		chanASplitModeNum = splitModeNum;
		updateSplitText();
	}

	public void setChanBSplitModeNum(byte splitModeNum) {
		chanBSplitModeNum = splitModeNum;
		updateSplitText();
	}

	public byte getChanASplitModeNum() {
		return chanASplitModeNum;
	}

	public byte getChanBSplitModeNum() {
		return chanBSplitModeNum;
	}

	/**
	 * Shows channel A's and channel B's mode names joined by " : ", using the names
	 * ET312.getModeName returns for the two stored bytes. The leading "" forces string
	 * concatenation.
	 */
	private void updateSplitText() {
		splitField.setText(
			"" + ET312.getModeName(getChanASplitModeNum()) + " : " +
				ET312.getModeName(getChanBSplitModeNum()));
	}

	/**
	 * Selects the matching current-power button, which fires currentPower through the listener,
	 * and writes the same word into powerField. UNKNOWN or null matches no branch and changes
	 * nothing.
	 */
	public void setCurrentPower(PowerLevel power) {
		if (power == PowerLevel.LOW) {
			currentPowerLow.setSelected(true);
			if (powerEditable == false) {
				powerField.setText("Low");
			}
		} else if (power == PowerLevel.NORMAL) {
			currentPowerNormal.setSelected(true);
			if (powerEditable == false) {
				powerField.setText("Normal");
			}
		} else if (power == PowerLevel.HIGH) {
			currentPowerHigh.setSelected(true);
			if (powerEditable == false) {
				powerField.setText("High");
			}
		}
	}

	/**
	 * Returns UNKNOWN when no current-power button is selected. This happens until a setter or the
	 * user picks one, because none is selected at startup.
	 */
	public PowerLevel getCurrentPower() {
		if (currentPowerLow.isSelected())
			return PowerLevel.LOW;
		if (currentPowerNormal.isSelected())
			return PowerLevel.NORMAL;
		if (currentPowerHigh.isSelected())
			return PowerLevel.HIGH;
		return PowerLevel.UNKNOWN;
	}

	/**
	 * Selects the matching maximum button. UNKNOWN or null leaves the selection alone, and this
	 * does not re-apply disablePowerAccordingToMax.
	 */
	public void setMaxPower(PowerLevel power) {
		if (power == PowerLevel.LOW) {
			maxPowerLow.setSelected(true);
		} else if (power == PowerLevel.NORMAL) {
			maxPowerNormal.setSelected(true);
		} else if (power == PowerLevel.HIGH) {
			maxPowerHigh.setSelected(true);
		}
	}

	public PowerLevel getMaxPower() {
		if (maxPowerLow.isSelected())
			return PowerLevel.LOW;
		if (maxPowerNormal.isSelected())
			return PowerLevel.NORMAL;
		if (maxPowerHigh.isSelected())
			return PowerLevel.HIGH;
		return PowerLevel.UNKNOWN;
	}

	public boolean isPowerEnabled() {
		return powerEnabled;
	}

	public boolean isMaxPowerEnabled() {
		return maxPowerEnabled;
	}

	/**
	 * Turns all three current-power buttons on or off together and records the flag returned by
	 * isPowerEnabled.
	 */
	public void setPowerEnabled(boolean enabled) {
		powerEnabled = enabled;
		currentPowerLow.setEnabled(enabled);
		currentPowerNormal.setEnabled(enabled);
		currentPowerHigh.setEnabled(enabled);
	}

	/**
	 * Turns all three maximum-power buttons on or off together and records the flag returned by
	 * isMaxPowerEnabled.
	 */
	public void setMaxPowerEnabled(boolean enabled) {
		maxPowerEnabled = enabled;
		maxPowerLow.setEnabled(enabled);
		maxPowerNormal.setEnabled(enabled);
		maxPowerHigh.setEnabled(enabled);
	}

	/**
	 * Marks power as enabled but enables only the current levels at or below the selected maximum.
	 * With Normal as maximum, Low and Normal are enabled and High is disabled. The final branch
	 * covers both a Low maximum and no maximum at all, and the current selection is never changed.
	 */
	public void disablePowerAccordingToMax() {
		powerEnabled = true;
		if (maxPowerHigh.isSelected()) {
			currentPowerLow.setEnabled(true);
			currentPowerNormal.setEnabled(true);
			currentPowerHigh.setEnabled(true);
		} else if (maxPowerNormal.isSelected()) {
			currentPowerLow.setEnabled(true);
			currentPowerNormal.setEnabled(true);
			currentPowerHigh.setEnabled(false);
		} else {
			currentPowerLow.setEnabled(true);
			currentPowerNormal.setEnabled(false);
			currentPowerHigh.setEnabled(false);
		}
	}

	public boolean isModeEnabled() {
		return modesEnabled;
	}

	public boolean isModeBlockEnabled() {
		return modeBlockEnabled;
	}

	/**
	 * Checks or clears the block checkbox for a mode byte, which triggers the lockout listener,
	 * re-enables the mode buttons and fires lockouts. It returns true for any known byte even when
	 * the box already had that state, and false for an unknown byte with nothing changed.
	 */
	public boolean lockMode(byte mode, boolean locked) {
		switch (mode) {
			case 0x7C:
				lockAudio1.setSelected(locked);
				break;
			case 0x7D:
				lockAudio2.setSelected(locked);
				break;
			case 0x7E:
				lockAudio3.setSelected(locked);
				break;
			case 0x78:
				lockClimb.setSelected(locked);
				break;
			case 0x79:
				lockCombo.setSelected(locked);
				break;
			case 0x7A:
				lockIntense.setSelected(locked);
				break;
			case (byte)0x83:
				lockOrgasm.setSelected(locked);
				break;
			case (byte)0x85:
				lockPhase1.setSelected(locked);
				break;
			case (byte)0x86:
				lockPhase2.setSelected(locked);
				break;
			case (byte)0x87:
				lockPhase3.setSelected(locked);
				break;
			case (byte)0x80:
				lockRandom1.setSelected(locked);
				break;
			case (byte)0x81:
				lockRandom2.setSelected(locked);
				break;
			case 0x7B:
				lockRhythm.setSelected(locked);
				break;
			case 0x7F:
				lockSplit.setSelected(locked);
				break;
			case 0x77:
				lockStroke.setSelected(locked);
				break;
			case (byte)0x82:
				lockToggle.setSelected(locked);
				break;
			case (byte)0x84:
				lockTorment.setSelected(locked);
				break;
			case 0x76:
				lockWaves.setSelected(locked);
				break;
			case (byte)0x88:
				lockUser1.setSelected(locked);
				break;
			case (byte)0x89:
				lockUser2.setSelected(locked);
				break;
			case (byte)0x8A:
				lockUser3.setSelected(locked);
				break;
			case (byte)0x8B:
				lockUser4.setSelected(locked);
				break;
			case (byte)0x8C:
				lockUser5.setSelected(locked);
				break;
			case (byte)0x8D:
				lockUser6.setSelected(locked);
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Sets every block checkbox in turn. Each box that actually changes triggers its own lockout
	 * event, so up to 24 lockouts events can fire, each carrying the partial set blocked so far.
	 */
	public void lockAllModes(boolean locked) {
		lockAudio1.setSelected(locked);
		lockAudio2.setSelected(locked);
		lockAudio3.setSelected(locked);
		lockClimb.setSelected(locked);
		lockCombo.setSelected(locked);
		lockIntense.setSelected(locked);
		lockOrgasm.setSelected(locked);
		lockPhase1.setSelected(locked);
		lockPhase2.setSelected(locked);
		lockPhase3.setSelected(locked);
		lockRandom1.setSelected(locked);
		lockRandom2.setSelected(locked);
		lockRhythm.setSelected(locked);
		lockSplit.setSelected(locked);
		lockStroke.setSelected(locked);
		lockToggle.setSelected(locked);
		lockTorment.setSelected(locked);
		lockWaves.setSelected(locked);
		lockUser1.setSelected(locked);
		lockUser2.setSelected(locked);
		lockUser3.setSelected(locked);
		lockUser4.setSelected(locked);
		lockUser5.setSelected(locked);
		lockUser6.setSelected(locked);
	}

	/**
	 * Reports whether the block checkbox for a mode byte is checked, using the same byte table as
	 * lockMode. An unknown byte reports false.
	 */
	public boolean isLockMode(byte mode) {
		switch (mode) {
			case 0x7C:
				return lockAudio1.isSelected();
			case 0x7D:
				return lockAudio2.isSelected();
			case 0x7E:
				return lockAudio3.isSelected();
			case 0x78:
				return lockClimb.isSelected();
			case 0x79:
				return lockCombo.isSelected();
			case 0x7A:
				return lockIntense.isSelected();
			case (byte)0x83:
				return lockOrgasm.isSelected();
			case (byte)0x85:
				return lockPhase1.isSelected();
			case (byte)0x86:
				return lockPhase2.isSelected();
			case (byte)0x87:
				return lockPhase3.isSelected();
			case (byte)0x80:
				return lockRandom1.isSelected();
			case (byte)0x81:
				return lockRandom2.isSelected();
			case 0x7B:
				return lockRhythm.isSelected();
			case 0x7F:
				return lockSplit.isSelected();
			case 0x77:
				return lockStroke.isSelected();
			case (byte)0x82:
				return lockToggle.isSelected();
			case (byte)0x84:
				return lockTorment.isSelected();
			case 0x76:
				return lockWaves.isSelected();
			case (byte)0x88:
				return lockUser1.isSelected();
			case (byte)0x89:
				return lockUser2.isSelected();
			case (byte)0x8A:
				return lockUser3.isSelected();
			case (byte)0x8B:
				return lockUser4.isSelected();
			case (byte)0x8C:
				return lockUser5.isSelected();
			case (byte)0x8D:
				return lockUser6.isSelected();
		}
		return false;
	}

	/**
	 * Collects the bytes of checked block checkboxes in a fixed order, which is not numeric order.
	 * Blocking Climb and User 2 gives {0x78, 0x89}, and nothing blocked gives an empty array.
	 */
	public byte[] getLockouts() {
		// Scratch space of 30 slots, larger than the 24 checkboxes, so the index can never run
		// past the end.
		byte[] lockouts = new byte[30];
		int i = 0;
		if (lockAudio1.isSelected())
			lockouts[i++] = (byte)0x7C;
		if (lockAudio2.isSelected())
			lockouts[i++] = (byte)0x7D;
		if (lockAudio3.isSelected())
			lockouts[i++] = (byte)0x7E;
		if (lockClimb.isSelected())
			lockouts[i++] = (byte)0x78;
		if (lockCombo.isSelected())
			lockouts[i++] = (byte)0x79;
		if (lockIntense.isSelected())
			lockouts[i++] = (byte)0x7A;
		if (lockOrgasm.isSelected())
			lockouts[i++] = (byte)0x83;
		if (lockPhase1.isSelected())
			lockouts[i++] = (byte)0x85;
		if (lockPhase2.isSelected())
			lockouts[i++] = (byte)0x86;
		if (lockPhase3.isSelected())
			lockouts[i++] = (byte)0x87;
		if (lockRandom1.isSelected())
			lockouts[i++] = (byte)0x80;
		if (lockRandom2.isSelected())
			lockouts[i++] = (byte)0x81;
		if (lockRhythm.isSelected())
			lockouts[i++] = (byte)0x7B;
		if (lockSplit.isSelected())
			lockouts[i++] = (byte)0x7F;
		if (lockStroke.isSelected())
			lockouts[i++] = (byte)0x77;
		if (lockToggle.isSelected())
			lockouts[i++] = (byte)0x82;
		if (lockTorment.isSelected())
			lockouts[i++] = (byte)0x84;
		if (lockWaves.isSelected())
			lockouts[i++] = (byte)0x76;
		if (lockUser1.isSelected())
			lockouts[i++] = (byte)0x88;
		if (lockUser2.isSelected())
			lockouts[i++] = (byte)0x89;
		if (lockUser3.isSelected())
			lockouts[i++] = (byte)0x8A;
		if (lockUser4.isSelected())
			lockouts[i++] = (byte)0x8B;
		if (lockUser5.isSelected())
			lockouts[i++] = (byte)0x8C;
		if (lockUser6.isSelected())
			lockouts[i++] = (byte)0x8D;
		// Copies into an array of exactly the number of blocked modes, so callers can use length
		// as the count.
		byte[] results = new byte[i];
		for (int j = 0; j < i; j++)
			results[j] = lockouts[j];
		return results;

	}

	/**
	 * The request is always stored, but it only reaches the network panel while go is off. During
	 * go, the go listener restores the stored value when go ends.
	 */
	public void setControlLocalEnabled(boolean enabled) {
		if (!isGo())
			networkPanel.setControlLocalEnabled(enabled);
		controlLocalEnabled = enabled;
	}

	/**
	 * Same deferral as local control: the flag is kept during go and applied by the go listener
	 * when go turns off.
	 */
	public void setAcceptRemoteEnabled(boolean enabled) {
		if (!isGo())
			networkPanel.setAcceptRemoteEnabled(enabled);
		acceptRemoteEnabled = enabled;
	}

	/**
	 * The enable setters and getters pass through to the level panels and the slider. No enable
	 * state is cached on this panel for them.
	 */
	public void setChanALevelEnabled(boolean enabled) {
		chanALevelPanel.setCurrentLevelEnabled(enabled);
	}

	public boolean isChanALevelEnabled() {
		return chanALevelPanel.isCurrentLevelEnabled();
	}

	public void setChanBLevelEnabled(boolean enabled) {
		chanBLevelPanel.setCurrentLevelEnabled(enabled);
	}

	public boolean isChanBLevelEnabled() {
		return chanBLevelPanel.isCurrentLevelEnabled();
	}

	public void setChanAMaxLevelEnabled(boolean enabled) {
		chanALevelPanel.setMaxLevelEnabled(enabled);
	}

	public boolean isChanAMaxLevelEnabled() {
		return chanALevelPanel.isMaxLevelEnabled();
	}

	public void setChanBMaxLevelEnabled(boolean enabled) {
		chanBLevelPanel.setMaxLevelEnabled(enabled);
	}

	public boolean isChanBMaxLevelEnabled() {
		return chanBLevelPanel.isMaxLevelEnabled();
	}

	public void setMaValueEnabled(boolean enabled) {
		multiASlider.setEnabled(enabled);
	}

	public boolean isMaValueEnabled() {
		return multiASlider.isEnabled();
	}

	/**
	 * Callers subscribe to go here. The constructor's listener on the network panel re-fires every
	 * go change under goPropertyName.
	 */
	public void addGoListener(PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener(goPropertyName, listener);
	}

	public void removeGoListener(PropertyChangeListener listener) {
		propertySupport.removePropertyChangeListener(goPropertyName, listener);
	}

	public boolean isGo() {
		return networkPanel.isGo();
	}

	/**
	 * Delegates to the network panel. Any go event reaching this panel's listeners comes through
	 * the listener attached in the constructor.
	 */
	public void setGo(boolean go) {
		networkPanel.setGo(go);
	}

	public boolean isAcceptRemote() {
		return networkPanel.isAcceptRemote();
	}

	public boolean isControlLocal() {
		return networkPanel.isControlLocal();
	}

	public boolean isControlRemote() {
		return networkPanel.isControlRemote();
	}

	/**
	 * Host, port and password are passed through as the network panel's strings, without parsing
	 * or checking.
	 */
	public String getHost() {
		return networkPanel.getHost();
	}

	public void setHost(String host) {
		networkPanel.setHost(host);
	}

	public String getPort() {
		return networkPanel.getPort();
	}

	public String getPassword() {
		return networkPanel.getPassword();
	}

	/**
	 * The select methods pass straight to the network panel. Whether each choice can be picked
	 * still depends on the enable states managed above.
	 */
	public void selectAcceptRemote() {
		networkPanel.selectAcceptRemote();
	}

	public void selectControlRemote() {
		networkPanel.selectControlRemote();
	}

	public void selectControlLocal() {
		networkPanel.selectControlLocal();
	}

	public void setStatusMessage(String message) {
		networkPanel.setStatusMessage(message);
	}

	/**
	 * Both overloads forward the message list. The second also forwards a period for the network
	 * panel to use.
	 */
	public void animateStatusMessage(String [] messages) {
		networkPanel.animateStatusMessage(messages);
	}

	public void animateStatusMessage(String [] messages, int period) {
		networkPanel.animateStatusMessage(messages, period);
	}

	/**
	 * These report whether a level panel or the slider is still being adjusted, as given by those
	 * components' own flags. They let a caller tell an in-progress drag apart from a finished
	 * change.
	 */
	public boolean getChanALevelIsAdjusting(){
		return chanALevelPanel.getCurrentLevelIsAdjusting();
	}

	public boolean getChanAMaxLevelIsAdjusting() {
		return chanALevelPanel.getMaxLevelIsAdjusting();
	}

	public boolean getChanBLevelIsAdjusting() {
		return chanBLevelPanel.getCurrentLevelIsAdjusting();
	}

	public boolean getChanBMaxLevelIsAdjusting() {
		return chanBLevelPanel.getMaxLevelIsAdjusting();
	}

	public boolean getMaValueIsAdjusting() {
		return multiASlider.getValueIsAdjusting();
	}
}
