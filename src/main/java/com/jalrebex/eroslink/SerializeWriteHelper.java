/*
 * Writes values to an object stream while building a CRC32 over them, then appends that CRC as a
 * long so the reading helper can check the data. The CRC is seeded with the format byte when one
 * is given. Numbers and chars enter the CRC as their decimal text, not their stream bytes. The
 * reader must make the same calls in the same order for the CRCs to match.
 */
package com.jalrebex.eroslink;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.zip.CRC32;

public final class SerializeWriteHelper {

    /**
     * Name of charset used for encoding/decoding strings
     */
    private static final String CHARSET_NAME = "UTF-8";

    /**
     * CRC calculator
     */
    private CRC32 crc = new CRC32();

    /**
     * Stream for writing
     */
    private ObjectOutput out;


    /**
     * Private to force use of factory for instantiation.
     * @param out Used for by client.
     * @param formatByte Made use of by client. Typically this would be a unique
     * byte sequence that identifies class implementation.
     */
    private SerializeWriteHelper(final ObjectOutput out, final byte formatByte) {
        this.out = out;
        // Seeding the CRC with the format byte makes data written under a different format byte
        // fail the check even if all its values match.
        crc.update(formatByte);
    }

    /**
     * Private to force use of factory for instantiation.
     * @param objectOutput Used for by client.
     */
    private SerializeWriteHelper(final ObjectOutput objectOutput) {
        this.out = objectOutput;
    }

    public static SerializeWriteHelper getInstance(
            final ObjectOutput out,
            final byte formatByte) {
        return new SerializeWriteHelper(out, formatByte);
    }

    public static SerializeWriteHelper getInstance(
            final ObjectOutput out) {
        return new SerializeWriteHelper(out);
    }

    /**
     * A null string is written to the stream but adds nothing to the CRC.
     */
    public void writeStringObject(final String value) throws IOException {
        out.writeObject(value);
        if (value != null) {
            crc.update(value.getBytes(CHARSET_NAME));
        }
    }

    /**
     * Objects are written without updating the CRC, so they are not covered by the checksum.
     */
    public void writeObject(final Object value) throws IOException {
        out.writeObject(value);
    }

    public void writeBoolean(final boolean value) throws IOException {
        out.writeBoolean(value);
        // CRC32.update(int) uses only the low byte, so true adds the byte 1 and false adds 0.
        crc.update(value ? 1 : 0);
    }

    public void writeByte(final byte value) throws IOException {
        out.writeByte(value);
        crc.update(value);
    }

    public void writeChar(final int value) throws IOException {
        out.writeChar(value);
        crc.update(Integer.toString(value).getBytes(CHARSET_NAME));
    }

    public void writeDouble(final double value) throws IOException {
        out.writeDouble(value);
        // The raw bit pattern is used, so NaN payloads and -0.0 versus 0.0 give different CRC
        // text.
        crc.update(
                Long.toString(Double.doubleToRawLongBits(value)).getBytes(CHARSET_NAME));
    }

    public void writeFloat(final float value) throws IOException {
        out.writeFloat(value);
        crc.update(
                Integer.toString(Float.floatToRawIntBits(value)).getBytes(CHARSET_NAME));
    }

    public void writeInt(final int value) throws IOException {
        out.writeInt(value);
        // The CRC receives the decimal text, not the stream bytes; for example, writeInt(-7)
        // writes four bytes but adds the two characters "-7".
        crc.update(Integer.toString(value).getBytes(CHARSET_NAME));
    }

    public void writeLong(final long value) throws IOException {
        out.writeLong(value);
        crc.update(Long.toString(value).getBytes(CHARSET_NAME));
    }

    public void writeShort(final int value) throws IOException {
        out.writeShort(value);
        crc.update(Integer.toString(value).getBytes(CHARSET_NAME));
    }

    public void writeUTF(final String value) throws IOException {
        out.writeUTF(value);
        if (value != null) {
            crc.update(value.getBytes(CHARSET_NAME));
        }
    }

    public long getCrc32() {
        return crc.getValue();
    }

    /**
     * Attach CRC32.
     */
    public void recordCrc() throws IOException {
        // The CRC value is appended as a long, and it covers everything recorded so far, including
        // the format byte.
        out.writeLong(getCrc32());
    }

}
