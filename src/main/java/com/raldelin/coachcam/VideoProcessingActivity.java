/*
 * Runs composition of the final video in a separate service and shows an animated waiting screen
 * until the service reports back. On create, a background task starts and binds the service. Once
 * connected, the activity registers a reply messenger, and the service's registration
 * acknowledgement triggers the start-composition message. On success it stops the service, saves
 * the gallery file path, opens the preview, posts a status-bar notification and finishes; on
 * failure or a send error it shows a toast and finishes. Back and cancel send a cancel message and
 * close, and onDestroy unregisters and unbinds.
 */
package com.raldelin.coachcam;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldelin.android.SupportAsyncTask;
import com.raldelin.coachcam.application.CoachCamApplication;
import com.raldelin.coachcam.flurry.FlurryLogger;
import com.raldelin.coachcam.sdcard.SDCardUtils;
import com.raldelin.coachcam.video.VideoCompositionInfo;
import com.raldelin.coachcam.video.VideoProcessingService;

public class VideoProcessingActivity extends CoachCamActivity {

    /**
     * Set on connect and cleared on disconnect; messages are not sent while it is null.
     */
    private Messenger serviceMessenger;
    /**
     * Reply channel placed in replyTo of every outgoing message; its handler receives the
     * service's notifications.
     */
    private Messenger messenger = new Messenger(new VideoProcessingActivityIncomingMessagesHandler());
    
    /**
     * Set as soon as bindService is called, not when the connection completes; it gates sending
     * and unbinding.
     */
    boolean isBoundToService;
    
	@Override
	protected String getOmniturePageName() {
		return "CCC Processing Screen";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.video_processing_screen);

		setTextFont();
		
		// Start and bind run in a background task whose result step does nothing.
		new SupportAsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doExecuteInBackground(Void... params) throws Exception {
	            // start the video composition service ...
	    		Log.i("CCCA", "**** Starting video composition Service.");
	    		// Started as well as bound, so the service keeps running apart from the binding
	    		// until the success path stops it.
	    		startService(new Intent(VideoProcessingActivity.this, VideoProcessingService.class));
	    		doBindService();
				return null;
			}

