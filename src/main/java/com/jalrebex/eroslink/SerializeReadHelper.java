package com.jalrebex.eroslink;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.zip.CRC32;

/**
 * Reader counterpart of SerializeWriteHelper. Each typed read updates a running CRC32 exactly as
 * the matching write did. For isReadAndCheckCrcOk to return true, the reads must repeat the
 * writes' order, types and format byte.
 */
public final class SerializeReadHelper {

    /**
     * Name of charset used for encoding/decoding strings
     */
    private static final String CHARSET_NAME = "UTF-8";

    /**
     * CRC calculator
     */
    private CRC32 crc = new CRC32();

    /**
     * Stream for reading
     */
    private ObjectInput in;


    /**
     * Private to force use of factory for instantiation.
     * @param in Used for by client.
     * @param formatByte Made use of by client. Typically this would be a unique
     * byte sequence that identifies class implementation.
     */
    private SerializeReadHelper(final ObjectInput in, final byte formatByte) {
        this.in = in;
        // The format byte seeds the CRC. CRC32.update(int) uses only its low eight bits.
        crc.update(formatByte);
    }

    /**
     * Private to force use of factory for instantiation.
     * @param objectInput Used for by client.
     */
    private SerializeReadHelper(final ObjectInput objectInput) {
        this.in = objectInput;
    }

    public static SerializeReadHelper getInstance(
            final ObjectInput in,
            final byte formatByte) {
        return new SerializeReadHelper(in, formatByte);
    }

    public static SerializeReadHelper getInstance(
            final ObjectInput in) {
        return new SerializeReadHelper(in);
    }

    public String readStringObject() throws ClassNotFoundException, IOException {
        final Object value = in.readObject();
        if (value != null) {
            // A non-String object throws ClassCastException here. A null value adds nothing to the
            // CRC.
            crc.update(((String) value).getBytes(CHARSET_NAME));
        }
        return (String) value;
    }

    public Object readObject() throws ClassNotFoundException, IOException {
        // Passed straight through. The object is not covered by the CRC.
        return in.readObject();
    }

    public boolean readBoolean() throws IOException {
        final boolean value = in.readBoolean();
        // One byte, 1 or 0, matching writeBoolean.
        crc.update(value ? 1 : 0);
        return value;
    }

    public byte readByte() throws IOException {
        final byte value = in.readByte();
        crc.update(value);
        return value;
    }

    public char readChar() throws IOException {
        final char value = in.readChar();
        // Numbers enter the CRC as decimal text, not raw bytes. The char is hashed as its code, so
        // 'A' adds the two bytes of "65".
        crc.update(Integer.toString(value).getBytes(CHARSET_NAME));
        return value;
    }

    public double readDouble() throws IOException {
        final double value = in.readDouble();
        // Hashed as the decimal text of the raw bits. -0.0 and 0.0, and different NaN bit
        // patterns, therefore add different bytes.
        crc.update(Long.toString(Double.doubleToRawLongBits(value)).getBytes(CHARSET_NAME));
        return value;
    }

    public float readFloat() throws IOException {
        final float value = in.readFloat();
        crc.update(Integer.toString(Float.floatToRawIntBits(value)).getBytes(CHARSET_NAME));
        return value;
    }

    public int readInt() throws IOException {
        final int value = in.readInt();
        crc.update(Integer.toString(value).getBytes(CHARSET_NAME));
        return value;
    }

    public long readLong() throws IOException {
        final long value = in.readLong();
        crc.update(Long.toString(value).getBytes(CHARSET_NAME));
        return value;
    }

    public short readShort() throws IOException {
        final short value = in.readShort();
        crc.update(Integer.toString(value).getBytes(CHARSET_NAME));
        return value;
    }

    public String readUTF() throws IOException {
        final String value = in.readUTF();
        if (value != null) {
            crc.update(value.getBytes(CHARSET_NAME));
        }
        return value;
    }

    public long getCrc32() {
        return crc.getValue();
    }

    /**
     * Adds the prefix string before a reference that contains the separator.
     *
     * @param ref Reference to update
     * @param prefix String to place before reference
     * @return the prefixed reference, or the reference unchanged
     */
    static String addPrefix(final String ref, final String prefix) {
        // For example, ("a:b", "p") gives "p:a:b", while ("ab", "p") comes back as "ab".
        if (ref == null || prefix == null) {
            return ref;
        } else if (ref.indexOf(PREFIX_SEPARATOR) < 0) {
            // no separator: left unchanged
            return ref;
        } else {
            // contains a separator: prefix is added
            return prefix +
                    PREFIX_SEPARATOR +
                    ref;
        }
    }

    /**
     * Separates prefix added to references. This must be a string value.
     */
    private static final String PREFIX_SEPARATOR = ":";

    /**
     * Reads the recorded CRC from the stream and compares it with the CRC
     * of the values read so far.
     */
    public boolean isReadAndCheckCrcOk() throws IOException {
        // Must be the last read, because it consumes the long that recordCrc appends after all
        // fields.
        final long readValue = in.readLong();
        final long computedValue = getCrc32();
        // getValue lies in 0 to 2^32-1, so the stored long matches only when it holds that same
        // unsigned value.
        return readValue == computedValue;
    }
}
