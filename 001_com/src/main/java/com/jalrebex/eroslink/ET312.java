package com.jalrebex.eroslink;

import java.io.EOFException;

import javax.swing.ListModel;

/**
 * Driver of the ET312 box on a serial port. All traffic goes through one CommPacketQueue.
 *
 * <pre>
 * Link (every packet framed and checked by CommPacketQueue; the queue is always keyed, the key
 * value is 0 until the key exchange):
 *   host packet: first byte's high nibble n = bytes before the checksum; n == 0: one byte, no checksum
 *   0x00                 sync                  reply 0x07
 *   0x28 0xAA            reset link (unencoded) box drops its key; reply 0x07
 *   0x2F h               key exchange          reply 0x21 b sum; key = h ^ b ^ 0x55 from then on
 *   0x3C hi lo           read a byte           reply 0x22 v sum
 *   0x(3+m)D hi lo v1..vm write m bytes (1..12) reply 0x06
 * Addresses:
 *   0x4000..0x4005  model, major, minor, internal rev, serial 1, serial 2 (read only)
 *   0x4008 current mode   0x4009 command: 1 start mode 0x4008, 2 mode ramp, 3 reload user modes
 *   0x400A/0x400B split A/B mode   0x400C user-mode count   0x400D/0x400E level A/B
 *   0x400F MA value   0x4010 power (0 low, 1 normal, 2 high)   0x4011 front panel lockout (1)
 *   0x4012 mode ramp progress (0..255)   0x4018..0x401D start module of user mode 1..6
 *   0x4000+off channel A register, 0x4100+off channel B register (off 0x80..0xFF)
 *   0x4200..0x43FF scratch pad memory, 0x8000..0x81FF permanent memory; each laid out as:
 *     +0x00 +0x01 signature (permanent only: 'E', i)   +0x02 user-mode count
 *     +0x03..+0x08 start module of user mode 1..6   +0x09 module count
 *     +0x10..+0x4F module addresses (hi, lo), module k at +0x10+2(k-1)   +0x50..+0x1FF module bytes
 *   module numbers: permanent 0x01..0x20, scratch pad 0x41..0x60 (up to 32 modules each)
 * Channel registers (groups of 9: value, min, max, rate, step, min action, max action, select, timer):
 *   0x85 channel select (1 A, 2 B, 3 both)   0x86 mode flag   0x8C/0x8D multi-A min/max
 *   0x8E/0x8F random min/max   0x90 output flags (1 enable, 2 positive, 4 negative, 8 alternate,
 *   0x10 invert, 0x20 audio gate)   0x92 time limit   0x93 time limit unit   0x94 time limit module
 *   0x95 control flags   0x96 external trigger enable   0x97 external trigger module
 *   0x98 gate on time   0x99 gate off time   0x9A gate select (timer unit 0x03, on source 0x0C, off source 0x60)
 *   0x9C intensity ramp   0xA5 intensity modulation   0xAE frequency   0xB7 width (select = group + 7)
 *   actions: 0xFC restart, 0xFD reverse, 0xFE reverse flip, 0xFF hold, else module number to run
 * Module bytes (run when a mode starts; the box selects both channels first):
 *   0x00 end   0x01 m run module m next   0x02 off mask v  register = (register &amp; ~mask) | (v &amp; mask)
 *   0x80..0xFF v  store v at register off   0x20+4n off v1..vn (n 1..7) store n bytes from off
 * </pre>
 */
public class ET312 {

    public static final class ChannelID {
        public static final ChannelID A = new ChannelID(0x4000);
        public static final ChannelID B = new ChannelID(0x4100);
        final int base;

        private ChannelID(int base) {
            this.base = base;
        }
    }

    public static final class PowerLevel {
        public static final PowerLevel LOW = new PowerLevel();
        public static final PowerLevel NORMAL = new PowerLevel();
        public static final PowerLevel HIGH = new PowerLevel();
        public static final PowerLevel UNKNOWN = new PowerLevel();

        private PowerLevel() {
        }
    }

    public static final class CheckSignatureResult {
        public static final CheckSignatureResult NEW = new CheckSignatureResult();
        public static final CheckSignatureResult KNOWN = new CheckSignatureResult();
        public static final CheckSignatureResult NOT_CONNECTED = new CheckSignatureResult();

        private CheckSignatureResult() {
        }
    }

    /** The link key that CommPacketQueue applies to each byte it sends. */
    public static class Bvalue {
        private volatile byte value;

        public byte get() {
            return value;
        }

        void set(byte value) {
            this.value = value;
        }
    }

    public static class OutOfDeviceMemory extends Exception {
    }

    public static class ResultWouldBeOutOfRange extends Exception {
    }

    // ---------------------------------------------------------------- module sets (ModuleSet region)

    public class ModuleSet {
        public boolean add(String label, int userSlot) {
            return false;
        }

        public boolean resolve_and_generate() throws OutOfDeviceMemory {
            return false;
        }