			@Override
			protected void onResult(Void result) {				
			}}
		.execute();
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The frame animation starts each time the window gains focus unless it is already
		// running.
		if(hasFocus) {
			ImageView processingAnimatedImage = (ImageView) findViewById(R.id.processing_animated_image_view);
	        AnimationDrawable animationDrawable = (AnimationDrawable) processingAnimatedImage.getDrawable();
	        // check that is not already running
	        if (!animationDrawable.isRunning()) {
	        	animationDrawable.start();
	        }
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any error from unregistering or unbinding is ignored so destruction completes.
		try {
			doUnbindService();
		}
		catch (Throwable t) {
		}
	}
	
	
    /**
     * Registration acknowledgement starts the composition, success hands off to the preview,
     * failure ends the screen, and other codes go to the default handler.
     */
    private class VideoProcessingActivityIncomingMessagesHandler extends Handler {

    	@Override
        public void handleMessage(Message msg) {
           switch (msg.what) {
              case VideoProcessingService.MSG_NOTIFY_CLIENT_REGISTERED :
            	  try {
            		  sendStartVideoCompositionMessageToService();
            	  }
            	  catch(Exception e) {
            		  handleUnexpectedError();
            	  }
            	  break;
              case VideoProcessingService.MSG_NOTIFY_VIDEO_COMPOSITION_SUCCESS :
            	  // Stops the started service and records the gallery file as the final video,
            	  // then opens the preview (which finishes this screen) and notifies the user.
            	  stopProcessingService();
            	  CoachCamApplication coachCamApplication = getCoachCamApplication();
                  VideoCompositionInfo videoCompositionInfo = coachCamApplication.getVideoCompositionInfo();
                  videoCompositionInfo.setFinalVideoPath(SDCardUtils.getGalleryMovieFilePath());
                  videoCompositionInfo.notifyStateChange();
                  startVideoPreviewActivity();
            	  showNotification();
            	  FlurryLogger.logVideoProcessed();
            	  break;
              case VideoProcessingService.MSG_NOTIFY_VIDEO_COMPOSITION_FAILURE :
            	  handleUnexpectedError();
            	  break;
              default :
                 super.handleMessage(msg);
           }
        }
    }
    
    /**
     * Wraps the binder in a messenger and sends MSG_REGISTER_CLIENT with this activity's reply
     * messenger; the service's acknowledgement then starts composition.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
    	
      public void onServiceConnected(ComponentName className, IBinder service) {
         serviceMessenger = new Messenger(service);
         try {
            Message msg = Message.obtain();
            msg.what = VideoProcessingService.MSG_REGISTER_CLIENT;
            msg.replyTo = messenger;
            serviceMessenger.send(msg);
         }
         catch (Exception e) {
    		 handleUnexpectedError();
         }
      }

      public void onServiceDisconnected(ComponentName className) {
    	  // Later sends are skipped until a new connection arrives.
    	  serviceMessenger = null;
      }
    };
    
    
    private void setTextFont() {
    	TextView instructionTextView = (TextView) findViewById(R.id.video_processing_screen_instruction_text);
    	instructionTextView.setTypeface(getCoachCamApplication().getDefaultTextFont());         
    }
    
    
    /**
     * Any failure, including the RuntimeException wrapped by sendMessageToService, shows the
     * failure toast and finishes.
     */
    private void sendStartVideoCompositionMessageToService() {
  		Log.i("CCCA", "**** sending StartVideoCompositionMessage to Service.");
        Message msg = Message.obtain();
        msg.what = VideoProcessingService.MSG_START_VIDEO_COMPOSITION;
        try {
        	sendMessageToService(msg);
   	    } 
        catch(Exception e) {
        	handleUnexpectedError();
        }        	
    }
    
    
    private void sendCancelVideoCompositionMessageToService() {
        Message msg = Message.obtain();
        msg.what = VideoProcessingService.MSG_CANCEL_VIDEO_COMPOSITION;
        try {
        	sendMessageToService(msg);
   	    } 
        catch(Exception e) {
        	handleUnexpectedError();
        }        	
    }
    
    /**
     * Sends only when bound and connected, otherwise the message is dropped; a RemoteException is
     * rethrown unchecked for the callers' catch blocks.
     */
    private void sendMessageToService(Message msg) {
        if (isBoundToService && serviceMessenger != null) {
           try {
              msg.replyTo = messenger;
              serviceMessenger.send(msg);
           }
           catch (RemoteException e) {
              throw new RuntimeException(e);
           }
        }
    }
    
    private void doBindService() {
       Intent serviceIntent = new Intent(this, VideoProcessingService.class);
       
       // BIND_AUTO_CREATE creates the service if needed; the connection arrives later through
       // serviceConnection.
       bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
       // Marked bound right away, before onServiceConnected, so unbinding is attempted even if the
       // connection never arrives.
       isBoundToService = true;
    }
    
    private void doUnbindService() {
       if (isBoundToService) {
          // If we have received the service, and hence registered with it, then now is the time to unregister.
          if (serviceMessenger != null) {
             try {
                Message msg = Message.obtain(null, VideoProcessingService.MSG_UNREGISTER_CLIENT);
                msg.replyTo = messenger;
                serviceMessenger.send(msg);
             }
             catch (RemoteException e) {
                // there is nothing special we need to do if the service has crashed.
             }
          }

          // Runs after the unregister message; clearing the flag makes a second call do nothing.
          unbindService(serviceConnection);
          isBoundToService = false;
       }
    }
    
    private void startVideoPreviewActivity() {
        Intent previewScreenIntent = new Intent(getApplicationContext(), VideoPreviewActivity.class);
        // SINGLE_TOP reuses a preview instance already on top instead of creating another.
        previewScreenIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(previewScreenIntent);
        // Removes this screen, so back from the preview does not return to it.
        finish();
    }
    
    private void stopProcessingService() {
        Intent serviceIntent = new Intent(this, VideoProcessingService.class);
        stopService(serviceIntent);
    }
    
    /**
     * Every error path ends here: a short failure toast, then the screen closes.
     */
    private void handleUnexpectedError() {
    	Toast.makeText(getApplicationContext(), R.string.video_processing_service_failure_msg, Toast.LENGTH_SHORT).show();
        finish();
    }
    
    @Override
    public void onBackPressed() {
    	// Back behaves like cancel, so the service is told to stop composing.
    	onCancelButtonTapped(null);
    }
    
    public void onCancelButtonTapped(View v) {
    	// If the service is not yet connected the cancel message is dropped; the screen closes
    	// either way.
    	sendCancelVideoCompositionMessageToService();
    	finish();
    }

    private void showNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        CharSequence text = getText(R.string.video_processing_service_success_msg); // text to be shown in the status bar

        // The success message id doubles as the notification id, which the preview screen uses to
        // cancel it on focus.
        Notification notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // AUTO_CANCEL removes it once tapped; sound and vibration use the device defaults.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent notificationIntent = new Intent(getApplicationContext(), NotificationActivity.class);
        // Tapping the notification opens NotificationActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);   

        notification.setLatestEventInfo(this, getText(R.string.video_processing_service_notification_label), text, contentIntent);
        notificationManager.notify(R.string.video_processing_service_success_msg, notification);
    }
}
