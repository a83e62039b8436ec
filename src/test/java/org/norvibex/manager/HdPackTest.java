/*
 * HD graphics pack: the "hd_enabled" preference, GraphicsPackStore as onCreate joins it, the hd
 * path hooks the engine calls, and the prebuilt ordinal images LanguageGraphics installs.
 */

package org.norvibex.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.norvibex.manager.Hooks.call;

import android.app.Application;
import android.graphics.Bitmap;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode is needed so png() produces real PNG bytes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HdPackTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Builds hd-packs/<sha>/hd-textures/standard.bin with four zero bytes under the app's files
   * directory and returns the pack directory.
   */
  private File pack(String sha) throws Exception {
    File textures = new File(app.getFilesDir(), "hd-packs/" + sha + "/hd-textures");
    textures.mkdirs();
    Files.write(new File(textures, "standard.bin").toPath(), new byte[4]);
    return textures.getParentFile();
  }

  private ManagerActivity launch(boolean hdEnabled) {
    // commit writes the preference before the activity is built, so onCreate reads this value.
    GameDisplaySettings.preferences(app).edit().putBoolean("hd_enabled", hdEnabled).commit();
    return Robolectric.buildActivity(ManagerActivity.class).setup().get();
  }

  /**
   * The order is textures for false, textures for true, sprite, terrain, model texture, HUD and
   * results.
   */
  private static String[] paths(ManagerActivity activity) throws Exception {
    return new String[] {(String) call(activity, "hdTexturePath", false),
        (String) call(activity, "hdTexturePath", true), (String) call(activity, "hdSpritePath"),
        (String) call(activity, "hdTerrainPath"), (String) call(activity, "hdModelTexturePath"),
        (String) call(activity, "hdHudPath"), (String) call(activity, "hdResultsPath")};
  }

  @Test public void installedPackAnswersHdPaths() throws Exception {
    File pack = pack(ManagerActivity.ARCHIVE_SHA);
    // Only standard.bin exists, so only hdTexturePath(false) answers; the other six are null.
    assertArrayEquals(new String[] {
        new File(pack, "hd-textures/standard.bin").getAbsolutePath(),
        null, null, null, null, null, null}, paths(launch(true)));
  }

  @Test public void hdPathsAreNullWithPreferenceOffOrNoPackForThisArchive() throws Exception {
    pack(ManagerActivity.ARCHIVE_SHA);
    assertArrayEquals(new String[7], paths(launch(false)));
    // The directory keeps its contents but no longer carries this archive's digest.
    new File(app.getFilesDir(), "hd-packs/" + ManagerActivity.ARCHIVE_SHA)
        .renameTo(new File(app.getFilesDir(), "hd-packs/other"));
    assertArrayEquals(new String[7], paths(launch(true)));
  }

  /** A blank PNG of the given size. */
  static byte[] png(int width, int height) {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // A new ARGB_8888 bitmap has all pixels zero.
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        .compress(Bitmap.CompressFormat.PNG, 100, output);
    return output.toByteArray();
  }

  private static void png(File file, int width, int height) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), png(width, height));
  }

  @Test public void ordinalsOfTheRightSizeAreInstalled() throws Exception {
    File pack = folder.newFolder("pack");
    File out = folder.newFolder("out");
    // Both images are 30 by 19 under the fr folder.
    png(new File(pack, "hd-ordinals/fr/position_st.png"), 30, 19);
    png(new File(pack, "hd-ordinals/fr/position_nd.png"), 30, 19);
    LanguageGraphics.installHdOrdinals(out, pack, "fr");
    assertArrayEquals(Files.readAllBytes(new File(pack, "hd-ordinals/fr/position_st.png").toPath()),
        Files.readAllBytes(new File(out, "position_st.png").toPath()));
    // Only position_st.png is installed, copied byte for byte, even though position_nd.png has the
    // same size.
    assertEquals(1, out.list().length);
    // The pack has no en folder, so nothing is installed.
    LanguageGraphics.installHdOrdinals(folder.newFolder("en"), pack, "en");
    assertFalse(new File(folder.getRoot(), "en/position_st.png").exists());
  }
}
