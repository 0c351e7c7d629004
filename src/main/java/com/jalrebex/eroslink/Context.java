/*
 * Holds the shared library state: four Swing list models for triggers, parameter sets, routines
 * and presets, the connected box, and references to open windows. Lookups and deletions match
 * entries by their toString() text and synchronize on this instance. Presets refer to routines by
 * name through their own name model, so deleting a routine first strips that name from every
 * preset. save and load walk one fixed field sequence: version tag, helper serial data, empty
 * marker, optional box version bytes, timestamp, the four models in order, then a CRC. The two
 * methods must therefore change together.
 */
package com.jalrebex.eroslink;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

public class Context {
	private DefaultListModel triggerModel = new DefaultListModel();
	private DefaultListModel parameterSetModel = new DefaultListModel();
	private DefaultListModel routineModel = new DefaultListModel();
	private DefaultListModel presetModel = new DefaultListModel();
	/**
	 * Listeners registered here hear "stimBox" changes fired by setStimBox.
	 */
	private transient PropertyChangeSupport changeSupport = new PropertyChangeSupport(this); // DO NOT persist
	private ET312 stimBox;

	private transient Status statusProvider;
	private transient ET312InteractiveFrame interactWindow;
	private transient ErosLinkFrame librarianWindow;
	private transient ET312ControlFrame remoteControlWindow;
	
	DefaultListModel getTriggerModel() {
		return triggerModel;
	}

	DefaultListModel getParameterSetModel() {
		return parameterSetModel;
	}

	DefaultListModel getRoutineModel() {
		return routineModel;
	}

	/**
	 * Scans in model order and returns the first element whose toString() equals name exactly
	 * (case-sensitive), or null when nothing matches.
	 */
	synchronized Routine getRoutine(String name) {
		for (int x = 0; x < getRoutineModel().size(); x++) {
			if (getRoutineModel().elementAt(x).toString().compareTo(name) == 0)
				return (Routine) getRoutineModel().elementAt(x);
		}
		return null;
	}

	synchronized Preset getPreset(String name) {
		for (int x = 0; x < getPresetModel().size(); x++) {
			if (getPresetModel().elementAt(x).toString().compareTo(name) == 0)
				return (Preset) getPresetModel().elementAt(x);
		}
		return null;
	}

	/**
	 * Presets are cleaned first so that none keeps a name whose routine no longer exists; matching
	 * entries are then removed from the routine model.
	 */
	synchronized void deleteRoutine(String name) {
		deleteRoutineFromAllPresets(name);
		for (int x = 0; x < getRoutineModel().size(); x++) {
			if (getRoutineModel().elementAt(x).toString().compareTo(name) == 0)
				getRoutineModel().removeElementAt(x);
		}
	}

	synchronized void deletePreset(String name) {
		for (int x = 0; x < getPresetModel().size(); x++) {
			if (getPresetModel().elementAt(x).toString().compareTo(name) == 0)
				getPresetModel().removeElementAt(x);
		}
	}

	synchronized void deleteRoutineFromPreset(String name, String presetName) {
		deleteRoutineFromPreset(name, getPreset(presetName));
	}

	/**
	 * A null preset or a preset without a name model is a no-op, which lets
	 * deleteRoutineFromAllPresets pass every preset without checks.
	 */
	synchronized void deleteRoutineFromPreset(String name, Preset preset) {
		if (preset == null)
			return;
		DefaultListModel routineNamesModel = preset.getRoutineNamesModel();
		if (routineNamesModel == null)
			return;
		for (int x = 0; x < routineNamesModel.size(); x++) {
			if (routineNamesModel.elementAt(x).toString().compareTo(name) == 0) {
				routineNamesModel.removeElementAt(x);
				// Stepping back re-checks the slot the next element shifted into, so duplicates
				// next to each other all go; for [a, a, b] and name a, the entry at 0 is removed,
				// x returns to 0, the new a is removed, and [b] remains.
				x--;
			}
		}
	}

	synchronized void deleteRoutineFromAllPresets(String name) {
		for (int x = 0; x < getPresetModel().size(); x++)
			deleteRoutineFromPreset(name, (Preset) getPresetModel().elementAt(x));
	}

	DefaultListModel getPresetModel() {
		return presetModel;
	}

	/**
	 * Returns 0 instead of throwing when the model is null.
	 */
	final int getPresetCount() {
		if (presetModel != null)
			return presetModel.size();
		return 0;
	}

	final int getRoutineCount() {
		if (routineModel != null)
			return routineModel.size();
		return 0;
	}

	private static final String versionV1 = "Context V1-20020725";
	private static final String versionV2 = "Context V2-20030519";
	/**
	 * Both save and load pass this id to their helper, so the two sides must agree on it.
	 */
	private static final byte formatId = 5;

