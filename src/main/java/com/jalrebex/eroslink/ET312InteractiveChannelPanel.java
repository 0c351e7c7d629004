/*
 * Shows one channel's timing, level, frequency and width settings as sliders and checkboxes,
 * mirrors them with the stim box, and saves, loads or prints them. The channel-ID constructor
 * builds one Updater per box value, tied to it by a getter and setter; updateFromBox runs them
 * all, and each polls at an interval that lengthens while its value holds still. SliderUpdater
 * mirrors one slider both ways, and SelectUpdater maps one select byte to checkbox ticks and
 * slider enabled states and back. Changes made from box values set guiOnly so they are not sent
 * back. setContext must precede polling.
 */
package com.jalrebex.eroslink;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Interactive panel that shows and edits the settings of one ET312 channel.
  */
public class ET312InteractiveChannelPanel extends JPanel {

	/** The interactive stimbox sliders. */
	private InteractiveSliderPanel gateOnSlider = new InteractiveSliderPanel(
		0, 255, 0, false);

	/**
	 * Every slider is built with the same second and third arguments; only the first number and
	 * the trailing flag vary. These sliders are shared by the layout, save/load, appendRawData and
	 * the updaters, so each one must keep its own field.
	 */
	private InteractiveSliderPanel gateOffSlider =
		new InteractiveSliderPanel(0, 255, 0, false);
	private InteractiveSliderPanel intmodValueSlider =
		new InteractiveSliderPanel(127, 255, 0, false);
	private InteractiveSliderPanel intmodMinSlider =
		new InteractiveSliderPanel(127, 255, 0, false);
	private InteractiveSliderPanel intmodMaxSlider =
		new InteractiveSliderPanel(127, 255, 0, false);
	private InteractiveSliderPanel intmodRateSlider =
		new InteractiveSliderPanel(1, 255, 0, true);
	private InteractiveSliderPanel freqValueSlider =
		new InteractiveSliderPanel(8, 255, 0, true);
	private InteractiveSliderPanel freqMinSlider =
		new InteractiveSliderPanel(8, 255, 0, true);
	private InteractiveSliderPanel freqMaxSlider =
		new InteractiveSliderPanel(8, 255, 0, true);
	private InteractiveSliderPanel freqRateSlider =
		new InteractiveSliderPanel(1, 255, 0, true);
	private InteractiveSliderPanel widthValueSlider =
		new InteractiveSliderPanel(70, 255, 0, false);
	private InteractiveSliderPanel widthMinSlider =
		new InteractiveSliderPanel(70, 255, 0, false);
	private InteractiveSliderPanel widthMaxSlider =
		new InteractiveSliderPanel(70, 255, 0, false);
	private InteractiveSliderPanel widthRateSlider =
		new InteractiveSliderPanel(1, 255, 0, true);

	/**
	 * This holds the most recently received mode number info for the
	 * currently-selected mode.
	 */
	private byte currentModeNumInfo;

	/**
    * These keep track of what data came from the box and will update the gui
    * console accordingly.
    */
   private Updater[] updaters;

	/** The <code>Context</code> used to get the stim box.
	  */
	private Context context;

	static final long serialVersionUID = 1333805528565944414L;


	/**
	 * Only some parameters have an MA box, an advanced-parameter box, or both; each SelectUpdater
	 * gets null wherever a box is missing and skips it.
	 */
	private JCheckBox gateOnMACheckBox = new JCheckBox();
	private JCheckBox gateOnAdvPCheckBox = new JCheckBox();
	private JCheckBox gateOffMACheckBox = new JCheckBox();
	private JCheckBox gateOffAdvPCheckBox = new JCheckBox();
	private JCheckBox intmodMinAdvPCheckBox = new JCheckBox();
	private JCheckBox intmodRateMACheckBox = new JCheckBox();
	private JCheckBox intmodRateAdvPCheckBox = new JCheckBox();
	private JCheckBox freqValueMACheckBox = new JCheckBox();
	private JCheckBox freqValueAdvPCheckBox = new JCheckBox();
	private JCheckBox freqMinMACheckBox = new JCheckBox();
	private JCheckBox freqMinAdvPCheckBox = new JCheckBox();
	private JCheckBox freqRateMACheckBox = new JCheckBox();
	private JCheckBox freqRateAdvPCheckBox = new JCheckBox();
	private JCheckBox widthValueAdvPCheckBox = new JCheckBox();
	private JCheckBox widthMinAdvPCheckBox = new JCheckBox();
	private JCheckBox widthRateAdvPCheckBox = new JCheckBox();
	private JCheckBox widthRateMACheckBox = new JCheckBox();
	/**
	 * Row labels for column 0 of the grid; their text is set in jbInit.
	 */
	private JLabel onLabel = new JLabel();
	private JLabel offLabel = new JLabel();
	private JLabel intmodValueLabel = new JLabel();
	private JLabel intmodMinLabel = new JLabel();
	private JLabel intmodMaxLabel = new JLabel();
	private JLabel intmodRateLabel = new JLabel();
	private JLabel freqValueLabel = new JLabel();
	private JLabel freqMinLabel = new JLabel();
	private JLabel freqMaxLabel = new JLabel();
	private JLabel freqRateLabel = new JLabel();
	private JLabel widthValueLabel = new JLabel();
	private JLabel widthMinLabel = new JLabel();
	private JLabel widthMaxLabel = new JLabel();
	private JLabel widthRateLabel = new JLabel();

	/**
	 * Each section header is a small panel with its own GridBagLayout holding a title label and a
	 * separator that stretches to the right.
	 */
	private JPanel freqPanel = new JPanel();
	private GridBagLayout freqLayout = new GridBagLayout();
	private JLabel freqLabel = new JLabel();
	private JSeparator freqSeparator = new JSeparator();
	private JSeparator levelSeparator = new JSeparator();
	private JPanel levelPanel = new JPanel();
	private JLabel levelLabel = new JLabel();
	private GridBagLayout levelLayout = new GridBagLayout();
	private JLabel widthLabel = new JLabel();
	private JPanel widthPanel = new JPanel();
	private GridBagLayout widthLayout = new GridBagLayout();
	private JSeparator widthSeparator = new JSeparator();
	private JLabel timingLabel = new JLabel();
	private JPanel timingPanel = new JPanel();
	private GridBagLayout timingLayout = new GridBagLayout();
	private JSeparator timingSeparator = new JSeparator();
	/**
	 * Written by setDisableAll before the Swing work it schedules runs, and read by
	 * SelectUpdater.updateEnabledState, which changes no slider state while it is true.
	 */
	private boolean disableAll;
	
