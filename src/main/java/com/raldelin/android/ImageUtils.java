/*
 * Decodes an image file with a power-of-two sample size, chosen from the file's bounds and a
 * maximum size.
 */
package com.raldelin.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtils {
	public static Bitmap decodeFile(String filePath, int maxWidth, int maxHeight, int defaultScalingFactor) {
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Reads only the dimensions; no pixels are allocated.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, o);

		int scale = defaultScalingFactor;

		if (maxWidth == 0 || maxHeight == 0) {
			float sizeRatio = (float) o.outHeight / o.outWidth;
			// With a zero limit, height becomes 800 and width becomes 800 times height over width;
			// for example, height 400 and width 600 give a width limit of 533.
			maxHeight = 800;
			maxWidth = (int) (maxHeight * sizeRatio);
		}

		if (o.outHeight > maxHeight && o.outWidth > maxWidth) {
			// Counts the halvings needed to bring the larger side down to maxWidth, rounded; for
			// example, maxWidth 500 and a larger side of 2000 give 2 halvings, so scale is 4.
			scale = (int) Math.pow(2, (int) Math.round(Math.log(maxWidth
							/ (double) Math.max(o.outHeight, o.outWidth))
							/ Math.log(0.5)));

			if (scale <= 0) {
				scale = defaultScalingFactor;
			}
		}

		// Decode with inSampleSizeSet
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(filePath, o2);
	}
}
