/*
 * A routine module that selects where gate on and off times come from. Each setting holds one of
 * three shared From constants. genLowLevel maps the pair to two action masks on a single Trigger.
 * Both classes use versioned, CRC-checked custom serialization. From.readResolve swaps each
 * deserialized From for its shared constant, which keeps the identity (==) comparisons in
 * genLowLevel valid after loading.
 */
package com.jalrebex.eroslink;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.swing.DefaultListModel;

class GateFromIngredient extends AbstractIngredient {
	/**
	 * Type-safe enumeration with a private constructor, so only the three constants below exist in
	 * memory.
	 */
	static final public class From implements Serializable {
		private short value;
		private static final String VERSION = "V1-20020725";
		private static final byte FORMAT_ID = (byte)5;
		static final long serialVersionUID = -5005108184688751012L;

		// see readResolve
		private From(short value) {
			this.value = value;
		}
		
		public static final From SET_VALUE = new From((short)1);
		public static final From MULTI_A = new From((short)2);
		public static final From ADV_P = new From((short)3);
		
		// maps deserialized values to the shared instances, rejecting unknown ones
		Object readResolve() throws ObjectStreamException {
			// Without this mapping a loaded From would be a new object, and == against SET_VALUE,
			// MULTI_A or ADV_P would fail. A stored value outside 1 to 3 fails deserialization.
			switch(value) {
			case 1:
				return SET_VALUE;
			case 2:
				return MULTI_A;
			case 3:
				return ADV_P;
			default:
				throw new InvalidObjectException(getClass().getName() + ": Not a recognized value: " + value);
			}
		}
		
		// serialize support
		private void writeObject(ObjectOutputStream out) throws IOException {
			// From carries its own version tag separate from the outer class, so each is checked
			// independently.
			SerializeWriteHelper sw = SerializeWriteHelper.getInstance(out, FORMAT_ID);
			sw.writeStringObject(VERSION);
			sw.writeShort(value);
			sw.recordCrc();
		}

		private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
			SerializeReadHelper sr = SerializeReadHelper.getInstance(in, FORMAT_ID);
			if (sr.readStringObject().compareTo(VERSION) != 0) {
				throw new IOException("Unrecognized version of " + getClass().getName());
			}
			value = sr.readShort();
			if (!sr.isReadAndCheckCrcOk()) throw new IOException(getClass().getName() + " data is corrupted");
		}	
	}

	private static final String VERSION = "V1-20020718";
	private static final byte FORMAT_ID = (byte)5;
	
	static final long serialVersionUID = 1617202387615904078L;
	/**
	 * Both sources default to SET_VALUE, which genLowLevel maps to mask 0x00.
	 */
	private From onFrom = From.SET_VALUE;
	private From offFrom = From.SET_VALUE;
	
	public void setOnFrom(From onFrom) {
		this.onFrom = onFrom;
	}
	
	public From getOnFrom() {
		return this.onFrom;
	}
	
	public void setOffFrom(From offFrom) {
		this.offFrom = offFrom;
	}
	
	public From getOffFrom() {
		return this.offFrom;
	}
	
	public GateFromIngredient() {
	}
	
	public static String getIngredientName() {
		return "Gate From";
	}
	
	public static String getDescription() {
		return "<html><body>select where the gate on/off time values come from. This may interact with or override any Multi Adjust related modules you have.</body></html>";
	}
	
	/**
	 * Builds one Trigger with both gate source fields marked changed. On-source masks use 0x40 or
	 * 0x20 and off-source masks use 0x08 or 0x04. Any other value, including SET_VALUE or null,
	 * gives 0x00. For example, onFrom MULTI_A with offFrom ADV_P gives on mask 0x40 and off mask
	 * 0x04.
	 */
	public void genLowLevel(String scopedName, DefaultListModel triggers, DefaultListModel parameterSets) {
		{
			Trigger trigger = new Trigger();
			setTriggerCommon( scopedName, trigger );
			trigger.setGateOnFromChange(true);
			trigger.setGateOffFromChange(true);
			if (From.MULTI_A == getOnFrom()) {
				trigger.setGateOnFromActionMask((byte)0x40);
			}else if (From.ADV_P == getOnFrom()) {
				trigger.setGateOnFromActionMask((byte)0x20);
			}else{
				trigger.setGateOnFromActionMask((byte)0x00);
			}
			if (From.MULTI_A == getOffFrom()) {
				trigger.setGateOffFromActionMask((byte)0x08);
			}else if (From.ADV_P == getOffFrom()) {
				trigger.setGateOffFromActionMask((byte)0x04);
			}else{
				trigger.setGateOffFromActionMask((byte)0x00);
			}
			triggers.addElement(trigger);
		}
	}
	
	// serialize support
	private void writeObject(ObjectOutputStream out) throws IOException {
		SerializeWriteHelper sw = SerializeWriteHelper.getInstance(out, FORMAT_ID);
		sw.writeStringObject(VERSION);
		// Each From written here goes through From's own writeObject, so the stream nests its
		// version and CRC inside this one.
		sw.writeObject(onFrom);
		sw.writeObject(offFrom);
		sw.recordCrc();
	}

	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		SerializeReadHelper sr = SerializeReadHelper.getInstance(in, FORMAT_ID);
		if (sr.readStringObject().compareTo(VERSION) != 0) {
			throw new IOException("Unrecognized version of " + getClass().getName());
		}
		// The casts rely on From.readResolve having already replaced each object with its shared
		// constant.
		onFrom = (From)sr.readObject();
		offFrom = (From)sr.readObject();
		if (!sr.isReadAndCheckCrcOk()) throw new IOException(getClass().getName() + " data is corrupted");
	}	
}
