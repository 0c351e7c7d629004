/*
 * Base for ingredients, holding what every ingredient shares: an instance name, an optional
 * follow-on ingredient name and background color settings. Subclasses supply genLowLevel. Custom
 * serialization writes these fields behind a version tag and a CRC through the helper classes, and
 * reads back either of two versions. Subclasses call triggerAction to turn marker strings into
 * trigger actions, and setTriggerCommon to name a trigger and chain it to the follow-on
 * ingredient.
 */
package com.jalrebex.eroslink;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.DefaultListModel;

/**
 * This is a class that implements the Ingredient Interface.  Subclasses will
 * need to just implement the method that generates low level objects to go
 * into ET312
 */
public abstract class AbstractIngredient implements Ingredient {
   /**
    * One of the markers triggerAction recognizes; it is protected so subclasses can compare
    * against the same text.
    */
   protected static final String REVERSE_FLIP_BOTH = "<REVERSE FLIP BOTH>";

   /**
    * These tags are written as the first serialized string; readObject accepts either one, and
    * only the second carries the background color fields.
    */
   private static final String VERSION_1 = "V1-20011109";
   private static final String VERSION_2 = "V2-20030330";

   static final long serialVersionUID = -8561784193064339132L;

   private String instanceName;
   /**
    * Null means no follow-on, and setTriggerCommon then clears the chain flag.
    */
   private String alsoDoIngredientName;


   /**
    * Passed to both helper instances; the value given when reading must match the one used when
    * writing.
    */
   private static final byte SERIALIZE_HELPER_ID = 5;

   public AbstractIngredient() {
   }


   public String getInstanceName() {
      return instanceName;
   }


   public void setInstanceName(String instanceName) {
      this.instanceName = instanceName;
   }


   public String getAlsoDoIngredientName() {
      return alsoDoIngredientName;
   }


   public void setAlsoDoIngredientName(String alsoDoIngredientName) {
      this.alsoDoIngredientName = alsoDoIngredientName;
   }


   public String toString() {
      return getInstanceName();
   }


   private boolean useDefaultBackgroundColor = true;

   public void setUseDefaultBackgroundColor(boolean b) {
      useDefaultBackgroundColor = b;
   }


   public boolean isUseDefaultBackgroundColor() {
      return useDefaultBackgroundColor;
   }


   private int backgroundColor = 0x00000000;

   public void setBackgroundColor(int c) {
      backgroundColor = c;
   }


   public int getBackgroundColor() {
      return backgroundColor;
   }


   public abstract void genLowLevel(
           String nameInDevice, DefaultListModel trigList, DefaultListModel paramList);

   /**
    * Matches the whole string ignoring case, so "<start over>" gives RESTART just as "<RESTART>"
    * does. All three flip markers give REVERSE_FLIP, and any other text gives EXECUTE. A null
    * argument throws NullPointerException.
    */
   public static TriggerAction triggerAction(String s) {
      if (s.compareToIgnoreCase("<REVERSE>") == 0) {
         return TriggerAction.REVERSE;
      }
      if (s.compareToIgnoreCase("<RESTART>") == 0) {
         return TriggerAction.RESTART;
      }
      if (s.compareToIgnoreCase("<START OVER>") == 0) {
         return TriggerAction.RESTART;
      }
      if (s.compareToIgnoreCase("<HOLD>") == 0) {
         return TriggerAction.HOLD_VALUE;
      }
      if (s.compareToIgnoreCase("<REVERSE FLIP>") == 0) {
         return TriggerAction.REVERSE_FLIP;
      }
      if (s.compareToIgnoreCase("<REVERSE FLIP END>") == 0) {
         return TriggerAction.REVERSE_FLIP;
      }
      if (s.compareToIgnoreCase(REVERSE_FLIP_BOTH) == 0) {
         return TriggerAction.REVERSE_FLIP;
      }
      return TriggerAction.EXECUTE;
   }


   /**
    * Fields go out in a fixed order (version, name, follow-on name, flag, color, then the CRC),
    * and readObject must consume them in that same order.
    */
   private void writeObject(ObjectOutputStream out) throws IOException {
      SerializeWriteHelper sw = SerializeWriteHelper.getInstance(out, SERIALIZE_HELPER_ID);

      // Only the newer tag is written, so a version 1 object that is read and saved again comes
      // back as version 2 with default color values.
      sw.writeStringObject(VERSION_2);

      sw.writeStringObject(getInstanceName());
      sw.writeStringObject(getAlsoDoIngredientName());
      sw.writeBoolean(isUseDefaultBackgroundColor());
      sw.writeInt(getBackgroundColor());
      sw.recordCrc();
   }


   private void readObject(ObjectInputStream in)
           throws ClassNotFoundException, IOException {
      SerializeReadHelper sr = SerializeReadHelper.getInstance(in, SERIALIZE_HELPER_ID);
      String version = sr.readStringObject();

      if ((version.compareTo(VERSION_1) != 0) && (version.compareTo(VERSION_2) != 0)) {
         throw new IOException("Unrecognized version of " + getClass().getName());
      }

      setInstanceName(sr.readStringObject());
      setAlsoDoIngredientName(sr.readStringObject());

      // Version 1 data has no background color information
      if (version.compareTo(VERSION_1) == 0) {
         setUseDefaultBackgroundColor(true);
         setBackgroundColor(0x00000000);
      } else {
         setUseDefaultBackgroundColor(sr.readBoolean());
         setBackgroundColor(sr.readInt());
      }
      // The CRC is checked after every field has been read, so the check covers the same data
      // recordCrc covered when writing.
      if (sr.isReadAndCheckCrcOk() == false) {
         throw new IOException(getClass().getName() + " data is corrupted");
      }
   }


   /**
    * Example: prefix "A", instance name "Wave" and follow-on "Pulse" give trigger name "AWave",
    * chained to "APulse"; the chain therefore names the trigger the follow-on would get from the
    * same prefix.
    */
   protected void setTriggerCommon(String prefix, Trigger t) {
      t.setName(prefix + getInstanceName());

      String followOn = getAlsoDoIngredientName();
      if (followOn != null) {
         t.setChainTrigger(true);
         t.setChainTriggerName(prefix + followOn);
      } else {
         t.setChainTrigger(false);
      }
   }
}