        public boolean send() throws ResultWouldBeOutOfRange {
            return false;
        }

        public byte getLastTopModeWritten() {
            return 0;
        }
    }

    public ModuleSet createModuleSet(boolean permanent, ListModel triggers, ListModel parameterSets) throws EOFException {
        return new ModuleSet();
    }

    // ---------------------------------------------------------------- end of ModuleSet region

    public ET312(Status statusProvider, byte designator) {
    }

    public void seti(byte i) {
    }

    public void setStatusProvider(Status s) {
    }

    public void findPort() {
    }

    public CheckSignatureResult checkSignature() {
        return CheckSignatureResult.NOT_CONNECTED;
    }

    public boolean isEstablished() {
        return false;
    }

    public boolean isEstablishing() {
        return false;
    }

    public boolean eraseUserModes() {
        return false;
    }

    public byte getBoxModel() {
        return 0;
    }

    public byte getBoxMajorVersion() {
        return 0;
    }

    public byte getBoxMinorVersion() {
        return 0;
    }

    public byte getBoxInternalRev() {
        return 0;
    }

    public byte getBoxSerial1() {
        return 0;
    }

    public byte getBoxSerial2() {
        return 0;
    }

    public static String getModeName(byte mode) {
        return "";
    }

    public static boolean isUserModeNum(byte mode) {
        return false;
    }

    public boolean isModeNumSelectable(byte mode) {
        return false;
    }

    public int getCurrentUserModeCount() {
        return 0;
    }

    public byte getCurrentModeNum() {
        return 0;
    }

    public void setCurrentMode(byte mode) {
    }

    public byte getCurrentSplitAModeNum() {
        return 0;
    }

    public byte getCurrentSplitBModeNum() {
        return 0;
    }

    public void initiateModeRamp() {
    }

    public void lockoutControls(boolean lockout) {
    }

    public PowerLevel getCurrentPower() {
        return PowerLevel.UNKNOWN;
    }

    public Byte getCurrentLevel(ChannelID c) {
        return null;
    }

    public void setCurrentLevel(byte level, ChannelID c) {
    }

    public Byte getCurrentMaValue() {
        return null;
    }

    public void setCurrentMaValue(byte value) {
    }

    public Byte getCurrentGateOnTime(ChannelID c) { return null; }
    public void setCurrentGateOnTime(Byte v, ChannelID c) { }
    public Byte getCurrentGateOffTime(ChannelID c) { return null; }
    public void setCurrentGateOffTime(Byte v, ChannelID c) { }
    public Byte getCurrentGateSelect(ChannelID c) { return null; }
    public void setCurrentGateSelect(Byte v, ChannelID c) { }
    public Byte getCurrentIntmodValue(ChannelID c) { return null; }
    public void setCurrentIntmodValue(Byte v, ChannelID c) { }
    public Byte getCurrentIntmodMin(ChannelID c) { return null; }
    public void setCurrentIntmodMin(Byte v, ChannelID c) { }
    public Byte getCurrentIntmodMax(ChannelID c) { return null; }
    public void setCurrentIntmodMax(Byte v, ChannelID c) { }
    public Byte getCurrentIntmodRate(ChannelID c) { return null; }
    public void setCurrentIntmodRate(Byte v, ChannelID c) { }
    public Byte getCurrentIntmodSelect(ChannelID c) { return null; }
    public void setCurrentIntmodSelect(Byte v, ChannelID c) { }
    public Byte getCurrentFreqValue(ChannelID c) { return null; }
    public void setCurrentFreqValue(Byte v, ChannelID c) { }
    public Byte getCurrentFreqMin(ChannelID c) { return null; }
    public void setCurrentFreqMin(Byte v, ChannelID c) { }
    public Byte getCurrentFreqMax(ChannelID c) { return null; }
    public void setCurrentFreqMax(Byte v, ChannelID c) { }
    public Byte getCurrentFreqRate(ChannelID c) { return null; }
    public void setCurrentFreqRate(Byte v, ChannelID c) { }
    public Byte getCurrentFreqSelect(ChannelID c) { return null; }
    public void setCurrentFreqSelect(Byte v, ChannelID c) { }
    public Byte getCurrentWidthValue(ChannelID c) { return null; }
    public void setCurrentWidthValue(Byte v, ChannelID c) { }
    public Byte getCurrentWidthMin(ChannelID c) { return null; }
    public void setCurrentWidthMin(Byte v, ChannelID c) { }
    public Byte getCurrentWidthMax(ChannelID c) { return null; }
    public void setCurrentWidthMax(Byte v, ChannelID c) { }
    public Byte getCurrentWidthRate(ChannelID c) { return null; }
    public void setCurrentWidthRate(Byte v, ChannelID c) { }
    public Byte getCurrentWidthSelect(ChannelID c) { return null; }
    public void setCurrentWidthSelect(Byte v, ChannelID c) { }
}
