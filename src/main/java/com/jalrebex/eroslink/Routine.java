/*
 * Writes and reads a routine's name, description and ingredient list through the checksummed
 * helpers, and tells listeners when the name or description changes. The byte layout is a version
 * string, the name, the description, an int count, that many ingredient objects, and a trailing
 * CRC long. readObject must read these in exactly the same order as writeObject writes them.
 */
package com.jalrebex.eroslink;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.DefaultListModel;

/**
 * A named, described routine holding a list of ingredients.
 */
public final class Routine implements Serializable {
    /**
     * Transient, so Java serialization skips it; its elements are saved by hand in writeObject as
     * a count followed by each element.
     */
    private transient DefaultListModel ingredientsModel;
    private String name;
    private String description;
    /**
     * Name and description each have their own support object, so a name listener never receives
     * description events.
     */
    private transient PropertyChangeSupport nameChangeSupport;
    private transient PropertyChangeSupport descriptionChangeSupport;

    static final long serialVersionUID = 3448188839253229806L;

    /**
     * Do not change - per version id value for serialization
     */
    private static final String VERSION = "V1-20011017";

    /**
     * Do not change - per version id value for serialization
     */
    private static final byte FORMAT_BYTE = 5;

    /**
     * Called from both the constructor and readObject, because deserialization does not run this
     * class's constructor and would otherwise leave every transient field null.
     */
    private void initTransients() {
        ingredientsModel = new DefaultListModel();
        nameChangeSupport = new PropertyChangeSupport(this);
        descriptionChangeSupport = new PropertyChangeSupport(this);
    }

    public Routine() {
        super();
        initTransients();
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }

    public String getDescription() {
        return description;
    }

    /**
     * PropertyChangeSupport sends no event when the old and new values are equal and non-null, so
     * setting the same name again notifies nobody.
     */
    void setName(final String name) {
        final String oldName = this.name;
        this.name = name;
        nameChangeSupport.firePropertyChange("name", oldName, this.name);
    }

    void setDescription(final String description) {
        final String oldDesc = this.description;
        this.description = description;
        descriptionChangeSupport.firePropertyChange("description", oldDesc, this.description);
    }

    public DefaultListModel getIngredientsModel() {
        return ingredientsModel;
    }

    /**
     * The given model is stored as is, so writeObject later saves whatever elements it holds at
     * that moment.
     */
    void setIngredientsModel(final DefaultListModel ingredientsModel) {
        this.ingredientsModel = ingredientsModel;
    }

    public void addNameListener(final PropertyChangeListener pcl) {
        nameChangeSupport.addPropertyChangeListener(pcl);
    }

    public void removeNameListener(final PropertyChangeListener pcl) {
        nameChangeSupport.removePropertyChangeListener(pcl);
    }

    public void addDescriptionListener(final PropertyChangeListener pcl) {
        descriptionChangeSupport.addPropertyChangeListener(pcl);
    }

    public void removeDescriptionListener(final PropertyChangeListener pcl) {
        descriptionChangeSupport.removePropertyChangeListener(pcl);
    }

    /**
     * Write the settings in this object to the given ObjectOutputStream
     *
     * @param s the stream to write to
     * @throws IOException if anything goes wrong
     */
    private void writeObject(final ObjectOutputStream s) throws
            IOException {
        final SerializeWriteHelper helper = SerializeWriteHelper.getInstance(s, FORMAT_BYTE);
        helper.writeStringObject(VERSION);
        helper.writeStringObject(getName());
        helper.writeStringObject(getDescription());
        // The count is written before the elements so readObject knows how many objects to read
        // back.
        final int ingredientsSize = getIngredientsModel().getSize();
        helper.writeInt(ingredientsSize);
        for (int ii = 0; ii < ingredientsSize;
             ii += 1) {
            // Ingredients go through writeObject, which leaves the CRC unchanged, so the checksum
            // covers only the version, name, description and count.
            helper.writeObject(getIngredientsModel().getElementAt(ii));
        }
        // The CRC must be written last, after every value that fed into it, because readObject
        // reads it only after reading all of them.
        helper.recordCrc();
    }

    private void readObject(final ObjectInputStream s)
            throws ClassNotFoundException, IOException {
        // This must come first: setName and setDescription use the support objects, and addElement
        // needs the model.
        initTransients();
        final SerializeReadHelper helper = SerializeReadHelper.getInstance(s, FORMAT_BYTE);
        final String version = helper.readStringObject();
        // Any version string other than the exact current one is rejected.
        if (version.compareTo(VERSION) != 0) {
            throw new IOException("Unrecognized version of " + getClass().getName());
        }
        setName(helper.readStringObject());
        setDescription(helper.readStringObject());
        final int ingredientsSize = helper.readInt();
        for (int ii = 0; ii < ingredientsSize;
             ii++) {
            getIngredientsModel().addElement(helper.readObject());
        }
        // An IOException is thrown if the stored CRC differs from the one computed over the values
        // read.
        if (!helper.isReadAndCheckCrcOk()) {
            throw new IOException(getClass().getName() + " data is corrupted");
        }
    }
}
