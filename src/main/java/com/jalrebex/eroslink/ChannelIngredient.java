/*
 * Holds which channel later modules act on, turns that choice into one raw two-byte Trigger, and
 * serializes itself as a version string, the channel and a CRC through the helper classes. Channel
 * is a closed set of three shared instances compared with ==, so its readResolve maps each
 * deserialized code back to the matching constant and keeps those identity checks working after a
 * load.
 */
package com.jalrebex.eroslink;

import javax.swing.DefaultListModel;

class ChannelIngredient extends AbstractIngredient {
    /**
     * Starts as BOTH, which matches the Both button that ChannelIngredientPanel selects by
     * default.
     */
    private Channel channel = Channel.BOTH;
    static final long serialVersionUID = 79906390503894974L;
    /**
     * Written first by writeObject and compared exactly by readObject, so changing this string
     * makes all earlier saved data fail to load with an IOException.
     */
    private static final String VERSION =	"V1-20020718";
    private static final byte HELPER_VERSION = 5;

    public void setChannel(Channel c){
        this.channel = c;
    }

    public Channel getChannel(){
        return this.channel;
    }

    public ChannelIngredient() {
        super();
    }

    public static String getIngredientName() {
        return "Channel";
    }

    public static String getDescription(){
        return "<html><body>Change the channel that modules executed after this point will affect. This includes modules executed as a result of an And-then type action.</body></html>";
    }

    public void genLowLevel(String name, DefaultListModel triggers, DefaultListModel parameterSets){
        Trigger cmd = new Trigger();
        setTriggerCommon(name, cmd);

        cmd.setRaw(true);
        // Identity checks rely on the shared Channel constants; anything other than B or BOTH,
        // including A, takes the last branch. The second byte equals the chosen channel's code, so
        // Channel.B yields {0x85, 0x02}.
        if( this.channel == Channel.B ){
            cmd.setRawData(new Byte[]{new Byte((byte)0x85), new Byte((byte)0x02)});
        } else if ( this.channel == Channel.BOTH ){
            cmd.setRawData(new Byte[]{new Byte((byte)0x85), new Byte((byte)0x03)});
        } else {
            cmd.setRawData(new Byte[]{new Byte((byte)0x85), new Byte((byte)0x01)});
        }
        triggers.addElement(cmd);
    }

    private void writeObject(java.io.ObjectOutputStream out)
    throws java.io.IOException {
        SerializeWriteHelper writer = SerializeWriteHelper.getInstance(out, HELPER_VERSION);
        writer.writeStringObject(VERSION);
        // The order here (version, channel, CRC) must match the read order in readObject.
        writer.writeObject(channel);
        writer.recordCrc();
    }

    private void readObject(java.io.ObjectInputStream in)
    throws ClassNotFoundException, java.io.IOException {
        SerializeReadHelper reader = SerializeReadHelper.getInstance(in, HELPER_VERSION);
        if(reader.readStringObject().compareTo(VERSION) != 0) throw new java.io.IOException("Unrecognized version of " + getClass().getName());

        // Channel's own readObject and readResolve run here, so this yields one of the shared
        // constants or throws InvalidObjectException.
        channel = (Channel)reader.readObject();
        // The CRC check runs only after every field is read, so corruption is reported for the
        // whole record.
        if(!reader.isReadAndCheckCrcOk()) throw new java.io.IOException(getClass().getName() + " data is corrupted");
    }

    /** Channel type is not serializable in the usual sense, so define readResolve instead */
    public static final class Channel implements java.io.Serializable {
        /**
         * These codes are the values written by writeShort and the second raw byte that
         * genLowLevel sends.
         */
        public static final Channel A = new Channel((short)0x01);
        public static final Channel B = new Channel((short)0x02);
        public static final Channel BOTH = new Channel((short)0x03);
        /**
         * Not final because readObject assigns it during deserialization.
         */
        private short v;
        static final long serialVersionUID = -8114710049105597584L;
        private static final String VERSION =	"V1-20020725";
        private static final byte HELPER_VERSION = 5;

        private Channel(short code){v=code;}
        /**
         * After readObject sets v, the fresh copy is replaced by the matching constant; for
         * example v = 0x02 returns B, and any code outside 1–3 throws InvalidObjectException.
         */
        Object readResolve() throws java.io.ObjectStreamException{
            switch (v) {
            case 0x01: return A;
            case 0x02: return B;
            case 0x03: return BOTH;
            }
            throw new java.io.InvalidObjectException(getClass().getName() + ": Not a recognized value: " + v);
        }

        private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
            SerializeWriteHelper writer = SerializeWriteHelper.getInstance(out, HELPER_VERSION);
            writer.writeStringObject(VERSION);
            writer.writeShort(v);
            writer.recordCrc();
        }

        private void readObject(java.io.ObjectInputStream in) throws ClassNotFoundException, java.io.IOException {
            SerializeReadHelper reader = SerializeReadHelper.getInstance(in, HELPER_VERSION);
            if(reader.readStringObject().compareTo(VERSION) != 0) throw new java.io.IOException("Unrecognized version of " + getClass().getName());

            v = reader.readShort();
            if(!reader.isReadAndCheckCrcOk()) throw new java.io.IOException(getClass().getName() + " data is corrupted");
        }

    }
}
