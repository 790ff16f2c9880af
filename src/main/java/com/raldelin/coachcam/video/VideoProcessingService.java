/*
 * Runs video composition as a bound service that clients reach through a Messenger: each client
 * registers its replyTo messenger, sends start or cancel requests, and gets registration, success
 * or failure replies. A start request builds a fresh FFMPEGVideoComposer from the application's
 * VideoCompositionInfo and runs compose inside a background task, showing a status notification
 * before it begins and removing it when the task finishes. The message handler and the task
 * callbacks share the client list, the current composer and the current task.
 */
package com.raldelin.coachcam.video;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.raldelin.android.SupportAsyncTask;
import com.raldelin.coachcam.NotificationActivity;
import com.raldelin.coachcam.R;
import com.raldelin.coachcam.application.CoachCamApplication;

import java.util.ArrayList;

public class VideoProcessingService extends Service {

	/**
	 * Codes 1 to 4 are requests that clients send; codes 5 to 7 are replies the service sends to
	 * every registered client.
	 */
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_START_VIDEO_COMPOSITION = 3;
	public static final int MSG_CANCEL_VIDEO_COMPOSITION = 4;
	public static final int MSG_NOTIFY_CLIENT_REGISTERED = 5;
	public static final int MSG_NOTIFY_VIDEO_COMPOSITION_SUCCESS = 6;
	public static final int MSG_NOTIFY_VIDEO_COMPOSITION_FAILURE = 7;

	/**
	 * Static, so isRunning() reports whether an instance exists in this process between onCreate
	 * and onDestroy.
	 */
	private static boolean isRunning = false;

	/**
	 * The Handler binds to the looper of the thread that builds the service, so incoming requests
	 * are handled one at a time on that thread.
	 */
	private Messenger messenger = new Messenger(new VideoProcessingServiceIncomingMessagesHandler());
	private ArrayList<Messenger> registeredClientMessengers = new ArrayList<Messenger>();

	private FFMPEGVideoComposer videoComposer;
	private SupportAsyncTask<Void, Void, Void> videoCompositionTask;

	private NotificationManager notificationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("CCCA", "Video Processing Service Started.");
		isRunning = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("CCCA", "Video Processing Service Stopped.");
		isRunning = false;
	}

	private void startVideoComposition() {
		Log.i("CCCA", "**** Calling startVideoComposition() method.");
		// Only one composition task runs at a time; each start makes a new composer and reads the
		// composition info from the application at that moment.
		if(videoCompositionTask == null || !videoCompositionTask.isRunning()) {
			videoComposer = new FFMPEGVideoComposer(getApplicationContext());
			CoachCamApplication application = (CoachCamApplication) getApplication();
			videoComposer.setVideoCompositionInfo(application.getVideoCompositionInfo());
			videoCompositionTask = newVideoCompositionTask();
			videoCompositionTask.execute();
		} else {
			Log.i("CCCA", "**** videoCompositionTask is already running. Doing nothing.");
		}
	}

	private void cancelVideoComposition() {
		Log.i("CCCA", "**** Calling cancelVideoComposition() method.");
		if(videoCompositionTask != null && videoCompositionTask.isRunning()) {
			// Clearing the clients first means no one gets a success or failure reply for the
			// cancelled run, and clients must register again to get later replies.
			registeredClientMessengers.clear();
			videoCompositionTask.cancel(true);
			// Sets the composer's cancel flag and kills the running FFMPEG process, so compose
			// stops at its next check.
			videoComposer.cancelComposition();
			videoComposer = null;
			videoCompositionTask = null;
		} else {
			Log.i("CCCA", "**** videoCompositionTask not running. Doing nothing");
		}
	}

	private SupportAsyncTask<Void, Void, Void> newVideoCompositionTask() {
		return new SupportAsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				showNotification();
			};

			@Override
			protected Void doExecuteInBackground(Void... params) {
				videoComposer.compose();
				return null;
			}

			@Override
			protected void onResult(Void path) {
				Message msg = Message.obtain();
				msg.what = MSG_NOTIFY_VIDEO_COMPOSITION_SUCCESS;
				sendMessageToCaller(msg);
			}

			@Override
			protected void onException(Exception exception) {
				Message msg = Message.obtain();
				msg.what = MSG_NOTIFY_VIDEO_COMPOSITION_FAILURE;
				sendMessageToCaller(msg);
			}

			@Override
			protected void onFinished() {
				// Uses the same id as showNotification, so this removes that notification; it
				// relies on showNotification having already set notificationManager.
				notificationManager.cancel(R.string.video_processing_service_started_msg);
			}

		};
	}

	private void sendMessageToCaller(Message msg) {
		// Walks backwards so that removing a failing client at index i does not shift the clients
		// still to visit.
		for (int i = registeredClientMessengers.size() - 1; i >= 0; i--) {
			Messenger client = registeredClientMessengers.get(i);
			try {
				// Each client gets its own copy: a message can be queued only once.
				client.send(Message.obtain(msg));
			} catch (Exception e) {
				Log.e("CCCA", e.toString());
				registeredClientMessengers.remove(i);
			}
		}
	}

	private class VideoProcessingServiceIncomingMessagesHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				Log.i("CCCA", "**** Registering Video Processing Service client.");
				// Registering the same messenger twice adds it twice, so it gets each reply twice.
				// The registration reply goes to every client, not only the new one.
				registeredClientMessengers.add(msg.replyTo);
				Message newMsg = Message.obtain();
				newMsg.what = MSG_NOTIFY_CLIENT_REGISTERED;
				sendMessageToCaller(newMsg);
				break;
			case MSG_UNREGISTER_CLIENT:
				Log.i("CCCA", "**** Unegistering Video Processing Service client.");
				// Removes only the first matching entry.
				registeredClientMessengers.remove(msg.replyTo);
				break;
			case MSG_START_VIDEO_COMPOSITION:
				startVideoComposition();
				break;
			case MSG_CANCEL_VIDEO_COMPOSITION:
				cancelVideoComposition();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	private void showNotification() {

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		CharSequence text = getText(R.string.video_processing_service_started_msg);

		Notification notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());

		CharSequence contentTitle = getText(R.string.video_processing_service_notification_label);
		Intent notificationIntent = new Intent(getApplicationContext(), NotificationActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notification.setLatestEventInfo(this, contentTitle, text, contentIntent);

		notificationManager.notify(R.string.video_processing_service_started_msg, notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the system kills the process, the service is not recreated for this start request.
		return Service.START_NOT_STICKY;
	}

	public static boolean isRunning() {
		return isRunning;
	}
}
