package com.jalrebex.eroslink;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import javax.swing.DefaultListModel;

/**
 * This allows arbitrary low-level bytes to be used in place of constructing a
 * higher-level ingredient. Don't use this unless you really know what you are
 * doing.
 */
class RawIngredient extends AbstractIngredient implements FactoryIngredient {
    /**
     * Null until set. genLowLevel calls trim on it, so it must be set before generation.
     */
    private String rawBytesString = null;

    public RawIngredient() {
    }

    static final long serialVersionUID = 8487267098554881198L;

    /**
     * Do not change - per version id value for serialization
     */
    private static final String VERSION = "V1-20020713";

    /**
     * Do not change - per version id value for serialization
     */
    private static final byte FORMAT_BYTE = 5;

    /**
     * Get the human readable ingredient name for this ingredient
     *
     * @return the name of the ingredient
     */
    public static String getIngredientName() {
        return "Raw";
    }

    /**
     * Get the human readable description of this ingredient
     *
     * @return the ingredient description.
     */
    public static String getDescription() {
        return "<html><body>" +
                "If you can read this, and you're not Eros Tek personnel," +
                " turn back now. Not " +
                "only are you in violation of the license agreement; you are" +
                " risking damaging your device," +
                " or otherwise getting results you may not like. Please do " +
                "not persist in trying to figure out " +
                "how to mess with this yourself. If you see this message, and" +
                " you didn't actually violate the " +
                "license agreement,  then please let us know what happened, " +
                "and do not use this " +
                " module because the other reasons above still apply." +
                "</body></html>";
    }

    public void setRawBytesString(final String rawBytes) {
        rawBytesString = rawBytes;
    }

    public String getRawBytesString() {
        return rawBytesString;
    }

    /**
     * Splits the text on whitespace. A token starting with '*' becomes a label string with the
     * prefix; any other token is decoded as an integer byte. One raw Trigger is appended to
     * triggers; parameterSets is not used.
     */
    public void genLowLevel(final String triggerLabelPrefix,
                            final DefaultListModel triggers,
                            final DefaultListModel parameterSets
    ) {
        final Trigger trigger = new Trigger();
        setTriggerCommon(triggerLabelPrefix, trigger);
        trigger.setRaw(true);
        final ArrayList rawBytes = new ArrayList(20);
        // Tabs, newlines and carriage returns become spaces, and the trim after each cut collapses
        // runs of spaces. Tokens are therefore never empty, and charAt(0) below cannot fail.
        String remainingText =
                getRawBytesString().trim()
                        .replace('\t', ' ')
                        .replace('\n', ' ')
                        .replace('\r', ' ');

        while (remainingText != null && remainingText.length() > 0) {
            String token;

            final int space = remainingText.indexOf(' ');
            if (space >= 0) {
                token = remainingText.substring(0, space);
                remainingText = remainingText.substring(space).trim();
            } else {
                token = remainingText;
                remainingText = null;
            }

            // For example, "*x" with prefix "p" becomes the String "px", mixed into the same list
            // as the Byte values.
            if (token.charAt(0) == '*') {
                rawBytes.add(triggerLabelPrefix +
                        token.substring(1, token.length())
                );
            } else {
                // Values above 127 wrap into the signed byte range
                rawBytes.add(Byte.valueOf(Integer.decode(token).byteValue()));
            }
        }
        // The array holds Byte and String elements in token order.
        trigger.setRawData(rawBytes.toArray());
        triggers.addElement(trigger);
    }

    /**
     * Write the settings in this object to the given ObjectOutputStream
     *
     * @param s the stream to write to
     * @throws IOException if anything goes wrong
     */
    private void writeObject(ObjectOutputStream s) throws
            IOException {
        final SerializeWriteHelper helper = SerializeWriteHelper.getInstance(s, FORMAT_BYTE);
        helper.writeStringObject(VERSION);
        // Write string and if stored raw string value is not NULL, store obfuscated reversed.
        final String rawBytesString = getRawBytesString();
        if (rawBytesString != null) {
            // The string is reversed and each char is shifted by an amount that depends on its
            // index. readObject applies the opposite shifts and then reverses, so both loops must
            // change together. The (char) cast wraps modulo 65536, so the shifts still invert near
            // the top of the range.
            final StringBuffer sb = new StringBuffer(rawBytesString);
            sb.reverse();
            for (int i = 0; i < sb.length(); i++) {
                char ch = sb.charAt(i);
                if (i % 2 == 0) {
                    // Even
                    if (i > 6) {
                        ch = (char) (ch + 12 + 12);
                    } else {
                        ch = (char) (ch + 12 + 11);
                    }
                } else {
                    // Odd
                    if (i > 8) {
                        ch = (char) (ch + 16 + 16);
                    } else {
                        ch = (char) (ch + 17 + 17);
                    }
                }
                sb.setCharAt(i, ch);
            }
            helper.writeStringObject(sb.toString());
        } else {
            // Indicate that bytes are NULL
            helper.writeStringObject(null);
        }
        helper.recordCrc();
    }


    private void readObject(final ObjectInputStream s)
            throws ClassNotFoundException, IOException {
        final SerializeReadHelper helper = SerializeReadHelper.getInstance(s, FORMAT_BYTE);
        final String version = helper.readStringObject();
        // Only the exact tag is accepted; there is no older format to fall back on.
        if (version.compareTo(VERSION) != 0) {
            throw new IOException("Unrecognized version of " + getClass().getName());
        }
        // Read
        final String rawBytesString = helper.readStringObject();
        if (rawBytesString != null) {
            // Not NULL
            final StringBuffer sb = new StringBuffer(rawBytesString);
            // The shifts are undone in the stored (reversed) order before reversing, so each index
            // matches the one writeObject used.
            for (int i = 0; i < sb.length(); i++) {
                char ch = sb.charAt(i);
                if (i % 2 == 0) {
                    // Even
                    if (i > 6) {
                        ch = (char) (ch - 12 - 12);
                    } else {
                        ch = (char) (ch - 12 - 11);
                    }
                } else {
                    // Odd
                    if (i > 8) {
                        ch = (char) (ch - 16 - 16);
                    } else {
                        ch = (char) (ch - 17 - 17);
                    }
                }
                sb.setCharAt(i, ch);
            }
            sb.reverse();
            setRawBytesString(sb.toString());
        } else {
            // NULL
            setRawBytesString(null);
        }
        // The CRC is checked after setRawBytesString, so the field is already replaced when
        // corruption is reported.
        if (!helper.isReadAndCheckCrcOk()) {
            throw new IOException(getClass().getName() + " data is corrupted");
        }
    }
}
