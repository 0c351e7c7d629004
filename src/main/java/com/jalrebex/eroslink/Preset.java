/*
 * Serializable named list of routine names, kept in a DefaultListModel that Swing lists can
 * display directly; only the toString text of each added Routine is stored. Because the model is
 * transient, custom writeObject and readObject store the version tag, the name, the count and each
 * name, followed by a checksum.
 */
package com.jalrebex.eroslink;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.DefaultListModel;

public final class Preset implements Serializable
{
    private String name;
    /**
     * Transient, so it stays null after deserialization until readObject rebuilds it.
     */
    private transient DefaultListModel routineNames;
    
    static final long serialVersionUID = 9066715381541207945L;
    private static final String SERIAL_VERSION = "V1-20011018";
    /** Version passed to the SerializeXxxxHelper classes */
    private static final byte SERIAL_HELPER_VERSION = 5;

    private void initRoutineNames()
    {
        routineNames = new DefaultListModel();
    }

    public Preset()
    {
        super();
        
        initRoutineNames();
    }
    
    DefaultListModel getRoutineNamesModel()
    {
        return routineNames;
    }
    public String getName()
    {
        return name;
    }
    
    public String toString()
    {
        return getName();
    }
    
    void setName(String name)
    {
        this.name = name;
    }
    
    public void addRoutineName(Routine r)
    {
        routineNames.addElement(r.toString());
    }

    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        SerializeWriteHelper swh = SerializeWriteHelper.getInstance(out, SERIAL_HELPER_VERSION);
        swh.writeStringObject(SERIAL_VERSION);
        swh.writeStringObject(getName());
        // The count is written before the names so readObject knows how many strings to read.
        int size = getRoutineNamesModel().getSize();
        swh.writeInt(size);
        for (int i=0; i<size; i++) {
            // The cast holds because addRoutineName and readObject only ever add strings.
            swh.writeStringObject((String)getRoutineNamesModel().getElementAt(i));
        }
        swh.recordCrc();
    }
    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException
    {
        // This must come first, because deserialization skips the constructor and the model would
        // otherwise be null.
        initRoutineNames();
        
        SerializeReadHelper srh = SerializeReadHelper.getInstance(
            in, SERIAL_HELPER_VERSION);
        String serialVersion = srh.readStringObject();
        // Only the single known layout is accepted.
        if (serialVersion.compareTo(SERIAL_VERSION) != 0) {
            throw new IOException("Unrecognized version of " + getClass().getName());
        }
        setName(srh.readStringObject());
        int size = srh.readInt();
        for (int i=0; i<size; i++) {
            getRoutineNamesModel().addElement(srh.readStringObject());
        }
        if (!srh.isReadAndCheckCrcOk()) {
            throw new IOException(getClass().getName() + " data is corrupted");
        }
    }
}
