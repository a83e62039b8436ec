/*
 * Engine-facing hooks of ManagerActivity, called by reflection as the native engine calls them,
 * from behind the IPA check, on an activity launched with a surface by StartApp.
 */

package org.norvibex.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.norvibex.manager.HdPackTest.png;
import static org.norvibex.manager.Hooks.call;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * Each test launches ManagerActivity through StartApp and calls its private hooks with Hooks.call.
 * Hooks.call matches a method by name and argument count only, so renaming a hook or changing how
 * many arguments it takes makes these tests fail with NoSuchMethodException.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineHooksTest {
  /**
   * The folder is used only by the wide-width test, for the catalog path and the panel images.
   * JUnit deletes it after each test.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * pollTouch's sentinel values: 0 means nothing is queued, -2 means the activity is paused or has
   * no active surface, and -1 means the activity is finishing.
   */
  @Test public void pollTouchFollowsPauseResumeAndShutdown() throws Exception {
    ActivityController<ManagerActivity> controller =
        StartApp.launch(new Intent().putExtra("activityLifecycle", true));
    ManagerActivity activity = controller.get();
    // The activityLifecycle extra put on the launch intent is what this call answers true to.
    assertEquals(true, call(activity, "beginActivityLifecycle", false));
    assertEquals(0L, call(activity, "pollTouch"));
    controller.pause();
    assertEquals(-2L, call(activity, "pollTouch"));
    controller.resume();
    // Resuming alone does not clear the -2. The engine must call waitForActiveSurface and get true
    // before touches are reported again.
    assertEquals(-2L, call(activity, "pollTouch"));
    assertEquals(true, call(activity, "waitForActiveSurface"));
    assertEquals(0L, call(activity, "pollTouch"));
    // finish comes before pause, so this pause is seen as shutdown (-1) rather than a plain pause
    // (-2).
    activity.finish();
    controller.pause();
    assertEquals(-1L, call(activity, "pollTouch"));
  }

  @Test public void presentationSurfaceIsGoneAfterSurfaceDestroyed() throws Exception {
    ManagerActivity activity = StartApp.launch(new Intent()).get();
    assertNotNull(call(activity, "acquirePresentationSurface"));
    // After one acquire and finish, the generation counter reads 1.
    call(activity, "finishPresentation");
    assertEquals(1, call(activity, "presentationGeneration"));
    SurfaceView drawing = StartApp.drawing(activity);
    // A surface of 320 by 480 leaves the generation at 1. Changing to 480 by 320 raises it to 2.
    StartApp.giveSurface(drawing, 320, 480);
    assertEquals(1, call(activity, "presentationGeneration"));
    StartApp.giveSurface(drawing, 480, 320);
    assertEquals(2, call(activity, "presentationGeneration"));
    // Calling surfaceDestroyed on every registered callback acts like the system tearing the
    // surface down. After that, no presentation surface is handed out.
    for (SurfaceHolder.Callback callback : shadowOf(drawing).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceDestroyed(drawing.getHolder());
    }
    assertNull(call(activity, "acquirePresentationSurface"));
  }

  @Test public void multiplayerStatusShowsItsDialog() throws Exception {
    ManagerActivity activity = StartApp.launch(new Intent()).get();
    call(activity, "showMultiplayerStatus");
    // The looper is idled so any work posted to the main thread has run before the latest dialog
    // is checked.
    ShadowLooper.idleMainLooper();
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test public void mediaFocusIsRequestedAndAbandonedAndAudioIsCaptured() throws Exception {
    ManagerActivity activity = StartApp.launch(new Intent()).get();
    AudioManager audio = activity.getSystemService(AudioManager.class);
    // The shadow records the last focus request and the last abandonment, so true requests focus
    // and false abandons it.
    assertEquals(true, call(activity, "setMediaFocus", true));
    assertNotNull(shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest);
    assertEquals(true, call(activity, "setMediaFocus", false));
    assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());

    byte[] pcm = {1, 2, 3, 4};
    assertEquals(true, call(activity, "captureAudio", pcm, true));
    // The written file holds exactly the four given bytes.
    assertArrayEquals(pcm, Files.readAllBytes(
        new File(activity.getExternalFilesDir(null), "fuse-race-audio.wav").toPath()));
  }

  /**
   * Native graphics mode makes PNG encoding and BitmapFactory decoding produce real pixels.
   */
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Test public void framesAreSavedAsPngFromTheGivenBytes() throws Exception {
    ManagerActivity activity = StartApp.launch(new Intent()).get();
    // 614400 = 320 × 480 × 4, one RGBA buffer of 320 by 480 pixels.
    byte[] frame = new byte[614400];
    // Byte offset of the pixel at x 5 in row 479, the buffer's last row. Its R, G and B are set to
    // 10, 20 and 30.
    int source = (479 * 320 + 5) * 4;
    frame[source] = 10;
    frame[source + 1] = 20;
    frame[source + 2] = 30;
    call(activity, "savePresentedFrame", (Object) frame);
    call(activity, "captureMenu", frame, 5);
    File directory = activity.getExternalFilesDir(null);
    Bitmap first = BitmapFactory.decodeFile(new File(directory, "fuse-first-frame.png").getPath());
    assertEquals(320, first.getWidth());
    // The buffer's last row becomes the image's first, so rows are flipped. 0xff0a141e is opaque
    // with red 10, green 20, blue 30; alpha is 255 even though the buffer's alpha byte is 0.
    assertEquals(0xff0a141e, first.getPixel(5, 0));
    // The pixel below is untouched and comes out opaque black.
    assertEquals(0xff000000, first.getPixel(5, 1));
    Bitmap page = BitmapFactory.decodeFile(new File(directory, "fuse-page-5.png").getPath());
    // The menu page is 480 wide. A first-frame pixel at (x, y) lands at (y, 319 − x), so (5, 0)
    // maps to (0, 314).
    assertEquals(480, page.getWidth());
    assertEquals(0xff0a141e, page.getPixel(0, 314));
  }

  @Test public void graphicsSettingsAreSavedAndAWideChangeRestartsOnce() throws Exception {
    ManagerActivity activity = StartApp.launch(new Intent()).get();
    // The value returned goes from 2 here to 3 on the second call. After both calls, the saved
    // settings have wide and highRefresh set.
    assertEquals(2, call(activity, "changeGraphicsSetting", true, false));
    // Idling runs the work the change posts. After that, the activity's intent carries
    // presentationHz 120.
    ShadowLooper.idleMainLooper();
    assertEquals(120, activity.getIntent().getIntExtra("presentationHz", 0));
    assertEquals(3, call(activity, "changeGraphicsSetting", false, true));
    GameDisplaySettings saved = GameDisplaySettings.read(activity);
    assertTrue(saved.wide && saved.highRefresh);

    // With wide saved, applying the extent adds wideDisplay to the intent, and pollTouch then
    // reports -1, the finishing value.
    call(activity, "applyGraphicsExtent");
    assertTrue(activity.getIntent().getBooleanExtra("wideDisplay", false));
    assertEquals(-1L, call(activity, "pollTouch"));
    // Once the extra is removed, a second apply does not add it back.
    activity.getIntent().removeExtra("wideDisplay");
    call(activity, "applyGraphicsExtent");
    assertFalse(activity.getIntent().hasExtra("wideDisplay"));
  }

  @Test public void armedVolumeUpIsRoutedToTheTunnelCapture() throws Exception {
    ManagerActivity activity = StartApp.launch(new Intent().putExtra("tunnelWitness", 7)).get();
    // The value comes from the tunnelWitness extra on the launch intent.
    assertEquals(7, call(activity, "tunnelWitness"));
    // Volume-up key releases are consumed.
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
    // A key-down with repeat count 1 is also consumed, without reaching the engine.
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
        KeyEvent.KEYCODE_VOLUME_UP, 1)));
    // The engine's native requestTunnelCapture is not in the stand-in library.
    assertThrows(UnsatisfiedLinkError.class, () -> activity.dispatchKeyEvent(
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
  }

  /**
   * These are flag bits above the phase field, which starts at bit 24. MORE (bit 28) marks that
   * another pointer from the same event follows; CANCELLED (bit 29) marks a cancelled touch.
   */
  private static final long MORE = 1L << 28;
  private static final long CANCELLED = 1L << 29;

  /** A touch of pointers 0, 1, ... at the given fractions of the view's width and height. */
  private static boolean touch(SurfaceView drawing, int action, float... fractions) {
    // Fractions come as x, y pairs. An odd trailing value is dropped by the integer division.
    int count = fractions.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = fractions[2 * i] * drawing.getWidth();
      coords[i].y = fractions[2 * i + 1] * drawing.getHeight();
    }
    // Dispatching through the view reaches the activity's touch handling. Event and down times are
    // 0, precision is 1, and the source is the touchscreen.
    return drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords,
        0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
  }

  /** The code's encoding: x in bits 0-9, y from bit 10, phase from bit 24, pointer + 1 from 32. */
  private static long entry(int phase, int pointer, int x, int y) {
    // y << 10 | x is computed as an int, then widened. entry(1, 0, 120, 160) = 2^32 + 2^24 +
    // 163840 + 120 = 4311908472.
    return (long) phase << 24 | (long) (pointer + 1) << 32 | y << 10 | x;
  }

  @Test public void touchesReachPollTouchInOrderScaledToTheBuffer() throws Exception {
    ManagerActivity activity = StartApp.launch(new Intent()).get();
    SurfaceView drawing = StartApp.drawing(activity);
    // Nothing is queued before the engine first polls.
    touch(drawing, MotionEvent.ACTION_DOWN, 0.25f, 0.5f);
    assertEquals(0L, call(activity, "pollTouch"));
    touch(drawing, MotionEvent.ACTION_DOWN, 0.25f, 0.5f);
    touch(drawing, MotionEvent.ACTION_MOVE, 0.5f, 0.25f);
    touch(drawing, MotionEvent.ACTION_UP, 0.5f, 0.25f);
    // Positions scale to a 480 by 320 buffer: 0.25 of the width is 120 and 0.5 of the height is
    // 160. The phase is 1 for down, 2 for move and 0 for up.
    assertEquals(entry(1, 0, 120, 160), call(activity, "pollTouch"));
    assertEquals(entry(2, 0, 240, 80), call(activity, "pollTouch"));
    assertEquals(entry(0, 0, 240, 80), call(activity, "pollTouch"));
    // Once the queue is drained, pollTouch returns 0 again.
    assertEquals(0L, call(activity, "pollTouch"));
  }

  @Test public void movesAreCoalescedSkippedAndFlaggedAsTheCodeSays() throws Exception {
    ManagerActivity activity = StartApp.launch(new Intent()).get();
    SurfaceView drawing = StartApp.drawing(activity);
    // This first poll starts queuing, so the touches that follow are kept.
    call(activity, "pollTouch");
    // A single pointer's moves keep only the newest position.
    touch(drawing, MotionEvent.ACTION_DOWN, 0.25f, 0.5f);
    touch(drawing, MotionEvent.ACTION_MOVE, 0.5f, 0.5f);
    touch(drawing, MotionEvent.ACTION_MOVE, 0.5f, 0.25f);
    // The two moves produce a single entry at the later position, 240, 80.
    assertEquals(entry(1, 0, 120, 160), call(activity, "pollTouch"));
    assertEquals(entry(2, 0, 240, 80), call(activity, "pollTouch"));
    // A second pointer reports only itself; a held pointer that has not moved is skipped.
    touch(drawing, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
        0.5f, 0.25f, 0.25f, 0.25f);
    // Pointer 0 stays at 0.5, 0.25 and pointer 1 moves, so only pointer 1 is reported, at 120,
    // 160.
    touch(drawing, MotionEvent.ACTION_MOVE, 0.5f, 0.25f, 0.25f, 0.5f);
    assertEquals(entry(1, 1, 120, 80), call(activity, "pollTouch"));
    assertEquals(entry(2, 1, 120, 160), call(activity, "pollTouch"));
    // A cancel reports every pointer; all but the last carry MORE_TOUCHES_IN_EVENT.
    touch(drawing, MotionEvent.ACTION_CANCEL, 0.5f, 0.25f, 0.25f, 0.5f);
    // Every pointer in a cancel gets phase 0 with CANCELLED, and MORE is set on all but the last.
    assertEquals(entry(0, 0, 240, 80) | CANCELLED | MORE, call(activity, "pollTouch"));
    assertEquals(entry(0, 1, 120, 160) | CANCELLED, call(activity, "pollTouch"));
  }

  @Test public void landscapeMenuLetterboxesAndReadsEachAccelerometerSampleOnce() throws Exception {
    ActivityController<ManagerActivity> controller =
        StartApp.launch(new Intent(), ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    ManagerActivity activity = controller.get();
    SurfaceView drawing = StartApp.drawing(activity);
    // Idling lets layout run so the view has its size.
    ShadowLooper.idleMainLooper();
    // The landscape drawing view is 3 by 2, the shape of a 480 by 320 buffer.
    assertEquals(drawing.getWidth() * 2 / 3, drawing.getHeight());
    call(activity, "savePresentedFrame", (Object) new byte[614400]);
    assertTrue(new File(activity.getExternalFilesDir(null), "fuse-menu-35.png").isFile());

    float g = SensorManager.GRAVITY_EARTH;
    // Gravity on every axis reads as -32768 on each.
    assertArrayEquals(new int[] {-32768, -32768, -32768}, accelerate(controller, g));
    // A second read without a new sample gives null.
    assertNull(call(activity, "readAcceleration"));
    controller.pause();
    // A paused activity returns null.
    assertNull(call(activity, "readAcceleration"));
  }

  @Test public void modernDisplayTurnsTheAccelerometerWithDisplayTrial() throws Exception {
    ActivityController<ManagerActivity> controller = StartApp.launch(
        new Intent().putExtra("modernDisplay", "normal"), ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    // With modernDisplay set and rotation 270, the first two axes read +32768 instead of -32768,
    // and the third is unchanged.
    shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
    float g = SensorManager.GRAVITY_EARTH;
    assertArrayEquals(new int[] {32768, 32768, -32768}, accelerate(controller, g));
  }

  /** Gives the activity an accelerometer, resumes it so it listens, and reads one sample. */
  private static int[] accelerate(ActivityController<ManagerActivity> controller, float g)
      throws Exception {
    // The sensor is added after launch. Pausing and resuming lets the activity register for it;
    // without that, no listener would receive the event.
    SensorManager sensors = controller.get().getSystemService(SensorManager.class);
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).addSensor(accelerometer);
    controller.pause().resume();
    shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(accelerometer, new float[] {g, g, g}).build());
    // Returns the first sample's three axes as ints.
    return (int[]) call(controller.get(), "readAcceleration");
  }

  /**
   * Native graphics mode is needed so the panel PNGs are really encoded and decoded.
   */
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Test public void wideWidthWritesTheMenuPanelsOrDiscardsThemAll() throws Exception {
    ManagerActivity activity = StartApp.launch(new Intent()).get();
    File work = folder.newFolder();
    // Each key indexes the panel at the same position in names.
    int[] keys = {-531658113, -1363725394, 1451834402, 179981855};
    String[] names = {"MainMenuTop.png", "MainMenuBottom.png", "TextContainer.png",
        "StatsAndCartFrame.png"};
    set(activity, "activeCatalog", new File(work, "catalog"));
    set(activity, "activeVolume", LanguageCatalogTest.fufs(new File(work, "good"), keys,
        png(480, 67), png(480, 51), png(427, 280), png(256, 198)));
    // With a width of 712, panels of width 480, 480, 427 and 256 are written as 712, 712, 700 and
    // 372. They appear in work, the directory holding activeCatalog.
    call(activity, "setLogicalDisplayWidth", 712);
    int[] widths = {712, 712, 700, 372};
    for (int i = 0; i < 4; i++) {
      assertEquals(widths[i], BitmapFactory.decodeFile(new File(work, names[i]).getPath()).getWidth());
    }
    // A panel of the wrong size fails the write, and the panels already written are removed.
    set(activity, "activeVolume", LanguageCatalogTest.fufs(new File(work, "bad"), keys,
        png(480, 67), png(480, 51), png(427, 280), png(255, 198)));
    call(activity, "setLogicalDisplayWidth", 712);
    // No panel is left, including those written before the failure.
    for (String name : names) assertFalse(new File(work, name).exists());
  }

  private static void set(Object target, String name, Object value) throws Exception {
    // getDeclaredField looks only at the runtime class, not its superclasses.
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }
}
