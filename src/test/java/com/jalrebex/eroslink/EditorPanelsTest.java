/*
 * Round-trips model objects through their Swing editor panels and compares every public getter
 * before and after, so a field a panel drops fails the test under its own name. assertSameFields
 * does the comparison by reflection and steps into Value and TriggerParameterSet. tps builds a
 * TriggerParameterSet with every change flag set. The display-bound tests skip when headless; they
 * use Screens to find components and answer dialogs from the test thread, while the click or build
 * runs on another thread.
 */
package com.jalrebex.eroslink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Assume;
import org.junit.Test;

/**
 * A trigger and a parameter set opened in their editors and stored with OK keep every field.
 * A Multi-A Ramp module shown in its panel reads back as the same module; the designer's
 * File menu stores the routine; a gate time that is no number is reported.
 */
public class EditorPanelsTest {

    @Test
    public void advancedDesignerEditorsKeepEveryField() throws Exception {
        // The trigger below refers to these names (chain, time limit, external and the actions'
        // execute targets); both lists are handed to the panel before setFromTrigger.
        DefaultListModel triggers = new DefaultListModel();
        for (String n : new String[] {"A", "B", "C"}) {
            Trigger x = new Trigger();
            x.setName(n);
            triggers.addElement(x);
        }
        DefaultListModel sets = new DefaultListModel();
        for (String n : new String[] {"P1", "P2", "P3", "P4"}) {
            ParameterSet x = new ParameterSet();
            x.setName(n);
            sets.addElement(x);
        }
        Trigger t = new Trigger();
        // Negates every boolean is-property except isDisableChecks and isRaw, so each differs from
        // its default and a dropped one shows up. Each such getter needs a matching setter taking
        // boolean, or getMethod throws.
        for (Method m : Trigger.class.getMethods()) {
            if (m.getName().startsWith("is") && !m.getName().matches("isDisableChecks|isRaw")) {
                Trigger.class.getMethod("set" + m.getName().substring(2), boolean.class)
                        .invoke(t, !(Boolean) m.invoke(t));
            }
        }
        t.setName("T9");
        t.setChainTriggerName("A");
        t.setTimeLimitExecuteTriggerName("B");
        t.setExtTriggerName("C");
        t.setMultiAMin(3);
        t.setMultiAMax(200);
        t.setRandomMin(5);
        t.setRandomMax(90);
        // Each of the four parts gets its own set name and a different pairing of actions and
        // triggers, so two swapped parts would not compare equal.
        t.setIntensityRamp(tps("P1", TriggerAction.RESTART, "A", TriggerAction.REVERSE, "B"));
        t.setIntensityMod(tps("P2", TriggerAction.REVERSE_FLIP, "C", TriggerAction.EXECUTE, "A"));
        t.setFreqRamp(tps("P3", TriggerAction.EXECUTE, "B", TriggerAction.RESTART, "C"));
        t.setWidthRamp(tps("P4", TriggerAction.REVERSE, "C", TriggerAction.REVERSE_FLIP, "B"));
        t.setTimeLimitTime(7);
        t.setTimeLimitUnitMask(Trigger.TIMELIMIT_32MS_MASK);
        t.setGateUnitMask(Trigger.GATE_TIME_4MS_MASK);
        t.setGateOnFromActionMask(Trigger.GATE_ON_ACTION_MULTIA_MASK);
        t.setGateOnTime(8);
        t.setGateOffFromActionMask(Trigger.GATE_OFF_ACTION_TEMPO_MASK);
        // Value(9) starts marked changed; clearing the flag checks that the panel carries the flag
        // apart from the number.
        Value off = new Value(9);
        off.setChange(false);
        t.setGateOffTime(off);
        t.setControlFlagMask(Trigger.CONTROLFLAG_PHASE_MASK);
        StimBlockTriggerPanel triggerPanel = new StimBlockTriggerPanel();
        triggerPanel.setParameterSetModel(sets);
        triggerPanel.setTriggerModel(triggers);
        triggerPanel.setFromTrigger(t);
        // Trigger(panel) reads everything back from the panel; every getter of the result must
        // match t.
        assertSameFields("Trigger", t, new Trigger(triggerPanel));

        ParameterSet p = new ParameterSet();
        p.setName("P9");
        p.setInitialValue(10);
        p.setMinValue(20);
        p.setMaxValue(250);
        // A negative step checks that the panel keeps the sign.
        p.setIncDecValue(-5);
        p.setTimerTime(40);
        p.setValueChange(true);
        // Two mask bits are set together, so a panel that keeps only one of them fails.
        p.setValueActionMask((byte) (ParameterSet.VALUE_OTHERCHAN_MASK | ParameterSet.VALUE_INVERT_MASK));
        p.setRateChange(true);
        p.setRateActionMask((byte) (ParameterSet.RATE_MULTIA_MASK | ParameterSet.RATE_INVERT_MASK));
        p.setTimerUnitMask(ParameterSet.TIMER_32MS_MASK);
        p.setTimerChangeUnit(true);
        StimBlockPanel setPanel = new StimBlockPanel();
        setPanel.setFromParameterSet(p);
        assertSameFields("ParameterSet", p, new ParameterSet(setPanel));
        // ParameterSet.set keeps the Values it gets, so two sets stored from one panel must not share them
        assertNotSame(setPanel.getInitialValue(), setPanel.getInitialValue());
    }

