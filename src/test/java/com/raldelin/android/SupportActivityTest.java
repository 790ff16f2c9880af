/*
 * Drives SupportActivity's startActivityWithCallback through Robolectric. Each call's returned
 * flag shows whether a request was accepted. The hooks of the recording callback append to a
 * shared list, and the list's final order proves which hook each result code reached.
 */
package com.raldelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The library's result routing: each result code reaches its hook, and one request runs at a time. */
@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {

	/**
	 * A concrete subclass gives Robolectric a type it can build.
	 */
	public static class CallbackActivity extends SupportActivity<ActivityStateHolder> {
	}

	/**
	 * Filled by every callback in delivery order and compared whole at the end.
	 */
	private final List<String> results = new ArrayList<String>();

	private ActivityResultCallback recordingCallback() {
		return new ActivityResultCallback() {
			@Override
			public void onResultOk(Intent data) {
				results.add("ok " + data.getStringExtra("value"));
			}

			@Override
			public void onResultCanceled(Intent data) {
				results.add("canceled");
			}

			@Override
			public void onResultWithUndefinedResultCode(int resultCode, Intent data) {
				results.add("undefined " + resultCode);
			}
		};
	}

	@Test
	public void resultsReachTheirHooksAndASecondStartWhilePendingIsRefused() {
		CallbackActivity activity = Robolectric.setupActivity(CallbackActivity.class);
		Intent request = new Intent(Intent.ACTION_PICK);

		assertTrue(activity.startActivityWithCallback(request, recordingCallback()));
		// The first request has no result yet, so this second start is refused and returns false.
		assertFalse(activity.startActivityWithCallback(request, recordingCallback()));
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Delivering the pending result frees the slot, which is why the next start succeeds.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("value", "picked"));

		assertTrue(activity.startActivityWithCallback(request, recordingCallback()));
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

		assertTrue(activity.startActivityWithCallback(request, recordingCallback()));
		// 5 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so it reaches
		// onResultWithUndefinedResultCode and records "undefined 5".
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 5, null);

		assertEquals(List.of("ok picked", "canceled", "undefined 5"), results);
	}
}
