/*
 * Rebuilds seven localized game images from a resource archive and writes them as PNG files into a
 * directory. write picks the caption, suffix and notice strings for fr, de, es or it, then reads
 * every resource by integer key with readResources and inflates any wrapped entry with unpack.
 * Each image is decoded, checked against its expected size, and handed to one painter: the two
 * controls diagrams are edited in place, while the four suffix images and the notice placard are
 * redrawn into new bitmaps. installHdOrdinals can afterwards replace the four suffix outputs with
 * prebuilt copies, and discard deletes all seven. NAMES, KEYS, WIDTHS and HEIGHTS are parallel
 * arrays that share one index.
 */
package org.norvibex.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

// Redraws the localized captions, rank suffixes and legal notice in a fixed set
// of game PNGs. Each source image must have its expected size.
final class LanguageGraphics {
    /**
     * Index order matters: 0 is the gyro diagram, 1 the touch diagram, 2 to 5 the suffix images,
     * and 6 the notice placard. write and installHdOrdinals branch on these positions.
     */
    private static final String[] NAMES = {
            "help_gyro_controls.png", "help_touch_controls.png",
            "position_st.png", "position_nd.png", "position_rd.png", "position_th.png",
            "LegalSplash.png"
    };
    /**
     * Each key is matched against the name field of an archive index entry and belongs to the
     * NAMES entry at the same index.
     */
    private static final int[] KEYS = {
            -1833387013, -783392638, -51243190, 1465647931,
            -1723786233, 1057068465, 290417274
    };
    /**
     * Expected pixel sizes, parallel to NAMES. A decoded image of any other size makes write fail
     * and makes installHdOrdinals skip that file.
     */
    private static final int[] WIDTHS = {331, 285, 30, 35, 32, 30, 419};
    private static final int[] HEIGHTS = {213, 178, 19, 20, 20, 22, 128};
    /**
     * Index 6, the placard; it is also the exclusive upper bound of the suffix-image range 2 to 5.
     */
    private static final int LEGAL_IMAGE = NAMES.length - 1;
    /**
     * Caption boxes as {left, top, right, bottom} in image pixels, with right and bottom
     * exclusive, since width is right minus left. They follow the caption order, so box 2 holds
     * the pause caption.
     */
    private static final int[][] GYRO_BOXES = {
            {1, 31, 51, 48}, {144, 75, 201, 95}, {262, 8, 311, 24},
            {154, 158, 217, 177}, {235, 159, 303, 176}
    };
    private static final int[][] TOUCH_BOXES = {
            {20, 154, 70, 171}, {114, 63, 170, 84}, {233, 1, 283, 18},
            {114, 142, 178, 162}, {194, 151, 262, 167}
    };
    /**
     * One {startX, endX} pair, end exclusive, per row of the rank suffix, beginning at row 39 in
     * the gyro diagram. For example, the first pair covers only x = 70 on row 39.
     */
    private static final int[][] GYRO_RANK = {
            {70, 71}, {69, 75}, {65, 75}, {62, 76}, {61, 76}, {62, 76},
            {61, 76}, {64, 75}, {64, 75}, {65, 74}, {69, 72}
    };
    /**
     * Same layout as GYRO_RANK for the touch diagram, beginning at row 10.
     */
    private static final int[][] TOUCH_RANK = {
            {47, 48}, {46, 51}, {40, 52}, {38, 52}, {38, 52}, {39, 52},
            {40, 52}, {40, 52}, {41, 52}, {43, 52}, {45, 52}
    };
    /**
     * Caps both the stored size of an archive entry and the declared unpacked length, at 96 KiB.
     */
    private static final int MAX_PNG_BYTES = 98304;

    private LanguageGraphics() {
    }

