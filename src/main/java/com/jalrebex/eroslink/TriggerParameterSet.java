/*
 * Holds the settings a trigger keeps for one of its parameters. It is filled either in one step
 * from a StimBlockTriggerElementPanel or field by field through the setters, as the editor test's
 * tps helper does. Each of its three parts (the parameter set, the min action and the max action)
 * pairs a change flag with the values that flag governs. The flags are stored apart from those
 * values, so a name or action can be kept while its flag is false. Other triggers and parameter
 * sets are referred to by String name, not held as objects.
 */
package com.jalrebex.eroslink;

import java.io.Serializable;

/**
 * The part of a Trigger that drives one parameter (intensity ramp, intensity mod, frequency or
 * width): which ParameterSet to load, and what to do when the value reaches its min or max.
 */
public class TriggerParameterSet implements Serializable {
    /**
     * Fixed, so serialized triggers that embed this class read back as long as the field layout
     * stays compatible.
     */
    static final long serialVersionUID = 1L;
    /**
     * Whether parameterSetName is to be applied; the name is kept even when this is false.
     */
    private boolean parameterSetChange;
    private String parameterSetName;
    private boolean minTriggerActionChange;
    private TriggerAction minTriggerAction;
    /**
     * Name of the trigger this min action refers to, stored as a String; the editor test pairs it
     * with every kind of TriggerAction.
     */
    private String minExecuteTriggerName;
    private boolean maxTriggerActionChange;
    private TriggerAction maxTriggerAction;
    /**
     * The max-side counterpart of minExecuteTriggerName, set and read independently of it.
     */
    private String maxExecuteTriggerName;

    /**
     * Leaves every flag false and every action and name null; the tps helper in the editor test
     * starts from here.
     */
    public TriggerParameterSet() {
    }

    /**
     * Copies the panel's current values once, so later edits in the panel do not reach this
     * object. The panel's isMinChange and isMaxChange feed the ...TriggerActionChange fields. A
     * null panel throws NullPointerException at the first call.
     */
    public TriggerParameterSet(StimBlockTriggerElementPanel p) {
        this.parameterSetChange = p.isParameterSetChange();
        this.parameterSetName = p.getParameterSetName();
        this.minTriggerActionChange = p.isMinChange();
        this.minTriggerAction = p.getMinTriggerAction();
        this.minExecuteTriggerName = p.getMinExecuteTriggerName();
        this.maxTriggerActionChange = p.isMaxChange();
        this.maxTriggerAction = p.getMaxTriggerAction();
        this.maxExecuteTriggerName = p.getMaxExecuteTriggerName();
    }

    public boolean isParameterSetChange() {
        return this.parameterSetChange;
    }

    public void setParameterSetChange(boolean parameterSetChange) {
        this.parameterSetChange = parameterSetChange;
    }

    public String getParameterSetName() {
        return this.parameterSetName;
    }

    public void setParameterSetName(String parameterSetName) {
        this.parameterSetName = parameterSetName;
    }

    public boolean isMinTriggerActionChange() {
        return this.minTriggerActionChange;
    }

    public void setMinTriggerActionChange(boolean minTriggerActionChange) {
        this.minTriggerActionChange = minTriggerActionChange;
    }

    public TriggerAction getMinTriggerAction() {
        return this.minTriggerAction;
    }

    public void setMinTriggerAction(TriggerAction minTriggerAction) {
        this.minTriggerAction = minTriggerAction;
    }

    public String getMinExecuteTriggerName() {
        return this.minExecuteTriggerName;
    }

    public void setMinExecuteTriggerName(String minExecuteTriggerName) {
        this.minExecuteTriggerName = minExecuteTriggerName;
    }

    public boolean isMaxTriggerActionChange() {
        return this.maxTriggerActionChange;
    }

    public void setMaxTriggerActionChange(boolean maxTriggerActionChange) {
        this.maxTriggerActionChange = maxTriggerActionChange;
    }

    public TriggerAction getMaxTriggerAction() {
        return this.maxTriggerAction;
    }

    public void setMaxTriggerAction(TriggerAction maxTriggerAction) {
        this.maxTriggerAction = maxTriggerAction;
    }

    public String getMaxExecuteTriggerName() {
        return this.maxExecuteTriggerName;
    }

    public void setMaxExecuteTriggerName(String maxExecuteTriggerName) {
        this.maxExecuteTriggerName = maxExecuteTriggerName;
    }
}
