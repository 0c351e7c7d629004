package com.jalrebex.eroslink;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Where a Set Value module takes its value from. readResolve maps each deserialized copy back to
 * its constant, so sources can be compared with ==.
 */
public final class ValueFrom implements Serializable {
    /**
     * Codes 1 to 4 must match the cases in readResolve. Any other code read from a stream fails
     * with InvalidObjectException.
     */
    public static final ValueFrom NATIVE = new ValueFrom((short) 1);
    public static final ValueFrom ADVANCED_PARAM = new ValueFrom((short) 2);
    public static final ValueFrom MULTI_ADJUST = new ValueFrom((short) 3);
    public static final ValueFrom OTHER_CHANNEL = new ValueFrom((short) 4);
    /**
     * The short code is what gets stored, so renumbering a constant changes what older streams
     * resolve to.
     */
    static final long serialVersionUID = 1L;
    private short value;

    private ValueFrom(short value) {
        this.value = value;
    }

    Object readResolve() throws ObjectStreamException {
        switch (this.value) {
            case 1:
                return NATIVE;
            case 2:
                return ADVANCED_PARAM;
            case 3:
                return MULTI_ADJUST;
            case 4:
                return OTHER_CHANNEL;
            default:
                throw new InvalidObjectException(getClass().getName() + ": Not a recognized value: " + this.value);
        }
    }
}
