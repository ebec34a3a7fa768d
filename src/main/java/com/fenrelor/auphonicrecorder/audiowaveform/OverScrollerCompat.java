/*
 * Returns an OverScroller's current velocity on Ice Cream Sandwich and later, and 0 on older
 * platforms where that call is not available.
 */
package com.fenrelor.auphonicrecorder.audiowaveform;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.OverScroller;

public class OverScrollerCompat {
	
	private OverScrollerCompat() {
		
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static float getCurrVelocity(OverScroller scroller) {
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return scroller.getCurrVelocity();
		} else {
			return 0;
		}
	}

}