	/** Construct the GUI only; no updaters are created. */
	public ET312InteractiveChannelPanel() {
		// The updaters array stays null here, so this instance has no updaters and sends nothing
		// to the box; it only lays out the controls.
		super();
		try {
			// Any exception from jbInit is printed and swallowed, so construction always finishes,
			// even with a partly built layout.
			jbInit();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/** Construct a panel bound to the channel with the given ID.
	  */
	public ET312InteractiveChannelPanel(ET312.ChannelID id) {
		// All slider and checkbox fields, and mainLayout, are created by field initializers before
		// this body runs, so the updaters below can attach listeners to them.
		super();
		// One updater per value read from the box.
		updaters = new Updater[] {
			new SliderUpdater(gateOnSlider) {
					   // Each anonymous updater reads and writes one box value for the same
					   // channel id; updateFromBox polls them in this array order, so each group's
					   // sliders come before its select.
					   protected Byte getBoxValue() {
						   return stimBox.getCurrentGateOnTime(id);
					   }
					   protected void setBoxValue(Byte newValue) {
						   stimBox.setCurrentGateOnTime(newValue, id);
					   }
			   },
			new SliderUpdater(gateOffSlider) {
					   protected Byte getBoxValue() {
						   return stimBox.getCurrentGateOffTime(id);
					   }
					   protected void setBoxValue(Byte newValue) {
						   stimBox.setCurrentGateOffTime(newValue, id);
					   }
			   },
			new SelectUpdater(gateOnMACheckBox,
				  gateOnAdvPCheckBox,
                null,
				  gateOnSlider, true,
				  null, null, null, null, null,
				  gateOffMACheckBox,
				  gateOffAdvPCheckBox,
                null,
				  gateOffSlider) {
					   // Gate select: the gate-on and gate-off boxes act as the val and rate
					   // groups, with no min boxes, and useGateSelectLogic is true, which changes
					   // how updateEnabledState treats the gate-on slider.
					   protected Byte getBoxValue() {
						   return stimBox.getCurrentGateSelect(id);
					   }
					   protected void setBoxValue(Byte newValue) {
						   stimBox.setCurrentGateSelect(newValue, id);
					   }
			   },
			new SliderUpdater(intmodValueSlider) {
					   protected Byte getBoxValue() {
						   return stimBox.getCurrentIntmodValue(id);
					   }
					   protected void setBoxValue(Byte newValue) {
						   stimBox.setCurrentIntmodValue(newValue, id);
					   }
			   },
			new SliderUpdater(intmodMinSlider) {
					   protected Byte getBoxValue() {
						   return stimBox.getCurrentIntmodMin(id);
					   }
					   protected void setBoxValue(Byte newValue) {
						   stimBox.setCurrentIntmodMin(newValue, id);
					   }
			   },
			new SliderUpdater(intmodMaxSlider) {
					   protected Byte getBoxValue() {
						   return stimBox.getCurrentIntmodMax(id);
					   }
					   protected void setBoxValue(Byte newValue) {
						   stimBox.setCurrentIntmodMax(newValue, id);
					   }
			   },
			new SliderUpdater(intmodRateSlider) {
					   protected Byte getBoxValue() {
						   return stimBox.getCurrentIntmodRate(id);
					   }
					   protected void setBoxValue(Byte newValue) {
						   stimBox.setCurrentIntmodRate(newValue, id);
					   }
			   },
			new SelectUpdater(null,
				  null,
				  null,
				  null, false,
				  null,
				  intmodMinAdvPCheckBox,
              null,
              intmodMinSlider,
				  intmodMaxSlider,
				  intmodRateMACheckBox,
				  intmodRateAdvPCheckBox,
              null,
              intmodRateSlider) {
					   // Intmod select: no val boxes, only an advanced-parameter min box, so bits
					   // 2-3 of the select byte are shown on the min group whenever the timer bits
					   // are non-zero.
					   protected Byte getBoxValue() {
						   return stimBox.getCurrentIntmodSelect(id);
					   }
					   protected void setBoxValue(Byte newValue) {
							 stimBox.setCurrentIntmodSelect(newValue, id);
					   }
			   },
			new SliderUpdater(freqValueSlider) {
					   protected Byte getBoxValue() {
						   return stimBox.getCurrentFreqValue(id);
					   }
					   protected void setBoxValue(Byte newValue) {
						   stimBox.setCurrentFreqValue(newValue, id);
					   }
			   },
			new SliderUpdater(freqMinSlider) {
					   protected Byte getBoxValue() {
						   return stimBox.getCurrentFreqMin(id);
					   }
					   protected void setBoxValue(Byte newValue) {
						   stimBox.setCurrentFreqMin(newValue, id);
					   }
			   },
			new SliderUpdater(freqMaxSlider) {
					   protected Byte getBoxValue() {
						   return stimBox.getCurrentFreqMax(id);
					   }
					   protected void setBoxValue(Byte newValue) {
						   stimBox.setCurrentFreqMax(newValue, id);
					   }
			   },
			new SliderUpdater(freqRateSlider) {
					   protected Byte getBoxValue() {
						   return stimBox.getCurrentFreqRate(id);
					   }
					   protected void setBoxValue(Byte newValue) {
						   stimBox.setCurrentFreqRate(newValue, id);
					   }
			   },
			new SelectUpdater(freqValueMACheckBox,
				  freqValueAdvPCheckBox,
                null,
				  freqValueSlider, false,
				  freqMinMACheckBox,
				  freqMinAdvPCheckBox,
              null,
              freqMinSlider,
				  freqMaxSlider,
				  freqRateMACheckBox,
				  freqRateAdvPCheckBox,
              null,
              freqRateSlider) {
					   // Freq select is the only one with both MA and advanced-parameter boxes in
					   // the val and min groups, so all four compete in one mutually exclusive
					   // set.
					   protected Byte getBoxValue() {
						   return stimBox.getCurrentFreqSelect(id);
					   }
					   protected void setBoxValue(Byte newValue) {
							 stimBox.setCurrentFreqSelect(newValue, id);
					   }
			   },
			new SliderUpdater(widthValueSlider) {
					   protected Byte getBoxValue() {
						   return stimBox.getCurrentWidthValue(id);
					   }
					   protected void setBoxValue(Byte newValue) {
						   stimBox.setCurrentWidthValue(newValue, id);
					   }
			   },
			new SliderUpdater(widthMinSlider) {
					   protected Byte getBoxValue() {
						   return stimBox.getCurrentWidthMin(id);
					   }
					   protected void setBoxValue(Byte newValue) {
						   stimBox.setCurrentWidthMin(newValue, id);
					   }
			   },
			new SliderUpdater(widthMaxSlider) {
					   protected Byte getBoxValue() {
						   return stimBox.getCurrentWidthMax(id);
					   }
					   protected void setBoxValue(Byte newValue) {
						   stimBox.setCurrentWidthMax(newValue, id);
					   }
			   },
			new SliderUpdater(widthRateSlider) {
					   protected Byte getBoxValue() {
						   return stimBox.getCurrentWidthRate(id);
					   }
					   protected void setBoxValue(Byte newValue) {
						   stimBox.setCurrentWidthRate(newValue, id);
					   }
			   },
			new SelectUpdater(null,
				  widthValueAdvPCheckBox,
              null,
				  widthValueSlider, false,
				  null,
				  widthMinAdvPCheckBox,
              null,
              widthMinSlider,
				  widthMaxSlider,
				  widthRateMACheckBox,
				  widthRateAdvPCheckBox,
              null,
              widthRateSlider) {
					   // Width select has only advanced-parameter boxes for val and min, plus MA
					   // and advanced-parameter boxes for rate.
					   protected Byte getBoxValue() {
						   return stimBox.getCurrentWidthSelect(id);
					   }
					   protected void setBoxValue(Byte newValue) {
							 stimBox.setCurrentWidthSelect(newValue, id);
					   }
			   }
		};

		try {
			// jbInit only sets text and places components; the listeners were already attached by
			// the updater constructors above.
			jbInit();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/** Builds the GUI. */
	void jbInit() throws Exception {
      // Main grid: column 0 labels, 1 sliders, 2 MA boxes, 3 advanced-parameter boxes; rows 0, 3,
      // 8 and 13 hold the Timing, Level, Frequency and Width headers spanning all four columns.
      this.setLayout(mainLayout);
		gateOnAdvPCheckBox.setToolTipText("Use advanced-parameter");
		gateOnAdvPCheckBox.setText("Effect");
		gateOnMACheckBox.setToolTipText("Use Multi-Adjust knob");
		gateOnMACheckBox.setHorizontalAlignment(SwingConstants.CENTER);
		gateOnMACheckBox.setText("MA");
		gateOffAdvPCheckBox.setToolTipText("Use advanced-parameter");
		gateOffAdvPCheckBox.setText("Tempo");
		intmodMinAdvPCheckBox.setToolTipText("Use advanced-parameter");
		intmodMinAdvPCheckBox.setText("Depth");
		gateOffMACheckBox.setToolTipText("Use Multi-Adjust knob");
		gateOffMACheckBox.setHorizontalAlignment(SwingConstants.CENTER);
		gateOffMACheckBox.setText("MA");
		intmodRateMACheckBox.setToolTipText("Use Multi-Adjust knob");
		intmodRateMACheckBox.setHorizontalAlignment(SwingConstants.CENTER);
		intmodRateMACheckBox.setText("MA");
		intmodRateAdvPCheckBox.setToolTipText("Use advanced-parameter");
		intmodRateAdvPCheckBox.setText("Tempo");
		freqValueMACheckBox.setToolTipText("Use Multi-Adjust knob");
		freqValueMACheckBox.setHorizontalAlignment(SwingConstants.CENTER);
		freqValueMACheckBox.setText("MA");
		freqMinMACheckBox.setToolTipText("Use Multi-Adjust knob");
		freqMinMACheckBox.setHorizontalAlignment(SwingConstants.CENTER);
		freqMinMACheckBox.setText("MA");
		freqValueAdvPCheckBox.setToolTipText("Use advanced-parameter");
		freqValueAdvPCheckBox.setText("Freq");
		freqMinAdvPCheckBox.setToolTipText("Use advanced-parameter");
		freqMinAdvPCheckBox.setText("Freq");
		freqRateAdvPCheckBox.setToolTipText("Use advanced-parameter");
		freqRateAdvPCheckBox.setText("Effect");
		widthValueAdvPCheckBox.setToolTipText("Use advanced-parameter");
		widthValueAdvPCheckBox.setText("Width");
		widthMinAdvPCheckBox.setToolTipText("Use advanced-parameter");
		widthMinAdvPCheckBox.setText("Width");
		widthRateAdvPCheckBox.setToolTipText("Use advanced-parameter");
		widthRateAdvPCheckBox.setText("Pace");
		onLabel.setText("On");
		offLabel.setText("Off");
		intmodValueLabel.setText("Val");
		intmodMinLabel.setText("Min");
		intmodMaxLabel.setText("Max");
		intmodRateLabel.setText("Rate");
		freqValueLabel.setText("Val");
		freqMinLabel.setText("Min");
		freqMaxLabel.setText("Max");
		freqRateLabel.setText("Rate");
		widthValueLabel.setText("Val");
		widthMinLabel.setText("Min");
		widthMaxLabel.setText("Max");
		widthRateLabel.setText("Rate");
		widthRateMACheckBox.setToolTipText("Use Multi-Adjust knob");
		widthRateMACheckBox.setHorizontalAlignment(SwingConstants.CENTER);
		widthRateMACheckBox.setText("MA");
		freqRateMACheckBox.setToolTipText("Use Multi-Adjust knob");
		freqRateMACheckBox.setHorizontalAlignment(SwingConstants.CENTER);
		freqRateMACheckBox.setText("MA");
		freqPanel.setLayout(freqLayout);
		freqLabel.setText("Frequency");
		levelPanel.setLayout(levelLayout);
		levelLabel.setText("Level");
		widthLabel.setText("Width");
		widthPanel.setLayout(widthLayout);
		timingLabel.setText("Timing");
		timingPanel.setLayout(timingLayout);
		// Sliders get weightx 1.0 and HORIZONTAL fill, so they take all extra width while labels
		// and checkboxes keep their preferred size.
		this.add(gateOnSlider,
					new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(gateOffSlider,
					new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// The 5-pixel top inset leaves a gap between the Level header and its first slider row.
		this.add(intmodValueSlider,
					new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		this.add(intmodMinSlider,
					new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(intmodMaxSlider,
					new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(intmodRateSlider,
					new GridBagConstraints(1, 7, 1, 1, 1.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(freqValueSlider,
					new GridBagConstraints(1, 9, 1, 1, 1.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(freqMinSlider,
					new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(freqMaxSlider,
					new GridBagConstraints(1, 10, 1, 1, 1.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(freqRateSlider,
					new GridBagConstraints(1, 12, 1, 1, 1.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(widthValueSlider,
					new GridBagConstraints(1, 14, 1, 1, 1.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(widthMinSlider,
					new GridBagConstraints(1, 15, 1, 1, 1.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(widthMaxSlider,
					new GridBagConstraints(1, 16, 1, 1, 1.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(widthRateSlider,
					new GridBagConstraints(1, 17, 1, 1, 1.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// Advanced-parameter boxes sit in column 3, anchored WEST so their texts line up on the
		// left edge.
		this.add(gateOnAdvPCheckBox,
					new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// MA boxes sit in column 2, centred under one another.
		this.add(gateOnMACheckBox,
					new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.add(gateOffAdvPCheckBox,
					new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.add(intmodMinAdvPCheckBox,
					new GridBagConstraints(3, 5, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.add(gateOffMACheckBox,
					new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.add(intmodRateMACheckBox,
					new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.add(intmodRateAdvPCheckBox,
					new GridBagConstraints(3, 7, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.add(freqValueMACheckBox,
					new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.add(freqMinMACheckBox,
					new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.add(freqValueAdvPCheckBox,
					new GridBagConstraints(3, 9, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.add(freqMinAdvPCheckBox,
					new GridBagConstraints(3, 11, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.add(freqRateMACheckBox,
					new GridBagConstraints(2, 12, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.add(freqRateAdvPCheckBox,
					new GridBagConstraints(3, 12, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.add(widthValueAdvPCheckBox,
					new GridBagConstraints(3, 14, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.add(widthMinAdvPCheckBox,
					new GridBagConstraints(3, 15, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.add(widthRateAdvPCheckBox,
					new GridBagConstraints(3, 17, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.add(widthRateMACheckBox,
					new GridBagConstraints(2, 17, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Labels get a 10-pixel left and 4-pixel right inset to indent them below the headers and
		// keep them off the sliders.
		this.add(onLabel,
					new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 4), 0, 0));
		this.add(offLabel,
					new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 4), 0, 0));
		this.add(intmodValueLabel,
					new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 4), 0, 0));
		this.add(intmodMinLabel,
					new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 4), 0, 0));
		this.add(intmodMaxLabel,
					new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 4), 0, 0));
		this.add(intmodRateLabel,
					new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 4), 0, 0));
		this.add(freqValueLabel,
					new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 4), 0, 0));
		this.add(freqMinLabel,
					new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 4), 0, 0));
		this.add(freqMaxLabel,
					new GridBagConstraints(0, 11, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 4), 0, 0));
		this.add(freqRateLabel,
					new GridBagConstraints(0, 12, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 4), 0, 0));
		this.add(widthValueLabel,
					new GridBagConstraints(0, 14, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 4), 0, 0));
		this.add(widthMinLabel,
					new GridBagConstraints(0, 15, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 4), 0, 0));
		this.add(widthMaxLabel,
					new GridBagConstraints(0, 16, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 4), 0, 0));
		this.add(widthRateLabel,
					new GridBagConstraints(0, 17, 1, 1, 0.0, 0.0
										  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 4), 0, 0));
		// Header panels span gridwidth 4 across the full grid with 5-pixel side insets.
		this.add(freqPanel,
					new GridBagConstraints(0, 8, 4, 1, 0.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		// Inside each header panel the label keeps its size in column 0 while the separator in
		// column 1 has weightx 1.0 and fills the rest of the width.
		freqPanel.add(freqLabel,
					 new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
										   ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		freqPanel.add(freqSeparator,
					 new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
										   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		this.add(levelPanel,
					new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		levelPanel.add(levelLabel,
					  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
											,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		levelPanel.add(levelSeparator,
					  new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
											,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		widthPanel.add(widthLabel,
					  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
											,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		widthPanel.add(widthSeparator,
					  new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
											,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		this.add(widthPanel,
					new GridBagConstraints(0, 13, 4, 1, 0.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		timingPanel.add(timingLabel,
					   new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
											 ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		timingPanel.add(timingSeparator,
					   new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
											 ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		// The Timing header goes in row 0 above the gate-on and gate-off rows 1 and 2.
		this.add(timingPanel,
					new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0
										  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
	}

	/**
	 * Though declared after jbInit, this initializer runs with the other field initializers before
	 * any constructor body, so setLayout(mainLayout) never sees null.
	 */
	private GridBagLayout mainLayout = new GridBagLayout();

	/** Allow a user of this to indicate what <code>modeNumInfo</code>
	  *  was retrieved, for the currently-selected mode.
	  * 
	  */
	public void setCurrentModeNumInfo(byte newCurrentModeNumInfo) {
		// Read by each SelectUpdater's checkbox listener; when it differs from that updater's
		// lastModeNumInfo, the remembered timer bits are dropped and the default timer value 1 is
		// used again.
		currentModeNumInfo = newCurrentModeNumInfo;
	}

	/**
  	 * Updates controls from the stim box if <code>force</code> is
	* true. Other wise only updates controls at regular intervals.
	* 
	* @param force update now instead of waiting for the interval
	*/
	public void updateFromBox(boolean force) {
		// Each updater decides on its own whether this tick reaches the box; with force true every
		// one of them reads.
		for(int i = 0; i < updaters.length; i++) {
			updaters[i].update(force);
		}
	}

	/** Set the context of this panel, which is used for doing later command
	  *  and gui updates.
	  */
	public void setContext(Context context) {
		// Each Updater.update calls context.getStimBox() on every poll it does, so the context
		// must be set before updateFromBox is first called.
		this.context = context;
	}

	/**
	 * load accepts a stream only if the string read back equals this one exactly; changing it
	 * makes older saved data unreadable.
	 */
	private static final String VERSION_STRING = "V1-20020523";
	/**
	 * The same format id goes to both the write helper and the read helper, so save and load must
	 * keep using this one constant.
	 */
	private static final byte FORMAT_ID = 5;

	void save(ObjectOutput out) throws IOException {
		// The field order below is the file format: load reads back the same booleans and sliders
		// in the same order, and any change must be made to both.
		SerializeWriteHelper writer = SerializeWriteHelper.getInstance(out, FORMAT_ID);

		writer.writeStringObject(VERSION_STRING);

		writer.writeBoolean(gateOnMACheckBox.isSelected());
		writer.writeBoolean(gateOnAdvPCheckBox.isSelected());
		// Sliders write themselves directly to out rather than through writer, between writer
		// calls; load mirrors this by calling slider.load(in).
		gateOnSlider.save(out);

		writer.writeBoolean(gateOffMACheckBox.isSelected());
		writer.writeBoolean(gateOffAdvPCheckBox.isSelected());
		gateOffSlider.save(out);

		writer.writeBoolean(intmodMinAdvPCheckBox.isSelected());
		intmodValueSlider.save(out);
		intmodMinSlider.save(out);
		intmodMaxSlider.save(out);

		writer.writeBoolean(intmodRateMACheckBox.isSelected());
		writer.writeBoolean(intmodRateAdvPCheckBox.isSelected());
		intmodRateSlider.save(out);

		writer.writeBoolean(freqValueMACheckBox.isSelected());
		writer.writeBoolean(freqValueAdvPCheckBox.isSelected());
		freqValueSlider.save(out);

		writer.writeBoolean(freqMinMACheckBox.isSelected());
		writer.writeBoolean(freqMinAdvPCheckBox.isSelected());
		freqMinSlider.save(out);
		freqMaxSlider.save(out);

		writer.writeBoolean(freqRateMACheckBox.isSelected());
		writer.writeBoolean(freqRateAdvPCheckBox.isSelected());
		freqRateSlider.save(out);

		writer.writeBoolean(widthValueAdvPCheckBox.isSelected());
		widthValueSlider.save(out);

		writer.writeBoolean(widthMinAdvPCheckBox.isSelected());
		widthMinSlider.save(out);
		widthMaxSlider.save(out);

		writer.writeBoolean(widthRateMACheckBox.isSelected());
		writer.writeBoolean(widthRateAdvPCheckBox.isSelected());
		widthRateSlider.save(out);

		// The CRC is recorded last, after every checkbox and slider, matching the
		// isReadAndCheckCrcOk check at the end of load.
		writer.recordCrc();
	}

	void load(ObjectInput in) throws ClassNotFoundException, IOException {
		// A version mismatch throws before any control is touched.
		SerializeReadHelper reader = SerializeReadHelper.getInstance(in, FORMAT_ID);

		String versionString = reader.readStringObject();
		if(versionString.compareTo(VERSION_STRING) != 0) {
			throw new IOException("You probably need a newer version of Eroslink to load this file. Unrecognized version of "+getClass().getName());
		}

		// Each setSelected here fires the SelectUpdater listeners, so loading can send new select
		// values to a connected box.
		gateOnMACheckBox.setSelected(reader.readBoolean());
		gateOnAdvPCheckBox.setSelected(reader.readBoolean());
		gateOnSlider.load(in);

		gateOffMACheckBox.setSelected(reader.readBoolean());
		gateOffAdvPCheckBox.setSelected(reader.readBoolean());
		gateOffSlider.load(in);

		intmodMinAdvPCheckBox.setSelected(reader.readBoolean());
		intmodValueSlider.load(in);
		intmodMinSlider.load(in);
		intmodMaxSlider.load(in);

		intmodRateMACheckBox.setSelected(reader.readBoolean());
		intmodRateAdvPCheckBox.setSelected(reader.readBoolean());
		intmodRateSlider.load(in);

		freqValueMACheckBox.setSelected(reader.readBoolean());
		freqValueAdvPCheckBox.setSelected(reader.readBoolean());
		freqValueSlider.load(in);

		freqMinMACheckBox.setSelected(reader.readBoolean());
		freqMinAdvPCheckBox.setSelected(reader.readBoolean());
		freqMinSlider.load(in);
		freqMaxSlider.load(in);

		freqRateMACheckBox.setSelected(reader.readBoolean());
		freqRateAdvPCheckBox.setSelected(reader.readBoolean());
		freqRateSlider.load(in);

		widthValueAdvPCheckBox.setSelected(reader.readBoolean());
		widthValueSlider.load(in);

		widthMinAdvPCheckBox.setSelected(reader.readBoolean());
		widthMinSlider.load(in);
		widthMaxSlider.load(in);

		widthRateMACheckBox.setSelected(reader.readBoolean());
		widthRateAdvPCheckBox.setSelected(reader.readBoolean());
		widthRateSlider.load(in);

		// The CRC is checked only after every field is read, so on a CRC failure the controls
		// already hold the loaded values when the IOException is thrown.
		if(!reader.isReadAndCheckCrcOk()) {
			throw new IOException(getClass().getName()+" data is corrupted");
		}
	}

	/**
	 * Appends 4 commands for the current settings to the given
	 * StringBuffer.<br>This method only looks at the checkboxes and sliders
	 * and ignores whether they are enabled.
	 * 
	 * @param sb The StringBuffer to which the commands will be appended.
	 */
	void appendRawData(StringBuffer sb) {
		// Gate On
		int selectValue = 0x0;
		// Gate-on bits come first: advanced-parameter wins over MA, and with neither 0x2 is set.
		// Example: gate-on advanced-parameter ticked and no gate-off box gives 0x4 | 0x2 = 6.
		if(gateOnAdvPCheckBox.isSelected()) {
			selectValue = selectValue | 0x4;
		} else if(gateOnMACheckBox.isSelected()) {
			selectValue = selectValue | 0x8;
		} else {
			selectValue = selectValue | 0x2;
		}
		if(gateOffAdvPCheckBox.isSelected()) {
			selectValue = selectValue | 0x20;
		} else if(gateOffMACheckBox.isSelected()) {
			selectValue = selectValue | 0x40;
		} else {
			selectValue = selectValue | 0x2;
		}

		// Each command begins with three spaces and is written as fixed tokens, then decimal
		// slider values and the select byte; no separator or newline follows, so the next command
		// joins directly.
		sb.append("   0x2c 0x98 " + Integer.toString(gateOnSlider.getValue())
					 + " " + Integer.toString(gateOffSlider.getValue()) + " " +
					 Integer.toString(selectValue));

		// Modulation
		selectValue = 0x0;
		// Ticking the advanced-parameter min box gives 0x5, otherwise 0x1, so the low bit is set
		// either way.
		if(intmodMinAdvPCheckBox.isSelected()) {
			selectValue = selectValue | 0x5;
		} else {
			selectValue = selectValue | 0x1;
		}
		// With neither rate box ticked no rate bits are added; advanced-parameter wins over MA
		// when both are ticked.
		if(intmodRateAdvPCheckBox.isSelected()) {
			selectValue = selectValue | 0x20;
		} else if(intmodRateMACheckBox.isSelected()) {
			selectValue = selectValue | 0x40;
		}

		sb.append("   0x30 0xa5 " + Integer.toString(intmodValueSlider.getValue())
					 + " " + Integer.toString(intmodMinSlider.getValue()) + " " +
					 Integer.toString(intmodMaxSlider.getValue()) + " " + Integer
					 .toString(intmodRateSlider.getValue()) + " 0xac " + Integer
					 .toString(selectValue));

		// Frequency
		selectValue = 0x0;
		// Only the first ticked box in this chain counts: val advanced-parameter 0x4, val MA 0x8,
		// min advanced-parameter 0x5, min MA 0x9, else 0x1. Example: min MA plus rate MA gives 0x9
		// | 0x40 = 73.
		if(freqValueAdvPCheckBox.isSelected()) {
			selectValue = selectValue | 0x4;
		} else if(freqValueMACheckBox.isSelected()) {
			selectValue = selectValue | 0x8;
		} else if(freqMinAdvPCheckBox.isSelected()) {
			selectValue = selectValue | 0x5;
		} else if(freqMinMACheckBox.isSelected()) {
			selectValue = selectValue | 0x9;
		} else {
			selectValue = selectValue | 0x1;
		}
		if(freqRateAdvPCheckBox.isSelected()) {
			selectValue = selectValue | 0x20;
		} else if(freqRateMACheckBox.isSelected()) {
			selectValue = selectValue | 0x40;
		}

		sb.append("   0x30 0xae " + Integer.toString(freqValueSlider.getValue())
					 + " " + Integer.toString(freqMinSlider.getValue()) + " " +
					 Integer.toString(freqMaxSlider.getValue()) + " " + Integer
					 .toString(freqRateSlider.getValue()) + " 0xb5 " + Integer
					 .toString(selectValue));

		// Width
		selectValue = 0x0;
		// Width has no val or min MA boxes, so only the two advanced-parameter boxes compete, val
		// taking precedence over min.
		if(widthValueAdvPCheckBox.isSelected()) {
			selectValue = selectValue | 0x4;
		} else if(widthMinAdvPCheckBox.isSelected()) {
			selectValue = selectValue | 0x5;
		} else {
			selectValue = selectValue | 0x1;
		}
		if(widthRateAdvPCheckBox.isSelected()) {
			selectValue = selectValue | 0x20;
		} else if(widthRateMACheckBox.isSelected()) {
			selectValue = selectValue | 0x40;
		}

		sb.append("   0x30 0xb7 " + Integer.toString(widthValueSlider.getValue())
					 + " " + Integer.toString(widthMinSlider.getValue()) + " " +
					 Integer.toString(widthMaxSlider.getValue()) + " " + Integer
					 .toString(widthRateSlider.getValue()) + " 0xbe " + Integer
					 .toString(selectValue));
	}

	/**
	 * The flag changes at once, while the enable and disable calls run later through swingInvoker;
	 * labels and header panels are left as they are.
	 */
	public void setDisableAll(final boolean disable) {
		disableAll = disable;
		ErosLinkHelper.swingInvoker(new Runnable() {
				public void run() {
					freqMaxSlider.setEnabled(!disable);
					freqMinAdvPCheckBox.setEnabled(!disable);
					freqMinMACheckBox.setEnabled(!disable);
					freqMinSlider.setEnabled(!disable);
					freqValueAdvPCheckBox.setEnabled(!disable);
					freqValueMACheckBox.setEnabled(!disable);
					freqValueSlider.setEnabled(!disable);
					freqRateAdvPCheckBox.setEnabled(!disable);
					freqRateMACheckBox.setEnabled(!disable);
					freqRateSlider.setEnabled(!disable);
					gateOffSlider.setEnabled(!disable);
					gateOnSlider.setEnabled(!disable);
					intmodMaxSlider.setEnabled(!disable);
					intmodMinSlider.setEnabled(!disable);
					intmodRateSlider.setEnabled(!disable);
					intmodValueSlider.setEnabled(!disable);
					intmodMinAdvPCheckBox.setEnabled(!disable);
					intmodRateAdvPCheckBox.setEnabled(!disable);
					intmodRateMACheckBox.setEnabled(!disable);
					gateOffAdvPCheckBox.setEnabled(!disable);
					gateOffMACheckBox.setEnabled(!disable);
					gateOnAdvPCheckBox.setEnabled(!disable);
					gateOnMACheckBox.setEnabled(!disable);
					widthMaxSlider.setEnabled(!disable);
					widthMinAdvPCheckBox.setEnabled(!disable);
					widthMinSlider.setEnabled(!disable);
					widthValueAdvPCheckBox.setEnabled(!disable);
					widthValueSlider.setEnabled(!disable);
					widthRateAdvPCheckBox.setEnabled(!disable);
					widthRateMACheckBox.setEnabled(!disable);
					widthRateSlider.setEnabled(!disable);
		    	}
			});
	}

	/**
	 * SelectUpdater.updateEnabledState checks this and leaves slider enabled states alone while it
	 * returns true.
	 */
	public boolean isDisableAll() {
		return disableAll;
	}


	/** Marker interface; nothing implements it. */
	static interface Marker {}

	/** This abstract class is responisble for reading one type of value
	  *  from the stim box and setting the value into the gui.
	  */
	abstract class Updater {
		/** The last value which was retrieved from the box. */
		protected Byte lastBoxValue = null;

		/** The last modeNumInfo that was retrieved from the box for the
		  *  currently-selected mode.
		  */
		protected byte lastModeNumInfo;
		
		/** The last timer-bits value that was retrieved from the box
		  *  when its value was known.
		  */
		protected byte lastBoxTimerValue;
		/**
		 * Cleared when the mode number info changes and set again when a box reading shows
		 * readable timer bits, so stale bits from another mode are not reused.
		 */
		protected boolean lastBoxTimerValueKnown = false;

		/** This is the maximum number of times we wait before asking the
		  *  stim box for a new value.
		  */
		private int maxInterval = 16;

		/** The number of times we have been called. */
		private int tickCount = 1;

		/** The number of times we will wait before requesting an update.
		  *  This varies with how quickly changes come in.
		  */
		private int interval = 1;

		/** The stimbox interface that we're reading and setting
		  *  values to.
		  */
		protected ET312 stimBox = null;

		/** Reads the box unless forced is false and the current wait
		  *  interval hasn't passed yet.
		  */
		private void update(boolean force) {
			// If this is just a time update, then skip it.
			if(!force && ++tickCount < interval) {
				return;
			}
			// Example trace without force: interval 1 reads and grows to 2; the next call makes
			// tickCount 1, below 2, and skips; the one after reads and grows interval to 3.
			// Unchanged values thus get read less and less often.
			tickCount = 0;
			if(interval < maxInterval) {
				// The wait grows by one per read until it reaches maxInterval, 16 calls.
				interval++;
			}
			// Check/get a reference to the stim box.
			stimBox = context.getStimBox();
			// With no stim box the interval drops to 1, so polling resumes on the next call once a
			// box appears.
			if(stimBox == null) {
				interval = 1;
				return;
			}
			// If we don't get a value, then don't do anything.
			Byte updateValue = updateValue();
			// A null reading leaves lastBoxValue and the interval as they are.
			if(updateValue == null) {
				return;
			}
			// A changed value means we poll quickly again.
			if(lastBoxValue != null &&
				updateValue.intValue() != lastBoxValue.intValue()) {
				// The first reading never resets the interval, since there is no earlier value to
				// compare with.
				interval = 1;
			}
			// Stored after updateValue has scheduled the GUI change; the listeners compare user
			// input against this value to decide whether to send.
			lastBoxValue = updateValue;
		}

		/**
		  * Reads the value from the box and updates the gui; returns the
		  * value that was read.
		  */
		protected abstract Byte updateValue();
	}

	/** Keeps the select checkboxes and the enabled state of the sliders
	  *  in step with one select value of the stim box.
	  */
	abstract class SelectUpdater
		extends Updater {

		/** This is set while we're running and will keep us from changing
		  *  check boxes in response to changes to other check boxes.
		  */
		boolean stopReentry = false;

		/** This is set while checkboxes are changed from the box value,
		  * so that no value is sent back to the box.
		  */
		boolean guiOnly = false;
		/**
		 * The Oth boxes are never registered with the listener, and every constructor call in this
		 * file passes null for them.
		 */
		final JCheckBox valMACheckBox;
		final JCheckBox valAdvPCheckBox;
		final JCheckBox valOthCheckBox;
		final InteractiveSliderPanel valSlider;
		/**
		 * True only for the gate select; used by updateEnabledState to disable the val slider
		 * whenever bits 2-3 are non-zero, even with timer bits set.
		 */
		final boolean useGateSelectLogic;
      final JCheckBox minMACheckBox;
		final JCheckBox minAdvPCheckBox;
		final JCheckBox minOthCheckBox;
      final InteractiveSliderPanel minSlider;
		final InteractiveSliderPanel maxSlider;
		final JCheckBox rateMACheckBox;
		final JCheckBox rateAdvPCheckBox;
		final JCheckBox rateOthCheckBox;
      final InteractiveSliderPanel rateSlider;


		/** Construct one of these puppies and initialize it. */
		protected SelectUpdater
			(final JCheckBox valMACheckBox,
			 final JCheckBox valAdvPCheckBox,
			 final JCheckBox valOthCheckBox,
			 final InteractiveSliderPanel valSlider,
			 final boolean useGateSelectLogic,
			 final JCheckBox minMACheckBox,
			 final JCheckBox minAdvPCheckBox,
          final JCheckBox minOthCheckBox,
			 final InteractiveSliderPanel minSlider,
			 final InteractiveSliderPanel maxSlider,
			 final JCheckBox rateMACheckBox,
			 final JCheckBox rateAdvPCheckBox,
          final JCheckBox rateOthCheckBox,
			 final InteractiveSliderPanel rateSlider)  {
			
			// Every argument may be null; the constructor and all methods test each reference
			// before use.
			this.valMACheckBox = valMACheckBox;
			this.valAdvPCheckBox = valAdvPCheckBox;
			this.valOthCheckBox = valOthCheckBox;
			this.valSlider = valSlider;
			this.useGateSelectLogic = useGateSelectLogic;
			this.minMACheckBox = minMACheckBox;
			this.minAdvPCheckBox = minAdvPCheckBox;
			this.minOthCheckBox = minOthCheckBox;
			this.minSlider = minSlider;
			this.maxSlider = maxSlider;
			this.rateMACheckBox = rateMACheckBox;
			this.rateAdvPCheckBox = rateAdvPCheckBox;
			this.rateOthCheckBox = rateOthCheckBox;
			this.rateSlider = rateSlider;
			// One listener is shared by all the boxes of this updater, so a change to any of them
			// builds the whole select byte again from every box.
			ItemListener itemListener = new ItemListener() {
					/** This method will be called when any of our checkboxes
					  * change state.
                 */
					public void itemStateChanged(ItemEvent e) {
						// stopReentry makes the setSelected(false) calls below fire events that
						// this listener then ignores, so one click yields at most one write to the
						// box.
						if( ! stopReentry && e.getSource() != null) {
							stopReentry = true;
							// Exclusion runs only on selection; an unticking event skips to
							// building the new byte.
							if(e.getStateChange() == ItemEvent.SELECTED) {
								// Turn off all mutually exclusive boxes.
			                if(e.getSource() == valMACheckBox
									|| e.getSource() == valAdvPCheckBox
 									|| e.getSource() == minMACheckBox
									|| e.getSource() == minAdvPCheckBox) {
									// A selected val or min box clears every other val and min
									// box, since the box uses one selection for the val and min
									// groups together.
									if(e.getSource() != valMACheckBox
										&& valMACheckBox != null
										&& valMACheckBox.isSelected()) {
										valMACheckBox.setSelected(false);
									}
									if(e.getSource() != valAdvPCheckBox
										&& valAdvPCheckBox != null
										&& valAdvPCheckBox.isSelected()) {
										valAdvPCheckBox.setSelected(false);
									}
									if(e.getSource() != minMACheckBox
										&& minMACheckBox != null
										&& minMACheckBox.isSelected()) {
										minMACheckBox.setSelected(false);
									}
									if(e.getSource() != minAdvPCheckBox
										&& minAdvPCheckBox != null
										&& minAdvPCheckBox.isSelected()) {
										minAdvPCheckBox.setSelected(false);
									}
								}
								else {
									// Any other registered box is a rate box, so only the rate
									// group is cleared; the val and min ticks stay.
									if(e.getSource() != rateMACheckBox
										&& rateMACheckBox != null
										&& rateMACheckBox.isSelected()) {
										rateMACheckBox.setSelected(false);
									}
									if(e.getSource() != rateAdvPCheckBox
										&& rateAdvPCheckBox != null
										&& rateAdvPCheckBox.isSelected()) {
										rateAdvPCheckBox.setSelected(false);
									}
									if(e.getSource() != rateOthCheckBox
										&& rateOthCheckBox != null
										&& rateOthCheckBox.isSelected()) {
										rateOthCheckBox.setSelected(false);
									}
								}
							}
							// Exclusion runs even when guiOnly is set, which keeps ticks exclusive
							// when box readings change them, but nothing below is sent then.
							stopReentry = false;
							if(guiOnly) {
	      						return;
							}

							// Generate the selection value that corresponds to the
							// new selection.
							if(lastBoxValue == null) {
								// No select byte has been read yet, so there are no kept bits to
								// build on and the user's tick is not sent.
								return;
							}
							// Preserve the "static bits" from the last reading of this mode.
							byte cmd = (byte)(lastBoxValue.byteValue() & 0x90);
							
							// See if the last-read-mode number-info changed.
							if(currentModeNumInfo != lastModeNumInfo) {
								// cmd already keeps bits 0x90 of the last reading. The mode info
								// is compared here, before the timer bits are taken from that
								// reading.
								lastModeNumInfo = currentModeNumInfo;
								lastBoxTimerValueKnown = false;
							}
							// Remember the timer bits when they can be read.
							if((lastBoxValue.byteValue() & 0x3) != 0
									|| (lastBoxValue.byteValue() & 0xc) == 0) {
								lastBoxTimerValue = (byte)(lastBoxValue
																  .byteValue() & 0x3);
								lastBoxTimerValueKnown = true;
							}
							// Use the currently-known timer value.
							byte timerValue;
							// If no timer bits are known yet, 1 is used. Otherwise the remembered
							// value, the box's own when it has timer bits set, is kept.
							if(! lastBoxTimerValueKnown) {
								// With no readable timer bits yet, 1 is used.
								timerValue = 1;
							}
							else {
								timerValue = lastBoxTimerValue;
							}

							// Only the first ticked box in this chain sets bits 2-3. Example: last
							// reading 0x91, val advanced-parameter ticked: 0x90 | 0x4 = 0x94, and
							// with rate MA ticked too the byte is 0xD4.
							if( valAdvPCheckBox != null
								&& valAdvPCheckBox.isSelected()) {
								cmd |= 0x4;
							}
							else if( valMACheckBox != null
										&& valMACheckBox.isSelected()) {
								cmd |= 0x8;
							}
							else if( valOthCheckBox != null
										&& valOthCheckBox.isSelected()) {
								cmd |= 0xc;
							}
							// If min/max pair state has been selected, then turn on min/max as seen.
							else if(minAdvPCheckBox != null
										 && minAdvPCheckBox.isSelected()) {
								// Min choices set bits 2-3 together with the timer bits, while val
								// choices set bits 2-3 alone, which is how updateValue later tells
								// the two apart.
								cmd |= (0x4 | timerValue);
							}
							else if(minMACheckBox != null
										 && minMACheckBox.isSelected()) {
								cmd |= (0x8 | timerValue);
							}
							else if(minOthCheckBox != null
										 && minOthCheckBox.isSelected()) {
								cmd |= (0xc | timerValue);
							}
							else {
								// Turn on min/max.
								cmd |= timerValue;
							}
							// Without min checkboxes the timer bits are always set.
							if( minAdvPCheckBox == null
								&& minMACheckBox == null
                        && minOthCheckBox == null) {
								// The gate select has no min boxes, so its timer bits are added
								// here even when a val choice is made; this updater's val group
								// thus always carries them.
								cmd |= timerValue;
							}
							// Rate value is the same either way.
							if(rateAdvPCheckBox != null
								&& rateAdvPCheckBox.isSelected()) {
								// Rate bits 5-6: advanced-parameter 0x20, MA 0x40, other 0x60,
								// none 0.
								cmd |= 0x20;
							}
							else if(rateMACheckBox != null
									  && rateMACheckBox.isSelected()) {
								cmd |= 0x40;
							}
							else if(rateOthCheckBox != null
									  && rateOthCheckBox.isSelected()) {
								cmd |= 0x60;
							}

							// If there's no change then return.
							if(cmd == lastBoxValue.byteValue()) {
								// An unchanged byte is not sent, so clicks that produce the same
								// value cost no box traffic.
								return;
							}
							// Remember the new value and send it to the box.
							lastBoxValue = new Byte(cmd);
							// lastBoxValue is updated before sending so the next poll's reading is
							// compared against the value just sent.
							setBoxValue(lastBoxValue);
						}
					}
				};
			// Assign it to all our checkboxes.
			if(valMACheckBox != null) {
				// Only the MA and advanced-parameter boxes of each group get the listener.
				valMACheckBox.addItemListener(itemListener);
			}
			if(valAdvPCheckBox != null) {
				valAdvPCheckBox.addItemListener(itemListener);
			}
			if(minMACheckBox != null) {
				minMACheckBox.addItemListener(itemListener);
			}
			if(minAdvPCheckBox != null) {
				minAdvPCheckBox.addItemListener(itemListener);
			}
			if(rateMACheckBox != null) {
				rateMACheckBox.addItemListener(itemListener);
			}
			if(rateAdvPCheckBox != null) {
				rateAdvPCheckBox.addItemListener(itemListener);
			}
		}

		/** Unselect all min and val checkboxes. */
		private void clearValAndMinSelects() {
			// Each tick is cleared on the event thread with guiOnly set, so the listener's
			// exclusion runs but no value goes back to the box.
			if(minMACheckBox != null && minMACheckBox.isSelected()) {
				ErosLinkHelper.swingInvoker(new Runnable() {
							public void run() {
								// guiOnly must be set and reset inside the same Runnable because
								// setSelected calls the listener synchronously on this thread.
								guiOnly = true;
								minMACheckBox.setSelected(false);
								guiOnly = false;
								   }
						  });
			}
			if(minAdvPCheckBox != null && minAdvPCheckBox.isSelected()) {
				ErosLinkHelper.swingInvoker(new Runnable() {
							public void run() {
								guiOnly = true;
								minAdvPCheckBox.setSelected(false);
								guiOnly = false;
								}
						  });
			}
			if(minOthCheckBox != null && minOthCheckBox.isSelected()) {
				ErosLinkHelper.swingInvoker(new Runnable() {
							public void run() {
								guiOnly = true;
								minOthCheckBox.setSelected(false);
								guiOnly = false;
								}
	      			 });
			}
			if(valMACheckBox != null && valMACheckBox.isSelected()) {
				ErosLinkHelper.swingInvoker(new Runnable() {
							public void run() {
								guiOnly = true;
								valMACheckBox.setSelected(false);
								guiOnly = false;
								}
						  });
			}
			if(valAdvPCheckBox != null && valAdvPCheckBox.isSelected()) {
				ErosLinkHelper.swingInvoker(new Runnable() {
							public void run() {
								guiOnly = true;
								valAdvPCheckBox.setSelected(false);
								guiOnly = false;
								}
						  });
			}
			if(valOthCheckBox != null && valOthCheckBox.isSelected()) {
				ErosLinkHelper.swingInvoker(new Runnable() {
						     public void run() {
									guiOnly = true;
									valOthCheckBox.setSelected(false);
									guiOnly = false;
							   }
						  });
			}
		}

		/**
      * Enables or disables the sliders according to the given select value.
		*/
		private void updateEnabledState(byte boxValue) {
			// Bits 0-1 are the timer bits, 2-3 the val/min choice and 5-6 the rate choice; each
			// slider is enabled or disabled from them.
			if(!isDisableAll()) {
				if(valSlider != null) {
					// Example: gate value 0x04 has timer bits 0 and gate logic, so the val slider
					// is disabled; freq value 0x01 has timer bits 1 and no gate logic, so it is
					// enabled.
					if(((boxValue & 3) == 0
						 && (useGateSelectLogic
							  || (boxValue & 0xc) != 0))
						|| (((boxValue & 3) != 0)
							 && useGateSelectLogic
							 && (boxValue & 0xc) != 0)) {
						if(valSlider.isEnabled()) {
							// On the event thread the change is made at once; from another thread
							// it is scheduled through a Runner, while isEnabled is read on the
							// calling thread.
							if(SwingUtilities.isEventDispatchThread()) {
								valSlider.setEnabled(false);
							}
							else
								ErosLinkHelper.swingInvoker(new Runner(valSlider, false));
						}
					}
					else {
						if(!valSlider.isEnabled()) {
							if(SwingUtilities.isEventDispatchThread()) {
								valSlider.setEnabled(true);
							}
							else
								ErosLinkHelper.swingInvoker(new Runner(valSlider, true));
						}
					}
				}
				if(minSlider != null) {
					// The min slider is enabled only with non-zero timer bits and no val/min
					// choice. Example: 0x01 enables it, 0x05 disables it.
					if(((boxValue & 3) != 0)
						&& (boxValue & 0xc) == 0) {
						if(!minSlider.isEnabled()) {
							if(SwingUtilities.isEventDispatchThread()) {
								minSlider.setEnabled(true);
							}
							else
								ErosLinkHelper.swingInvoker(new Runner(minSlider, true));
						}
					}
					else {
						if(minSlider.isEnabled()) {
							if(SwingUtilities.isEventDispatchThread()) {
								minSlider.setEnabled(false);
							}
							else
								ErosLinkHelper.swingInvoker(new Runner(minSlider, false));
						}
					}
				}
				if(maxSlider != null) {
					// The max slider follows only the timer bits: 0 disables it, anything else
					// enables it.
					if((boxValue & 3) == 0) {
						if(maxSlider.isEnabled()) {
							if(SwingUtilities.isEventDispatchThread()) {
								maxSlider.setEnabled(false);
							}
							else
								ErosLinkHelper.swingInvoker(new Runner(maxSlider, false));
						}
					}
					else {
						if(!maxSlider.isEnabled()) {
							if(SwingUtilities.isEventDispatchThread()) {
								maxSlider.setEnabled(true);
							}
							else
								ErosLinkHelper.swingInvoker(new Runner(maxSlider, true));
						}
					}
				}
				if(rateSlider != null) {
					// The rate slider needs non-zero timer bits and no rate choice; 0x21 disables
					// it, 0x01 enables it.
					if(((boxValue & 3) != 0)
						&& (boxValue & 0x60) == 0) {
						if(!rateSlider.isEnabled()) {
							if(SwingUtilities.isEventDispatchThread()) {
								rateSlider.setEnabled(true);
							}
							else
								ErosLinkHelper.swingInvoker(new Runner(rateSlider, true));
						}
					}
					else {
						if(rateSlider.isEnabled()) {
							if(SwingUtilities.isEventDispatchThread()) {
								rateSlider.setEnabled(false);
							}
							else
								ErosLinkHelper.swingInvoker(new Runner(rateSlider, false));
						}
					}
				}
			}
		}

		/** Ask the stim box for the select value and update the checkboxes
		  * and sliders to match. */
		protected Byte updateValue() {
			// getBoxValue reads this updater's select byte from the box; the returned Byte is
			// handed back to update, which stores it in lastBoxValue.
			final Byte boxValue = getBoxValue();

			// If there's nothing, do nothing.
			if(boxValue == lastBoxValue | boxValue == null) {
				// Nothing is done when nothing was read or when the read returns the very Byte
				// object already held; the value is still returned so update can store it.
				return boxValue;
			}
			// Enabled states are set first, then the ticks; all GUI changes below are queued
			// through swingInvoker.
			updateEnabledState(boxValue.byteValue());
			// Bits 2-3 go to the val group when the timer bits are zero or no min boxes exist,
			// otherwise to the min group. Example: freq 0x04 ticks val advanced-parameter, 0x05
			// ticks min advanced-parameter.
			if((boxValue.byteValue() & 0x3) == 0
				|| (minMACheckBox == null
					&& minAdvPCheckBox == null
               && minOthCheckBox == null)) {
				switch((boxValue.byteValue() & 0xc) >> 2) {
				// No lower gate condition selected.
				case 0:
					// A zero choice clears both the val and min groups, not only the val group.
					clearValAndMinSelects();
					break;
				// Advanced-param gate selected.
				case 1:
					if(valAdvPCheckBox != null && ! valAdvPCheckBox.isSelected()) {
						ErosLinkHelper.swingInvoker(new Runnable() {
									   public void run() {
											// setSelected(true) triggers the listener's exclusion,
											// which unticks the other val and min boxes under the
											// same guiOnly, so nothing is sent.
											guiOnly = true;
											valAdvPCheckBox.setSelected(true);
											guiOnly = false;
											}
								 });
					}
					break;
				// MA gate selected.
				case 2:
					if(valMACheckBox != null && ! valMACheckBox.isSelected()) {
						ErosLinkHelper.swingInvoker(new Runnable() {
									   public void run() {
											guiOnly = true;
											valMACheckBox.setSelected(true);
											guiOnly = false;
											}
								 });
					}
					break;
				// Other gate selected.
				case 3:
					if(valOthCheckBox != null && ! valOthCheckBox.isSelected()) {
						ErosLinkHelper.swingInvoker(new Runnable() {
									public void run() {
									   guiOnly = true;
										valOthCheckBox.setSelected(true);
										guiOnly = false;
									   }
								 });
					}
					break;
				}
			}
			else {
				// Same cases as above, but applied to the min group because timer bits are set and
				// min boxes exist.
				switch((boxValue.byteValue() & 0xc) >> 2) {
				// No lower threshold condition selected.
				case 0:
					clearValAndMinSelects();
					break;
				// Advanced-param threshold selected.
				case 1:
					if(minAdvPCheckBox != null && ! minAdvPCheckBox.isSelected()) {
						ErosLinkHelper.swingInvoker(new Runnable() {
									   public void run() {
											guiOnly = true;
											minAdvPCheckBox.setSelected(true);
											guiOnly = false;
									   }
								 });
					}
					break;
				// MA threshold selected.
				case 2:
					if(minMACheckBox != null && ! minMACheckBox.isSelected()) {
						ErosLinkHelper.swingInvoker(new Runnable() {
									   public void run() {
											guiOnly = true;
											minMACheckBox.setSelected(true);
											guiOnly = false;
									   }
								 });
					}
					break;
				// Other threshold selected.
				case 3:
					if(minOthCheckBox != null && ! minOthCheckBox.isSelected()) {
						ErosLinkHelper.swingInvoker(new Runnable() {
									   public void run() {
											guiOnly = true;
											minOthCheckBox.setSelected(true);
											guiOnly = false;
									   }
								 });
					}
					break;
				}
			}
			// Rate bits 5-6 are shifted down to 0-3: 0 clears all rate boxes, 1 ticks
			// advanced-parameter, 2 MA, 3 other.
			switch((boxValue.byteValue() & 0x60) >> 5) {
			// No rate condition selected.
			case 0:
				// Each rate box is cleared separately, only if ticked, so no event fires for boxes
				// already clear.
				if(rateMACheckBox != null && rateMACheckBox.isSelected()) {
					ErosLinkHelper.swingInvoker(new Runnable() {
								   public void run() {
										guiOnly = true;
										rateMACheckBox.setSelected(false);
										guiOnly = false;
										}
							 });
				}
				if(rateAdvPCheckBox != null && rateAdvPCheckBox.isSelected()) {
				ErosLinkHelper.swingInvoker(new Runnable() {
							   public void run() {
									guiOnly = true;
									rateAdvPCheckBox.setSelected(false);
									guiOnly = false;
									}
						 });
				}
				if(rateOthCheckBox != null && rateOthCheckBox.isSelected()) {
				ErosLinkHelper.swingInvoker(new Runnable() {
							   public void run() {
									guiOnly = true;
									rateOthCheckBox.setSelected(false);
									guiOnly = false;
									}
						 });
				}
				break;
			// Advanced-param rate selected.
			case 1:
				if(rateAdvPCheckBox != null && ! rateAdvPCheckBox.isSelected()) {
					ErosLinkHelper.swingInvoker(new Runnable() {
								   public void run() {
										guiOnly = true;
										rateAdvPCheckBox.setSelected(true);
										guiOnly = false;
										}
							 });
				}
				break;
			// MA rate selected.
			case 2:
				if(rateMACheckBox != null && ! rateMACheckBox.isSelected()) {
					ErosLinkHelper.swingInvoker(new Runnable() {
								   public void run() {
										guiOnly = true;
										rateMACheckBox.setSelected(true);
										guiOnly = false;
										}
							 });
				}
				break;
			// Other rate selected.
			case 3:
				if(rateOthCheckBox != null && ! rateOthCheckBox.isSelected()) {
					ErosLinkHelper.swingInvoker(new Runnable() {
								   public void run() {
										guiOnly = true;
										rateOthCheckBox.setSelected(true);
										guiOnly = false;
										}
							 });
				}
				break;
			}
			// Returned even when GUI work is still queued, so lastBoxValue can change before the
			// ticks show.
			return boxValue;
		}
		protected abstract Byte getBoxValue();
		protected abstract void setBoxValue(Byte newValue);
	}

	/**
	 * A <code>SliderUpdater</code> keeps one slider in step with one
	 * value of the stim box, in both directions.
	 */
	abstract class SliderUpdater
		extends Updater {
		/** This is set while the slider is changed from the box value,
		  *  so that the value is not sent back to the box.
		  * 
		  */
		boolean guiOnly = false;

		/**
		 * The slider this updater mirrors; its change listener is registered once in the
		 * constructor.
		 */
		private final InteractiveSliderPanel slider;

      /**
       * One Runnable is reused for every reading; updateValue writes its value just before
       * scheduling it.
       */
      private UpdateGui updateGui = new UpdateGui();

		/** Construct and listen for changes of the slider.
		  */
		protected SliderUpdater(InteractiveSliderPanel slider) {
			super();
			this.slider = slider;
			// When UI moves.
			slider.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						// Before the first box reading there is nothing to compare with, so user
						// moves are not sent.
						if(lastBoxValue == null) {
							return;
						}
						// Note that if it's negative, we have to add 256 to it.
						int lastValue = lastBoxValue.intValue();
						// Box bytes are signed, so negatives are mapped to 0-255 for comparison
						// with the slider. Example: -56 becomes 256 - 56 = 200.
						if(lastValue < 0) {
							lastValue = 256 - -lastValue;
						}
						int newValue = slider.getValue();

						// If the value hasn't changed, then don't bother.
						if(newValue == lastValue) {
							return;
						}
						// If we're only updating the gui, don't send it to the box.
						if(guiOnly) {
							return;
						}
						// The slider value is narrowed to a signed byte, so 200 is stored and sent
						// as -56, matching what the box reports back.
						lastBoxValue = new Byte((byte)newValue);
						setBoxValue(lastBoxValue);
					}
				});
		}

		/** Reads the value from the box and moves the slider to it on the
		  * event dispatch thread. */
		protected Byte updateValue() {
			// The read value goes back to Updater.update, which stores it as lastBoxValue.
			Byte boxValue = getBoxValue();
			if(boxValue == lastBoxValue | boxValue == null) {
				return boxValue;
			}
			int newValue = boxValue.intValue();
			// Same signed-to-unsigned mapping as the listener: -1 becomes 255.
			if(newValue < 0) {
				newValue = 256 + newValue;
			}

			// The value is set before swingInvoker is called so the Runnable applies the latest
			// reading.
			updateGui.setValue(newValue);
			ErosLinkHelper.swingInvoker(updateGui);
			return boxValue;
		}
		abstract protected Byte getBoxValue();
		abstract protected void setBoxValue(Byte newValue);

		/** This runs on the event dispatch thread and changes the slider value.
		*/
		private final class UpdateGui implements Runnable {

			private int value;
			public void setValue(int value) {
				this.value = value;
			}
			public void run() {
				// The slider's change listener runs during setValue and sees guiOnly true, so a
				// box-driven move is not written back.
				guiOnly = true;
				slider.setValue(value);
				guiOnly = false;
		   }
		}
	}
	/**
	 * Carries one slider and one enabled flag so updateEnabledState can make the change on the
	 * event thread when called from another thread.
	 */
	private class Runner implements Runnable {

		Runner(InteractiveSliderPanel slider, boolean enabled) {
			this.slider = slider;
			this.enabled = enabled;
		}
		private boolean enabled;

		private InteractiveSliderPanel slider;
		public void run() {
			slider.setEnabled(enabled);
		}
	}
}
