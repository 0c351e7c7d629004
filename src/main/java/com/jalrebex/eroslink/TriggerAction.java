/*
 * Defines a closed set of five trigger actions as singleton constants, each identified by a short
 * code from 1 to 5. Custom serialization writes a version string, the code and a CRC. readResolve
 * then swaps each deserialized copy for the matching constant, so comparing actions with == keeps
 * working after a round trip.
 */
package com.jalrebex.eroslink;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

public final class TriggerAction implements Serializable {
    /**
     * These codes are what gets serialized, so renumbering a constant changes how previously saved
     * actions resolve.
     */
    public static final TriggerAction RESTART = new TriggerAction((short) 1);
    public static final TriggerAction REVERSE = new TriggerAction((short) 2);
    public static final TriggerAction EXECUTE = new TriggerAction((short) 3);
    public static final TriggerAction HOLD_VALUE = new TriggerAction((short) 4);
    public static final TriggerAction REVERSE_FLIP = new TriggerAction((short) 5);
    private short value;
    static final long serialVersionUID = 3186757401743128076L;
    private static final String VERSION = "V1-20011106";
    private static final byte HELPER_VERSION = (byte) 5;

    /**
     * The constructor is private, so the five constants are the only instances this class creates
     * apart from deserialization.
     */
    private TriggerAction(short value) {
        this.value = value;
    }

    /**
     * This runs after readObject and maps the code to its constant; for example, 3 resolves to
     * EXECUTE. Any code outside 1 to 5 is rejected with InvalidObjectException.
     */
    Object readResolve() throws ObjectStreamException {
        switch (this.value) {
            case 1:
                return RESTART;
            case 2:
                return REVERSE;
            case 3:
                return EXECUTE;
            case 4:
                return HOLD_VALUE;
            case 5:
                return REVERSE_FLIP;
            default:
                throw new InvalidObjectException(getClass().getName() + ": Not a recognized value: " + this.value);
        }
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        SerializeWriteHelper helper = SerializeWriteHelper.getInstance(stream, HELPER_VERSION);
        helper.writeStringObject(VERSION);
        helper.writeShort(this.value);
        helper.recordCrc();
    }

    /**
     * The version string is checked before the code is read, and the CRC after it.
     */
    private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
        SerializeReadHelper helper = SerializeReadHelper.getInstance(stream, HELPER_VERSION);
        if (helper.readStringObject().compareTo(VERSION) != 0) {
            throw new IOException("Unrecognized version of " + getClass().getName());
        }
        this.value = helper.readShort();
        if (!helper.isReadAndCheckCrcOk()) {
            throw new IOException(getClass().getName() + " data is corrupted");
        }
    }
}
