/*
 * Widens four menu-panel PNGs, taken from the source by key, to fit a target screen width. Each
 * one is unpacked and decoded, then checked against its expected size. It is redrawn with its left
 * and right caps copied unscaled and its middle stretched with filtering. The result is saved
 * under the same name in the output directory. discard deletes those outputs.
 */
package org.norvibex.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class WideMenuGraphics {
	private static final String[] NAMES = {
			"MainMenuTop.png", "MainMenuBottom.png", "TextContainer.png", "StatsAndCartFrame.png"
	};
	/**
	 * The keys and the arrays below are parallel to NAMES by index.
	 */
	private static final int[] KEYS = {-531658113, -1363725394, 1451834402, 179981855};
	private static final int[] WIDTHS = {480, 480, 427, 256};
	private static final int[] HEIGHTS = {67, 51, 280, 198};
	private static final int[] CAPS = {106, 109, 61, 38};
	private static final int MAX_PNG_BYTES = 512 << 10;
	private WideMenuGraphics() {}
	static void write(File source, File output, int targetWidth) throws IOException {
		byte[][] encoded = LanguageGraphics.readResources(source, KEYS, MAX_PNG_BYTES);
		for (int index = 0; index < NAMES.length; index++) {
			int width = WIDTHS[index], height = HEIGHTS[index], cap = CAPS[index];
			// TextContainer ends 12 px short of the target. StatsAndCartFrame grows by half the
			// width beyond 480, at most 128. At 854: 854, 854, 842, and 256 + min(128, 187) = 384.
			int finalWidth = index == 2 ? targetWidth - 12 : targetWidth;
			if (index == 3) finalWidth = width + Math.min(128, (targetWidth - 480) / 2);
			byte[] png = LanguageGraphics.unpack(encoded[index], MAX_PNG_BYTES);
			Bitmap original = BitmapFactory.decodeByteArray(png, 0, png.length);
			if (original == null) throw new IOException("Unreadable menu panel " + NAMES[index]);
			try {
				// The exact size guarantees the cap rectangles lie inside the source.
				if (original.getWidth() != width || original.getHeight() != height)
					throw new IOException("Unexpected menu panel dimensions: " + NAMES[index]);
				Bitmap widened = Bitmap.createBitmap(finalWidth, height, Bitmap.Config.ARGB_8888);
				try {
					Canvas canvas = new Canvas(widened);
					Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
					// Keep both end caps unscaled and stretch only the middle section.
					canvas.drawBitmap(original, new Rect(0, 0, cap, height), new Rect(0, 0, cap, height), null);
					canvas.drawBitmap(original, new Rect(cap, 0, width - cap, height),
							new Rect(cap, 0, finalWidth - cap, height), paint);
					canvas.drawBitmap(original, new Rect(width - cap, 0, width, height),
							new Rect(finalWidth - cap, 0, finalWidth, height), null);
					try (FileOutputStream stream = new FileOutputStream(new File(output, NAMES[index]))) {
						if (!widened.compress(Bitmap.CompressFormat.PNG, 100, stream))
							throw new IOException(NAMES[index]);
					}
				} finally {
					// Native pixel memory is released even when encoding or writing fails.
					widened.recycle();
				}
			} finally {
				original.recycle();
			}
		}
	}
	static void discard(File output) {
		// Delete results are ignored, so absent files are fine.
		for (String name : NAMES) new File(output, name).delete();
	}
}
