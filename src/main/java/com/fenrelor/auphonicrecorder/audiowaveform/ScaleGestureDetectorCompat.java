/*
 * Gives a scale gesture's horizontal and vertical finger span. On Honeycomb and later each method
 * returns its own X or Y span. On older platforms both fall back to the single combined span, so
 * the X and Y values come out equal.
 */
package com.fenrelor.auphonicrecorder.audiowaveform;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ScaleGestureDetector;

public class ScaleGestureDetectorCompat {
	
	private ScaleGestureDetectorCompat() {
		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static float getCurrentSpanX(ScaleGestureDetector scaleGestureDetector) {
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return scaleGestureDetector.getCurrentSpanX();
		} else {
			return scaleGestureDetector.getCurrentSpan();
		} 
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static float getCurrentSpanY(ScaleGestureDetector scaleGestureDetector) {
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return scaleGestureDetector.getCurrentSpanY();
		} else {
			return scaleGestureDetector.getCurrentSpan();
		} 
	}

}
