/*
 * Describes a ramp that moves level, frequency and/or pulse width between two percentages over a
 * set time, then turns it into low-level device data. genLowLevel maps the clamped percentages
 * onto raw 0 to 255 values for each chosen channel and calls buildParameterSet once per channel.
 * That method picks the step size, timer count and end-of-ramp actions, appends a ParameterSet to
 * the list model and returns the TriggerParameterSet that the Trigger refers to by name.
 * buildParameterSet also leaves two rate values in transient fields, and genLowLevel reads them
 * right after each call, so the two must run in that order. writeObject and readObject store the
 * settings with a version tag and a CRC.
 */
package com.jalrebex.eroslink;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.DefaultListModel;

public class RampIngredient extends AbstractIngredient {
  /**
   * The end-of-ramp action or the name of a goto target; triggerAction() turns it into a
   * TriggerAction, and an EXECUTE target is named by putting the prefix in front of it.
   */
  private String                 andThen;
  private double                 startPercent;
  private double                 endPercent;
  private double                 timeSeconds;
  /**
   * Which channels the ramp drives, and whether fullRange drops the offset base so that 0 to 100%
   * spans raw 0 to 255.
   */
  private boolean                intensity, pulseWidth, frequency, fullRange;


  /**
   * Outputs of buildParameterSet: the clamped timer count and the clamped start-point rate, each 1
   * to 255. They are transient, so they are not part of the saved settings.
   */
  transient int                  multiAPrimaryRateValue;
  transient int                  multiABoundRateValue;




  public static String getIngredientName() { return "Ramp"; }
    
  /**
   * HTML help text for the ingredient; the actions it lists are the choices held in andThen.
   */
  public static String getDescription() { return
					        "<html><body>"+
					        "Ramps intensity, frequency, and/or " +
					        "pulse-width up or down. " +
					        "Once the value has reached the end of its ramp, " +
					        "a specified " +
					        "action will be performed. These are:" +
					        "<p>" +
					        "<strong>Start Over</strong>: " +
					        "Restart the ramp<br>" +
					        "<strong>Reverse</strong>: " +
					        "Reverse the direction of the ramp.<br>" +
					        "<strong>Hold</strong>: " +
					        "Hold the value reached indefinately." +
					        "<br>" +
					        "Or, you can goto another module." +
						"<p>" +
						"Normally, The range 0 to 100% is scaled to an " +
						"actual range which is generally desirable " +
						"(and is also the same range used in the " +
						"interactive controls); however, if you " +
						"check Unscaled, then the full range of " +
						"values the device is capable of generating " +
						"will be available. Unless you are trying " +
						"to do something really unusual, leave this " +
						"unchecked." +
					        "</body></html>"; }
    






  /**
   * Clamps to 0..100, so 120 is stored as 100 and -5 as 0. setEndPercent does the same, and
   * readObject also goes through these setters.
   */
  public void setStartPercent(double sp) { 
    if(sp < 0)
      startPercent = 0;
    else if(sp > 100)
      startPercent = 100;
    else
      startPercent = sp; 
  }
  public double getStartPercent() { return startPercent;  }



  public void setEndPercent(double ep) { 
    if(ep < 0)
      endPercent = 0;
    else if(ep > 100)
      endPercent = 100;
    else
      endPercent = ep; 
  }
  public double getEndPercent() { return endPercent; }




  /**
   * Negative times become 0. There is no upper bound here, because buildParameterSet scales long
   * times down into coarser timer units.
   */
  public void setTimeSeconds(double s) { 
    if(s < 0)
      timeSeconds = 0;
    else
      timeSeconds = s; 
  }
  public double getTimeSeconds() { return timeSeconds; }





    

