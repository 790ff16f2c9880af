/*
 * Follows a photo from the photo home screen to the coach screen and on to sharing. A camera
 * capture is written through the content URI handed to the camera, and a gallery pick is returned
 * as a content URI. A coach is placed, dragged, pinched and flipped by synthetic touches, and the
 * result is saved. Test photos are real JPEGs from ffmpeg with a chosen EXIF orientation, which
 * also serve the checks of rotation on the coach screen and of down-sampling in
 * ImageUtils.decodeFile.
 */
package com.raldelin.coachcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import com.raldelin.android.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/** A photo from the camera or the gallery, then a coach put on it. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPathTest {

	/** Writes a width x height JPEG with the machine's ffmpeg and gives it an EXIF orientation. */
	static File photo(File file, int width, int height, int orientation) throws Exception {
		// The parent folder is created first so ffmpeg can write the file.
		file.getParentFile().mkdirs();
		// -nostdin keeps ffmpeg from reading the console, -y overwrites a file left by an earlier
		// run, and the lavfi testsrc source renders one frame of a test pattern at the given size.
		Process process = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi",
				"-i", "testsrc=size=" + width + "x" + height, "-frames:v", "1", file.getPath()).start();
		// A nonzero exit fails the test at once instead of leaving a missing or partial file;
		// ffmpeg must be on the PATH.
		assertEquals(0, process.waitFor());
		ExifInterface exif = new ExifInterface(file.getPath());
		// The orientation is stored as the decimal string of the ExifInterface constant, e.g.
		// ORIENTATION_ROTATE_90 is written as "6".
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return file;
	}

	/**
	 * Opens the source dialog and picks one list item. As the test shows, 0 leads to the camera
	 * and 1 to the gallery. Returns the intent that choice started.
	 */
	private static Intent chooseOption(PhotoHomeActivity home, int option) {
		home.findViewById(R.id.to_photo_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void capturedOrPickedPhotoOpensAddCoach() throws Exception {
		// Prepares TestMediaProvider before the screen exists, since the gallery part below adds a
		// row to it.
		TestMediaProvider.setUp();
		PhotoHomeActivity home = Robolectric.setupActivity(PhotoHomeActivity.class);

		Intent capture = chooseOption(home, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the camera app is another app: it writes through a content URI that it is granted
		assertEquals("content", ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
		// The write grant flag lets the receiving app write to that URI.
		assertTrue((capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
		File taken = photo(new File(home.getCacheDir(), "taken.jpg"), 320, 240, ExifInterface.ORIENTATION_NORMAL);
		// The test plays the camera, writing the JPEG through the resolver into the granted URI.
		try (OutputStream output = home.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			output.write(Files.readAllBytes(taken.toPath()));
		}
		// Like a camera given EXTRA_OUTPUT, the result carries no data, so the screen must find
		// the photo on its own.
		shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
		Intent addCoach = shadowOf(home).getNextStartedActivity();
		assertEquals(AddCoachActivity.class.getName(), addCoach.getComponent().getClassName());
		File coors = new File(home.getFilesDir(), "coors.jpg");
		assertEquals(coors.getPath(), addCoach.getStringExtra(AddCoachActivity.INTENT_EXTRA_IMAGE_URL));
		// Equal lengths show that the bytes written through the URI landed in the file handed to
		// the coach screen.
		assertEquals(taken.length(), coors.length());

		Intent pick = chooseOption(home, 1);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// A cancelled pick starts nothing.
		shadowOf(home).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(home).getNextStartedActivity());

		pick = chooseOption(home, 1);
		File picked = photo(new File(home.getCacheDir(), "picked.jpg"), 320, 240, ExifInterface.ORIENTATION_NORMAL);
		// The pick returns a content URI whose DATA column holds the file path, and that path is
		// what the coach screen receives.
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(TestMediaProvider.add(picked, MediaStore.Images.Media.DATA, picked.getPath())));
		assertEquals(picked.getPath(), shadowOf(home).getNextStartedActivity().getStringExtra(AddCoachActivity.INTENT_EXTRA_IMAGE_URL));
	}

	private static AddCoachActivity addCoach(File photo) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddCoachActivity.class).putExtra(AddCoachActivity.INTENT_EXTRA_IMAGE_URL, photo.getPath());
		return Robolectric.buildActivity(AddCoachActivity.class, intent).setup().get();
	}

	/**
	 * xy holds one x,y pair per pointer, so four floats make two pointers with ids 0 and 1; an odd
	 * trailing value is dropped.
	 */
	private static void touch(View view, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Both times are now. The remaining arguments give no meta or button state, precision 1 on
		// both axes, device 0, no edge flags, source 0 and flags 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static float[] values(ImageView view) {
		// An image matrix is 3x3 and getValues fills it row by row, indexed by the Matrix
		// constants.
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values;
	}

	@Test
	public void aCoachIsPutOnThePhotoMovedZoomedFlippedAndUsed() throws Exception {
		AddCoachActivity activity = addCoach(photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "user.jpg"), 320, 240, ExifInterface.ORIENTATION_NORMAL));
		ImageView coach = (ImageView) activity.findViewById(R.id.coach_image);
		ImageView user = (ImageView) activity.findViewById(R.id.user_image);
		Gallery coaches = (Gallery) activity.findViewById(R.id.coach_gallery);
		// The gallery lists seven coaches.
		assertEquals(7, coaches.getAdapter().getCount());

		// Position 2 is the third coach, hence coach_big3. Clicking the same item again hides the
		// coach, and a third click shows it.
		coaches.performItemClick(null, 2, 2);
		assertEquals(View.VISIBLE, coach.getVisibility());
		assertEquals(R.drawable.coach_big3, shadowOf(coach.getDrawable()).getCreatedFromResId());
		coaches.performItemClick(null, 2, 2);
		assertEquals(View.INVISIBLE, coach.getVisibility());
		coaches.performItemClick(null, 2, 2);
		assertEquals(View.VISIBLE, coach.getVisibility());

		float[] before = values(coach);
		touch(user, MotionEvent.ACTION_DOWN, 10, 10);
		touch(user, MotionEvent.ACTION_MOVE, 40, 30);
		// Dragging one finger from (10,10) to (40,30) must shift the coach by exactly (30,20).
		assertEquals(before[Matrix.MTRANS_X] + 30, values(coach)[Matrix.MTRANS_X], 0.01);
		assertEquals(before[Matrix.MTRANS_Y] + 20, values(coach)[Matrix.MTRANS_Y], 0.01);

		// Shifting 1 into the pointer-index bits marks the second pointer going down; the fingers
		// start 40 pixels apart (40 to 80).
		touch(user, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 30, 80, 30);
		touch(user, MotionEvent.ACTION_MOVE, 20, 30, 100, 30);
		// The move spreads them to 80 pixels apart (20 to 100), twice the start, so the horizontal
		// scale must double.
		assertEquals(2 * before[Matrix.MSCALE_X], values(coach)[Matrix.MSCALE_X], 0.01);
		touch(user, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 30, 100, 30);

		// Two quick taps on the photo must swap in the mirrored drawable of the same coach.
		touch(user, MotionEvent.ACTION_DOWN, 10, 10);
		touch(user, MotionEvent.ACTION_UP, 10, 10);
		touch(user, MotionEvent.ACTION_DOWN, 10, 10);
		touch(user, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(R.drawable.coach_big_flip3, shadowOf(coach.getDrawable()).getCreatedFromResId());

		activity.findViewById(R.id.use_this_button).performClick();
		// The share screen is started only after saving, so it is polled for rather than read at
		// once.
		assertTrue(VideoProcessingTest.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoShareActivity.class.getName(), share.getComponent().getClassName());
		assertTrue(new File(share.getStringExtra(PhotoShareActivity.INTENT_EXTRA_IMAGE_URL)).length() > 0);
	}

	@Test
	public void aFailedSaveCanBeTriedAgainAndAnUnreadablePhotoStillCloses() throws Exception {
		AddCoachActivity activity = addCoach(photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "user.jpg"), 320, 240, ExifInterface.ORIENTATION_NORMAL));
		File snapshot = new File(activity.getFilesDir(), "image_to_share.jpg");
		// A folder in place of the output file makes the save fail.
		snapshot.delete();
		snapshot.mkdirs();
		activity.findViewById(R.id.use_this_button).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		// Once the loading dialog closes, the failed attempt is over and no screen may have been
		// started.
		assertTrue(VideoProcessingTest.idleUntil(() -> !loading.isShowing()));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// With the folder removed, the same button succeeds, so a retry works after a failure.
		snapshot.delete();
		activity.findViewById(R.id.use_this_button).performClick();
		assertTrue(VideoProcessingTest.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
		assertTrue(snapshot.length() > 0);

		Intent unreadable = new Intent(RuntimeEnvironment.getApplication(), AddCoachActivity.class)
				.putExtra(AddCoachActivity.INTENT_EXTRA_IMAGE_URL, new File(activity.getCacheDir(), "missing.jpg").getPath());
		// The photo does not exist; setup and destroy must both complete without throwing.
		Robolectric.buildActivity(AddCoachActivity.class, unreadable).setup().destroy();
	}

	@Test
	public void thePhotoIsTurnedByItsExifOrientation() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		Bitmap normal = ((BitmapDrawable) ((ImageView) addCoach(photo(new File(dir, "normal.jpg"), 320, 240, ExifInterface.ORIENTATION_NORMAL))
				.findViewById(R.id.user_image)).getDrawable()).getBitmap();
		Bitmap turned = ((BitmapDrawable) ((ImageView) addCoach(photo(new File(dir, "turned.jpg"), 320, 240, ExifInterface.ORIENTATION_ROTATE_90))
				.findViewById(R.id.user_image)).getDrawable()).getBitmap();
		assertTrue(normal.getWidth() > normal.getHeight());
		// ROTATE_90 swaps the sides, so the 320x240 photo is shown taller than wide, with the
		// normal photo's width as its height.
		assertEquals(normal.getWidth(), turned.getHeight());
		assertEquals(normal.getHeight(), turned.getWidth());
	}

	@Test
	public void largePhotosAreSampledDownByAPowerOfTwo() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		String large = photo(new File(dir, "large.jpg"), 1600, 1200, ExifInterface.ORIENTATION_NORMAL).getPath();
		// From 1600x1200, a 400x400 request expects width 400, a quarter. A 2000x2000 request,
		// larger than the photo, expects the full 1600. A 0x0 request expects 800, a half.
		assertEquals(400, ImageUtils.decodeFile(large, 400, 400, 1).getWidth());
		assertEquals(1600, ImageUtils.decodeFile(large, 2000, 2000, 1).getWidth());
		assertEquals(800, ImageUtils.decodeFile(large, 0, 0, 1).getWidth());
	}
}
