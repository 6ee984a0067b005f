package com.mivorio.dev245803.app290233;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

// Our specific SavedState subclass
	class SlidingPanel$SavedState extends View.BaseSavedState
	{
	    //--
	    // FIELDS
	    //--
	    
	    int savedValue;
	    
	    
	    /**
	     * The framework rebuilds this state through this static CREATOR field.
	     */
	    public static final Parcelable.Creator CREATOR = new SavedStateCreator();
	    
	    //--
	    // CONSTRUCTORS
	    //--
	    
	    private SlidingPanel$SavedState(Parcel in) {
	       super(in);
	       // Reads must match writeToParcel's order: the base state first, then savedValue.
	       savedValue = in.readInt();
	    }

       // Holds the panel's base state; SlidingPanel sets savedValue.
       SlidingPanel$SavedState(Parcelable superState)
       {
   	    super(superState);
       }

       // Lets the creator build instances through the private constructor
       SlidingPanel$SavedState(Parcel in, byte ignored)
       {
   	    // The byte argument is never read.
   	    this(in);
       }                
	    
	    //--
	    // OVERRIDES
	    //--
	    
	    
	    @Override
	    public void writeToParcel(Parcel out, int flags)
	    {
	       super.writeToParcel(out, flags);
	       // Written after the base state so the Parcel layout matches the constructor's reads.
	       out.writeInt(savedValue);   
	    }
	}
