/*
 * Reads a FUFS archive index, pulls out the three font resources chosen by key, inflates each
 * compressed block and rebuilds each font with extra Latin characters before writing them to a
 * directory. write drives the work: each matched entry goes through unpack, then extend, which
 * parses the glyph table and RGBA atlas, appends atlas columns for each missing character and
 * draws it from a donor glyph. drawGlyph picks the method: a rotated copy for inverted
 * punctuation, a small scaled bitmap for © and ß, or the base letter with an accent painted by
 * paintAccent and stampAccent. When the atlas is stored predictively, prediction both decodes the
 * old pixels and re-encodes the widened ones.
 */
package org.norvibex.manager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.InflaterInputStream;

/**
 * Extracts the PFNT fonts from a FUFS archive and adds accented Latin glyphs to them.
 */
final class LanguageFonts {
    /**
     * Bytes before the character list in a PFNT font: 12 bytes carried over unchanged, then the
     * first character, last character and glyph count as little-endian 16-bit values at 12, 14 and
     * 16.
     */
    private static final int HEADER = 18;

    /**
     * Length shared by two structures: the header of a compressed block (magic, inflated size,
     * packed size) and the layout block after the glyph table. It is also the number of leading
     * font header bytes copied to the output.
     */
    private static final int POL_HEADER = 12;

    /**
     * Atlas pixels are four bytes; the code treats bytes 0 to 2 as colour and byte 3 as alpha.
     */
    private static final int BYTES_PER_PIXEL = 4;

    /**
     * Upper bound of 1 MiB on both a stored resource and its inflated size, so a corrupt length
     * cannot force a huge allocation.
     */
    private static final int MAX_FONT_BYTES = 1 << 20;

    /**
     * Archive keys of the three fonts; the position in this array also selects the output name in
     * NAMES and the slot in write's result array.
     */
    private static final int[] KEYS = {-1585257671, -1377072493, -1154090002};

    private static final String[] NAMES = {
            "font_menu.fnt", "font_plain.fnt", "font_tiny.fnt"
    };

    /**
     * Characters added when a font lacks them. Each must map through donor to a glyph the font
     * already has, and those not handled specially must decompose under NFD into a letter plus one
     * mark known to accentShape.
     */
    private static final String EXTRA = "¡©¿ÀÁÂÄÇÈÉÊÌÍÎÑÒÓÔÖÙÚÛÜßàáâäçèéêëìíîïñòóôöùúûü";

    private LanguageFonts() {
    }

    /**
     * @param fufs source archive
     * @param fontDirectory directory receiving the rebuilt fonts
     * @throws IOException font archive is malformed or cannot be read or written
     */
    static void write(File fufs, File fontDirectory) throws IOException {
        // One slot per key; a slot still null after the scan means that font was absent, and write
        // aborts before anything is written.
        byte[][] fonts = new byte[KEYS.length][];
        try (RandomAccessFile in = new RandomAccessFile(fufs, "r")) {
            // The magic is read big-endian, while the index fields after the four skipped bytes
            // are little-endian, hence reverseBytes.
            if (in.readInt() != 0x46554653) {
                throw new IOException("FUFS header");
            }
            in.skipBytes(4);
            int entries = Integer.reverseBytes(in.readInt());
            // Each index entry is 12 bytes after a 12-byte header, so the count must fit in the
            // file; a 60-byte file allows at most (60 - 12) / 12 = 4 entries.
            if (entries < 1 || entries > (in.length() - 12) / 12) {
                throw new IOException("FUFS index");
            }
            for (int i = 0; i < entries; i++) {
                int offset = Integer.reverseBytes(in.readInt());
                int key = Integer.reverseBytes(in.readInt());
                int size = Integer.reverseBytes(in.readInt());
                for (int font = 0; font < KEYS.length; font++) {
                    if (key == KEYS[font]) {
                        // An entry is rejected if its key was already seen, if it cannot hold a
                        // block header plus one byte, if it exceeds the cap, or if it starts
                        // inside the header and index or runs past the file end. Long arithmetic
                        // keeps offset plus size from overflowing.
                        if (fonts[font] != null || size < POL_HEADER + 1 || size > MAX_FONT_BYTES
                                || offset < 12L + (long) entries * 12 || offset + (long) size > in.length()) {
                            throw new IOException("FUFS font entry");
                        }
                        byte[] resource = new byte[size];
                        // The resource is read out of line, so the index position is saved and
                        // restored for the next entry.
                        long cursor = in.getFilePointer();
                        in.seek(offset);
                        in.readFully(resource);
                        in.seek(cursor);
                        fonts[font] = extend(unpack(resource));
                    }
                }
            }
        }
        for (byte[] font : fonts) {
            if (font == null) {
                throw new IOException("Missing PFNT resource");
            }
        }
        // Writing starts only after every font was rebuilt, so an error in any of them leaves no
        // font file written.
        Files.createDirectories(fontDirectory.toPath());
        for (int font = 0; font < KEYS.length; font++) {
            Files.write(new File(fontDirectory, NAMES[font]).toPath(), fonts[font]);
        }
    }

