/*
 * Language catalog: LanguageCatalog.prepare as the worker calls it, on a small FUFS archive made
 * here in the layout the catalog, font and name writers read.
 */

package org.norvibex.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test builds a FUFS archive whose resources are found by the key constants.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageCatalogTest {
  /**
   * Resource keys used as they stand. The same font bytes are stored under all three FONT_KEYS.
   */
  private static final int LANG_KEY = 458265655;
  private static final int DATABASE_KEY = 728063603;
  private static final int[] FONT_KEYS = {-1585257671, -1377072493, -1154090002};

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

  private static ByteBuffer little(int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }

  /**
   * zlib deflate; rebuilt() reads the same format back with InflaterInputStream.
   */
  private static byte[] deflate(byte[] data) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try (DeflaterOutputStream deflater = new DeflaterOutputStream(output)) {
      deflater.write(data);
    }
    return output.toByteArray();
  }

  /** A compressed block: magic "PLZP", inflated size, packed size, then zlib data. */
  private static byte[] packed(byte[] data) throws Exception {
    byte[] zlib = deflate(data);
    // 12-byte header: magic, inflated size, then packed size, all little-endian, followed by the
    // zlib bytes.
    return little(12 + zlib.length).putInt(0x505a4c50).putInt(data.length).putInt(zlib.length)
        .put(zlib).array();
  }

  /** LANG with 193 strings in each of its 5 slots: slot 0 the base, slot 1 French. */
  private static byte[] lang(String[] base, String[] french) throws Exception {
    // Slot 1 gets the French strings; the other four slots get the base strings.
    byte[][] blocks = new byte[5][];
    int[] sizes = new int[5];
    for (int slot = 0; slot < 5; slot++) {
      // Strings are joined with NUL and end with a NUL, so 193 strings give 193 terminators.
      byte[] strings = (String.join("\0", slot == 1 ? french : base) + "\0")
          .getBytes(StandardCharsets.UTF_8);
      sizes[slot] = strings.length;
      blocks[slot] = deflate(strings);
    }
    // Blocks start after a 24-byte header of six ints and five 16-byte entries: 24 + 80 = 104.
    int offset = 24 + 5 * 16;
    ByteBuffer lang = little(offset + Arrays.stream(blocks).mapToInt(b -> b.length).sum())
        .putInt(0x474E414C).putInt(5).putInt(193).putInt(1).putInt(4).putInt(7);
    for (int slot = 0; slot < 5; slot++) {
      // Each entry holds the block offset, inflated size, packed size and slot number. The offset
      // advances by each packed length.
      lang.putInt(offset).putInt(sizes[slot]).putInt(blocks[slot].length).putInt(slot);
      offset += blocks[slot].length;
    }
    for (byte[] block : blocks) lang.put(block);
    return lang.array();
  }

  /** A PFNT font with 66 blank glyphs, 6 pixels wide, the donors of every added letter. */
  private static byte[] font() throws Exception {
    String characters = "!0123456789?ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    int count = characters.length(), width = count * 6, height = 16;
    ByteBuffer font = little(18 + count * 6 + 12 + width * height * 4)
        .putInt(0x544e4650).putShort((short) 12).putShort((short) 0).put((byte) 0)
        .put((byte) height).put(new byte[2]).putChar(characters.charAt(0))
        .putChar(characters.charAt(count - 1)).putShort((short) count);
    for (char character : characters.toCharArray()) font.putChar(character);
    // Each glyph has an x of i × 6, a zero byte and a width of 6, so the strip is six pixels per
    // glyph.
    for (int i = 0; i < count; i++) font.putShort((short) (i * 6)).put((byte) 0).put((byte) 6);
    // After these shorts, the rest of the buffer, including the width × height × 4 pixel area,
    // stays zero.
    font.putShort((short) 8).putShort((short) 0).putShort((short) width).putShort((short) height);
    return packed(font.array());
  }

  private static byte[] database() throws Exception {
    StringBuilder xml = new StringBuilder("<database>");
    for (int i = 1; i <= 12; i++) {
      // Four cups and twelve missions, each definition with CRLF before its name element. rebuild
      // must keep or rewrite the name value inside that layout.
      if (i <= 4) xml.append("<cup-definition id=\"Cup" + i + "\" >\r\n  <name value=\"Cup " + i + "\" />");
      xml.append("<mission-definition id=\"Mission" + i + "\" >\r\n  <name value=\"Mission " + i + "\" />");
    }
    return packed(xml.append("</database>").toString().getBytes(StandardCharsets.UTF_8));
  }

  /** FUFS: magic, 4 skipped bytes, LE count, then 12-byte records (offset, key, length). */
  static File fufs(File file, int[] keys, byte[]... values) throws Exception {
    // Data begins after the 12-byte header and one 12-byte record per key.
    int offset = 12 + keys.length * 12;
    ByteBuffer index = little(offset + Arrays.stream(values).mapToInt(v -> v.length).sum());
    // The magic is written big-endian and everything after it little-endian.
    index.order(ByteOrder.BIG_ENDIAN).putInt(0x46554653).putInt(0)
        .order(ByteOrder.LITTLE_ENDIAN).putInt(keys.length);
    for (int i = 0; i < keys.length; i++) {
      // Records and values pair by index, and each value's offset is the sum of the lengths before
      // it.
      index.putInt(offset).putInt(keys[i]).putInt(values[i].length);
      offset += values[i].length;
    }
    for (byte[] value : values) index.put(value);
    Files.write(file.toPath(), index.array());
    return file;
  }

  private static String[] strings(String prefix) {
    String[] strings = new String[193];
    for (int i = 0; i < 193; i++) strings[i] = prefix + i;
    return strings;
  }

  /** The strings of slot 0 of a rebuilt LANG; every slot points at the same block. */
  private static String[] rebuilt(File lang) throws Exception {
    ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(lang.toPath()))
        .order(ByteOrder.LITTLE_ENDIAN);
    // Byte 24 is slot 0's offset and byte 32 its packed size.
    int offset = buffer.getInt(24);
    // Slot 4's entry starts at 24 + 64, and its offset must equal slot 0's.
    assertEquals(offset, buffer.getInt(24 + 4 * 16));
    byte[] block = Arrays.copyOfRange(buffer.array(), offset, offset + buffer.getInt(32));
    String text = new String(new InflaterInputStream(new java.io.ByteArrayInputStream(block))
        .readAllBytes(), StandardCharsets.UTF_8);
    // The trailing NUL is removed and split keeps empty strings, so 193 strings give 193 elements.
    return text.substring(0, text.length() - 1).split("\0", -1);
  }

  private File locales(String json) throws Exception {
    File external = folder.newFolder();
    new File(external, "locales").mkdir();
    // The directory holds only locales/fr.json, the per-language override file.
    Files.write(new File(external, "locales/fr.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    return external;
  }

  private File archive(String[] base, String[] french) throws Exception {
    byte[] font = font();
    return fufs(folder.newFile(), new int[] {FONT_KEYS[0], LANG_KEY, FONT_KEYS[1], FONT_KEYS[2], DATABASE_KEY},
        font, lang(base, french), font, font, database());
  }

  /**
   * Index 1 keeps the base "Tour %d" over French "Tours"; "S2" and "-" become the base "s2" and
   * "s3". Index 4 takes the override "Quatre", and the last index, 192, takes the base "s192".
   */
  @Test public void frenchIsRebuiltWithTranslationRulesOverridesFontsAndNames() throws Exception {
    String[] base = strings("s");
    String[] french = strings("f");
    base[1] = "Tour %d";
    french[1] = "Tours";
    french[2] = "S2";
    french[3] = "-";
    File cache = folder.newFolder();
    File lang = LanguageCatalog.prepare(archive(base, french), cache,
        locales("{\"4\": \"Quatre\"}"), assets, "fr", false);

    String[] expected = french.clone();
    expected[1] = "Tour %d";
    expected[2] = "s2";
    expected[3] = "s3";
    expected[4] = "Quatre";
    expected[192] = "s192";
    assertArrayEquals(expected, rebuilt(lang));
    File work = lang.getParentFile();
    String names = new String(Files.readAllBytes(new File(work, "database.xml").toPath()),
        StandardCharsets.UTF_8);
    // The fourth cup's name is rewritten to "Coupe 4", while the mission names remain as written.
    assertTrue(names.contains("<name value=\"Coupe 4\" />"));
    assertTrue(names.contains("<name value=\"Mission 12\" />"));
    byte[] menu = Files.readAllBytes(new File(work, "font_menu.fnt").toPath());
    // Bytes 16 to 17 hold the glyph count. The rebuilt menu font's count is 66 + 44 = 110.
    assertEquals(66 + 44, ByteBuffer.wrap(menu).order(ByteOrder.LITTLE_ENDIAN).getShort(16));
    assertTrue(new File(work, "font_tiny.fnt").isFile());
    // No ordinal image is written in this run.
    assertFalse(new File(work, "position_st.png").exists());

    // release removes the whole work directory, not just the LANG file.
    LanguageCatalog.release(lang);
    assertFalse(work.exists());
  }

  @Test public void malformedOverrideIsDroppedWhole() throws Exception {
    // Four overrides: a zero-padded key, key 192, "%s" at index 1 where the base has "%d", and
    // truncated JSON. Each is dropped entirely, so index 4 keeps "f4" instead of "Quatre".
    for (String json : new String[] {"{\"4\": \"Quatre\", \"07\": \"x\"}", "{\"4\": \"Quatre\", \"192\": \"x\"}",
        "{\"4\": \"Quatre\", \"1\": \"%s\"}", "{\"4\": "}) {
      String[] base = strings("s");
      base[1] = "Tour %d";
      File lang = LanguageCatalog.prepare(archive(base, strings("f")), folder.newFolder(),
          locales(json), assets, "fr", false);
      assertEquals("f4", rebuilt(lang)[4]);
    }
  }

  @Test public void baseLanguageNeedsNoRebuildUnlessCustomised() throws Exception {
    File archive = archive(strings("s"), strings("f"));
    File cache = folder.newFolder();
    // The base language with no override needs no rebuild and returns null, and so does an unknown
    // language.
    assertNull(LanguageCatalog.prepare(archive, cache, folder.newFolder(), assets, "en", false));
    assertNull(LanguageCatalog.prepare(archive, cache, null, assets, "xx", false));
    // With the final flag true, a path is still returned and its directory exists, but no LANG
    // file is written.
    File lang = LanguageCatalog.prepare(archive, cache, null, assets, "en", true);
    assertFalse(lang.exists());
    assertTrue(lang.getParentFile().isDirectory());
    File custom = locales("{\"4\": \"Four\"}");
    new File(custom, "locales/fr.json").renameTo(new File(custom, "locales/en.json"));
    // An en.json override forces a rebuild for the base language: index 4 becomes "Four" and index
    // 5 keeps "s5".
    String[] strings = rebuilt(LanguageCatalog.prepare(archive, cache, custom, assets, "en", false));
    assertEquals("Four", strings[4]);
    assertEquals("s5", strings[5]);
  }

  @Test public void archiveWithoutLangFailsAndLeavesNothing() throws Exception {
    File cache = folder.newFolder();
    File archive = fufs(folder.newFile(), new int[] {DATABASE_KEY}, database());
    // With no LANG resource, prepare throws this message and leaves the cache directory empty.
    Exception failure = assertThrows(java.io.IOException.class,
        () -> LanguageCatalog.prepare(archive, cache, null, assets, "fr", false));
    assertEquals("LANG resource missing", failure.getMessage());
    assertArrayEquals(new String[0], cache.list());
  }
}
