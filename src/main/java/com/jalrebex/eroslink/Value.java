package com.jalrebex.eroslink;

import java.io.Serializable;

/**
 * One setting of a Trigger or ParameterSet: a number and whether it is to be written to the
 * device. A Value built from an int is marked changed; the no-argument one is 0 and unchanged.
 */
public class Value implements Serializable {
    static final long serialVersionUID = 1L;
    private int value;
    private boolean change;

    public Value() {
    }

    public Value(int value) {
        this.value = value;
        this.change = true;
    }

    public int getValue() {
        return this.value;
    }

    public boolean isChange() {
        return this.change;
    }

    /**
     * Only the flag can change after construction. The number has no setter.
     */
    public void setChange(boolean change) {
        this.change = change;
    }
}
