package com.ixnezo.utils.wheel;

import android.content.Context;

import com.galmevo.giearth.R;

/**
 * Numeric Wheel adapter.
 */
public class NumericWheelAdapter implements WheelAdapter {
	
    /** The default min value */
    private static final int DEFAULT_MIN_VALUE = 0;

    /** The default max value */
    public static final int DEFAULT_MAX_VALUE = 9;
    
    /**
     * 0 for the constructors without a type; getItem picks labels for types 1, 2 and 4 to 7 by
     * this value.
     */
    private int type = 0;

    /**
     * Only set by the four-argument constructor; types 5 to 7 read strings from it, so they need a
     * non-null context.
     */
    private Context context = null;

    // Values
    private int minValue;
    private int maxValue;

    // format
    private String format;

    /**
     * Constructor
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     */
    public NumericWheelAdapter(int minValue, int maxValue) {
    	this(minValue, maxValue, null);
    }
    /**
     * Constructor
     * @param context the context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     * @param type the display type
     */
    public NumericWheelAdapter(Context context,int minValue, int maxValue, int type) {
    	this.minValue = minValue;
    	
    	// For type 2 the caller passes the largest whole-number label, which is turned into the
    	// matching index: 5 becomes 7 and 10 becomes 11; 7, which has no label, ends at 6.0.
    	// Values such as 0 or 1 are doubled.
    	if(type == 2){
    		if(maxValue > 1 && maxValue < 7){
    			this.maxValue = maxValue + 4 - 2;
    		}else if(maxValue >= 7){
    			this.maxValue = maxValue + 9 - 8;
    		}else{
    			this.maxValue = maxValue*2;
    		}
    	}else{
    		this.maxValue = maxValue;
    	}
    	
    	// format is not set here and stays null, so types 1 and 4 take their unformatted branches.
    	this.type = type;
    	this.context = context;
    }
    
    /**
     * Default constructor
     */
    public NumericWheelAdapter() {
    	this(DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
    }

    /**
     * Constructor
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     * @param format the format string   
     */
    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public String getItem(int index) {
        // Indexes outside 0 to getItemsCount() - 1 give null.
        if (index >= 0 && index < getItemsCount()) {
            int value = minValue + index;
            
            String ret = null;
            if(type == 1){
               // whole hour
               if (format != null) {
                   ret = String.format(format, value);
               } else {
                   ret = Integer.toString(value);
               }

            	ret += ":00";
            } else if(type == 2){
            	// half steps below 4, whole steps above
            	if(value < 4){
            		// Type 2 labels: indexes 0 to 3 give 0.0, 0.5, 1.0, 1.5; 4 to 8 give 2.0 to
            		// 6.0; from 9 the label is index minus 1, so 9 gives 8.0.
            		if(value % 2 != 0){
            			ret = Integer.toString(value/2) + ".5";
            		}else{
            			ret = Integer.toString(value/2) + ".0";
            		}
            	}else{
            		if(value >= 9){
            			ret = Integer.toString((value-1)) + ".0";
            		}else{
            			ret = Integer.toString(value-2) + ".0";
            		}
            	}
            } else if(type == 4) {
            	// steps of 5
            		if (format != null) {
            			ret = String.format(format, value);
            		} else {
            			// Index 3 shows 15 when no format is set.
            			ret = Integer.toString(value*5);
            		}
            } else if(type == 5){
            	// half hours, 0 means cancel
            	if(value == 0){
            	    // Index 0 is the cancel entry. Odd index n shows n/2 and a half, e.g. 3 gives
            	    // "1.5" and 4 gives "2", each followed by the hour text.
            	    ret = context.getString(R.string.appli_timer_cancle);
            	}else if(value % 2 != 0){
            		ret = Integer.toString(value/2) + ".5" + "   "+context.getString(R.string.appli_timer_hour);
            	}else{
            		ret = Integer.toString(value/2) + "   "+context.getString(R.string.appli_timer_hour);
            	}
            }else if(type == 6){
                // hours, 0 means cancel
                if(value == 0){
                    ret = context.getString(R.string.appli_timer_cancle);
                }else {
                    ret = Integer.toString(value) + "   "+context.getString(R.string.appli_timer_hour);
                }
            } else if (type == 7){
                // minutes, 0 means cancel
                if(value == 0){
                    ret = context.getString(R.string.appli_timer_cancle);
                }else {
                    ret = Integer.toString(value) + "   "+context.getString(R.string.appli_timer_min);
                }
            } else {
                if (format != null) {
                    ret = String.format(format, value);
                } else {
                    ret = Integer.toString(value);
                }
            }
            return ret;
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        // Both ends are included: 0 to 9 gives 10 items. A maxValue below minValue gives zero or a
        // negative count.
        return maxValue - minValue + 1;
    }

    @Override
    public int getMaximumLength() {
        int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
        // Digits of the larger magnitude, plus one for a minus sign: -12 to 5 gives 3.
        int maxLen = Integer.toString(max).length();
        if (minValue < 0) {
            maxLen++;
        }
        return maxLen;
    }

	@Override
	public int getType() {
		return type;
	}
}