    /**
     * Unsupported languages write nothing. For a supported language, any failure throws
     * IOException and can leave earlier images already written to dir.
     */
    static void write(File fufs, File dir, String lang) throws IOException {
        final String[] captions;
        final String rankLetter;
        final String ordinal;
        final String legal;
        // A String switch throws NullPointerException on a null lang.
        switch (lang) {
            case "fr":
                captions = new String[]{"DIRIGER", "SAUTER", "PAUSE", "FREINER", "Objet"};
                // rankLetter is used only for position_st (index 2); ordinal serves the other
                // three suffix images and both diagrams.
                rankLetter = "er";
                ordinal = "e";
                legal = "© 2010 Activision Publishing, Inc. Activision, Crash, Crash "
                        + "Bandicoot et Crash Nitro Kart sont des marques déposées "
                        + "d’Activision Publishing, Inc. Tous droits réservés.\n"
                        + "Activision ne garantit pas la disponibilité du jeu ou des "
                        + "fonctionnalités en ligne et peut modifier ou interrompre "
                        + "le service en ligne à sa discrétion et sans préavis, par "
                        + "exemple pour des raisons économiques dues à un nombre "
                        + "limité de joueurs.";
                break;
            case "de":
                captions = new String[]{"LENKEN", "SPRINGEN", "PAUSE", "BREMSEN", "ITEM NUTZEN"};
                rankLetter = ".";
                ordinal = ".";
                legal = "© 2010 Activision Publishing, Inc. Activision, Crash, Crash "
                        + "Bandicoot und Crash Nitro Kart sind eingetragene Marken von "
                        + "Activision Publishing, Inc. Alle Rechte vorbehalten.\n"
                        + "Activision übernimmt keine Gewähr für die Verfügbarkeit von "
                        + "Online-Spielen oder Online-Funktionen und kann den "
                        + "Online-Dienst nach eigenem Ermessen ohne Vorankündigung "
                        + "ändern oder einstellen, etwa aus wirtschaftlichen Gründen "
                        + "bei geringer Spielerzahl.";
                break;
            case "es":
                captions = new String[]{"GIRAR", "SALTAR", "PAUSA", "FRENAR", "USAR OBJETO"};
                rankLetter = "º";
                ordinal = "º";
                legal = "© 2010 Activision Publishing, Inc. Activision, Crash, Crash "
                        + "Bandicoot y Crash Nitro Kart son marcas registradas de "
                        + "Activision Publishing, Inc. Todos los derechos "
                        + "reservados.\n"
                        + "Activision no garantiza la disponibilidad del juego o de "
                        + "las funciones en línea y puede modificar o interrumpir el "
                        + "servicio en línea a su discreción y sin previo aviso, por "
                        + "ejemplo, por motivos económicos debidos a un número "
                        + "limitado de jugadores.";
                break;
            case "it":
                captions = new String[]{"STERZA", "SALTA", "PAUSA", "FRENA", "USA OGGETTO"};
                rankLetter = "º";
                ordinal = "º";
                legal = "© 2010 Activision Publishing, Inc. Activision, Crash, Crash "
                        + "Bandicoot e Crash Nitro Kart sono marchi registrati di "
                        + "Activision Publishing, Inc. Tutti i diritti riservati.\n"
                        + "Activision non garantisce la disponibilità del gioco o "
                        + "delle funzionalità online e può modificare o interrompere "
                        + "il servizio online a propria discrezione e senza preavviso, "
                        + "ad esempio per ragioni economiche dovute a un numero "
                        + "limitato di giocatori.";
                break;
            // Returns before the archive is opened, so dir is left untouched.
            default:
                return;
        }

        // All seven entries are read first, so a missing or malformed entry fails before any file
        // is written.
        byte[][] sources = readResources(fufs, KEYS, MAX_PNG_BYTES);
        for (int i = 0; i < sources.length; i++) {
            byte[] rawPng = unpack(sources[i], MAX_PNG_BYTES);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // A mutable bitmap lets the diagrams be edited in place with setPixel and setPixels;
            // ARGB_8888 gives the 8-bit channels that the colour tests read.
            opt.inMutable = true;
            opt.inPremultiplied = false;
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeByteArray(rawPng, 0, rawPng.length, opt);
            if (bitmap == null) throw new IOException("Unreadable locale PNG " + NAMES[i]);
            try {
                if (bitmap.getWidth() != WIDTHS[i] || bitmap.getHeight() != HEIGHTS[i])
                    throw new IOException("Unexpected dimensions for " + NAMES[i]);
                // Diagrams are painted in place and saved. The continue still runs the outer
                // finally, which recycles the bitmap.
                if (i < 2) {
                    // 39 and 10 are the first rows of the gyro and touch rank runs.
                    overlayDiagramRank(bitmap, ordinal,
                            i == 0 ? 39 : 10, i == 0 ? GYRO_RANK : TOUCH_RANK);
                    overlayCaptions(bitmap, captions, i == 0);
                    save(bitmap, dir, i);
                    continue;
                }
                // Index 2 takes rankLetter and indices 3 to 5 take ordinal. The new bitmap is
                // recycled separately from the decoded source.
                Bitmap out = i == LEGAL_IMAGE ? drawNotice(bitmap, legal)
                        : drawSuffix(bitmap, i == 2 ? rankLetter : ordinal);
                try {
                    save(out, dir, i);
                } finally {
                    out.recycle();
                }
            } finally {
                bitmap.recycle();
            }
        }
    }

