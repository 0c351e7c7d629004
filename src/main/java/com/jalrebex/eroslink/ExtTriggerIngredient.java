/*
 * A routine module that waits for an external trigger input and then jumps to a chosen module.
 * genLowLevel turns the stored target name into one Trigger and appends it to the trigger list.
 * Custom serialization stores a version tag, the target and a CRC, and reading rejects any other
 * version or a failed CRC.
 */
package com.jalrebex.eroslink;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.DefaultListModel;

class ExtTriggerIngredient extends AbstractIngredient {
	static final long serialVersionUID = -4565934583983292529L;
	private static final String VERSION = "V1-20011211";
	private static final byte FORMAT_ID = (byte)5;
	
	/**
	 * Name of the module to run when triggered; the panel's combo box sets it.
	 */
	private String andThen;
	
	public ExtTriggerIngredient() {
	}
	
	public static String getIngredientName() {
		return "External Trigger";
	}
	
	public static String getDescription() {
		return "<html><body>Waits until input is detected at the right audio input, then goes to the specified module. This can (for instance) be from a microphone, or from a switch and a 1.5volt battery in series. Sensitivity is controlled by multi-adjust.</body></html>";
	}
	
	public void setAndThen(String name) {
		this.andThen = name;
	}
	
	public String getAndThen() {
		return this.andThen;
	}
	
	/**
	 * Adds exactly one Trigger and no parameter sets. When triggerAction reports that andThen is
	 * not EXECUTE, the trigger is named after this instance instead of the target.
	 */
	public void genLowLevel(String scopedName, DefaultListModel triggers, DefaultListModel parameterSets) {
		{
			Trigger trigger = new Trigger();
			setTriggerCommon( scopedName, trigger );
			trigger.setExtTriggerChange(true);
			trigger.setExtTriggerEnable(true);
			trigger.setExtTriggerEnableChange(true);
			if (triggerAction( getAndThen() ) != TriggerAction.EXECUTE) {
				trigger.setExtTriggerName(scopedName + getInstanceName());
			}else{
				trigger.setExtTriggerName(scopedName + getAndThen());
			}
			
			trigger.setControlFlagChange(true);
			trigger.setControlFlagMask((byte)0x02);
			
			triggers.addElement(trigger);
		}
	}
	
	// serialize support
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Fields must be written in the same order readObject reads them, before the CRC is
		// recorded.
		SerializeWriteHelper sw = SerializeWriteHelper.getInstance(out, FORMAT_ID);
		sw.writeStringObject(VERSION);
		sw.writeStringObject( getAndThen() );
		sw.recordCrc();
	}
	
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		SerializeReadHelper sr = SerializeReadHelper.getInstance(in, FORMAT_ID);
		// An exact match on the version string is required; any other tag aborts with IOException.
		if (sr.readStringObject().compareTo(VERSION) != 0) {
			throw new IOException("Unrecognized version of " + getClass().getName());
		}
		setAndThen( sr.readStringObject() );
		if (!sr.isReadAndCheckCrcOk()) throw new IOException(getClass().getName() + " data is corrupted");
	}	

}
