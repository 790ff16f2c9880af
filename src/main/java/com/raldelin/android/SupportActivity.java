/*
 * Activity base that keeps a typed state holder across recreation and sends one pending activity
 * result to a callback. onCreate picks the holder in this order: one the subclass rebuilds from
 * the saved Bundle, then the retained instance if a Bundle also exists, else a new one. It then
 * runs setupActivity, followed by either the recovery hook or the first-launch hook. The holder is
 * handed over for retention on a configuration change. A pending callback is kept in the
 * saved-state Bundle.
 */
package com.raldelin.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

public abstract class SupportActivity<ActivityStateHolderType extends ActivityStateHolder> extends Activity {
	private static final int ACTIVITY_RESULT_CALLBACK_REQUEST_CODE = 666;
	private static final String ACTIVITY_RESULT_CALLBACK_RESTORE_KEY = "ACTIVITY_RESULT_CALLBACK_RESTORE_KEY";

	private boolean hasNonConfigurationInstance;
	private boolean hasSavedInstanceState;

	protected ActivityStateHolderType stateHolder;
	private ActivityResultCallback activityResultCallback;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both flags back the accessors below and decide which path onCreate takes.
		hasNonConfigurationInstance = (getLastNonConfigurationInstance() != null);
		hasSavedInstanceState = (savedInstanceState != null);

		ActivityStateHolderType stateHolderAsSavedInstance = null;
		if(hasSavedInstanceState) {
			stateHolderAsSavedInstance = recoverStateHolderFromOnSaveInstanceState(savedInstanceState);
		}

		boolean hasStateHolderAsSavedInstance = (stateHolderAsSavedInstance != null);

		//Having a state holder from onSaveInstanceState overrides the retained one
		if(hasNonConfigurationInstance && hasSavedInstanceState) {
			// Reached only when there is both a retained instance and a Bundle; the retained
			// holder is used only if the subclass recovered none.
			if(!hasStateHolderAsSavedInstance) {
				stateHolder = getLastNonConfigurationInstance();
			}
		} else {
			if(!hasStateHolderAsSavedInstance) {
				// Runs whenever either source is missing and no holder came from the Bundle,
				// including a retained instance with no Bundle.
				createNewStateHolderFromIntent();
			}
		}

		//Recover ActivityResult callback
		if(hasSavedInstanceState) {
			// Restores a callback that was still pending when the activity was destroyed, so its
			// result still reaches it.
			ActivityResultCallback callback = savedInstanceState.getParcelable(ACTIVITY_RESULT_CALLBACK_RESTORE_KEY);
			if(callback != null) {
				this.activityResultCallback = callback;
			}
			//override stateHolder
			if(hasStateHolderAsSavedInstance) {
				stateHolder = stateHolderAsSavedInstance;
			}
		}

		if(stateHolder == null) {
			Log.w(getClass().toString(), "The state holder is null. Check if you instanciate it on createNewStateHolderFromIntent()");
		}
		
		//Setup activity
		setupActivity();
		// setupActivity always runs first. The recovery hook runs when a retained instance exists
		// or a holder came from the Bundle, even if a new holder was created.
		if (hasNonConfigurationInstance || hasStateHolderAsSavedInstance) {
			// recovering from state loss
			recoverActivityFromStateLoss();
		} else { 
			//First launch
			setupActivityOnFirstLaunch();
		}
	}

	protected final boolean hasNonConfigurationInstance() {
		return hasNonConfigurationInstance;
	}

	protected final boolean hasSavedInstanceState() {
		return hasSavedInstanceState;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	
		//Save ActivityResult callback if not null
		if(activityResultCallback != null) {
			// Saved only while a result is pending; onCreate reads it back under the same key.
			outState.putParcelable(ACTIVITY_RESULT_CALLBACK_RESTORE_KEY, activityResultCallback);
		}
	}
	
	//Typed override: do not change the name, it overrides the parent method and returns a typed STATE_HOLDER
	@SuppressWarnings("unchecked")
	@Override
	public final ActivityStateHolderType getLastNonConfigurationInstance() {
		// Unchecked cast of whatever onRetainNonConfigurationInstance returned, which here is the
		// state holder.
		return (ActivityStateHolderType) super.getLastNonConfigurationInstance();
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		// The holder, possibly null, reaches the next instance through
		// getLastNonConfigurationInstance.
		return stateHolder;
	}

	public final ActivityStateHolderType getStateHolder() {
		return stateHolder;
	}

	protected void createNewStateHolderFromIntent() {}
	protected void setupActivity() {}
	protected void setupActivityOnFirstLaunch() {}
	protected void recoverActivityFromStateLoss() {}
	protected ActivityStateHolderType recoverStateHolderFromOnSaveInstanceState(Bundle savedInstanceState) {
		return null;
	}

	public final boolean startActivityWithCallback(Intent intent, ActivityResultCallback callback) {
		//Another callback is pending for receive the answer
		if(activityResultCallback != null) {
			Log.w(this.getClass().toString(), "startActivityWithCallback() was called twice, the second time was before the first returned");
			return false;
		} else {
			//Set callback and process the activityResult with onActivityResult()
			activityResultCallback = callback;
			startActivityForResult(intent, ACTIVITY_RESULT_CALLBACK_REQUEST_CODE);
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes only reach the superclass.
		if(requestCode == ACTIVITY_RESULT_CALLBACK_REQUEST_CODE) {
			if(activityResultCallback == null) {
				Log.e(this.getClass().toString(), "Executing onActivityResult() after startActivityWithCallback() and activity result callback is null");
				return;
			}

			// Exactly one hook runs: RESULT_OK (-1) goes to onResultOk, RESULT_CANCELED (0) goes
			// to onResultCanceled, and any other code, such as 1, goes to the undefined-code hook.
			if (resultCode == Activity.RESULT_OK) {
				activityResultCallback.onResultOk(data);
			}
			if (resultCode == Activity.RESULT_CANCELED) {
				activityResultCallback.onResultCanceled(data);
			}
			if (resultCode != Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED) {
				activityResultCallback.onResultWithUndefinedResultCode(resultCode,data);
			}
			// Cleared afterwards so that startActivityWithCallback accepts a new callback.
			activityResultCallback = null;
		}
	}

	protected void cancelAsyncTaskIfRunning(AsyncTask<?, ?, ?> task) {
		// Only running tasks are cancelled, with interruption; pending or finished tasks are left
		// alone.
		if(task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}
	}
	
	protected void cancelAllAsyncTasksIfRunning(AsyncTask<?, ?, ?>... tasks) {
		// A null array is ignored, and null entries are skipped by the single-task check.
		if(tasks != null) {
			for(AsyncTask<?, ?, ?> task : tasks) {
				cancelAsyncTaskIfRunning(task);
			}
		}
	}
}
