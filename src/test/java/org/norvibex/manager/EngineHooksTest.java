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
import static org.norvibex.manager.Hooks.call;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EngineHooksTest {
  @Test public void pollTouchFollowsPauseResumeAndShutdown() throws Exception {
    ActivityController<ManagerActivity> controller =
        StartApp.launch(new Intent().putExtra("activityLifecycle", true));
    ManagerActivity activity = controller.get();
    assertEquals(true, call(activity, "beginActivityLifecycle", false));
    assertEquals(0L, call(activity, "pollTouch"));
    controller.pause();
    assertEquals(-2L, call(activity, "pollTouch"));
    controller.resume();
    assertEquals(-2L, call(activity, "pollTouch"));
    assertEquals(true, call(activity, "waitForActiveSurface"));
    assertEquals(0L, call(activity, "pollTouch"));
    activity.finish();
    controller.pause();
    assertEquals(-1L, call(activity, "pollTouch"));
  }

  @Test public void presentationSurfaceIsGoneAfterSurfaceDestroyed() throws Exception {
    ManagerActivity activity = StartApp.launch(new Intent()).get();
    assertNotNull(call(activity, "acquirePresentationSurface"));
    call(activity, "finishPresentation");
    assertEquals(1, call(activity, "presentationGeneration"));
    SurfaceView drawing = StartApp.drawing(activity);
    for (SurfaceHolder.Callback callback : shadowOf(drawing).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceDestroyed(drawing.getHolder());
    }
    assertNull(call(activity, "acquirePresentationSurface"));
  }

  @Test public void multiplayerStatusShowsItsDialog() throws Exception {
    ManagerActivity activity = StartApp.launch(new Intent()).get();
    call(activity, "showMultiplayerStatus");
    ShadowLooper.idleMainLooper();
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test public void mediaFocusIsRequestedAndAbandonedAndAudioIsCaptured() throws Exception {
    ManagerActivity activity = StartApp.launch(new Intent()).get();
    AudioManager audio = activity.getSystemService(AudioManager.class);
    assertEquals(true, call(activity, "setMediaFocus", true));
    assertNotNull(shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest);
    assertEquals(true, call(activity, "setMediaFocus", false));
    assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());

    byte[] pcm = {1, 2, 3, 4};
    assertEquals(true, call(activity, "captureAudio", pcm, true));
    assertArrayEquals(pcm, Files.readAllBytes(
        new File(activity.getExternalFilesDir(null), "fuse-race-audio.wav").toPath()));
  }

  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Test public void framesAreSavedAsPngFromTheGivenBytes() throws Exception {
    ManagerActivity activity = StartApp.launch(new Intent()).get();
    byte[] frame = new byte[614400];
    int source = (479 * 320 + 5) * 4;
    frame[source] = 10;
    frame[source + 1] = 20;
    frame[source + 2] = 30;
    call(activity, "savePresentedFrame", (Object) frame);
    call(activity, "captureMenu", frame, 5);
    File directory = activity.getExternalFilesDir(null);
    Bitmap first = BitmapFactory.decodeFile(new File(directory, "fuse-first-frame.png").getPath());
    assertEquals(320, first.getWidth());
    assertEquals(0xff0a141e, first.getPixel(5, 0));
    assertEquals(0xff000000, first.getPixel(5, 1));
    Bitmap page = BitmapFactory.decodeFile(new File(directory, "fuse-page-5.png").getPath());
    assertEquals(480, page.getWidth());
    assertEquals(0xff0a141e, page.getPixel(0, 314));
  }

  @Test public void graphicsSettingsAreSavedAndAWideChangeRestartsOnce() throws Exception {
    ManagerActivity activity = StartApp.launch(new Intent()).get();
    assertEquals(2, call(activity, "changeGraphicsSetting", true, false));
    ShadowLooper.idleMainLooper();
    assertEquals(120, activity.getIntent().getIntExtra("presentationHz", 0));
    assertEquals(3, call(activity, "changeGraphicsSetting", false, true));
    GameDisplaySettings saved = GameDisplaySettings.read(activity);
    assertTrue(saved.wide && saved.highRefresh);

    call(activity, "applyGraphicsExtent");
    assertTrue(activity.getIntent().getBooleanExtra("wideDisplay", false));
    assertEquals(-1L, call(activity, "pollTouch"));
    activity.getIntent().removeExtra("wideDisplay");
    call(activity, "applyGraphicsExtent");
    assertFalse(activity.getIntent().hasExtra("wideDisplay"));
  }

  @Test public void armedVolumeUpIsRoutedToTheTunnelCapture() throws Exception {
    ManagerActivity activity = StartApp.launch(new Intent().putExtra("tunnelWitness", 7)).get();
    assertEquals(7, call(activity, "tunnelWitness"));
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
        KeyEvent.KEYCODE_VOLUME_UP, 1)));
    // The engine's native requestTunnelCapture is not in the stand-in library.
    assertThrows(UnsatisfiedLinkError.class, () -> activity.dispatchKeyEvent(
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
  }
}