	/**
	 * Writes the element count followed by each element, the layout readModel consumes.
	 */
	private void writeModel(ListModel model, SerializeWriteHelper out)
			throws IOException {
		int size = model.getSize();
		out.writeInt(size);
		for (int x = 0; x < size; x++) {
			out.writeObject(model.getElementAt(x));
		}
	}

	/**
	 * Elements are appended after whatever the model already holds; clearModels empties all four
	 * models beforehand when a fresh load is wanted.
	 */
	private void readModel(DefaultListModel model, SerializeReadHelper in)
			throws ClassNotFoundException, IOException {
		int size = in.readInt();
		for (int x = 0; x < size; x++) {
			model.addElement(in.readObject());
		}
	}

	void save(ObjectOutputStream out) throws IOException {
		SerializeWriteHelper writer = SerializeWriteHelper.getInstance(out,
				formatId);
		// New files always carry the V2 tag, so the box flag that follows is always present in
		// them.
		writer.writeStringObject(versionV2);
		ErosLinkHelper.saveSerial(writer, this);
		// Empty marker after the helper data; load reads it and discards it.
		writer.writeStringObject("");
		if (stimBox != null) {
			writer.writeBoolean(true);
			writer.writeByte(stimBox.getBoxInternalRev());
			writer.writeByte(stimBox.getBoxMajorVersion());
			writer.writeByte(stimBox.getBoxMinorVersion());
			writer.writeByte(stimBox.getBoxModel());
		} else
			writer.writeBoolean(false);
		// Save time is stored as Date.toString() text; load skips it.
		writer.writeStringObject((new Date()).toString());
		writeModel(getTriggerModel(), writer);
		writeModel(getParameterSetModel(), writer);
		writeModel(getRoutineModel(), writer);
		writeModel(getPresetModel(), writer);
		// The CRC covers everything written above and is checked by load after the last model is
		// read.
		writer.recordCrc();
	}

	void load(ObjectInputStream in) throws ClassNotFoundException, IOException {
		SerializeReadHelper reader = SerializeReadHelper
				.getInstance(in, formatId);
		String refVer = reader.readStringObject();
		// Both tags are accepted, but only V2 files contain the box section, hence the extra check
		// below.
		if (refVer.compareTo(versionV1) == 0
				|| refVer.compareTo(versionV2) == 0) {
			ErosLinkHelper.loadSerial(reader);
			reader.readStringObject(); // read empty marker

			byte internalRev = 0;
			byte majorVersion = 0;
			byte minorVersion = 0;
			byte model = 0;

			if (refVer.compareTo(versionV1) != 0) {
				// haben wir eine Verbindung gespeichert
				boolean isStimBox = reader.readBoolean();

				if (isStimBox) {
					// box version info is read but not restored
					internalRev = reader.readByte();
					majorVersion = reader.readByte();
					minorVersion = reader.readByte();
					model = reader.readByte();
				}
			}

			// Skips the saved timestamp text.
			reader.readStringObject();
			readModel(getTriggerModel(), reader);
			readModel(getParameterSetModel(), reader);
			readModel(getRoutineModel(), reader);
			readModel(getPresetModel(), reader);
			// A mismatch is reported only after all four models have been filled, so the models
			// already hold the data read so far.
			if (!reader.isReadAndCheckCrcOk())
				throw new IOException(getClass().getName() + " data is corrupted");
		} else {
			// Any other tag fails before the helper data or any model is touched.
			throw new IOException("You probably need a newer version of ErosLink"
					+ " to load this file. " + "Unrecognized version of " + getClass().getName());
		}
	}

	void clearModels() {
		getTriggerModel().clear();
		getParameterSetModel().clear();
		getRoutineModel().clear();
		getPresetModel().clear();
	}

	// Hilfsmethoden
	public void setStimBox(ET312 stimBox) {
		// The old value is kept so the event carries both; PropertyChangeSupport fires nothing
		// when old and new are equal and non-null.
		ET312 oldStimBox = this.stimBox;
		this.stimBox = stimBox;
		changeSupport.firePropertyChange("stimBox", oldStimBox, stimBox);
	}

	public ET312 getStimBox() {
		return stimBox;
	}

	// Property Change Support Code
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	public void setStatusProvider(Status statusProvider) {
		this.statusProvider = statusProvider;
	}

	public Status getStatusProvider() {
		return statusProvider;
	}

	public void setInteractWindow(ET312InteractiveFrame interactWindow) {
		this.interactWindow = interactWindow;
	}

	public ET312InteractiveFrame getInteractWindow() {
		return interactWindow;
	}

	public void setLibrarianWindow(ErosLinkFrame librarianWindow) {
		this.librarianWindow = librarianWindow;
	}

	public ErosLinkFrame getLibrarianWindow() {
		return librarianWindow;
	}

	public void setRemoteControlWindow(ET312ControlFrame remoteControlWindow) {
		this.remoteControlWindow = remoteControlWindow;
	}

	public ET312ControlFrame getRemoteControlWindow() {
		return remoteControlWindow;
	}

}
