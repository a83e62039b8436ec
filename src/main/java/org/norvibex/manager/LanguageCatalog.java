/*
 * Rebuilds the game's LANG string table for a chosen language and writes it into a fresh temporary
 * folder. For non-base languages it also writes companion font, name and graphics resources there.
 * prepare decides whether a rebuild is needed. writeLanguage pulls the LANG entry out of the FUFS
 * archive, decodes the base and target string blocks, merges vetted translations and JSON
 * overrides, and deflates one block that every language slot then shares. release deletes the
 * folder afterwards.
 */
package org.norvibex.manager;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds a replacement LANG resource for the selected language. */
final class LanguageCatalog {
    /**
     * Each language slot in the index is four little-endian ints: data offset, uncompressed
     * length, compressed length, and a fourth value that is copied through unchanged.
     */
    private static final int ENTRY_SIZE = 16;
    private static final int LANG_KEY = 458265655;
    /**
     * Caps the raw resource size, each decompressed block and the re-encoded string table.
     */
    private static final int MAX_TEXT_BYTES = 0xffff;
    /**
     * List order is slot order in the resource. Slot 0 is the base the other slots are compared
     * against.
     */
    private static final List<String> LANGUAGES =
            Arrays.asList("en", "fr", "it", "de", "es");
    /**
     * Matches printf-style specifiers such as "%d", "%1$s" or "%%". Translations must keep the
     * same specifiers in the same order.
     */
    private static final Pattern FORMAT =
            Pattern.compile("%[0-9$+# .-]*[A-Za-z%]");

    private LanguageCatalog() {}

    /** Returns null when the original resource should be used unchanged. */
    static File prepare(File fufs, File tempRoot, File repositoryRoot, AssetManager assets,
            String language, boolean alwaysCreate) throws IOException {
        int index = LANGUAGES.indexOf(language);
        File repositoryLocale = index < 0 || repositoryRoot == null ? null :
                new File(repositoryRoot, "locales/" + language + ".json");
        // The base language is customised only by a repository catalog. An unknown code (index -1)
        // never gets a repository path, so it is never customised.
        boolean customised = index > 0
                || (repositoryLocale != null && repositoryLocale.isFile());
        if (!alwaysCreate && !customised) return null;
        File folder = Files.createTempDirectory(tempRoot.toPath(), "language-").toFile();
        File output = new File(folder, "lang.bin");
        try {
            // With alwaysCreate and no customisation, nothing is written, and the returned path
            // names a file that does not exist yet.
            if (customised) writeLanguage(fufs, folder, output, assets, language, index, repositoryLocale);
        } catch (IOException error) {
            // On failure the temporary folder is removed before rethrowing, so callers get either
            // a usable path or an exception.
            release(output);
            throw error;
        }
        return output;
    }

