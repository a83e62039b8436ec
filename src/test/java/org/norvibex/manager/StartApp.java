/*
 * Starts the app as a user does, with Robolectric as the Android host: launches ManagerActivity,
 * gives its SurfaceView a surface, taps "Sélectionner l’IPA locale 1.0.5", answers the document
 * picker with the file named by -Dipa and prints the status once the import has finished.
 * Not part of the test suite: mvn test -Dtest=StartApp -Dipa=/path/to/file.ipa
 */
package org.norvibex.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
  static ActivityController<ManagerActivity> launch(Intent intent) throws Exception {
    return launch(intent, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  /**
   * Launches the activity with the orientation a host requests and hands its SurfaceView a
   * surface of the fixed size the code sets: 480x320 when the app runs its landscape menu, else
   * 320x480.
   */
  static ActivityController<ManagerActivity> launch(Intent intent, int orientation)
      throws Exception {
    ActivityController<ManagerActivity> controller =
        Robolectric.buildActivity(ManagerActivity.class, intent);
    controller.get().setRequestedOrientation(orientation);
    controller.setup();
    boolean landscape = (boolean) Hooks.call(controller.get(), "landscapeMenu");
    giveSurface(drawing(controller.get()), landscape ? 480 : 320, landscape ? 320 : 480);
    return controller;
  }

  /** Creates or resizes the surface, as a window does, through the holder's callbacks. */
  static void giveSurface(SurfaceView drawing, int width, int height) {
    // Robolectric's holder has no surface; the host hands a valid one, as a window would.
    SurfaceHolder fake = drawing.getHolder();
    Surface surface = new Surface(new SurfaceTexture(0));
    SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
        new Class<?>[] {SurfaceHolder.class}, (proxy, method, arguments) ->
            method.getName().equals("getSurface") ? surface : method.invoke(fake, arguments));
    for (SurfaceHolder.Callback callback : shadowOf(drawing).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(holder);
      callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
    }
  }

  static ViewGroup layout(Activity activity) {
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static TextView status(Activity activity) {
    return (TextView) layout(activity).getChildAt(0);
  }

  static Button button(Activity activity) {
    return (Button) layout(activity).getChildAt(1);
  }

  /** The SurfaceView inside the stage FrameLayout, the layout's third child. */
  static SurfaceView drawing(Activity activity) {
    return (SurfaceView) ((ViewGroup) layout(activity).getChildAt(2)).getChildAt(0);
  }

  /**
   * Taps the button and answers the picker's request 1 with a content Uri for the file, served
   * through the app's ContentResolver; then waits until the worker re-enables the button.
   */
  static String pick(ManagerActivity activity, File ipa) throws InterruptedException {
    button(activity).performClick();
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F"
        + Uri.encode(ipa.getName()));
    shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
      try {
        return new FileInputStream(ipa);
      } catch (FileNotFoundException exception) {
        throw new UncheckedIOException(exception);
      }
    });
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    return awaitStatus(activity);
  }

  /** Runs the main looper until the worker has posted its result and enabled the button again. */
  static String awaitStatus(ManagerActivity activity) throws InterruptedException {
    for (int i = 0; i < 600 && !button(activity).isEnabled(); i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    return status(activity).getText().toString();
  }

  @Test public void start() throws Exception {
    String ipa = System.getProperty("ipa", "");
    ManagerActivity activity = launch(new Intent()).get();
    System.out.println(ipa.isEmpty()
        ? status(activity).getText().toString()
        : pick(activity, new File(ipa).getAbsoluteFile()));
  }
}
