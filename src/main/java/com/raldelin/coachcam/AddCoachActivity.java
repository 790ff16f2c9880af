/*
 * Shows the user's photo, lets them pick a coach overlay from a thumbnail gallery, and lets them
 * drag, pinch-zoom and double-tap-flip that overlay before saving the combined picture. The photo
 * path comes in the intent and is decoded to a square that fits the screen, rotated by its EXIF
 * orientation. Touches on the photo update a shared matrix that is applied to the coach image.
 * Saving renders the image layout's drawing cache and writes it to a private file on a background
 * task, then opens the share screen with the file's path. The task is retained across
 * configuration changes.
 */
package com.raldelin.coachcam;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raldelin.android.ImageUtils;
import com.raldelin.android.SupportAsyncTask;
import com.raldelin.coachcam.flurry.FlurryLogger;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;

public class AddCoachActivity extends CoachCamActivity implements AdapterView.OnItemClickListener,
		View.OnTouchListener {
	private static final int LOADING_DIALOG = 1;

	public static final String INTENT_EXTRA_IMAGE_URL = "Image";

	private static final String TAG = "Touch";
	// These matrices will be used to move and zoom image
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	// We can be in one of these 4 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int DRAW = 3;
	int mode = NONE;

	// Remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;

	private ImageView coachImage;
	private ImageView userImage;

	private View imageLayout;
	private final String IMAGE_TO_SHARE_FILE_NAME = "image_to_share.jpg";

	private ProgressDialog loadingProgressDialog;

	private TypedArray coaches;
	private TypedArray flippedCoaches;

	/**
	 * Chooses between the normal and flipped coach arrays in getCoach; picking a new coach resets
	 * it to false.
	 */
	private Boolean isFlipped = false;
	/**
	 * Gallery position of the coach on screen, or -1 when none is shown; also picks the analytics
	 * label when saving.
	 */
	private int currentImageOnScreen = -1;

	/**
	 * Single-use save task; onResume and useThis replace it once it has finished.
	 */
	SupportAsyncTask<Bitmap, Void, String> loadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_coach);

		imageLayout = findViewById(R.id.image_layout);
		coachImage = (ImageView) findViewById(R.id.coach_image);
		userImage = (ImageView) findViewById(R.id.user_image);

		coaches = getResources().obtainTypedArray(R.array.coach_images);

		flippedCoaches = getResources().obtainTypedArray(R.array.flipped_coach_images);

		Gallery gallery = (Gallery) findViewById(R.id.coach_gallery);
		gallery.setAdapter(new CoachImageAdapter(R.array.thumbnails, this));

		gallery.setOnItemClickListener(this);

		// Initially select the third thumbnail
		gallery.setSelection(2);
		gallery.setSelected(true);
		// Needs the user image view from setContentView, since decodeFile sizes its layout params.
		showUserImage();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object onRetainNonConfigurationInstance() {
		return loadTask;
	}

	/**
	 * Largest gap in milliseconds between two ACTION_UP events that still counts as a double tap.
	 */
	private long MINIMUM_TIME_FOR_DOUBLE_TAP = 200;
	long lastTapTimestamp;

	private void initLoadTask() {
		loadTask = new SupportAsyncTask<Bitmap, Void, String>() {
			@Override
			protected void onPreExecute() {
				showDialog(LOADING_DIALOG);
			}

			@Override
			protected String doExecuteInBackground(final Bitmap... params) {
				return getUserCreationPath(params[0]);
			}

			@Override
			protected void onResult(String result) {
				if (result != null) {
					FlurryLogger.logPhotoEffectSelected(getEffectNameForIndex(currentImageOnScreen));

					Intent intent = new Intent(AddCoachActivity.this, PhotoShareActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra(INTENT_EXTRA_IMAGE_URL, result);
					startActivity(intent);
				}
			}

			@Override
			protected void onFinished() {
				dismissLoadingDialog();
				imageLayout.destroyDrawingCache();
			}
		};
	}

	@Override
	protected void onResume() {
		Log.i("CC", "onResume");
		// A task still running from before a rotation is reused, so its result still opens the
		// share screen; a new one is built only if none exists or it already ended.
		loadTask = (SupportAsyncTask<Bitmap, Void, String>) getLastNonConfigurationInstance();
		if (loadTask == null || loadTask.isFinished() || loadTask.isCancelled()) {
			initLoadTask();
		}

		dismissLoadingDialog();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The bitmap is detached from the view before recycling so the view never draws a recycled
		// bitmap.
		BitmapDrawable image = (BitmapDrawable) userImage.getDrawable();
		userImage.setImageBitmap(null);
		if (image != null) {
			image.getBitmap().recycle();
		}

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case LOADING_DIALOG:
			loadingProgressDialog = new ProgressDialog(this);
			loadingProgressDialog.setMessage(getString(R.string.loading));
			dialog = loadingProgressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case LOADING_DIALOG:
			Log.i("CC", "onPrepareDialog");
			// Refreshes the reference each time the dialog is shown, so dismissLoadingDialog
			// dismisses the current instance.
			loadingProgressDialog = (ProgressDialog) dialog;
			break;
		}
	}

	/**
	 * Any index outside 0..6, including -1 when no coach is shown, maps to "no_effect".
	 */
	private String getEffectNameForIndex(int index) {
		String effectName;
		switch (index) {
		case 0:
			effectName = "fly_over";
			break;
		case 1:
			effectName = "sitting";
			break;
		case 2:
			effectName = "frost_bite";
			break;
		case 3:
			effectName = "crash_down";
			break;
		case 4:
			effectName = "sonic_boom";
			break;
		case 5:
			effectName = "aluminum_pint";
			break;
		case 6:
			effectName = "ice_cube";
			break;
		default:
			effectName = "no_effect";
			break;
		}

		return effectName;
	}

	public void useThis(View view) {
		// Ignores taps while a save is running; a finished task cannot be executed again, so a tap
		// after a failed save gets a new one.
		if (loadTask.isFinished()) {
			initLoadTask();
		}
		if (!loadTask.isRunning()) {
			// The drawing cache renders the whole layout, the coach overlay on top of the photo,
			// into one bitmap; onFinished destroys it after the save.
			imageLayout.setDrawingCacheEnabled(true);
			imageLayout.buildDrawingCache(true);
			Bitmap imageToShare = imageLayout.getDrawingCache();

			loadTask.execute(imageToShare);

		}
	}

	private void dismissLoadingDialog() {
		Log.i("CC", "dismissLoadingDialog");
		if (loadingProgressDialog != null) {
			Log.i("CC", "loadingProgressDialog.dismiss();");
			loadingProgressDialog.dismiss();
		}
	}

	public void goBack(View view) {
		finish();
	}

	private String getUserCreationPath(Bitmap imageToShare) {
		FileOutputStream output = null;
		String filePath = null;
		try {
			// Every save overwrites the same private file, and its content is PNG despite the .jpg
			// name.
			output = openFileOutput(IMAGE_TO_SHARE_FILE_NAME, MODE_PRIVATE);
			imageToShare.compress(Bitmap.CompressFormat.PNG, 100, output);

			File fileDir = new File(getFilesDir(), IMAGE_TO_SHARE_FILE_NAME);
			filePath = fileDir.getPath();
		} catch (Exception e) {
			// Any failure yields null, and onResult then opens no share screen.
			return null;
		} finally {
			IOUtils.closeQuietly(output);
		}

		return filePath;
	}

	private void showUserImage() {
		// Assumes the intent carries extras with the image path.
		String filePath = getIntent().getExtras().getString(INTENT_EXTRA_IMAGE_URL);
		Bitmap image = decodeFile(filePath);
		if (image != null) {
			int rotation;
			int orientation = ExifInterface.ORIENTATION_NORMAL;
			try {
				ExifInterface exif = new ExifInterface(filePath);
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Non-normal orientations without a rotation case, such as mirrored ones, get rotation
			// 0 and are still copied through createBitmap.
			if (orientation == ExifInterface.ORIENTATION_NORMAL) {
				userImage.setImageBitmap(image);
			} else {
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
				default:
					rotation = 0;
					break;
				}

				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				Bitmap rotatedBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, false);
				userImage.setImageBitmap(rotatedBitmap);
			}

			// Drags on the photo move the coach overlay; no touch handling is attached when the
			// file fails to decode.
			userImage.setOnTouchListener(this);
		}
	}

	private Bitmap decodeFile(String filePath) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;

		int targetImageWidth = screenWidth;
		// The square side is the smaller of the screen width and the screen height less 174 dp.
		// For a 480x800 screen at density 1.5, 174 dp is 261 px, giving 539, so the side is 480.
		int targetImageHeight = screenHeight
				- (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 164 + 10, metrics);

		int imageDimension = targetImageHeight;
		if (targetImageWidth < targetImageHeight) {
			imageDimension = targetImageWidth;
		}

		userImage.getLayoutParams().width = imageDimension;
		userImage.getLayoutParams().height = imageDimension;

		return ImageUtils.decodeFile(filePath, imageDimension, imageDimension, 1);
	}

	/**
	 * Returns a drawable resource id, or -1 for a negative index or a missing array entry.
	 */
	public int getCoach(int index) {
		int coachId = -1;
		if (index >= 0) {
			if (!isFlipped) {
				coachId = coaches.getResourceId(index, -1);
			} else {
				coachId = flippedCoaches.getResourceId(index, -1);
			}
		}

		return coachId;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Picking a different coach shows it unflipped at its initial position and sends a
		// tracking event whose value is the 1-based position. Picking the coach already shown
		// hides it and sets the index to -1, so the next pick of it goes through the first branch
		// again.
		if (currentImageOnScreen != position) {
			currentImageOnScreen = position;
			isFlipped = false;

			coachImage.setImageResource(getCoach(position));
			initCoachImagePosition();
			coachImage.setVisibility(View.VISIBLE);

			omnitureTracker.reset();
			omnitureTracker.getAppMeasurement().eVar3 = String.valueOf(position + 1);
			omnitureTracker.getAppMeasurement().events = "Add Icon";
			omnitureTracker.asyncTrack();
		} else {
			if (coachImage.getVisibility() == View.INVISIBLE) {
				coachImage.setVisibility(View.VISIBLE);
				currentImageOnScreen = position;
			} else {
				coachImage.setVisibility(View.INVISIBLE);
				currentImageOnScreen = -1;
			}
		}
	}

	/**
	 * Scales the coach so its longer side matches the user image's height or width, then shifts it
	 * so its right edge meets the user image's right edge. For a 400x400 user image and a 200x300
	 * coach, the scale is 400/300 ≈ 1.33, the scaled width is about 267, and x is 133.
	 */
	private void initCoachImagePosition() {
		int userImageWidth = userImage.getWidth();
		int userImageHeight = userImage.getHeight();

		int coachImageWidth = coachImage.getDrawable().getBounds().width();
		int coachImageHeight = coachImage.getDrawable().getBounds().height();

		float scale;
		if (coachImageHeight > coachImageWidth) {
			scale = (userImageHeight) / (float) coachImageHeight;
		} else {
			scale = (userImageWidth) / (float) coachImageWidth;
		}

		float scaledcoachImageWidth = scale * coachImageWidth;

		int centeredXPosition = (int) (userImageWidth - scaledcoachImageWidth);

		Matrix matrix = new Matrix();
		// Both the saved and live matrices restart from identity, so earlier drags and zooms on
		// another coach are dropped.
		savedMatrix.set(matrix);

		start = new PointF();
		mid = new PointF();

		this.matrix.set(matrix);
		this.matrix.postScale(scale, scale);
		this.matrix.postTranslate(centeredXPosition, 0);

		coachImage.setImageMatrix(this.matrix);
	}

	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			Log.d(TAG, "mode=DRAG");
			mode = DRAG;
			break;
		case MotionEvent.ACTION_UP:
			// Mode stays DRAG after ACTION_UP, so two quick single-finger taps, with ups no more
			// than 200 ms apart, flip the coach.
			if (mode == DRAG) {
				if (lastTapTimestamp + MINIMUM_TIME_FOR_DOUBLE_TAP >= System.currentTimeMillis()) {
					Log.e("CCCA", "Double tap detected");
					changeToFlippedImage();
				}
			}
			lastTapTimestamp = System.currentTimeMillis();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			Log.d(TAG, "mode=NONE");
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			Log.d(TAG, "oldDist=" + oldDist);
			// Fingers closer than 10 px give an unreliable distance, so zoom starts only above
			// that.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
				Log.d(TAG, "mode=ZOOM");
			}
			break;
		case MotionEvent.ACTION_MOVE:

			if (mode == DRAG) {
				// Each move is applied to the matrix saved at ACTION_DOWN, so the offset is the
				// total since touch-down rather than since the last move.
				matrix.set(savedMatrix);
				float newX = event.getX() - start.x; // create the transformation in
												// the matrix of points
				float newY = event.getY() - start.y;
				matrix.postTranslate(newX, newY); 
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				Log.d(TAG, "newDist=" + newDist);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// Scale is relative to the spacing at the second finger's down. For example,
					// 100 px growing to 150 px zooms 1.5x about the midpoint.
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}

		coachImage.setImageMatrix(matrix);
		// Returning true keeps the gesture's later events coming to this listener.
		return true;
	}

	private void changeToFlippedImage() {
		isFlipped = !isFlipped;
		// Keeps the same gallery index and swaps only the normal/flipped array.
		int coachIndex = getCoach(currentImageOnScreen);
		coachImage.setImageResource(coachIndex);
	}

	// Determine the spacing between the first two fingers
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	// Calculate the mid point of the first two fingers
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Supplies gallery thumbnails from a typed array; the item and id are both the position.
	 */
	private class CoachImageAdapter extends BaseAdapter {
		private TypedArray images;

		private Context context;

		public CoachImageAdapter(int arrayOfDrawablesId, Context context) {
			images = getResources().obtainTypedArray(arrayOfDrawablesId);
			this.context = context;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView imageView;
			// Builds a new view on every call, ignoring convertView.
			imageView = new ImageView(context);
			imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setBackgroundResource(android.R.color.black);

			Drawable image = images.getDrawable(position);
			imageView.setImageDrawable(image);

			RelativeLayout borderImg = new RelativeLayout(context);

			// COMPLEX_UNIT_PX returns the value unchanged, so the border is 5 raw pixels whatever
			// the density.
			int points = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 5f,
					AddCoachActivity.this.getResources().getDisplayMetrics());
			borderImg.setPadding(points, points, points, points);
			borderImg.setBackgroundColor(Color.BLACK);
			borderImg.addView(imageView);

			return borderImg;
		}

		public int getCount() {
			return images.length();
		}

	}

	@Override
	protected String getOmniturePageName() {
		return "CCC Choose Coach";
	}

}