    private static void writeLanguage(File fufs, File folder, File output, AssetManager assets,
            String language, int index, File repositoryLocale) throws IOException {
        ByteBuffer source = ByteBuffer.wrap(readLanguageResource(fufs)).order(ByteOrder.LITTLE_ENDIAN);
        // The second header int must equal the number of supported languages, because the rebuilt
        // index writes exactly that many slots.
        if (source.getInt() != 0x474E414C || source.getInt() != LANGUAGES.size())
            throw new IOException("LANG header");
        int count = source.getInt(), identifier = source.getInt(), headerLength = source.getInt();
        // The table must hold 193 strings, and the metadata must leave room for the whole slot
        // index after it.
        if (count != 193 || identifier != 1 || headerLength < 1
                || headerLength > source.remaining() - LANGUAGES.size() * ENTRY_SIZE)
            throw new IOException("LANG layout");
        byte[] metadata = new byte[headerLength];
        source.get(metadata);
        int indexStart = source.position();
        String[] original = block(source, indexStart, count);
        String[] translated = block(source, indexStart + index * ENTRY_SIZE, count);
        String[] selected = original.clone();
        // The last string is never replaced. A translation is used only if it is non-empty, is not
        // "-", differs from the base beyond letter case, and keeps the base's format specifiers.
        for (int key = 0; key < count - 1; ++key)
            if (!translated[key].isEmpty() && !translated[key].equals("-")
                    && !translated[key].equalsIgnoreCase(original[key])
                    && tokens(translated[key]).equals(tokens(original[key])))
                selected[key] = translated[key];
        // Missing bundled catalogs are normal and only logged. An invalid catalog is skipped
        // whole, because selected is reassigned only on success.
        if (index != 0) {
            try (InputStream input = assets.open("locales/" + language + ".json")) {
                selected = applyOverrides(selected, original, readBounded(input));
            } catch (FileNotFoundException ignored) {
                Log.i("NK2Manager", "No bundled locale catalog for " + language);
            } catch (IOException | JSONException error) {
                Log.w("NK2Manager", "Ignoring invalid bundled locale catalog " + language, error);
            }
        }
        // The repository catalog is applied last, so its texts override both the resource
        // translations and the bundled catalog.
        if (repositoryLocale != null && repositoryLocale.isFile()) {
            try (InputStream input = Files.newInputStream(repositoryLocale.toPath())) {
                selected = applyOverrides(selected, original, readBounded(input));
            } catch (IOException | JSONException error) {
                Log.w("NK2Manager", "Ignoring invalid locale catalog " + language, error);
            }
        }

        byte[] strings = encode(selected);
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
            deflater.write(strings);
        }
        // The data starts after the 20-byte fixed header, the metadata and the slot index.
        // Example: headerLength 4 gives indexStart 24 and dataOffset 24 + 5*16 = 104.
        int dataOffset = LANGUAGES.size() * ENTRY_SIZE + indexStart;
        ByteBuffer result = ByteBuffer.allocate(dataOffset + compressed.size())
                .order(ByteOrder.LITTLE_ENDIAN);
        result.putInt(0x474E414C).putInt(LANGUAGES.size()).putInt(count).putInt(identifier)
                .putInt(headerLength).put(metadata);
        // Every slot points at the same compressed block, so any language the game picks reads the
        // selected strings.
        for (int entry = 0; entry < LANGUAGES.size(); ++entry)
            result.putInt(dataOffset).putInt(strings.length).putInt(compressed.size())
                    .putInt(source.getInt(indexStart + entry * ENTRY_SIZE + 12));
        result.put(compressed.toByteArray());
        Files.write(output.toPath(), result.array());
        if (index != 0) {
            LanguageFonts.write(fufs, folder);
            LanguageNames.write(fufs, folder, language);
            // A graphics failure is not fatal. Partial graphics output is discarded so the game
            // keeps its own help and HUD images.
            try { LanguageGraphics.write(fufs, folder, language); }
            catch (IOException | IllegalArgumentException error) {
                LanguageGraphics.discard(folder);
                Log.w("NK2Manager", "Using original help and HUD graphics for " + language, error);
            }
        }
    }

    static void release(File output) {
        if (output == null) return;
        File folder = output.getParentFile();
        File[] files = folder.listFiles();
        // Only files directly in the folder are deleted. Delete results are not checked.
        if (files != null) for (File file : files) file.delete();
        folder.delete();
    }

    private static byte[] readLanguageResource(File fufs) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(fufs, "r")) {
            if (file.readInt() != 0x46554653) throw new IOException("FUFS header");
            file.skipBytes(4);
            // The magic is read big-endian, but the count and every index field are little-endian,
            // hence reverseBytes.
            int count = Integer.reverseBytes(file.readInt());
            // Each index record is 12 bytes after a 12-byte header, which bounds count before any
            // records are read.
            if (count < 1 || count > (file.length() - 12) / 12) throw new IOException("FUFS index");
            for (int index = 0; index < count; ++index) {
                int offset = Integer.reverseBytes(file.readInt());
                int key = Integer.reverseBytes(file.readInt());
                int length = Integer.reverseBytes(file.readInt());
                // The first record whose key matches is used, and any later duplicates are never
                // read.
                if (key != LANG_KEY) continue;
                if (offset < 0 || length < 20 || length > MAX_TEXT_BYTES
                        || (long) offset + length > file.length())
                    throw new IOException("LANG entry bounds");
                byte[] value = new byte[length];
                file.seek(offset);
                file.readFully(value);
                return value;
            }
        }
        throw new IOException("LANG resource missing");
    }

    private static String[] block(ByteBuffer source, int entry, int count) throws IOException {
        int offset = source.getInt(entry), uncompressed = source.getInt(entry + 4);
        int compressed = source.getInt(entry + 8);
        // Each string needs at least its NUL terminator, so fewer bytes than strings cannot be
        // valid.
        if (offset < 0 || uncompressed < count || uncompressed > MAX_TEXT_BYTES
                || compressed < 1 || (long) offset + compressed > source.limit())
            throw new IOException("LANG compressed block bounds");
        byte[] buffer = new byte[uncompressed];
        try (InflaterInputStream input = new InflaterInputStream(
                new ByteArrayInputStream(source.array(), offset, compressed))) {
            for (int readBytes = 0, read; readBytes < uncompressed; readBytes += read) {
                read = input.read(buffer, readBytes, uncompressed - readBytes);
                if (read < 0) throw new IOException("LANG truncated block");
            }
            // Extra inflated data past the declared length is an error rather than being silently
            // dropped.
            if (input.read() != -1) throw new IOException("LANG block exceeds declared length");
        }
        // The -1 limit keeps trailing empty parts. Example: count 2 and "a\0b\0" split into ["a",
        // "b", ""], the required count+1 parts ending empty.
        String[] parts = new String(buffer, StandardCharsets.UTF_8).split("\0", -1);
        if (parts.length != count + 1 || !parts[count].isEmpty())
            throw new IOException("LANG string count");
        return Arrays.copyOf(parts, count);
    }

    private static List<String> tokens(String value) {
        List<String> result = new ArrayList<>();
        Matcher matcher = FORMAT.matcher(value);
        while (matcher.find()) result.add(matcher.group());
        return result;
    }

    private static byte[] readBounded(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = input.read(buffer)) != -1; ) {
            // Rejects input as soon as it would pass 262140 bytes, before buffering the excess.
            if (output.size() + read > 262140) throw new IOException("Locale file too large");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static String[] applyOverrides(String[] selected, String[] original, byte[] encoded)
            throws IOException, JSONException {
        JSONObject translations = new JSONObject(new String(encoded, StandardCharsets.UTF_8));
        selected = selected.clone();
        Iterator<String> keys = translations.keys();
        while (keys.hasNext()) {
            String rawKey = keys.next();
            // Keys must be plain decimals of up to three digits with no leading zeros, so "07" or
            // "-1" are rejected.
            if (!rawKey.matches("0|[1-9][0-9]{0,2}")) throw new IOException("Invalid locale key " + rawKey);
            int key = Integer.parseInt(rawKey);
            Object value = translations.get(rawKey);
            if (key >= selected.length - 1 || !(value instanceof String))
                throw new IOException("Invalid locale entry " + rawKey);
            String text = (String) value;
            // Any bad entry throws, and the caller then drops the whole catalog rather than
            // keeping part of it.
            if (text.isEmpty() || text.indexOf(0) >= 0 || !tokens(text).equals(tokens(original[key])))
                throw new IOException("Invalid locale text for " + rawKey);
            selected[key] = text;
        }
        // Encoding here checks the size limit, so an oversized catalog is rejected before the
        // caller adopts it.
        encode(selected);
        return selected;
    }

    private static byte[] encode(String[] values) throws IOException {
        // Each string ends with a NUL terminator, matching the layout that block splits.
        byte[] result = (String.join("\0", values) + "\0").getBytes(StandardCharsets.UTF_8);
        if (result.length > MAX_TEXT_BYTES) throw new IOException("Locale exceeds 16-bit string offsets");
        return result;
    }
}