  /**
   * Builds one channel's ramp: a ParameterSet named prefix+suffix+instance name and appended to
   * pslm, plus the TriggerParameterSet that refers to it. startVal and endVal are raw 0..255
   * values, the two flags choose the value and rate action masks, and startPctReal is scaled into
   * multiABoundRateValue the same way the ramp time is scaled into the timer count.
   */
  private TriggerParameterSet buildParameterSet(String prefix,
						String suffix,
						DefaultListModel pslm,
						int  startVal,
						int  endVal,
						boolean valueAction,
						boolean rateAction,
						double startPctReal) {

    if(startVal == endVal) { // equal endpoints: widen the range by one step

      // Widening keeps the step divisor below non-zero; both at 0 gives 0..1, and both at 255
      // gives 254..255.
      if(startVal == 0)  
	endVal++;
      else
	startVal--;
    }

    TriggerParameterSet retVal = new TriggerParameterSet();
    ParameterSet ps = new ParameterSet();
    ps.setInitialValue(new Value(startVal));
    ps.setName(prefix+suffix+getInstanceName());

    retVal.setParameterSetChange(true);
    retVal.setParameterSetName(ps.getName());

    ps.setTimerChangeUnit(true);
    ps.setTimerUnitMask ((byte)1);
    
    // Ticks per step, at 250 ticks per second
    double ticksPerStep = ((getTimeSeconds() * 250.0) / Math.abs(endVal - startVal));
    double startPctTicksPerStep = ((startPctReal * 250.0) / Math.abs(endVal - startVal));

    // multiplier is the step size, capped at 3. For example, 0.05 s over 26 values gives 0.48
    // ticks per step, then 0.96 at step 2 and 1.44 at step 3, where the loop stops.
    int multiplier = 1;
    double scaled = ticksPerStep;
    // Raise the step size until each step takes at least one tick
    while(scaled < 1.0 && multiplier < 3) {
      multiplier++;
      scaled = ticksPerStep * multiplier;
    }

    // roundingError is how far the current tick count is from the nearest whole tick; a smaller roundingError means less
    // timing drift when truncated to int.
    double roundingError = Math.abs(scaled - (int)(scaled + .5));
    int bestMultiplier = multiplier;

    /*
      For short ramps, pick the remaining step size whose
      tick count is closest to an integer.
    */
    if(getTimeSeconds() < 1.024) {
      // Only steps larger than the current one are tried, so a step that was raised to reach one
      // tick is never lowered. For example, 0.5 s over 10 values gives 12.5 ticks with error 0.5;
      // step 2 gives exactly 25 with error 0, so bestMultiplier becomes 2.
      while(multiplier < 3) {
	multiplier++;
	double candidateError = Math.abs(ticksPerStep * multiplier - (int)(ticksPerStep * multiplier + .5));
	if(candidateError < roundingError) {
	  roundingError = candidateError;
	  bestMultiplier = multiplier;
	}
      }
    }

    // From here on, multiplier is the step size that was picked, and ticksPerStep and startPctTicksPerStep are scaled to match
    // it.
    multiplier = bestMultiplier;
  
    ticksPerStep = ticksPerStep * multiplier;
    startPctTicksPerStep = startPctTicksPerStep * multiplier;
    
    // If the count is still above 255, it is divided by 8 and the unit mask becomes 2; the next
    // check divides by 32 more (256 in all) and sets mask 3. For example, 60 s over 26 values is
    // about 576.9 ticks, which becomes 72 with mask 2.
    if(ticksPerStep > 0xff) {
      ps.setTimerUnitMask ((byte)2);
      ticksPerStep = ticksPerStep / 8.0;
      startPctTicksPerStep = startPctTicksPerStep / 8.0;
    }

    if(ticksPerStep > 0xff) {
      ps.setTimerUnitMask ((byte)3);
      ticksPerStep = ticksPerStep / 32.0;
      startPctTicksPerStep = startPctTicksPerStep / 32.0;
    }


    // Final clamp to 1..255, so a count that is still above 255 after both divisions is capped at
    // 255.
    if(ticksPerStep < 1)
      ps.setTimerTime(1);
    else if(ticksPerStep > 0xff)
      ps.setTimerTime(0xff);
    else
      ps.setTimerTime((int)ticksPerStep);

    // Clamped like the timer value above. genLowLevel reads these two fields right after this
    // call, so they only hold the values for the most recent channel.
    multiAPrimaryRateValue = Math.max(1, Math.min(0xff, (int)ticksPerStep));



    if(startPctTicksPerStep < 1)
      multiABoundRateValue = 1;
    else if(startPctTicksPerStep > 0xff)
      multiABoundRateValue = 0xff;
    else
      multiABoundRateValue = (int)startPctTicksPerStep;
      
    // Both action masks come only from the flags; with both flags false, both masks are 0.
    ps.setValueChange(true);
    if(valueAction)
      ps.setValueActionMask((byte)8);
    else
      ps.setValueActionMask((byte)0);

    ps.setRateChange(true);
    if(rateAction) 
      ps.setRateActionMask((byte)0x40);
    else
      ps.setRateActionMask((byte)0);
  

    // For an upward ramp the increment is positive and the andThen action goes on the max end. For
    // EXECUTE the min end holds, and for REVERSE it reverses too. For REVERSE_FLIP the min end
    // flips only when andThen is "<REVERSE FLIP BOTH>" (any case), and otherwise reverses. Any
    // other action leaves the min end unchanged.
    if(startVal <= endVal) {
      ps.setIncDecValue(multiplier);
      ps.setMinValue(startVal);
      ps.setMaxValue(endVal);


      retVal.setMaxTriggerActionChange(true);
      retVal.setMaxTriggerAction(triggerAction(getAndThen()));

      if(retVal.getMaxTriggerAction() == TriggerAction.EXECUTE) {
	retVal.setMaxExecuteTriggerName(prefix + getAndThen());
	retVal.setMinTriggerActionChange(true);
	retVal.setMinTriggerAction(TriggerAction.HOLD_VALUE);
      } else if(retVal.getMaxTriggerAction() == TriggerAction.REVERSE) {
	retVal.setMinTriggerActionChange(true);
	retVal.setMinTriggerAction(TriggerAction.REVERSE);
      } else if(retVal.getMaxTriggerAction() == TriggerAction.REVERSE_FLIP) {
	retVal.setMinTriggerActionChange(true);
	if(getAndThen().compareToIgnoreCase("<REVERSE FLIP BOTH>") == 0) {
	  retVal.setMinTriggerAction(TriggerAction.REVERSE_FLIP);
	} else {
	  retVal.setMinTriggerAction(TriggerAction.REVERSE);
	}
      }

    } else {
      // A downward ramp is the mirror case: the increment is negative, the bounds swap, and the
      // andThen action sits on the min end, with the same pairing rules for the max end.
      ps.setIncDecValue(-1*multiplier);
      ps.setMinValue(endVal);
      ps.setMaxValue(startVal);


      retVal.setMinTriggerActionChange(true);
      retVal.setMinTriggerAction(triggerAction(getAndThen()));

      if(retVal.getMinTriggerAction() == TriggerAction.EXECUTE) {
	retVal.setMinExecuteTriggerName(prefix + getAndThen());
	retVal.setMaxTriggerActionChange(true);
	retVal.setMaxTriggerAction(TriggerAction.HOLD_VALUE);
      } else if(retVal.getMinTriggerAction() == TriggerAction.REVERSE) {
	retVal.setMaxTriggerActionChange(true);
	retVal.setMaxTriggerAction(TriggerAction.REVERSE);
      } else if(retVal.getMinTriggerAction() == TriggerAction.REVERSE_FLIP) {
	retVal.setMaxTriggerActionChange(true);
	if(getAndThen().compareToIgnoreCase("<REVERSE FLIP BOTH>") == 0) {
	  retVal.setMaxTriggerAction(TriggerAction.REVERSE_FLIP);
	} else {
	  retVal.setMaxTriggerAction(TriggerAction.REVERSE);
	}
      }
    }

  
    // The set is appended even when every flag is false; the caller links it through the
    // parameter-set name on the returned object.
    pslm.addElement(ps);
    return retVal;
  }


