/*
 * Extends RampIngredient with the option of letting multi-adjust drive either one end of the ramp
 * or its speed, for intensity, frequency and/or pulse width. genLowLevel does no computing of its
 * own. It only picks which argument slots of a longer genLowLevel overload receive the three
 * output flags, based on multiAAffectsMin, and passes otherBound along. writeObject and readObject
 * here cover only the five fields declared in this class, under a single version tag followed by a
 * CRC.
 */
package com.jalrebex.eroslink;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.DefaultListModel;

/**
 * This class simply handles ramps with/by multi-a
 */


public class MultiARampIngredient extends RampIngredient {
   	/**
   	 * This is the other end that multi-adjust approaches. The setter keeps it non-negative, and
   	 * genLowLevel caps it at 100 only in the branch where multi-adjust affects the minimum.
   	 */
   	private double otherBound;
    private boolean multiAIntensity;
    private boolean multiAFrequency;
    private boolean multiAPulseWidth;
    /**
     * This flag selects which group of three boolean arguments the output flags fill when
     * genLowLevel is called.
     */
    private boolean multiAAffectsMin;
   
    static final long serialVersionUID = -8686353941585451535L;
    /**
     * Only this one tag is accepted on read, and there is no fallback for other tags.
     */
    private static final String VERSION = "V1-20030305";
    private static final byte STREAM_TYPE = 5;


public static String getIngredientName(){
  return "Multi-A Ramp";
}

/**
 * Adds ability to ramp by means of multi button
 */
public static String getDescription(){
  return "<html><body>Ramps intensity, frequency, and/or pulse-width up or down. " +
    "Once the value has reached the end of its ramp, a specified action " +
    "will be performed. These are:<p>" +
    "<strong>Start Over</strong>: Restart the ramp<br>" +
    "<strong>Reverse</strong>: Reverse the direction of the ramp." +
    "<br><strong>Hold</strong>: Hold the value reached indefinately." +
    "<br>Or, you can goto another module." +
    "<p>Normally, The range 0 to 100% is scaled to an actual range which is generally desirable" +
    " (and is also the same range used in the interactive controls); " +
    "however, if you check Unscaled, then the full range of values the device" +
    " is capable of generating will be available. Unless you are trying to do " +
    "something really unusual, leave this unchecked." +
    
    "<p>This module also provides the ability to optionally " +
    "associate the Multi-Adjust control with either one end of a ramp, or " +
    "the speed of the ramp. You need to specify the other value (either a " +
    "percent, or a time) that you wish Multi-Adjust to approach when turned. " +
    "This value is an approximation, and may not be exactly achieved. " +
    "You need to experiment to ensure you are achieving your desired result. " +
    "In the case of frequency, it will be the high end of the ramp Multi-A " +
    "will adjust, otherwise it will be the low end. " +
    "In any case, Multi-A will not be able to exceed the other end of the ramp." +
    
    "<p> When associating it with the minimum value (or frequency maximum), " +
    "its strongly suggested that you limit it to only one of Level, Frequency, " +
    "or Width. The three items have different value ranges internally, and " +
    "you may get unexpected results if you assign more than one to Multi-Adjust. " +
    "No such restriction applies when setting time." +

    "<p>Also, when adjusting min with Multi-A, the time the corresponding " +
    "ramp takes will change. The time value  " +
    "corresponds with when Multi-A is set such that min equals the " +
    "start percentage. " +
    "When bound is less than the low value of the ramp (or greater than " +
    "the high value for frequency) Multi-A will adjust min in the range " +
    "between other bound and the high value of the ramp " +
    "(or low value in the case of frequency)." +
    
    "<p> Otherwise Multi-A will adjust the low value (high for frequency) between " +
    "the ramp low (high) and the lower (higher) of bound and the ramp " +
    "high (low for frequency)." +
    
    "</body></html>";
}




	public void setOtherBound(double otherBound) {
		// Only negative values are corrected here. The upper cap is applied later: a bound of 150
		// is passed as 100 when multi-adjust affects the minimum, but as 150 otherwise.
		if(otherBound < 0) {
			otherBound = 0;
		}
		this.otherBound = otherBound;
	}
	
	public double getOtherBound() {
		return otherBound;
	}



  //produce the output.
public void genLowLevel(String prefix,DefaultListModel triggers,  DefaultListModel parameterSets) {
  // When true, the three output flags fill the first three boolean slots and the second three are
  // false. Otherwise the first three are false and the flags fill the second three. Either way, at
  // most one group carries set flags.
  if(isMultiAAffectsMin()) {
	  genLowLevel(prefix,triggers,parameterSets,multiAIntensity,multiAFrequency,multiAPulseWidth,
			  false,false,false,otherBound>100?100:otherBound);
  } else {
	  genLowLevel(prefix,triggers,parameterSets,false,false,false,multiAIntensity,multiAFrequency,multiAPulseWidth,otherBound);
  }
}



	public void setMultiAIntensity(boolean multiAIntensity) {
		this.multiAIntensity=multiAIntensity;
	}
	public boolean isMultiAIntensity() {
		return multiAIntensity;
	}
	
	public void setMultiAFrequency(boolean multiAFrequency) {
		this.multiAFrequency=multiAFrequency;
	}
	public boolean isMultiAFrequency() {
		return multiAFrequency;
	}
	
	public void setMultiAPulseWidth(boolean multiAPulseWidth) {
		this.multiAPulseWidth=multiAPulseWidth;
	}
	public boolean isMultiAPulseWidth() {
		return multiAPulseWidth;
	}
	
	public void setMultiAAffectsMin(boolean multiAAffectsMin) {
		this.multiAAffectsMin=multiAAffectsMin;
	}
	public boolean isMultiAAffectsMin() {
		return multiAAffectsMin;
	}
	

  private void writeObject(ObjectOutputStream out)
          throws IOException
  {
	    SerializeWriteHelper helper=SerializeWriteHelper.getInstance(
          out, STREAM_TYPE);
    // The tag comes first and the fields follow in the same order readObject reads them;
    // reordering either side breaks reading of existing data.
    helper.writeStringObject(VERSION);

    helper.writeBoolean(isMultiAIntensity());
    helper.writeBoolean(isMultiAFrequency());
    helper.writeBoolean(isMultiAPulseWidth());
    helper.writeBoolean(isMultiAAffectsMin());
    helper.writeDouble(getOtherBound());

    // The CRC is recorded after the last field; readObject checks it only after reading all five
    // fields.
    helper.recordCrc();
  }

  private void readObject(ObjectInputStream in)
          throws ClassNotFoundException, IOException
  {
	    SerializeReadHelper helper=SerializeReadHelper.getInstance(
          in, STREAM_TYPE);
    // Any tag other than VERSION fails with an IOException before any field is set.
    if(helper.readStringObject().compareTo(VERSION)!=0){
      throw new IOException("Unrecognized version of "
                            +getClass().getName());
    }
    setMultiAIntensity(helper.readBoolean());
    setMultiAFrequency(helper.readBoolean());
    setMultiAPulseWidth(helper.readBoolean());
    setMultiAAffectsMin(helper.readBoolean());
    // Going through the setter turns a negative stored bound into 0.
    setOtherBound(helper.readDouble());
    // The CRC check runs after the fields are set, so corrupted data throws and the partly
    // populated object is discarded.
    if(!helper.isReadAndCheckCrcOk()){
    	throw new IOException(getClass().getName()+" data is corrupted");
    }

  }
}