    // Deletes the localized replacement images from the directory.
    static void discard(File dir) {
        // The result of delete is ignored, so absent files cause no error.
        for (String name : NAMES) new File(dir, name).delete();
    }

    // Copies prebuilt ordinal PNGs for the language into the output directory
    // when their dimensions match the originals.
    static void installHdOrdinals(File outDir, File assets, String lang) {
        // matches must cover the whole string, so only these four exact codes continue.
        if (lang == null || !lang.matches("fr|de|es|it")) return;
        File ordinalDir = new File(assets, "hd-ordinals/" + lang);
        if (!ordinalDir.isDirectory()) return;

        // Only the four suffix images, indices 2 to 5, are replaced; the diagrams and the placard
        // are not.
        for (int i = 2; i < LEGAL_IMAGE; i++) {
            File source = new File(ordinalDir, NAMES[i]);
            // Decoding is used only to check the size; the file bytes are copied unchanged.
            Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
            // A missing or undecodable file is skipped, keeping whatever image is already in
            // outDir.
            if (bitmap == null) continue;
            try {
                if (bitmap.getWidth() != WIDTHS[i] || bitmap.getHeight() != HEIGHTS[i]) continue;
                // The temporary file is created in outDir so the move stays on one file system,
                // where ATOMIC_MOVE can replace the target without exposing a half-written file.
                Path staging = Files.createTempFile(
                        outDir.toPath(), "ordinal-", ".png");
                try {
                    Files.copy(source.toPath(), staging,
                            StandardCopyOption.REPLACE_EXISTING);
                    Files.move(staging,
                            outDir.toPath().resolve(NAMES[i]),
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    // After a successful move the staging path no longer exists, so this only
                    // removes leftovers from a failed copy or move.
                    Files.deleteIfExists(staging);
                }
            } catch (IOException e) {
                // The failure is logged and the loop goes on; the image drawn by write stays in
                // place.
                Log.w("NK2Manager", "Using locale rank " + NAMES[i], e);
            } finally {
                bitmap.recycle();
            }
        }
    }

    /**
     * Layout read here: a 4-byte magic value, 4 skipped bytes, an entry count, then count entries
     * of three ints (offset, key, length), with data after the index. Returns one byte array per
     * key, in key order.
     */
    static byte[][] readResources(File fufs, int[] keys, int maxBytes) throws IOException {
        byte[][] out = new byte[keys.length][];
        try (RandomAccessFile raf = new RandomAccessFile(fufs, "r")) {
            // readInt is big-endian, so the magic value is compared in file byte order; the other
            // fields are stored little-endian and reversed.
            if (raf.readInt() != 0x46554653) throw new IOException("FUFS header");
            raf.skipBytes(4);
            int count = Integer.reverseBytes(raf.readInt());
            // Reject entry counts whose 12-byte index entries would not fit in the file.
            if (count < 1 || count > (raf.length() - 12) / 12)
                throw new IOException("FUFS index");
            // Data must start after the index; an entry that points into the header or index is
            // rejected.
            long dataStart = 12L + count * 12L;

            for (int i = 0; i < count; i++) {
                int offset = Integer.reverseBytes(raf.readInt());
                int name = Integer.reverseBytes(raf.readInt());
                int length = Integer.reverseBytes(raf.readInt());
                // Each entry is tested against every key. A second entry with the same key fails
                // the out[j] != null check instead of overwriting the first.
                for (int j = 0; j < keys.length; j++) {
                    if (name != keys[j]) continue;
                    // A negative offset fails the dataStart test and a negative length fails the
                    // 24 minimum. The end check runs in long arithmetic so that offset plus length
                    // cannot overflow.
                    if (out[j] != null || offset < dataStart || length < 24
                            || length > maxBytes || offset + (long) length > raf.length())
                        throw new IOException("FUFS locale PNG entry");
                    // The index read position is saved and restored so the scan continues with the
                    // next entry after the data read.
                    long cursor = raf.getFilePointer();
                    out[j] = new byte[length];
                    raf.seek(offset);
                    raf.readFully(out[j]);
                    raf.seek(cursor);
                }
            }
        }
        // Every key must have matched one entry, or the call fails.
        for (byte[] png : out) if (png == null) throw new IOException("Missing locale PNG");
        return out;
    }

    /**
     * Wrapped entries start with a little-endian header of a marker, the unpacked length and the
     * packed length, followed by a zlib stream at byte 12. Input without the marker is returned
     * unchanged. readResources guarantees at least 24 bytes, so the 12 header bytes are always
     * present.
     */
    static byte[] unpack(byte[] input, int maxBytes) throws IOException {
        ByteBuffer header = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN);
        if (header.getInt() != 0x505a4c50) return input;
        int length = header.getInt();
        int packed = header.getInt();
        // The packed length must equal the rest of the input exactly; for example, a 5012-byte
        // input must declare 5000.
        if (length < 24 || length > maxBytes || packed != input.length - 12)
            throw new IOException("Invalid PLZP locale PNG header");
        byte[] png = new byte[length];
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(
                new ByteArrayInputStream(input, 12, packed)))) {
            // readFully throws EOFException if the stream ends before the declared length.
            in.readFully(png);
            // Any byte past the declared length is rejected.
            if (in.read() != -1) throw new IOException("Locale PNG exceeds declared length");
        }
        return png;
    }

    /**
     * For each box, copies out its pixels, erases the old red caption and rebuilds the background,
     * renders the new caption into a scratch bitmap, composites it over the copy and writes the
     * copy back. Caption i goes into box i.
     */
    private static void overlayCaptions(Bitmap bitmap, String[] captions, boolean gyro) {
        int[][] boxes = gyro ? GYRO_BOXES : TOUCH_BOXES;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create("serif", Typeface.BOLD));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(1.8f);
        for (int i = 0; i < boxes.length; i++) {
            // A third caption reading PAUSE is left as it is.
            if (i == 2 && captions[i].equals("PAUSE")) continue;
            int[] box = boxes[i];
            int width = box[2] - box[0];
            int height = box[3] - box[1];
            // The box is copied row-major with a stride equal to its width, so index p is yy *
            // width + xx.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, box[0], box[1], width, height);
            // The returned rect holds the old caption's ink bounds in box coordinates; size and
            // placement of the new text are derived from it.
            Rect ink = restoreCaptionBackground(bitmap, box, pixels, width, height, gyro);

            Bitmap glyphs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            try {
                Canvas canvas = new Canvas(glyphs);
                // Text size scales with the old ink height; for example, 12 px of ink gives 16.08.
                paint.setTextSize(ink.height() * 1.34f);
                float glyphWidth = paint.measureText(captions[i]);
                // Scales the size down so the text fits in the box width minus 4. For example, 60
                // px of text in a 50-px box becomes 46 px.
                if (glyphWidth > width - 4) paint.setTextSize(paint.getTextSize()
                        * (width - 4) / glyphWidth);
                Rect measured = new Rect();
                paint.getTextBounds(captions[i], 0, captions[i].length(), measured);
                // Centres the text bounds on the old ink's centre, then clamps so the bounds keep
                // at least 1 px from each side of the box.
                float x = Math.max(1 - measured.left, Math.min(
                        width - measured.right - 1,
                        ink.exactCenterX() - measured.exactCenterX()));
                // Sets the baseline so the new glyph bottom matches the old ink bottom.
                float y = ink.bottom - measured.bottom;
                // The black stroked pass is drawn first, so the red fill on top leaves about a
                // 0.9-px black outline.
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(Color.BLACK);
                canvas.drawText(captions[i], x, y, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.RED);
                canvas.drawText(captions[i], x, y, paint);

                int[] overlay = new int[pixels.length];
                glyphs.getPixels(overlay, 0, width, 0, 0, width, height);
                // Blends over the restored background, with straight alpha, pixel by pixel.
                for (int p = 0; p < pixels.length; p++) {
                    pixels[p] = compositeCaption(pixels[p], overlay[p]);
                }
                bitmap.setPixels(pixels, 0, width, box[0], box[1], width, height);
            } finally {
                glyphs.recycle();
            }
        }
    }

    // Finds the opaque pure-red caption ink in the box, repaints the pixels near
    // it from the frame shape and from the rows just above and below the ink,
    // then smooths the repainted pixels. Returns the bounds of the found ink.
    private static Rect restoreCaptionBackground(Bitmap bitmap, int[] box, int[] pixels,
                                                 int width, int height, boolean gyro) {
        boolean[] ink = new boolean[pixels.length];
        Rect measured = new Rect();
        for (int yy = 0; yy < height; yy++) for (int xx = 0; xx < width; xx++) {
            int source = pixels[yy * width + xx];
            // The mask keeps alpha, green and blue, so a pixel counts as ink only when it is fully
            // opaque with zero green and blue and non-zero red.
            if ((0xff00ffff & source) == 0xff000000 && Color.red(source) != 0) {
                ink[yy * width + xx] = true;
                measured.union(xx, yy, xx + 1, yy + 1);
            }
        }
        // With no ink, nothing is repainted and the caller gets an empty rect.
        if (measured.isEmpty()) return measured;

        // Sample rows lie 5 rows above the first ink row and 4 rows below the exclusive ink
        // bottom, clamped to the image. For example, with box top 75 and ink rows 5 to 14, top is
        // 75 and bottom is 94.
        int top = Math.max(0, box[1] + measured.top - 4 - 1);
        int bottom = Math.min(bitmap.getHeight() - 1, box[1] + measured.bottom + 4);
        boolean[] edited = new boolean[pixels.length];
        for (int yy = 0; yy < height; yy++) for (int xx = 0; xx < width; xx++) {
            // Only pixels within 4 px of ink, in a square window, are repainted.
            if (!nearCaptionInk(ink, width, height, xx, yy, 4)) continue;
            int globalX = box[0] + xx;
            int globalY = box[1] + yy;
            int p = yy * width + xx;
            // Outside the frame becomes transparent, a band under 1.25 px becomes black frame
            // line, and the interior is filled from the two sample rows in the same column.
            float edge = frameEdge(globalX, globalY, gyro);
            if (edge <= 0f) {
                pixels[p] = Color.TRANSPARENT;
            } else if (edge < 1.25f) {
                pixels[p] = Color.BLACK;
            } else {
                int above = bitmap.getPixel(globalX, top);
                int below = bitmap.getPixel(globalX, bottom);
                // When both samples are opaque and the pixel lies strictly between them, the
                // colour is interpolated linearly by row. Otherwise it copies the opaque one, or
                // the lower one if neither is opaque.
                pixels[p] = Color.alpha(above) == 255 && Color.alpha(below) == 255
                        && globalY > top && globalY < bottom
                        ? mixRgb(above, below, globalY - top, bottom - top)
                        : Color.alpha(above) == 255 ? above : below;
                edited[p] = true;
            }
        }

        // Forty in-place smoothing passes. Each repainted pixel becomes the mean of its left/right
        // average and its up/down average, so values already updated earlier in the same pass are
        // reused. Neighbours outside the box are read from the bitmap, which is unchanged until
        // the caller writes the box back.
        for (int pass = 0; pass < 40; pass++) {
            for (int yy = 0; yy < height; yy++) for (int xx = 0; xx < width; xx++) {
                int p = yy * width + xx;
                if (!edited[p]) continue;
                int gx = box[0] + xx, gy = box[1] + yy;
                int left = xx == 0 ? bitmap.getPixel(gx - 1, gy) : pixels[p - 1];
                int right = xx + 1 == width ? bitmap.getPixel(gx + 1, gy) : pixels[p + 1];
                int up = yy == 0 ? bitmap.getPixel(gx, gy - 1) : pixels[p - width];
                int down = yy + 1 == height ? bitmap.getPixel(gx, gy + 1) : pixels[p + width];
                int center = pixels[p];
                int horizontal = mixRgb(visible(left, center), visible(right, center), 1, 2);
                int vertical = mixRgb(visible(up, center), visible(down, center), 1, 2);
                pixels[p] = mixRgb(horizontal, vertical, 1, 2);
            }
        }
        return measured;
    }

    private static int visible(int color, int fallback) {
        // A neighbour that is not fully opaque is replaced by the centre pixel, so transparent
        // areas do not darken the smoothing.
        return Color.alpha(color) == 255 ? color : fallback;
    }

    // Approximate distance of a pixel from the edge of the diagram's caption
    // frame; zero or less lies outside the frame.
    private static float frameEdge(int x, int y, boolean gyro) {
        // Touch frame: an axis-aligned rectangle, returning the distance to its nearest side. For
        // example, (20, 100) gives min(4.5, 244.5, 93.5, 72.5) = 4.5.
        if (!gyro) return Math.min(Math.min(x - 15.5f, 264.5f - x),
                Math.min(y - 6.5f, 172.5f - y));
        // Gyro frame: a slanted four-sided shape whose side positions shift linearly with the
        // other coordinate.
        float left = Math.min(x - (34f + 0.114f * y), (283f + 0.102f * y) - x);
        float right = Math.min(y - (42.5f - 0.114f * x), (209.5f - 0.113f * x) - y);
        return Math.min(left, right);
    }

    private static boolean nearCaptionInk(boolean[] ink, int width, int height,
                                          int x, int y, int radius) {
        // Scans a (2 * radius + 1) square window clipped to the box.
        for (int yy = Math.max(0, y - radius); yy < Math.min(height, y + radius + 1); yy++) {
            for (int xx = Math.max(0, x - radius); xx < Math.min(width, x + radius + 1); xx++) {
                if (ink[yy * width + xx]) return true;
            }
        }
        return false;
    }

    private static int compositeCaption(int base, int overlay) {
        int overlayAlpha = Color.alpha(overlay);
        // A transparent overlay keeps the base, and an opaque overlay or a transparent base takes
        // the overlay as is.
        if (overlayAlpha == 0) return base;
        if (overlayAlpha == 255 || Color.alpha(base) == 0) return overlay;
        // Straight-alpha source-over blend. For an opaque base under overlay alpha 128: weight
        // 32640, total 65025, outAlpha 255, with the colour about 50.2% overlay.
        int weight = overlayAlpha * 255;
        int total = Color.alpha(base) * (255 - overlayAlpha) + weight;
        int outAlpha = (total + 127) / 255;
        return (outAlpha << 24) | (mixRgb(base, overlay, weight, total) & 0xffffff);
    }

    // Redraws the rank suffix in a controls diagram: picks the brightest orange
    // ink found in the given row runs, then blends each run between its
    // neighbouring pixels and the new outlined label.
    private static void overlayDiagramRank(Bitmap bitmap, String suffix, int y0, int[][] runs) {
        int x0 = bitmap.getWidth();
        int x1 = 0;
        // Fallback orange, used if no run pixel passes the orange test.
        int ink = 0xffcda768;
        int bestGreen = 0;
        for (int row = 0; row < runs.length; row++) {
            int x = runs[row][0];
            // x0 and x1 become the span of all runs; the label is that wide and one row tall per
            // run. For gyro that is 61 to 76, 15 by 11.
            x0 = Math.min(x0, x);
            x1 = Math.max(x1, runs[row][1]);
            for (; x < runs[row][1]; x++) {
                int color = bitmap.getPixel(x, y0 + row);
                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);
                // Orange means red exceeds green by more than 10 and blue by more than 35. Among
                // such pixels, the one with the highest green is kept as the fill colour.
                if (red > green + 10 && red > blue + 35 && green > bestGreen) {
                    bestGreen = green;
                    ink = color;
                }
            }
        }
        Bitmap label = Bitmap.createBitmap(x1 - x0, runs.length, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(label);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
            paint.setTextSize(10f);
            Rect measured = new Rect();
            paint.getTextBounds(suffix, 0, suffix.length(), measured);
            // Offsets chosen so the centre of the text bounds lands on the label centre.
            float textX = (label.getWidth() - measured.left - measured.right) / 2f;
            float textY = (label.getHeight() - measured.top - measured.bottom) / 2f;
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(1.25f);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(0xff241b15);
            canvas.drawText(suffix, textX, textY, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ink);
            canvas.drawText(suffix, textX, textY, paint);

            for (int row = 0; row < runs.length; row++) {
                int left = runs[row][0];
                int right = runs[row][1];
                int y = y0 + row;
                // Reads the pixels just left of the run and at its exclusive end. Writes stay
                // inside the run, so both keep their original colours.
                int before = bitmap.getPixel(left - 1, y);
                int after = bitmap.getPixel(right, y);
                for (int x = left; x < right; x++) {
                    // Background is interpolated linearly across the run; for the single-pixel run
                    // 70 to 71 it is the midpoint of the two neighbours.
                    int background = mixRgb(before, after, x - left + 1, right - left + 1);
                    int glyph = label.getPixel(x - x0, row);
                    // Glyph alpha weights the glyph over the background; the written pixel is
                    // always opaque.
                    bitmap.setPixel(x, y, mixRgb(background, glyph, Color.alpha(glyph), 255));
                }
            }
        } finally {
            label.recycle();
        }
    }

    /**
     * Rounded weighted average of RGB: t = 0 gives left and t = total gives right, and the result
     * is always opaque. total must be positive. For example, black and white with t 1 of 2 give
     * 128 grey.
     */
    private static int mixRgb(int left, int right, int t, int total) {
        int inverse = total - t;
        int half = total / 2;
        int red = (Color.red(left) * inverse + Color.red(right) * t + half) / total;
        int green = (Color.green(left) * inverse + Color.green(right) * t + half) / total;
        int blue = (Color.blue(left) * inverse + Color.blue(right) * t + half) / total;
        return Color.rgb(red, green, blue);
    }

    private static Bitmap drawSuffix(Bitmap bitmap, String suffix) {
        // "er" and "e" use the pixel-mask painter; a length of 2 selects the two-letter "er" form.
        if (suffix.equals("e") || suffix.equals("er")) return drawFrenchSuffix(bitmap, suffix.length() == 2);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Default top and bottom gradient colours, replaced by orange found in the source.
        int[] colors = {0xffff9b00, 0xffffec69};
        int[] greenByHalf = new int[2];
        // Pick the brightest orange of the top and bottom halves for the gradient.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            int source = bitmap.getPixel(x, y);
            // 0 for the top half and 1 for the bottom; with height 20, rows 0 to 9 map to 0 and
            // rows 10 to 19 to 1.
            int half = y * 2 / height;
            int red = Color.red(source);
            int green = Color.green(source);
            int blue = Color.blue(source);
            if (Color.alpha(source) >= 240 && red >= 200 && green >= 100
                    && blue <= 170 && green > greenByHalf[half]) {
                greenByHalf[half] = green;
                colors[half] = Color.rgb(red, green, blue);
            }
        }

        // A new transparent bitmap of the source size; the caller saves and recycles it.
        Bitmap glyph = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(glyph);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        paint.setTextSize(height + 1);
        Rect measured = new Rect();
        paint.getTextBounds(suffix, 0, suffix.length(), measured);
        boolean period = suffix.equals(".");
        // Puts the left edge of the text bounds at x = 3.
        float x = 3 - measured.left;
        // A period sits near the bottom; other suffixes are centred vertically.
        float y = period ? height - 3 - measured.bottom
                : (height - measured.top - measured.bottom) / 2f;
        // A 3-px stroke gives about a 1.5-px black outline around the fill.
        paint.setStrokeWidth(3f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawText(suffix, x, y, paint);
        paint.setStyle(Paint.Style.FILL);
        // The gradient runs from row 2 to height - 2 and clamps beyond those rows.
        paint.setShader(new LinearGradient(0, 2, 0, height - 2,
                colors[0], colors[1], Shader.TileMode.CLAMP));
        canvas.drawText(suffix, x, y, paint);
        return glyph;
    }

    // Draws the French ordinal suffix from pixel masks, filled with the average
    // orange of each source row and surrounded by a dark outline and shadow.
    private static Bitmap drawFrenchSuffix(Bitmap bitmap, boolean plural) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        String[] stem = {
                "....#####...", "..#########.", ".###########", ".###....####",
                "############", "###########.", "###.........", ".####....###",
                "..##########", "....######..",
        };
        String[] pluralS = {
                "...####..", "..#######", ".########", ".######..",
                "######...", "#####....", "#####....", "#####....",
                ".####....", "..###....",
        };
        // Centres the 10-row masks vertically; height 19 gives 4, and the plural mask starts one
        // row higher.
        int y0 = (height - 10) / 2;
        boolean[][] fill = new boolean[height][width];
        // The stem starts at column 2 and the plural mask at column 15; for the 30-px first-place
        // image the widest shifted row ends at column 24.
        placeSuffixGlyph(fill, stem, 2, y0);
        if (plural) placeSuffixGlyph(fill, pluralS, 15, y0 - 1);

        // Each row's average orange from the source; rows with no qualifying pixel stay 0.
        int[] rows = new int[height];
        for (int y = 0; y < height; y++) {
            int red = 0, green = 0, blue = 0, count = 0;
            for (int x = 0; x < width; x++) {
                int source = bitmap.getPixel(x, y);
                if (Color.alpha(source) >= 224 && Color.red(source) >= 180
                        && Color.green(source) >= 75 && Color.blue(source) <= 190) {
                    red += Color.red(source);
                    green += Color.green(source);
                    blue += Color.blue(source);
                    count++;
                }
            }
            if (count > 0) rows[y] = Color.rgb(red / count, green / count, blue / count);
        }

        Bitmap glyph = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            if (fill[y][x]) {
                int color = rows[y];
                // Searches outward for the nearest row with a colour, trying the row above before
                // the row below at each distance. If no row has one, the pixel stays 0, which is
                // transparent.
                for (int step = 1; color == 0 && step < height; step++) {
                    int up = y - step;
                    int down = y + step;
                    if (up >= 0 && rows[up] != 0) color = rows[up];
                    else if (down < height && rows[down] != 0) color = rows[down];
                }
                glyph.setPixel(x, y, color);
                continue;
            }

            // Tracks the smallest squared distance to a filled pixel within 3 px. 17 marks none,
            // since anything above 9 draws nothing.
            int nearest = 17;
            for (int dy = -3; dy <= 3; dy++) for (int dx = -3; dx <= 3; dx++) {
                int xx = x + dx;
                int yy = y + dy;
                if (xx >= 0 && xx < width && yy >= 0 && yy < height && fill[yy][xx])
                    nearest = Math.min(nearest, dx * dx + dy * dy);
            }
            // Squared distance up to 2 (touching, including diagonals) gives an opaque dark
            // outline, up to 5 a translucent ring, and up to 9 a faint shadow that is stronger on
            // rows below y0.
            if (nearest <= 2) glyph.setPixel(x, y, 0xff160e07);
            else if (nearest <= 5) glyph.setPixel(x, y, 0xd2150e09);
            else if (nearest <= 9) {
                glyph.setPixel(x, y, y > y0 ? 0x590b0705 : 0x330b0705);
            }
        }
        return glyph;
    }

    private static void placeSuffixGlyph(boolean[][] out, String[] glyph, int x, int y) {
        for (int row = 0; row < glyph.length; row++) {
            // Shifts the first three rows right and the last two left by one pixel, slanting the
            // glyph.
            int offset = row < 3 ? 1 : row >= 8 ? -1 : 0;
            for (int col = 0; col < glyph[row].length(); col++) {
                if (glyph[row].charAt(col) == '#') out[y + row][x + col + offset] = true;
            }
        }
    }

    /**
     * Tries text sizes from 13.5 down to 9 in 0.5 steps and uses the first whose wrapped lines fit
     * inside a 7-px margin; otherwise it throws. For the 128-px placard, 114 px are usable, so a
     * 16-px spacing allows 7 lines.
     */
    private static Bitmap drawNotice(Bitmap bitmap, String text) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int margin = 7;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setColor(0xffeeeeee);

        for (float size = 13.5f; size >= 9f; size -= 0.5f) {
            paint.setTextSize(size);
            List<String> lines = lines(text, paint, width - margin * 2);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Line spacing is the font's ascent-to-descent height, rounded up to whole pixels.
            float spacing = (float) Math.ceil(metrics.descent - metrics.ascent);
            if (lines.size() * spacing > height - margin * 2) continue;

            // Opaque background in the source's top-left colour.
            Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            out.eraseColor(bitmap.getPixel(0, 0));
            // Marks the output opaque, matching the opaque fill.
            out.setHasAlpha(false);
            Canvas canvas = new Canvas(out);
            // Places the first baseline so the tallest ascent touches the top margin. Blank
            // paragraph-separator lines still take a full line of spacing.
            float y = margin - metrics.ascent;
            for (String line : lines) {
                canvas.drawText(line, margin, y, paint);
                y += spacing;
            }
            return out;
        }
        throw new IOException("Localized legal notice does not fit the startup placard");
    }

    /**
     * Greedy word wrap: words are split on single spaces and added while the line still fits.
     * Paragraphs are split on newlines and separated by an empty line. A single word wider than
     * the limit aborts, since no size can wrap it.
     */
    private static List<String> lines(String text, Paint paint, int maxWidth) throws IOException {
        List<String> out = new ArrayList<>();
        for (String paragraph : text.split("\n")) {
            if (!out.isEmpty()) out.add("");
            String current = "";
            for (String word : paragraph.split(" ")) {
                if (paint.measureText(word) > maxWidth) throw new IOException("Unbreakable notice word");
                String next = current.isEmpty() ? word : current + " " + word;
                if (paint.measureText(next) <= maxWidth) current = next;
                else {
                    out.add(current);
                    current = word;
                }
            }
            out.add(current);
        }
        return out;
    }

    private static void save(Bitmap bitmap, File dir, int i) throws IOException {
        // Replaces any existing file of the same name in dir; PNG is lossless, so the quality
        // argument has no effect.
        try (FileOutputStream stream = new FileOutputStream(new File(dir, NAMES[i]))) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
                throw new IOException("Unable to encode locale PNG " + NAMES[i]);
        }
    }
}