    /**
     * Every structure inside the fonts is little-endian, so all buffers over them go through this
     * wrapper.
     */
    private static ByteBuffer little(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Inflates one block: a 12-byte header of magic, inflated size and packed size, then a zlib
     * stream filling the rest. The output must be exactly the declared size; a short stream fails
     * in readFully and any leftover byte fails the end check.
     */
    private static byte[] unpack(byte[] bytes) throws IOException {
        ByteBuffer in = little(bytes);
        int magic = in.getInt();
        int size = in.getInt();
        int packed = in.getInt();
        if (magic != 0x505a4c50 || size < HEADER || size > MAX_FONT_BYTES
                || packed != bytes.length - POL_HEADER) {
            throw new IOException("PFNT compressed block");
        }
        byte[] font;
        try (DataInputStream input = new DataInputStream(new InflaterInputStream(
                new ByteArrayInputStream(bytes, POL_HEADER, packed)))) {
            font = new byte[size];
            input.readFully(font);
            if (input.read() != -1) {
                throw new IOException("PFNT compressed size");
            }
        }
        return font;
    }

    /**
     * Parses an inflated PFNT font and returns a new one with every EXTRA character it lacks.
     * Layout: HEADER bytes, count characters, count four-byte records (x, bearings, width), a
     * 12-byte layout block with flags, atlas width and height at 0, 4 and 6, five more bytes when
     * predictive, then the RGBA atlas by rows.
     */
    private static byte[] extend(byte[] old) throws IOException {
        ByteBuffer in = little(old);
        if (in.getInt(0) != 0x544e4650 || in.getShort(4) != 12) {
            throw new IOException("PFNT header");
        }
        int count = Short.toUnsignedInt(in.getShort(16));
        // End of the character list and glyph records: two bytes per character plus four per
        // record, so 100 glyphs put it at 18 + 600 = 618.
        int glyphs = HEADER + count * 6;
        if (count < 62 || count > 256 || old.length < glyphs + POL_HEADER) {
            throw new IOException("PFNT glyph table");
        }
        int flags = Short.toUnsignedInt(in.getShort(glyphs));
        int oldWidth = Short.toUnsignedInt(in.getShort(glyphs + 4));
        int height = Short.toUnsignedInt(in.getShort(glyphs + 6));
        // Flags 33288 mark an atlas stored as Paeth residuals after five extra bytes whose first
        // four must read 1 and whose last must be 0; flags 8 mark raw pixels; anything else is
        // rejected.
        boolean predictive = flags == 33288;
        int bitmap = glyphs + POL_HEADER + (predictive ? 5 : 0);
        // The atlas must exactly fill the rest of the data, and the height must match byte 9 of
        // the header.
        if ((!predictive && flags != 8) || oldWidth < 1 || oldWidth > 2048
                || height < 10 || height > 48 || height != Byte.toUnsignedInt(old[9])
                || old.length != bitmap + oldWidth * height * BYTES_PER_PIXEL
                || predictive && (in.getInt(glyphs + POL_HEADER) != 1
                || old[bitmap - 1] != 0)) {
            throw new IOException("PFNT bitmap layout");
        }
        TreeMap<Character, Glyph> resident = new TreeMap<>();
        char previous = 0;
        // Characters must be strictly ascending, which also rules out duplicates, and each
        // record's x and width must lie within the old atlas.
        for (int i = 0; i < count; i++) {
            char character = in.getChar(HEADER + i * 2);
            int header = HEADER + count * 2 + i * 4;
            Glyph glyph = new Glyph(Short.toUnsignedInt(in.getShort(header)),
                    Byte.toUnsignedInt(old[header + 3]), old[header + 2]);
            if (character <= previous || glyph.width == 0 || glyph.x + glyph.width > oldWidth) {
                throw new IOException("PFNT glyph record");
            }
            previous = character;
            resident.put(character, glyph);
        }
        // New glyphs take width and bearings from resident only, so an added character never
        // serves as a donor. Each is placed at the current right edge: an atlas 500 wide with a
        // 7-wide donor for À puts À at x 500 and moves the edge to 507.
        TreeMap<Character, Glyph> all = new TreeMap<>(resident);
        int width = oldWidth;
        for (char character : EXTRA.toCharArray()) {
            if (!all.containsKey(character)) {
                Glyph base = resident.get(donor(character));
                if (base == null) {
                    throw new IOException("Missing PFNT base glyph " + character);
                }
                all.put(character, new Glyph(width, base.width, base.bearings));
                width += base.width;
            }
        }
        if (width > 2048) {
            throw new IOException("Expanded PFNT atlas width");
        }
        int oldStride = oldWidth * BYTES_PER_PIXEL;
        int stride = width * BYTES_PER_PIXEL;
        byte[] pixels = new byte[stride * height];
        // Old rows are copied into the wider buffer at the new stride, leaving added columns as
        // transparent zeros. Residuals are added, modulo 256, to a prediction from bytes already
        // decoded here; these match the encoder's neighbours because prediction only looks left
        // and up.
        for (int y = 0; y < height; y++) {
            int row = y * stride;
            for (int x = 0; x < oldStride; x++) {
                pixels[row + x] = (byte) (old[bitmap + y * oldStride + x]
                        + (predictive ? prediction(pixels, stride, row, x) : 0));
            }
        }
        // Drawing follows decoding because drawGlyph copies pixels from donor glyphs in the same
        // buffer.
        for (Map.Entry<Character, Glyph> entry : all.entrySet()) {
            if (!resident.containsKey(entry.getKey())) {
                drawGlyph(entry.getKey(), resident, entry.getValue(), pixels, stride, height);
            }
        }
        // Output size: header, six bytes per glyph, the copied layout block (12 or 17 bytes) and
        // the widened atlas.
        ByteBuffer out = little(new byte[HEADER + all.size() * 6 + bitmap - glyphs
                + pixels.length]);
        // First and last character and the count are rewritten from the sorted map.
        out.put(old, 0, POL_HEADER)
                .putChar(all.firstKey())
                .putChar(all.lastKey())
                .putShort((short) all.size());
        for (char character : all.keySet()) {
            out.putChar(character);
        }
        for (Glyph glyph : all.values()) {
            out.putShort((short) glyph.x)
                    .put(glyph.bearings)
                    .put((byte) glyph.width);
        }
        // The layout block is copied verbatim, then its width field at offset 4 is patched in
        // place with the new atlas width.
        out.put(old, glyphs, bitmap - glyphs);
        out.putShort(HEADER + all.size() * 6 + 4, (short) width);
        // Re-encoding subtracts the same prediction from the final pixels, so a reader adding
        // predictions back row by row recovers them exactly.
        for (int y = 0; y < height; y++) {
            int row = y * stride;
            for (int x = 0; x < stride; x++) {
                out.put((byte) (pixels[row + x]
                        - (predictive ? prediction(pixels, stride, row, x) : 0)));
            }
        }
        return out.array();
    }

    /** Paeth-style predictor over the left, upper and upper-left bytes of the same channel. */
    private static int prediction(byte[] pixels, int stride, int row, int x) {
        int offset = row + x;
        int left = x >= BYTES_PER_PIXEL ? Byte.toUnsignedInt(pixels[offset - BYTES_PER_PIXEL]) : 0;
        int up = row != 0 ? Byte.toUnsignedInt(pixels[offset - stride]) : 0;
        int upLeft = row != 0 && x >= BYTES_PER_PIXEL
                ? Byte.toUnsignedInt(pixels[offset - stride - BYTES_PER_PIXEL]) : 0;
        int leftDistance = Math.abs(up - upLeft);
        int upDistance = Math.abs(left - upLeft);
        int upLeftDistance = Math.abs(left + up - 2 * upLeft);
        return leftDistance <= upDistance && leftDistance <= upLeftDistance ? left
                : (upDistance > upLeftDistance ? upLeft : up);
    }

    /**
     * Picks the resident glyph a new character is built from: four fixed choices, otherwise the
     * first character of the NFD form, such as e for é.
     */
    private static char donor(char character) {
        switch (character) {
            case '¡':
                return '!';
            case '¿':
                return '?';
            case '©':
                return 'O';
            case 'ß':
                return 'B';
            default:
                String decomposed = Normalizer.normalize(
                        String.valueOf(character), Normalizer.Form.NFD);
                return decomposed.charAt(0);
        }
    }

    /**
     * Byte offset of pixel (x, y) in an atlas whose row length in bytes is stride.
     */
    private static int pixel(int stride, int x, int y) {
        return y * stride + x * BYTES_PER_PIXEL;
    }

    /**
     * Copies the colour at source into column x of the target glyph on row y, skipping columns
     * outside the glyph.
     */
    private static void mark(byte[] pixels, int stride, Glyph target, int x, int y, int source) {
        if (x >= 0 && x < target.width) {
            System.arraycopy(pixels, source, pixels, pixel(stride, target.x + x, y), BYTES_PER_PIXEL);
        }
    }

    /**
     * Draws a new glyph into its empty atlas columns from the donor's ink: rows with alpha of at
     * least 32 bound the ink from top to bottom, and the pixel with the highest alpha times colour
     * sum gives the fill colour for drawn shapes.
     */
    private static void drawGlyph(char character, Map<Character, Glyph> resident,
            Glyph target, byte[] pixels, int stride, int height) {
        Glyph donor = resident.get(donor(character));
        int weight = -1, source = -1, top = height, bottom = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < donor.width; x++) {
                int offset = pixel(stride, donor.x + x, y);
                int alpha = Byte.toUnsignedInt(pixels[offset + 3]);
                if (alpha < 32) {
                    continue;
                }
                top = Math.min(top, y);
                bottom = y;
                int score = alpha * (Byte.toUnsignedInt(pixels[offset])
                        + Byte.toUnsignedInt(pixels[offset + 1])
                        + Byte.toUnsignedInt(pixels[offset + 2]));
                if (score > weight) {
                    weight = score;
                    source = offset;
                }
            }
        }
        // A donor with no ink, or ink on one row only, leaves the new glyph blank.
        if (top >= bottom) {
            return;
        }
        // Inverted punctuation is the donor rotated 180 degrees within its ink rows: column x, row
        // y reads column width - 1 - x, row bottom + top - y. The target has the donor's width, so
        // the columns line up.
        if (character == '¡' || character == '¿') {
            for (int y = top; y <= bottom; y++) {
                for (int x = 0; x < donor.width; x++) {
                    System.arraycopy(pixels,
                            pixel(stride, donor.x + donor.width - 1 - x, bottom + top - y),
                            pixels, pixel(stride, target.x + x, y), BYTES_PER_PIXEL);
                }
            }
            return;
        }
        if (character == '©' || character == 'ß') {
            // Fixed bitmaps are stretched to the ink height and the glyph width minus a one-pixel
            // margin per side. For the 7-row © over 14 ink rows, row y reads shape row (y - top) *
            // 7 / 14, so each shape row covers two pixel rows.
            String[] shape = character == '©' ? new String[] {
                    ".#####.", "#.....#", "#.###.#", "#.#...#",
                    "#.###.#", "#.....#", ".#####."
            } : new String[] {
                    "..###..", ".#...#.", ".#..#..", ".#.#...",
                    ".#..##.", ".#....#", ".#....#", ".#.###.", ".#....."
            };
            for (int y = top; y <= bottom; y++) {
                for (int x = 1; x < target.width - 1; x++) {
                    if (shape[(y - top) * shape.length / (bottom - top + 1)]
                            .charAt((x - 1) * shape[0].length()
                                    / (target.width - 2)) == '#') {
                        mark(pixels, stride, target, x, y, source);
                    }
                }
            }
            return;
        }
        // The accent is the combining mark after the letter in NFD; fonts under 20 rows use the
        // smaller shapes.
        char accent = Normalizer.normalize(String.valueOf(character),
                Normalizer.Form.NFD).charAt(1);
        boolean compact = height < 20;
        String[] shape = accentShape(accent, compact);
        boolean below = accent == '\u0327';
        // For i the ink starts with the dot, so top moves below the gap between dot and stem and
        // the dot is dropped.
        if (donor(character) == 'i') {
            top = dotSeparator(donor, pixels, stride, top, bottom);
        }
        // Accents above need shape.length rows plus a gap row, so the body starts no higher than
        // that; the cedilla leaves the body in place.
        int body = below ? top : Math.max(top, shape.length + 1);
        // When the body is pushed down, donor rows from top to limit are squeezed into target rows
        // from body to limit. With top 3 and a three-row shape, body is 4 and limit 8 if bottom
        // allows, so rows 4 to 7 read donor rows 3, 4, 5 and 6, and later rows copy directly.
        int limit = Math.min(bottom, Math.max(top + 5, body + 1));
        for (int y = body; y < height; y++) {
            int sample = body > top && y < limit
                    ? top + (y - body) * (limit - top) / (limit - body) : y;
            System.arraycopy(pixels, pixel(stride, donor.x, sample),
                    pixels, pixel(stride, target.x, y), target.width * BYTES_PER_PIXEL);
        }
        // Accent colours come from a punctuation glyph: the comma for the cedilla, the period for
        // the diaeresis, the apostrophe otherwise.
        Glyph diacritic = resident.get(below ? ',' : accent == '\u0308' ? '.' : '\'');
        int y;
        // A cedilla starts on the row after the lowest ink, moved up if it would pass the last
        // row; other accents end two rows above the body, leaving one blank row.
        if (below) {
            bottom++;
            y = Math.min(bottom, height - shape.length);
        } else {
            y = body - shape.length - 1;
        }
        paintAccent(shape, diacritic, target, pixels, stride, height, y);
    }

    /**
     * Returns the pattern for a combining mark, with # as ink, in a smaller form for compact
     * fonts; any other mark is an error.
     */
    private static String[] accentShape(char accent, boolean compact) {
        switch (accent) {
            case '\u0300':
                return compact ? new String[] {"##.", ".##"}
                        : new String[] {"##..", ".##.", "..##"};
            case '\u0301':
                return compact ? new String[] {".##", "##."}
                        : new String[] {"..##", ".##.", "##.."};
            case '\u0302':
                return compact ? new String[] {".#.", "#.#"}
                        : new String[] {"..##..", ".####.", "##..##"};
            case '\u0303':
                return compact ? new String[] {".#..#", "#..#."}
                        : new String[] {".##..#", "##.###", "...##."};
            case '\u0308':
                return compact ? new String[] {"#.#", "#.#"}
                        : new String[] {"##..##", "##..##"};
            case '\u0327':
                return compact ? new String[] {".##", "##."}
                        : new String[] {".###", "..##", "###."};
            default:
                throw new IllegalStateException(
                        "Unsupported accent U+" + Integer.toHexString(accent));
        }
    }

    /**
     * Finds the faintest row, by summed alpha over the donor's columns, from two rows below top to
     * the middle of the ink, and returns the row after it; ties keep the upper row. If that range
     * is empty the result is top + 3.
     */
    private static int dotSeparator(Glyph donor, byte[] pixels, int stride,
            int top, int bottom) {
        int faintest = top + 2, weight = Integer.MAX_VALUE;
        for (int y = top + 2; y <= top + (bottom - top) / 2; y++) {
            int score = 0;
            for (int x = 0; x < donor.width; x++) {
                score += Byte.toUnsignedInt(pixels[pixel(stride, donor.x + x, y) + 3]);
            }
            if (score < weight) {
                faintest = y;
                weight = score;
            }
        }
        return faintest + 1;
    }

    /**
     * Paints shape centred in the target with its first row at top, taking colours from the
     * punctuation glyph passed as donor. For each of that glyph's rows with alpha of at least 96,
     * dark holds the offset with the highest alpha times colour sum and light the one with the
     * lowest colour sum.
     */
    private static void paintAccent(String[] shape, Glyph donor, Glyph target,
            byte[] pixels, int stride, int height, int top) {
        int first = height, last = -1;
        int[] dark = new int[height], light = new int[height];
        for (int y = 0; y < height; y++) {
            int bestWeight = -1, lightWeight = Integer.MAX_VALUE;
            for (int x = 0; x < donor.width; x++) {
                int offset = pixel(stride, donor.x + x, y);
                int alpha = Byte.toUnsignedInt(pixels[offset + 3]);
                if (alpha < 96) {
                    continue;
                }
                int value = Byte.toUnsignedInt(pixels[offset])
                        + Byte.toUnsignedInt(pixels[offset + 1])
                        + Byte.toUnsignedInt(pixels[offset + 2]);
                int weight = alpha * value;
                if (weight > bestWeight) {
                    bestWeight = weight;
                    dark[y] = offset;
                }
                if (value < lightWeight) {
                    lightWeight = value;
                    light[y] = offset;
                }
            }
            if (bestWeight >= 0) {
                first = Math.min(first, y);
                last = y;
            }
        }
        if (first > last) {
            return;
        }
        int columns = (target.width - shape[0].length()) / 2;
        for (int row = 0; row < shape.length; row++) {
            // Shape rows read evenly spaced rows inside the punctuation ink: first 10, last 14 and
            // three shape rows pick rows 11, 12 and 13. A row with no qualifying pixel keeps
            // offset zero, and the first inked row is used instead.
            int source = first + (row + 1) * (last - first) / (shape.length + 1);
            if (dark[source] == 0) {
                source = first;
            }
            for (int column = 0; column < shape[row].length(); column++) {
                if (shape[row].charAt(column) != '#') {
                    continue;
                }
                // Fonts of 20 rows or more also get the light pixel one step right and down,
                // stamped before the main pixel, which then replaces it only under stampAccent's
                // rule.
                if (height >= 20 && top + row + 1 < height) {
                    stampAccent(pixels, stride, target,
                            columns + column + 1, top + row + 1, light[source]);
                }
                stampAccent(pixels, stride, target, columns + column, top + row,
                        dark[source]);
            }
        }
    }

    /**
     * Writes the source pixel only if its colour sum exceeds that of the pixel already there; a
     * pixel with alpha 32 or less counts as empty and is always replaced, so accents fill blank
     * space without replacing brighter ink.
     */
    private static void stampAccent(byte[] pixels, int stride, Glyph target,
            int x, int y, int source) {
        if (x < 0 || x >= target.width) {
            return;
        }
        int offset = pixel(stride, target.x + x, y);
        int existingAlpha = Byte.toUnsignedInt(pixels[offset + 3]);
        int sourceWeight = Byte.toUnsignedInt(pixels[source])
                + Byte.toUnsignedInt(pixels[source + 1])
                + Byte.toUnsignedInt(pixels[source + 2]);
        int existingWeight = existingAlpha <= 32 ? Integer.MIN_VALUE
                : Byte.toUnsignedInt(pixels[offset])
                        + Byte.toUnsignedInt(pixels[offset + 1])
                        + Byte.toUnsignedInt(pixels[offset + 2]);
        if (sourceWeight > existingWeight) {
            System.arraycopy(pixels, source, pixels, offset, BYTES_PER_PIXEL);
        }
    }

    /**
     * One glyph record: its left column in the atlas, its width in pixels, and a bearings byte
     * copied to the output unchanged.
     */
    private static final class Glyph {
        final int x;

        final int width;

        final byte bearings;

        Glyph(int x, int width, byte bearings) {
            this.x = x;
            this.width = width;
            this.bearings = bearings;
        }
    }
}