    @Test
    public void multiARampPanelKeepsEveryField() throws Exception {
        // One model serves as both the chain list and the goto list; "<Reverse>" must be in it for
        // setAndThen's choice to be shown and read back.
        final DefaultListModel gotos = new DefaultListModel();
        gotos.addElement("<Hold>");
        gotos.addElement("<Reverse>");
        MultiARampIngredientPanel panel = new MultiARampIngredientPanel();
        panel.setEntryPointModels(new EntryPointModels() {
            public void addEntryPoint(IngredientInstancePanel p) {
            }

            public void removeEntryPoint(IngredientInstancePanel p) {
            }

            public DefaultListModel getChainModel() {
                return gotos;
            }

            public DefaultListModel getGotoModel() {
                return gotos;
            }
        });
        MultiARampIngredient in = new MultiARampIngredient();
        in.setStartPercent(15);
        in.setEndPercent(65);
        in.setTimeSeconds(3.5);
        in.setAndThen("<Reverse>");
        in.setFrequency(true);
        in.setPulseWidth(true);
        in.setFullRange(true);
        in.setOtherBound(42.5);
        in.setMultiAFrequency(true);
        in.setMultiAPulseWidth(true);
        panel.setPartial(in);
        Ingredient out = panel.getPartialIngredient();
        // The panel must build the same ingredient class, not just one with matching getters.
        assertEquals(MultiARampIngredient.class, out.getClass());
        assertSameFields("MultiARampIngredient", in, out);
    }

    @Test
    public void designerFileMenuUpdatesRoutines() throws Exception {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        Context context = new Context();
        DesignerFrame frame = new DesignerFrame();
        frame.setContext(context);
        frame.setRoutineName("R");
        try {
            // The click runs on the event thread, and invokeAndWait returns once it is handled, so
            // the routine can be looked up right after.
            SwingUtilities.invokeAndWait(Screens.button(frame, "Update Routines")::doClick);
            assertNotNull(context.getRoutine("R"));
        } finally {
            frame.dispose();
        }
    }

    @Test
    public void gateTimeThatIsNoNumberIsReported() throws Exception {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        GateIngredientPanel panel = new GateIngredientPanel();
        GateIngredient in = new GateIngredient();
        in.setOnTimeSeconds(1.5);
        in.setOffTimeSeconds(2);
        panel.setPartial(in);
        // The first text field found is taken as the on time and the next one as the off time.
        JTextField on = (JTextField) Screens.find(panel, c -> c instanceof JTextField);
        JTextField off = (JTextField) Screens.find(panel, c -> c instanceof JTextField && c != on);
        // "2,5" is not accepted as a number, so building the ingredient reports it and uses 0 for
        // the off time.
        off.setText("2,5");
        // getPartialIngredient shows a modal message, so it runs on a pool thread while this
        // thread reads and closes the dialog.
        CompletableFuture<Ingredient> built = CompletableFuture.supplyAsync(panel::getPartialIngredient);
        assertEquals("Invalid number: The gate off time \"2,5\" is not a number, 0 is used.",
                Screens.answer(JOptionPane.OK_OPTION));
        // The on time, which was valid, survives the bad off time unchanged.
        assertEquals(1.5, ((GateIngredient) built.get()).getOnTimeSeconds(), 0);
    }

    /** The combo boxes of the goto and also-do lists hear each change of the list once. */
    @Test
    public void listChangesReachEachComboListenerOnce() {
        DefaultListModel gotos = new DefaultListModel();
        ReferenceComboBoxModel model = new ReferenceComboBoxModel(gotos);
        // One counter per listener, indexed by the captured listener number.
        final int[] heard = new int[2];
        for (int i = 0; i < heard.length; i++) {
            final int listener = i;
            model.addListDataListener(new ListDataListener() {
                public void intervalAdded(ListDataEvent e) {
                    heard[listener]++;
                }

                public void intervalRemoved(ListDataEvent e) {
                }

                public void contentsChanged(ListDataEvent e) {
                }
            });
        }
        gotos.addElement("<Hold>");
        // {1, 1}: each listener heard the single add exactly once; a 2 would mean the event was
        // forwarded twice.
        assertArrayEquals(new int[] {1, 1}, heard);
    }

    private static TriggerParameterSet tps(String set, TriggerAction min, String minTrigger,
            TriggerAction max, String maxTrigger) {
        // Every change flag is set, so every field of the set is meaningful when compared.
        TriggerParameterSet s = new TriggerParameterSet();
        s.setParameterSetChange(true);
        s.setParameterSetName(set);
        s.setMinTriggerActionChange(true);
        s.setMinTriggerAction(min);
        s.setMinExecuteTriggerName(minTrigger);
        s.setMaxTriggerActionChange(true);
        s.setMaxTriggerAction(max);
        s.setMaxExecuteTriggerName(maxTrigger);
        return s;
    }

    /** Compares the results of every public getter; Values and TriggerParameterSets by their getters. */
    private static void assertSameFields(String path, Object a, Object b) throws Exception {
        // Only no-argument get/is methods are compared; getClass is excluded because it is
        // declared on Object.
        for (Method m : a.getClass().getMethods()) {
            if (m.getParameterTypes().length == 0 && m.getName().matches("(get|is).+")
                    && m.getDeclaringClass() != Object.class) {
                Object x = m.invoke(a);
                Object y = m.invoke(b);
                // Value and TriggerParameterSet do not override equals, so assertEquals would
                // compare identity; their own getters are compared instead, with the path
                // extended.
                if (x instanceof Value || x instanceof TriggerParameterSet) {
                    assertSameFields(path + "." + m.getName(), x, y);
                } else {
                    // The path and getter name form the failure message, naming the field that
                    // differs.
                    assertEquals(path + "." + m.getName(), x, y);
                }
            }
        }
    }
}
