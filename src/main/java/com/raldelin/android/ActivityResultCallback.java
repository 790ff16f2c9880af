/*
 * Callback for an activity result: subclasses must handle OK, while canceled and other codes
 * default to doing nothing.
 */
package com.raldelin.android;

import android.content.Intent;

public abstract class ActivityResultCallback extends ActivityResultCallbackParcelable {

	public abstract void onResultOk(Intent data);
	public void onResultCanceled(Intent data){};
	public void onResultWithUndefinedResultCode(int resultCode, Intent data){};
	
}
