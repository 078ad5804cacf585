/*
 * Loads an image file as a bitmap whose height equals the requested size, with the width following
 * the aspect ratio, rotated to match the EXIF orientation tag. loadBitmap first reads the
 * rotation, then computes the target size into the width and height fields. decodeSampled then
 * decodes with a power-of-two sample size and applies the exact scale and the rotation through a
 * Matrix. These steps pass values through instance fields, so they must run in that order.
 */
package com.zennolix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {

	private Context context;
	private int width;
	private int height;
	float rotation = 0;

	public BitmapLoader(Context con) {
		context = con;
	}

	private void measureTargetSize(String albumPath, int targetBitmapSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(albumPath, options);
		// For a 4000x3000 image with a target of 500, the ratio is 1.333, so width is 666 and
		// height is 500.
		float ratio = (float) options.outWidth / options.outHeight;
		width = (int) (targetBitmapSize * ratio);
		height = targetBitmapSize;

	}

	public Bitmap loadBitmap(String path, int requireSize) {
		rotation = readRotation(path);
		measureTargetSize(path, requireSize);
		return decodeSampled(path, width, height);
	}

	private Bitmap decodeSampled(String path, int reqWidth, int reqHeight) {
		try {
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream stream = new FileInputStream(path);
			BitmapFactory.decodeStream(stream, null, options);
			stream.close();

			int scale = 1;
			int resultWidth = options.outWidth;
			int resultHeight = options.outHeight;
			// Halving continues while half the width still exceeds the target. With 4000 and 666,
			// the width goes 4000, 2000, 1000 and stops, leaving scale 4 and height 750.
			while (resultWidth / 2 > reqWidth) {
				resultWidth /= 2;
				resultHeight /= 2;
				scale *= 2;
			}
			// Continuing that case, 666/1000 and 500/750 give about 0.67. The Matrix applies this
			// exact scale after the coarse sampled decode.
			float scaleWidth = ((float) reqWidth) / resultWidth;
			float scaleHeight = ((float) reqHeight) / resultHeight;
			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inSampleSize = scale;
			// Turning off density scaling keeps the decoded size equal to the sampled size used in
			// the math above.
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			stream = new FileInputStream(path);
			Bitmap scaledBitmap = BitmapFactory.decodeStream(stream, null,
					options);
			stream.close();
			if (scaledBitmap == null)
				return null;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			// Rotation is applied after scaling. For 90 or 270 degrees, the output width and
			// height swap.
			matrix.postRotate(rotation);
			return Bitmap.createBitmap(scaledBitmap, 0, 0,
					scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix,
					true);

		} catch (IOException e) {
			// On an IOException, a toast is shown and the method returns null. An undecodable file
			// also returns null.
			Toast.makeText(context, "xxxxxxxxxxxxxx", Toast.LENGTH_SHORT)
					.show();
			return null;
		}
	}

	/**
	 * Only the 90, 180 and 270 orientation tags map to an angle. All other tags, and read errors,
	 * give 0.
	 */
	private float readRotation(String path) {
		ExifInterface exifReader;
		try {
			exifReader = new ExifInterface(path);
			int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				return 90;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				return 180;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				return 270;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
}
