package com.raldelin.android;

import android.os.AsyncTask;
import android.util.Log;

/**
 * An AsyncTask whose background work may throw: the result goes to onResult, an exception to
 * onException, and onFinished runs after either of them, or when the task is cancelled.
 */
public abstract class SupportAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	/**
	 * Set on the background thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground returns.
	 */
	private Exception exception;

	protected abstract Result doExecuteInBackground(Params... params) throws Exception;

	protected abstract void onResult(Result result);

	protected void onException(Exception exception) {
		Log.e(getClass().toString(), String.valueOf(exception.getMessage()), exception);
	}

	protected void onFinished() {}

	@Override
	protected final Result doInBackground(Params... params) {
		// Only Exception is caught. An Error still propagates out of the task.
		try {
			return doExecuteInBackground(params);
		} catch (Exception e) {
			exception = e;
			return null;
		}
	}

	@Override
	protected final void onPostExecute(Result result) {
		// When the background work threw, onResult is skipped and only onException runs.
		if (exception != null) {
			onException(exception);
		} else {
			onResult(result);
		}
		onFinished();
	}

	@Override
	protected final void onCancelled() {
		// A cancelled task gets neither onResult nor onException, only onFinished.
		onFinished();
	}

	public boolean isRunning() {
		return getStatus() == AsyncTask.Status.RUNNING;
	}

	public boolean isFinished() {
		return getStatus() == AsyncTask.Status.FINISHED;
	}
}