  /**
   * Plain generation: no value or rate changes and a start point of 0, so the trigger's multiA
   * bounds are never set.
   */
  public void genLowLevel(String      prefix,
			  DefaultListModel  trigLm,
			  DefaultListModel  pslm) {

    genLowLevel(prefix,trigLm,pslm,
		false,false,false,false,false,false,0.0);
  }



  /**
   * Builds one Trigger with one ramp for each selected channel and appends it to trigLm; the
   * ParameterSets go to pslm. The value and rate flags are passed on to buildParameterSet. They
   * also narrow multiAMin..multiAMax, which starts at 0..255 and is written to the trigger only if
   * some flag is set and the range is still non-empty.
   */
  protected void genLowLevel(String      prefix,
			     DefaultListModel  trigLm,
			     DefaultListModel  pslm,
			     boolean intValChange,
			     boolean freqValChange,
			     boolean widthValChange,
			     boolean intRateChange,
			     boolean freqRateChange,
			     boolean widthRateChange,
			     double startPctReal) {
    
    if(startPctReal < 0)
      startPctReal = 0;


    Trigger trig = new Trigger();

    setTriggerCommon(prefix,trig);

    int multiAMin = 0;
    int multiAMax = 0xff;


    if(isIntensity()) {
      int base = 0;
      // Scaled mode offsets values by 127, so 80% maps to (int)(80*128/100)+127 = 229 and 100%
      // maps to 255. With fullRange, 80% maps to 204.
      if(!isFullRange()) base = 50 + 77;

      int startVal = (int)((getStartPercent() * (0xff - base)/100)) + base;
      int endVal   = (int)((getEndPercent()   * (0xff - base)/100)) + base;
      
      // This applies only with value changes and no rate changes. The bounds run from the lower of
      // the ramp's low end and the start point to just under the ramp's high end, capped at the
      // start point when it lies inside the ramp. For example, with 229..255, startPctReal 50
      // gives 191 and so 191..254, while 90 gives 242 and so 229..242. Each later channel can only
      // tighten these bounds further.
      if(intValChange && !intRateChange && !freqRateChange && !widthRateChange) {
	int startValReal = (int)(((startPctReal > 100 ? 100 : startPctReal) * (0xff - base)/100)) + base;

	int rampLow;

	if((rampLow = Math.min(startVal,endVal)) > startValReal) {
	  multiAMin = Math.max(multiAMin,startValReal);
	  multiAMax = Math.min(multiAMax, Math.max(startVal,endVal)-1);
	} else {
	  multiAMin = Math.max(multiAMin,rampLow);
	  multiAMax = Math.min(multiAMax,Math.min(startValReal,
				                  Math.max(startVal,
						           endVal)-1));
	}
      }


      trig.setIntensityMod(buildParameterSet(prefix,"int", pslm,
					     startVal, endVal, intValChange,
					     intRateChange, startPctReal));

      // Reads the rate values that buildParameterSet just left in the fields. If startPctReal is
      // below the ramp time, the range becomes bound..primary, otherwise primary..bound. For
      // example, 2 s over 26 values with startPctReal 1 gives 9..19.
      if(intRateChange) {
	if(startPctReal < getTimeSeconds()) {
	  multiAMin = Math.max(multiAMin,multiABoundRateValue);
	  multiAMax = multiAPrimaryRateValue;
	} else {
	  multiAMax = Math.min(multiAMax,multiABoundRateValue);
	  multiAMin = multiAPrimaryRateValue;
	}
      }
    }




    if(isFrequency()) {
      // Frequency is inverted: 100% maps to 8 and 0% to 255, and 80% gives 8 + (int)(20*247/100) =
      // 57. This channel has no unscaled variant.
      int startVal = 8 + (int)((100-getStartPercent()) * 247/100);
      int endVal   = 8 + (int)((100-getEndPercent())   * 247/100);


      if(freqValChange && !intRateChange && !freqRateChange && !widthRateChange) {
	int startValReal = 8 + (int)((100-(startPctReal > 100 ? 100 : startPctReal)) * 247/100);

	int rampLow;

	if((rampLow = Math.min(startVal,endVal)) > startValReal) {
	  multiAMin = Math.max(multiAMin,startValReal);
	  multiAMax = Math.min(multiAMax, Math.max(startVal,endVal)-1);
	} else {
	  multiAMin = Math.max(multiAMin,rampLow);
	  multiAMax = Math.min(multiAMax,Math.min(startValReal,
				                  Math.max(startVal,
						           endVal)-1));
	}
      }



      trig.setFreqRamp(buildParameterSet(prefix,"freq", pslm,
					 startVal, endVal, freqValChange,
					 freqRateChange, startPctReal));


      if(freqRateChange) {
	if(startPctReal < getTimeSeconds()) {
	  multiAMin = Math.max(multiAMin,multiABoundRateValue);
	  multiAMax = multiAPrimaryRateValue;
	} else {
	  multiAMax = Math.min(multiAMax,multiABoundRateValue);
	  multiAMin = multiAPrimaryRateValue;
	}
      }

    }


    if(isPulseWidth()) {
      int base = 0;
      // In scaled mode the width base is 70, so 80% gives (int)(80*185/100)+70 = 218.
      if(!isFullRange()) base = 50 + 20;

      int startVal = (int)((getStartPercent() * (0xff - base)/100)) + base;
      int endVal   = (int)((getEndPercent()   * (0xff - base)/100)) + base;

      if(widthValChange && !intRateChange && !freqRateChange && !widthRateChange) {
	int startValReal = (int)(((startPctReal > 100 ? 100 : startPctReal) * (0xff - base)/100)) + base;

	int rampLow;

	if((rampLow = Math.min(startVal,endVal)) > startValReal) {
	  multiAMin = Math.max(multiAMin,startValReal);
	  multiAMax = Math.min(multiAMax, Math.max(startVal,endVal)-1);
	} else {
	  multiAMin = Math.max(multiAMin,rampLow);
	  multiAMax = Math.min(multiAMax,Math.min(startValReal,
				                  Math.max(startVal,
						           endVal)-1));
	}
      }


      trig.setWidthRamp(buildParameterSet(prefix,"width", pslm,
					  startVal, endVal, widthValChange,
					  widthRateChange, startPctReal));

      if(widthRateChange) {
	if(startPctReal < getTimeSeconds()) {
	  multiAMin = Math.max(multiAMin,multiABoundRateValue);
	  multiAMax = multiAPrimaryRateValue;
	} else {
	  multiAMax = Math.min(multiAMax,multiABoundRateValue);
	  multiAMin = multiAPrimaryRateValue;
	}
      }
    }

    // Because multiAMin < multiAMax is required here, the min and max calls write the bounds in
    // their existing order. An empty or single-value range leaves the trigger's multiA settings
    // untouched.
    if((intValChange || freqValChange || widthValChange ||
	intRateChange || freqRateChange || widthRateChange)
       && multiAMin < multiAMax) {
      trig.setMultiAMin(Math.min(multiAMin,multiAMax));
      trig.setMultiAMax(Math.max(multiAMin,multiAMax));
      trig.setMultiAMinChange(true);
      trig.setMultiAMaxChange(true);
    }

    trigLm.addElement(trig);


  }
  

