/*
 * Exercises ET312 module sets against one box connection opened once for the class: a designer
 * routine sent through WriteRoutinesPanel, a Multi-A gate's time units, and the cases ModuleSet
 * refuses. Small helpers build triggers linked by also-do names and wrap them in a module set.
 * Each set test then calls add, resolve_and_generate and send in that order, checking which step
 * refuses the set, by a false return or an expected exception.
 */
package com.jalrebex.eroslink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.DefaultListModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ModuleSetTest {
    /**
     * Shared by every test: one fixture and one box, opened in connect, with the fixture closed in
     * close.
     */
    private static BoxFixture fixture;
    private static ET312 box;

    @BeforeClass
    public static void connect() throws Exception {
        fixture = BoxFixture.start();
        box = new ET312(null, (byte) 7);
        box.setSignatureId((byte) 99);
        box.findPort();
        // A failure here fails the whole class setup, so no test runs without an established
        // connection.
        assertTrue(box.isEstablished());
    }

    @AfterClass
    public static void close() throws Exception {
        fixture.close();
    }

    /** Try: a designer routine Channel B, also do Gate, also do Set Value runs as user 1, on channel B only. */
    @Test
    public void routineRunsOnTheChannelItChose() throws Exception {
        Routine r = new Routine();
        r.setName("Test");
        ChannelIngredient channel = new ChannelIngredient();
        channel.setChannel(ChannelIngredient.Channel.B);
        GateIngredient gate = new GateIngredient();
        gate.setOnTimeSeconds(1.0);
        gate.setOffTimeSeconds(0.5);
        SetValueIngredient setValue = new SetValueIngredient();
        setValue.setValue(50);
        setValue.setIntensity(true);
        setValue.setCancelIntensityRamp(true);
        AbstractIngredient[] parts = {channel, gate, setValue};
        // names holds one more entry than parts: part i is named names[i] and chains to
        // names[i+1], giving 1 then g then v, with <Nothing Else> ending the chain.
        String[] names = {"1", "g", "v", "<Nothing Else>"};
        for (int i = 0; i < parts.length; i++) {
            parts[i].setInstanceName(names[i]);
            parts[i].setAlsoDoIngredientName(names[i + 1]);
            r.getIngredientsModel().addElement(parts[i]);
        }
        // Channel A's gate on time and level are read first, so the last two assertions can show
        // the routine left channel A untouched.
        Byte gateA = box.getCurrentGateOnTime(ET312.ChannelID.A);
        Byte levelA = box.getCurrentIntmodValue(ET312.ChannelID.A);

        // Try in the librarian
        Context context = new Context();
        context.setStimBox(box);
        context.getRoutineModel().addElement(r);
        WriteRoutinesPanel librarian = new WriteRoutinesPanel();
        librarian.setContext(context);
        librarian.sendRoutineToBox(false);
        // Waits up to 50 times 100 ms, 5 s in all, for the box to report the mode.
        for (int i = 0; i < 50 && box.getCurrentModeNum() != (byte) 0x88; i++) {
            Thread.sleep(100);
        }

        assertEquals((byte) 0x88, box.getCurrentModeNum());
        // 1.0 s becomes 250 and 0.5 s becomes 125, the same 250 per second for both times.
        assertEquals(Byte.valueOf((byte) 250), box.getCurrentGateOnTime(ET312.ChannelID.B));
        assertEquals(Byte.valueOf((byte) 125), box.getCurrentGateOffTime(ET312.ChannelID.B));
        assertEquals(Byte.valueOf((byte) 191), box.getCurrentIntmodValue(ET312.ChannelID.B));
        assertEquals(gateA, box.getCurrentGateOnTime(ET312.ChannelID.A));
        assertEquals(levelA, box.getCurrentIntmodValue(ET312.ChannelID.A));
    }

    /** A Multi-A Gate with min 0 counts its max in the max's own unit: 10 s is 9 units of 1.024 s. */
    @Test
    public void multiAGateWithZeroMinKeepsTheMaxTime() {
        MultiAGateIngredient gate = new MultiAGateIngredient();
        gate.setInstanceName("1");
        gate.setAlsoDoIngredientName("<Nothing Else>");
        gate.setMinTimeSeconds(0);
        gate.setMaxTimeSeconds(10);
        DefaultListModel triggers = new DefaultListModel();
        gate.genLowLevel("R", triggers, new DefaultListModel());
        Trigger t = (Trigger) triggers.get(0);
        assertEquals(Trigger.GATE_TIME_1SEC_MASK, t.getGateUnitMask());
        assertEquals(0, t.getMultiAMin());
        // 10 s divided by 1.024 s is about 9.77; the expected 9 shows the fraction is dropped, not
        // rounded up.
        assertEquals(9, t.getMultiAMax());
    }

    private static ET312.ModuleSet set(Trigger... triggers) throws Exception {
        DefaultListModel list = new DefaultListModel();
        for (Trigger t : triggers) {
            list.addElement(t);
        }
        // The triggers go into a fresh list in the given order, with an empty parameter set list,
        // and the set is built on the shared box.
        return box.createModuleSet(false, list, new DefaultListModel());
    }

    private static Trigger trigger(String name, String alsoDo) {
        Trigger t = new Trigger();
        t.setName(name);
        // A null alsoDo means no chain; the chain name is still set, to null.
        t.setChainTrigger(alsoDo != null);
        t.setChainTriggerName(alsoDo);
        return t;
    }

    @Test
    public void alsoDoLoopIsRefused() throws Exception {
        // Adding a follows a to b and back to a; add must return false instead.
        assertFalse(set(trigger("a", "b"), trigger("b", "a")).add("a", 1));
    }

    @Test
    public void unknownTargetFailsResolution() throws Exception {
        Trigger timer = trigger("a", null);
        timer.setTimeLimitExecuteTriggerChange(true);
        timer.setTimeLimitExecuteTriggerName("nowhere");
        ET312.ModuleSet set = set(timer);
        // add accepts the trigger; the missing time-limit target nowhere makes
        // resolve_and_generate return false instead.
        assertTrue(set.add("a", 1));
        assertFalse(set.resolve_and_generate());
    }

    @Test(expected = ET312.OutOfDeviceMemory.class)
    public void thirtyThreeModulesDoNotFit() throws Exception {
        Trigger[] chain = new Trigger[33];
        for (int i = 0; i < chain.length; i++) {
            chain[i] = trigger("m" + i, i + 1 < chain.length ? "m" + (i + 1) : null);
        }
        ET312.ModuleSet set = set(chain);
        // Only m0 is named; add follows also-do links, as the loop test shows, so the chain brings
        // in all 33 triggers before resolve_and_generate runs.
        assertTrue(set.add("m0", 1));
        set.resolve_and_generate();
    }

    @Test(expected = ET312.ResultWouldBeOutOfRange.class)
    public void slotSevenIsOutOfRange() throws Exception {
        ET312.ModuleSet set = set(trigger("a", null));
        assertTrue(set.add("a", 7));
        assertTrue(set.resolve_and_generate());
        // add and resolve_and_generate both accept slot 7; only send is expected to throw
        // ResultWouldBeOutOfRange.
        set.send();
    }
}
