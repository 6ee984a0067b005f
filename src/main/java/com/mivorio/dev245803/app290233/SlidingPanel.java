package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int animationDuration = 300;
	private boolean isOpen = false;

	Animation.AnimationListener animationListener = new PanelAnimationListener(this);
	private Animation fadeAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

		// The layout's animationDuration attribute; 300 ms is used
		// when the layout leaves it unset.
		animationDuration = attributes.getInt(R.styleable.SlidingPanel_animationDuration, 300); // 300ms is default duration.

		// All attribute reads must come before recycle, since the array is returned for reuse.
		attributes.recycle();
		
		// TODO: Is this fade still needed - I see it gets setup, but never used.
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);

	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState savedState = new SavedState(super.onSaveInstanceState());
		savedState.savedValue = isOpen ? 1 : 0;
		return savedState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		isOpen = savedState.savedValue == 1;
	}

	// Our specific SavedState subclass
	static class SavedState extends View.BaseSavedState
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
	    
	    private SavedState(Parcel in) {
	       super(in);
	       // Reads must match writeToParcel's order: the base state first, then savedValue.
	       savedValue = in.readInt();
	    }

       // Holds the panel's base state; SlidingPanel sets savedValue.
       SavedState(Parcelable superState)
       {
   	    super(superState);
       }

       // Lets the creator build instances through the private constructor
       SavedState(Parcel in, byte ignored)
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
}