  public void setAndThen(String andThen) {
    this.andThen = andThen;
  }

  public String getAndThen() { return this.andThen; }


  public void setIntensity(boolean intensity) { this.intensity = intensity; }
  public boolean isIntensity() { return this.intensity; }

  public void setPulseWidth(boolean pulseWidth) { this.pulseWidth = pulseWidth; }
  public boolean isPulseWidth() { return this.pulseWidth; }

  public void setFrequency(boolean frequency) { this.frequency = frequency; }
  public boolean isFrequency() { return this.frequency; }

  public void setFullRange(boolean fr) { this.fullRange = fr; }
  public boolean isFullRange() { return this.fullRange; }



  static final long serialVersionUID = -5717457321395947062L;

  private static final String VERSION_1 = "V1-20011107";
  private static final String VERSION_2 = "V2-20030226";
  private static final byte FORMAT_VERSION = (byte) 5;

  /**
   * Writes a version tag, then the settings in a fixed order, then the CRC; readObject must read
   * them back in the same order.
   */
  private void writeObject(ObjectOutputStream os) 
    throws IOException {
    SerializeWriteHelper ss = SerializeWriteHelper.getInstance(os,FORMAT_VERSION );
    ss.writeStringObject(VERSION_2);

    ss.writeDouble(getStartPercent());
    ss.writeDouble(getEndPercent());
    ss.writeDouble(getTimeSeconds());
    ss.writeStringObject(getAndThen());
    ss.writeBoolean(isIntensity());
    ss.writeBoolean(isFrequency());
    ss.writeBoolean(isPulseWidth());
    ss.writeBoolean(isFullRange());

    ss.recordCrc();
  }

  /**
   * Accepts either tag. The older tag has no fullRange flag and is read as full range. An unknown
   * tag or a failed CRC check ends in an IOException. Values pass through the setters, so stored
   * percentages outside 0..100 are clamped.
   */
  private void readObject(ObjectInputStream in) 
    throws ClassNotFoundException, IOException {
    SerializeReadHelper ss = SerializeReadHelper.getInstance(in,FORMAT_VERSION );
    String versStr = ss.readStringObject();

    if(versStr.compareTo(VERSION_2) == 0 ||
       versStr.compareTo(VERSION_1) == 0 ) {


	  setStartPercent(ss.readDouble());
	  setEndPercent(ss.readDouble());
	  setTimeSeconds(ss.readDouble());
	  setAndThen(ss.readStringObject());
	  setIntensity(ss.readBoolean());
	  setFrequency(ss.readBoolean());
	  setPulseWidth(ss.readBoolean());
          if(versStr.compareTo(VERSION_1) == 0)
            setFullRange(true);
          else
	      setFullRange(ss.readBoolean());
	
    } else {
      throw new IOException("Unrecognized version of "+getClass().getName());
    }
    if(!ss.isReadAndCheckCrcOk()) {
      throw new IOException(getClass().getName()+
			    " data is corrupted");
    }
  }

  
}
