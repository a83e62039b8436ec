/*
 * Imports two hash-checked members from a user-picked zip into app storage, then runs a native
 * engine on a single worker thread that draws into a SurfaceView. UI-thread callbacks for the
 * surface, lifecycle, touch and accelerometer write shared fields under the activity's monitor.
 * Private accessors with no caller in this class turn those fields and the intent extras into
 * plain values, such as pollTouch, acquirePresentationSurface, readAcceleration and
 * waitForActiveSurface. onCreate builds the views and may call execute, which records a pending
 * archive. startWhenReady launches the worker only once that archive and a valid surface both
 * exist, and the worker's result then comes back to the UI as a status message.
 */
package org.norvibex.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ManagerActivity extends Activity implements SensorEventListener {
  /**
   * Exact byte length the data.vfs member must have; verifyAndCopy fails as soon as its running
   * total passes this, and again at the end if the stream was shorter.
   */
  private static final long ARCHIVE_SIZE = 73014111L;
  /**
   * Lowercase hex SHA-256 the CBNK2 member must match, compared as text against the output of
   * hex().
   */
  private static final String IMAGE_SHA =
      "5eac69d05057c199932bfab9080b021a986cdba81f7c0b280548c81f3bb147a4";
  /**
   * Also handed to GraphicsPackStore in onCreate, and is the digest verifyAndCopy requires for
   * data.vfs.
   */
  static final String ARCHIVE_SHA =
      "1cd15af34162a65b5f8635a02a11360e9cc5427a84424af36cbcc1539b20c47b";
  /**
   * Exact byte length the CBNK2 member must have, with the same early and final checks as
   * ARCHIVE_SIZE.
   */
  private static final int IMAGE_SIZE = 4037840;

  /**
   * Set by surfaceChanged and nulled by surfaceDestroyed, always under the activity monitor, whose
   * waiters are woken with notifyAll after each change.
   */
  private Surface surface;
  private SurfaceView drawing;
  private FrameLayout stage;
  private Button select;
  private TextView status;
  private Uri pendingSource;
  /**
   * True between acquirePresentationSurface and finishPresentation; surfaceDestroyed blocks on it
   * so the surface is not torn down while a frame is being drawn.
   */
  private boolean presenting;
  private boolean foreground;
  /**
   * Set when lifecycle handling is on and the activity pauses or loses its surface; pollTouch
   * reports -2 while it is set, and only waitForActiveSurface clears it.
   */
  private boolean suspendPending;
  private boolean lifecycleEnabled;
  /**
   * Bumped when a surface first appears or its size changes, so a reader of presentationGeneration
   * can tell that the buffer it drew into was replaced.
   */
  private int surfaceGeneration;
  /**
   * Once set by a finishing pause, a display restart or onDestroy, the wait loops return and
   * pollTouch yields -1; nothing in this class clears it again.
   */
  private boolean shuttingDown;
  /**
   * Makes the worker's -266 branch recreate the activity instead of just ending quietly.
   */
  private boolean restartForDisplay;
  /**
   * Read by dispatchKeyEvent outside the monitor, so volatile keeps a write made on another thread
   * visible there.
   */
  private volatile boolean tunnelCaptureArmed;
  private int surfaceWidth;
  private int surfaceHeight;
  private File activeVolume;
  private File activeCatalog;
  /**
   * One thread with a requested 8 MiB stack; import, verification and every native run are
   * serialized on it.
   */
  private final ExecutorService worker =
      Executors.newSingleThreadExecutor(
          task -> new Thread(null, task, "NorviBex-Fuse", 8 * 1024 * 1024));
  /**
   * Flag on an encoded touch saying another entry from the same MotionEvent follows it in the
   * queue.
   */
  private static final long MORE_TOUCHES_IN_EVENT = 1L << 28;
  /**
   * Flag on an encoded touch that came from ACTION_CANCEL rather than a normal lift.
   */
  private static final long CANCELLED_TOUCH = 1L << 29;
  /**
   * Queue entry holding the encoded touch, its MotionEvent time and the uptime when it was queued,
   * which is zero unless touchLatency logging is on.
   */
  private static final class Touch {
    final long event;
    final long eventTime;
    final long enqueued;

    Touch(long event, long eventTime, long enqueued) {
      this.event = event;
      this.eventTime = eventTime;
      this.enqueued = enqueued;
    }
  }
  /**
   * FIFO filled by touch() on the UI thread and drained by pollTouch; guarded by the monitor and
   * cleared on pause and restart.
   */
  private final ArrayDeque<Touch> touches = new ArrayDeque<>();
  /**
   * Last raw coordinates per pointer id, used to drop unchanged pointers from multi-pointer moves;
   * 32 slots match the 32 bits of trackedPointers.
   */
  private final float[] lastTouchX = new float[32];
  private final float[] lastTouchY = new float[32];
  /**
   * Stays false until the first pollTouch after a resume, so touch() queues nothing while no
   * consumer is polling.
   */
  private boolean accepting;
  /**
   * Bitmask, by pointer id, of pointers currently held down.
   */
  private int trackedPointers;
  private SensorManager sensors;
  /**
   * Latest accelerometer reading as fixed point with 1 g scaled to 32768, written by
   * onSensorChanged.
   */
  private final int[] acceleration = new int[3];
  private boolean freshAcceleration;
  private boolean touchLatency;
  /**
   * True when the modernDisplay extra is normal, reverse or sensor; the surface then follows the
   * layout size, and touches are mapped through DisplayTrial instead of a fixed 480x320 buffer.
   */
  private boolean modernDisplay;
  private boolean wideDisplay;
  /**
   * Set when a saved wide toggle differs from the running layout; applyGraphicsExtent turns it
   * into a restart.
   */
  private boolean pendingWideDisplay;
  private DisplayManager displayManager;
  /**
   * Requested refresh rate; only 60 or 120 lead to a mode search, and selectedHz stays 0 unless a
   * matching mode was found.
   */
  private int requestedHz;
  private int selectedHz;
  /**
   * Starts at -1 so the first modern-display reading always logs its rotation.
   */
  private int lastSensorRotation = -1;
  /**
   * Logical width the engine lays out against; 480 until setLogicalDisplayWidth raises it.
   */
  private int logicalDisplayWidth = 480;
  /**
   * Cutout safe insets converted to logical pixels, recomputed by logSurfaceBounds.
   */
  private int hudCutoutLeft;
  private int hudCutoutRight;
  /**
   * Set in onCreate only when the hd_enabled preference is on; while it is null every hd path
   * accessor returns null.
   */
  private GraphicsPackStore.Installed launchHdPack;
  /**
   * Request currently holding audio focus; non-null means focus was granted and not yet abandoned.
   */
  private AudioFocusRequest mediaFocus;

  /**
   * runCaptured requires this to return 0 and to leave state byte-equal to a bundled asset.
   */
  private static native int runManager(byte[] state, int entry);

  /**
   * runCaptured passes any nonzero return straight up, and on zero checks result against bundled
   * expectations.
   */
  private native int runApplication(
      byte[] state, byte[] arena, int volume, byte[] result, Surface surface, byte[] displayCells,
      int cbnkVolume, String homeDirectory, byte[] presentedFrame);

  /**
   * Chooses between the runCold path and the runCaptured path in startWhenReady.
   */
  private static native boolean runsCold();

  /**
   * Called from dispatchKeyEvent once per volume-up press while tunnelCaptureArmed is set.
   */
  private static native void requestTunnelCapture();

  /**
   * startWhenReady treats 2 as finish, -266 during shutdown as a quiet stop or restart, and any
   * other nonzero value as an error.
   */
  private native int runCold(int volume, Surface surface, int cbnkVolume, String homeDirectory,
      String languageCatalog, byte[] presentedFrame);

  /**
   * Registered in onResume only in modern mode or when a refresh rate was selected; it logs
   * changes to the default display alone.
   */
  private final DisplayManager.DisplayListener displayListener =
      new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int displayId) {}
        @Override public void onDisplayRemoved(int displayId) {}

        @Override public void onDisplayChanged(int displayId) {
          Display display = getWindowManager().getDefaultDisplay();
          if (display.getDisplayId() == displayId) logDisplayMode(display);
        }
      };

  private void logDisplayMode(Display display) {
    Display.Mode mode = display.getMode();
    Log.i("NK2Manager", "android_display_mode=" + mode.getModeId()
        + " mode_hz=" + mode.getRefreshRate() + " app_hz=" + display.getRefreshRate()
        + " rotation=" + display.getRotation() + " resolution="
        + mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight());
  }

  /**
   * True in modern mode or when any of three landscape orientations was requested; drives the
   * fixed buffer size, letterboxing, accelerometer registration and saved frame names.
   */
  private boolean landscapeMenu() {
    int orientation = getRequestedOrientation();
    return modernDisplay || orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
  }
  private boolean modernDisplay() { return modernDisplay; }

  private int presentationHz() {
    return selectedHz;
  }

  /**
   * Defaults to on when a race is observed or testNewCup is set; an explicit extra overrides that
   * default.
   */
  private boolean captureEvidenceImages() {
    return getIntent().getBooleanExtra("captureEvidenceImages", observeRace() || getIntent().getBooleanExtra("testNewCup", false));
  }

  private boolean comparePresentationImage() {
    return getIntent().getBooleanExtra("comparePresentationImage", false);
  }

  private boolean presentationProfile() {
    return getIntent().getBooleanExtra("presentationProfile", false);
  }

  private boolean racePhaseProfile() {
    return getIntent().getBooleanExtra("racePhaseProfile", false);
  }

  private boolean gpuFormatProbe() {
    return getIntent().getBooleanExtra("gpuFormatProbe", false);
  }

  /**
   * Logical width that keeps 320 logical rows at the view's aspect, rounded and forced even,
   * capped at 1024; e.g. 2400x1080 gives (384000+540)/1080 = 356, times 2 = 712. Returns 0 when
   * not wide or not yet laid out.
   */
  private int wideExtent() {
    if (!wideDisplay || drawing == null) return 0;
    int width = drawing.getWidth();
    int height = drawing.getHeight();
    if (width <= 0 || height <= 0) return 0;
    return Math.min(1024,
        ((width * 160 + height / 2) / height) * 2);
  }

  /**
   * Updates the width and its DisplayTrial together under the monitor, so touch() never pairs a
   * new width with an old fit.
   */
  private void setLogicalDisplayWidth(int value) {
    synchronized (this) {
      logicalDisplayWidth = value;
      fit = new DisplayTrial(drawing.getWidth(), drawing.getHeight(), value);
    }
    // logSurfaceBounds reads view positions, so it is posted to the UI thread; it also recomputes
    // fit and the cutout insets for the new width.
    runOnUiThread(() -> logSurfaceBounds(drawing));
    // Wide panels are written only above 480 and only while runCold has a language catalog active.
    if (value > 480 && activeCatalog != null) {
      File work = activeCatalog.getParentFile();
      try {
        WideMenuGraphics.write(activeVolume, work, value);
        Log.i("NK2Manager", "wide_panels_prepared=" + value);
      } catch (IOException | IllegalArgumentException failure) {
        // Partial output is removed so the menu falls back to the panels in the volume.
        WideMenuGraphics.discard(work);
        Log.w("NK2Manager", "Using original menu panels", failure);
      }
    }
  }

  /**
   * The larger of the two cutout insets, in logical pixels.
   */
  private synchronized int hudCutoutInset() {
    return Math.max(hudCutoutLeft, hudCutoutRight);
  }

  /**
   * Packs the left inset into the upper 16 bits and the right into the lower; e.g. left 12, right
   * 0 gives 786432.
   */
  private synchronized int hudCutoutSides() {
    return (hudCutoutLeft << 16) | hudCutoutRight;
  }

  /**
   * Synchronized because it replaces fit and the cutout insets, which touch() and the HUD
   * accessors read from other threads.
   */
  private synchronized void logSurfaceBounds(View view) {
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    if (modernDisplay) {
      fit = new DisplayTrial(view.getWidth(), view.getHeight(), logicalDisplayWidth);
      // Insets reset first so they stay zero without a cutout, before API 28, or at the 480
      // logical width.
      hudCutoutRight = hudCutoutLeft = 0;
      Log.i("NK2Manager", "modern_surface=" + view.getWidth() + "x" + view.getHeight()
          + " rotation=" + getWindowManager().getDefaultDisplay().getRotation());
      Log.i("NK2Manager", "surface_bounds=" + (location[0] + fit.left) + ","
          + (location[1] + fit.top) + "," + fit.width + "," + fit.height
          + " logical_width=" + logicalDisplayWidth);
      if (Build.VERSION.SDK_INT >= 28
          && view.getRootWindowInsets() != null
          && logicalDisplayWidth > 480
          && fit.width > 0) {
        DisplayCutout cutout = view.getRootWindowInsets().getDisplayCutout();
        if (cutout != null) {
          // Ceiling division from screen pixels to logical pixels; e.g. an 80 px inset with
          // logical 712 over fit width 2400 gives (56960+2399)/2400 = 24.
          hudCutoutLeft = (cutout.getSafeInsetLeft()
              * logicalDisplayWidth + fit.width - 1) / fit.width;
          hudCutoutRight = (cutout.getSafeInsetRight()
              * logicalDisplayWidth + fit.width - 1) / fit.width;
          Log.i("NK2Manager", "display_cutout=" + cutout.getBoundingRects()
              + " horizontal_insets=" + cutout.getSafeInsetLeft()
              + "," + cutout.getSafeInsetRight()
              + " hud_logical_inset=" + hudCutoutLeft + "," + hudCutoutRight);
        }
      }
    } else {
      Log.i("NK2Manager", "surface_bounds=" + location[0] + "," + location[1] + ","
          + view.getWidth() + "," + view.getHeight());
    }
  }

  /**
   * Bit 0 is wide and bit 1 is high refresh, the same layout changeGraphicsSetting returns.
   */
  private int graphicsSettings() {
    GameDisplaySettings settings = GameDisplaySettings.read(this);
    return (settings.wide ? 1 : 0) | (settings.highRefresh ? 2 : 0);
  }

  /**
   * Index into the string tables of showMultiplayerStatus; a missing or unknown code selects the
   * English entries at 0.
   */
  private int graphicsLanguage() {
    String value = getIntent().getStringExtra("launcherLanguage");
    if (value == null) return 0;
    switch (value) {
      case "fr": return 1;
      case "it": return 2;
      case "de": return 3;
      case "es": return 4;
      default: return 0;
    }
  }

  /**
   * Shows a localized dialog with the network level found on the active network; runOnUiThread
   * lets it be called from any thread.
   */
  private void showMultiplayerStatus() {
    ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
    Network network = connectivity == null ? null : connectivity.getActiveNetwork();
    LinkProperties properties = network == null ? null : connectivity.getLinkProperties(network);
    NetworkCapabilities capabilities =
        network == null ? null : connectivity.getNetworkCapabilities(network);
    boolean internet = capabilities != null
        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    boolean lan = properties != null && properties.getLinkAddresses().stream()
        .anyMatch(address -> !address.getAddress().isAnyLocalAddress()
            && !address.getAddress().isLoopbackAddress()
            && !address.getAddress().isLinkLocalAddress());
    // A validated internet link wins over a local one; level 1 needs an address that is not
    // wildcard, loopback or link-local.
    int level = internet ? 2 : lan ? 1 : 0;
    // Tables are ordered English, French, Italian, German, Spanish to match graphicsLanguage; each
    // row of states is indexed by level.
    String[] titles = {
        "Multiplayer", "Multijoueur", "Multigiocatore",
        "Mehrspieler", "Multijugador"
    };
    String[][] states = {
        {
            "No active network.",
            "Local network detected.",
            "Internet is available."
        },
        {
            "Aucun réseau actif.",
            "Réseau local détecté.",
            "Internet est disponible."
        },
        {
            "Nessuna rete attiva.",
            "Rete locale rilevata.",
            "Internet è disponibile."
        },
        {
            "Kein aktives Netzwerk.",
            "Lokales Netzwerk erkannt.",
            "Internet ist verfügbar."
        },
        {
            "No hay ninguna red activa.",
            "Red local detectada.",
            "Internet está disponible."
        }
    };
    String[] notes = {
        "The original matchmaking service is not connected in this port.",
        "Le service de matchmaking d’origine est déconnecté dans ce port.",
        "Il servizio di matchmaking originale è disconnesso in questo porting.",
        "Die Verbindung zur ursprünglichen Spielersuche fehlt in dieser Portierung.",
        "El servicio de emparejamiento original está desconectado en esta adaptación."
    };
    int language = graphicsLanguage();
    Log.i("NK2Manager", "multiplayer_network=" + level
        + " validated=" + internet + " local=" + lan + " transport=unimplemented");
    runOnUiThread(() -> {
      // The activity may be finishing or gone by the time the posted runnable runs.
      if (isFinishing() || isDestroyed()) return;
      new AlertDialog.Builder(this)
          .setTitle(titles[language])
          .setMessage(states[language][level] + "\n\n" + notes[language])
          .setPositiveButton(android.R.string.ok, null)
          .show();
    });
  }

  /**
   * Flips exactly one saved setting: refresh true flips highRefresh, false flips wide, since XOR
   * with true flips and with false keeps. E.g. saved wide=false, high=true, refresh=true saves
   * high=false and returns 0. A rate change is applied at once; a wide change waits for
   * applyGraphicsExtent.
   */
  private synchronized int changeGraphicsSetting(boolean refresh, boolean fromPause) {
    GameDisplaySettings current = GameDisplaySettings.read(this);
    GameDisplaySettings adjusted = new GameDisplaySettings(
        current.wide ^ !refresh, current.highRefresh ^ refresh);
    adjusted.save(this);
    if (refresh) {
      int requested = adjusted.highRefresh ? 120 : 60;
      // Written into the intent so later reads of presentationHz see the new rate.
      getIntent().putExtra("presentationHz", requested);
      // Mode selection and setFrameRate touch the window and surface, so they are posted to the UI
      // thread.
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return;
        requestedHz = requested;
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        selectRefreshRate(display, layout);
        getWindow().setAttributes(layout);
        Surface surface = drawing.getHolder().getSurface();
        if (surface != null && surface.isValid()
            && selectedHz != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          surface.setFrameRate(selectedHz, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
        }
      });
    } else {
      // A wide change needs a restart, so it is only marked pending here when it differs from the
      // running layout.
      pendingWideDisplay = adjusted.wide != wideDisplay;
    }
    Log.i("NK2Manager", "display_settings_saved wide=" + adjusted.wide
        + " high_refresh=" + adjusted.highRefresh
        + " from_pause=" + fromPause + " pending_extent=" + pendingWideDisplay);
    return (adjusted.wide ? 1 : 0) | (adjusted.highRefresh ? 2 : 0);
  }

  /**
   * Does nothing unless a wide change is pending and no shutdown has begun; the flag is cleared
   * first so repeated calls restart only once.
   */
  private synchronized void applyGraphicsExtent() {
    if (!pendingWideDisplay || shuttingDown) return;
    pendingWideDisplay = false;
    restartWithDisplay(GameDisplaySettings.read(this));
  }

  /**
   * Puts the settings into the intent extras, stops touch input and sets both shutdown flags;
   * notifyAll wakes any waiter. When the native run then returns -266, startWhenReady recreates
   * the activity.
   */
  private synchronized void restartWithDisplay(GameDisplaySettings settings) {
    getIntent()
        .putExtra("wideDisplay", settings.wide)
        .putExtra("presentationHz", settings.highRefresh ? 120 : 60);
    accepting = false;
    shuttingDown = true;
    restartForDisplay = true;
    touches.clear();
    notifyAll();
  }

  /**
   * All hd path accessors share these rules: null without an active pack or when the file is
   * absent, otherwise an absolute path inside the pack directory.
   */
  private String hdTexturePath(boolean personal) {
    if (launchHdPack == null) return null;
    File file = new File(launchHdPack.directory,
        personal ? "hd-textures/personal.bin" : "hd-textures/standard.bin");
    return file.isFile() ? file.getAbsolutePath() : null;
  }

  private String hdSpritePath() {
    if (launchHdPack == null) return null;
    File file = new File(launchHdPack.directory, "hd-textures/personal-ui.bin");
    return file.isFile() ? file.getAbsolutePath() : null;
  }

  private String hdTerrainPath() {
    if (launchHdPack == null) return null;
    File file = new File(launchHdPack.directory, "hd-textures/personal-terrain.bin");
    return file.isFile() ? file.getAbsolutePath() : null;
  }

  private String hdModelTexturePath() {
    if (launchHdPack == null) return null;
    File file = new File(launchHdPack.directory, "hd-textures/personal-models.bin");
    return file.isFile() ? file.getAbsolutePath() : null;
  }

  private String hdHudPath() {
    if (launchHdPack == null) return null;
    File file = new File(launchHdPack.directory, "hd-textures/personal-hud.bin");
    return file.isFile() ? file.getAbsolutePath() : null;
  }

  private String hdResultsPath() {
    if (launchHdPack == null) return null;
    File file = new File(launchHdPack.directory, "hd-textures/personal-results.bin");
    return file.isFile() ? file.getAbsolutePath() : null;
  }

  /** Prefers the single bundled cache asset, then a cache pushed to external files. */
  private String textureCachePath() {
    // An empty string means no cache; the extra defaults to enabled.
    if (!getIntent().getBooleanExtra("textureCache", true)) return "";
    try {
      String[] names = getAssets().list("texture-cache");
      // The bundled asset is used only when exactly one file is present and it is named by 64
      // lowercase hex digits plus .bin.
      if (names != null && names.length == 1 && names[0].matches("[a-f0-9]{64}\\.bin")) {
        File directory = getDir("texture-cache", MODE_PRIVATE);
        File cache = new File(directory, names[0]);
        // Copied once into private storage; later launches reuse the copy.
        if (!cache.isFile()) {
          // The copy goes to a temporary file in the same directory and is then moved atomically,
          // so a partly written cache never has the final name; the finally removes the temporary
          // if the move did not happen.
          File temporary = File.createTempFile("cache-", ".tmp", directory);
          try {
            try (InputStream input = getAssets().open("texture-cache/" + names[0])) {
              Files.copy(input, temporary.toPath(), StandardCopyOption.REPLACE_EXISTING);
              Files.move(temporary.toPath(), cache.toPath(),
                  StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            }
          } finally {
            Files.deleteIfExists(temporary.toPath());
          }
        }
        Log.i("NK2Manager", "bundled_texture_cache=" + names[0]);
        return cache.getAbsolutePath();
      }
    } catch (IOException failure) {
      // An I/O failure here returns no cache without trying the external files.
      Log.w("NK2Manager", "Cache de textures intégré indisponible", failure);
      return "";
    }
    // Fallback in order: extended v2, then v2, then the plain name in the external files
    // directory.
    File directory = getExternalFilesDir(null);
    if (directory == null) return "";
    File cache = new File(directory, "pvrtc-atc-v2-extended.bin");
    if (!cache.isFile()) cache = new File(directory, "pvrtc-atc-v2.bin");
    if (!cache.isFile()) cache = new File(directory, "pvrtc-atc.bin");
    return cache.isFile() ? cache.getAbsolutePath() : "";
  }

  /**
   * Periodic frames are wanted outside launcher play, or whenever a race is observed.
   */
  private boolean periodicFrameEvidence() {
    return !getIntent().getBooleanExtra("launcherPlay", false) || observeRace();
  }

  /**
   * Left, top, width and height from the two-argument DisplayTrial for the given size.
   */
  private int[] presentationRect(int width, int height) {
    DisplayTrial trial = new DisplayTrial(width, height);
    return new int[] {trial.left, trial.top, trial.width, trial.height};
  }

  private boolean racePilot() {
    return getIntent().getBooleanExtra("racePilot", false);
  }
  private int indexBufferTrial() {
    return getIntent().getIntExtra("indexBufferTrial", -1);
  }
  /**
   * Reads the opt-in extra; if the activity is already in the background, suspend is marked at
   * once so pollTouch returns -2.
   */
  private synchronized boolean beginActivityLifecycle(boolean defaultEnabled) {
    lifecycleEnabled = getIntent().getBooleanExtra("activityLifecycle", defaultEnabled);
    suspendPending = lifecycleEnabled && !foreground;
    return lifecycleEnabled;
  }
  /**
   * Returns the surface only when foregrounded, not suspended or shutting down, and valid, and
   * marks presenting. Each non-null result must be followed by finishPresentation, or
   * surfaceDestroyed blocks the UI thread.
   */
  private synchronized Surface acquirePresentationSurface() {
    if (!foreground || suspendPending || shuttingDown
        || surface == null || !surface.isValid()) return null;
    presenting = true;
    return surface;
  }
  private synchronized int presentationGeneration() {
    return surfaceGeneration;
  }
  /**
   * Clears presenting and wakes surfaceDestroyed if it is waiting.
   */
  private synchronized void finishPresentation() {
    presenting = false;
    notifyAll();
  }
  /**
   * Blocks until the activity is in the foreground with a valid surface, or until shutdown. An
   * interrupt restores the flag and returns false; true means the activity is ready again, and
   * suspendPending is cleared.
   */
  private synchronized boolean waitForActiveSurface() {
    while (!shuttingDown && (!foreground || surface == null || !surface.isValid())) {
      try {
        wait();
      } catch (InterruptedException exception) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    suspendPending = false;
    return !shuttingDown;
  }
  private synchronized boolean closingActivity() {
    return shuttingDown;
  }

  /**
   * Returns -1 on shutdown or in the background, -2 while lifecycle suspension applies (checked
   * before the plain background test), 0 when the queue is empty, otherwise an encoded touch. The
   * first call after a resume also opens input through accepting.
   */
  private synchronized long pollTouch() {
    if (shuttingDown) return -1L;
    if (lifecycleEnabled && (suspendPending || !foreground || surface == null)) return -2L;
    if (!foreground) return -1L;
    accepting = true;
    Touch touch = touches.pollFirst();
    if (touch == null) return 0L;
    if (touchLatency) {
      long polled = SystemClock.uptimeMillis();
      // Bits 24-25 hold the touch phase.
      Log.i("NK2Manager", "touch_poll=" + ((touch.event >> 24) & 3)
          + " event_ms=" + touch.eventTime
          + " receive_ms=" + (touch.enqueued - touch.eventTime)
          + " queue_ms=" + (polled - touch.enqueued)
          + " android_to_poll_ms=" + (polled - touch.eventTime)
          + " remaining=" + touches.size());
    }
    return touch.event;
  }

  /**
   * Pointers that went down inside fit; in modern mode only these are reported, so a touch that
   * starts in the bars stays ignored through its moves and lift.
   */
  private int activeTrialPointers;
  /**
   * Maps view pixels to logical coordinates; replaced only under the monitor.
   */
  private DisplayTrial fit;

  /**
   * Encodes each reported pointer as x in bits 0-9, y from bit 10, phase in bits 24-25 (1 down, 2
   * move, 0 up or cancel) and pointer id plus 1 from bit 32, so no entry is zero. E.g. pointer 0
   * down at (100,50) gives 4311795812. Unlisted actions return false.
   */
  private synchronized boolean touch(SurfaceView view, MotionEvent event) {
    // Events are consumed but dropped while no consumer is polling or the activity is in the
    // background.
    if (!accepting || !foreground) return true;
    int action = event.getActionMasked();
    int phase;
    switch (action) {
      case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_POINTER_DOWN:
        phase = 1; break;
      case MotionEvent.ACTION_MOVE:
        phase = 2; break;
      case MotionEvent.ACTION_CANCEL: case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
        phase = 0; break;
      default: return false;
    }
    // Asks the platform to deliver this gesture's moves without batching them to the frame clock.
    if (action == MotionEvent.ACTION_DOWN) view.requestUnbufferedDispatch(event);
    boolean move = phase == 2;
    boolean cancel = action == MotionEvent.ACTION_CANCEL;
    if (touchLatency && move) {
      Log.i("NK2Manager", "touch_android_move event_ms=" + event.getEventTime()
          + " receive_ms=" + (SystemClock.uptimeMillis() - event.getEventTime())
          + " history=" + event.getHistorySize() + " pointers=" + event.getPointerCount());
    }
    // Down and up events report only the acted pointer; moves and cancels report every pointer.
    int from = move || cancel ? 0 : event.getActionIndex();
    int through = move || cancel ? event.getPointerCount() : from + 1;
    long carried = 0L;
    for (int index = from; index < through; index++) {
      float rawX = event.getX(index);
      float rawY = event.getY(index);
      int pointer = event.getPointerId(index);
      int bit = 1 << pointer;
      int x;
      int y;
      if (modernDisplay) {
        // No mapping is possible until fit has a width.
        if (fit == null || fit.width == 0) continue;
        if (phase == 1 && fit.contains(rawX, rawY)) activeTrialPointers |= bit;
        if ((activeTrialPointers & bit) == 0) continue;
        if (phase == 0) activeTrialPointers &= ~bit;
        x = fit.x(rawX);
        y = fit.y(rawY);
      } else {
        // Scales into the fixed 480x320 buffer and clamps; e.g. raw x 540 in a 1080-wide view
        // gives 240.
        x = Math.max(0, Math.min(479, (int) (rawX * 480f / view.getWidth())));
        y = Math.max(0, Math.min(319, (int) (rawY * 320f / view.getHeight())));
      }
      // In multi-pointer moves, a held pointer whose raw position has not changed since its last
      // report is skipped.
      if (move && event.getPointerCount() > 1 && (trackedPointers & bit) != 0
          && rawX == lastTouchX[pointer] && rawY == lastTouchY[pointer]) continue;
      // Multi-pointer moves stop adding entries once 32 are queued; single-pointer moves are
      // coalesced instead.
      if (move && event.getPointerCount() > 1 && touches.size() >= 32) continue;
      if (phase == 0) trackedPointers &= ~bit;
      else {
        trackedPointers |= bit;
        lastTouchX[pointer] = rawX;
        lastTouchY[pointer] = rawY;
      }
      long encoded = ((long) phase << 24) | (((long) pointer + 1) << 32) | (y << 10) | x;
      if (cancel) encoded |= CANCELLED_TOUCH;
      // Writing lags one pointer behind, so every entry of this event except the last carries
      // MORE_TOUCHES_IN_EVENT.
      if (carried != 0L) enqueueTouch(carried | MORE_TOUCHES_IN_EVENT,
          event.getEventTime(), false);
      carried = encoded;
    }
    if (carried != 0L) {
      // A single-pointer move is marked scrolling so enqueueTouch may replace the previous move.
      enqueueTouch(carried, event.getEventTime(), move && event.getPointerCount() == 1);
    }
    return true;
  }

  /**
   * When scrolling and the last queued entry is a standalone move of the same pointer (equal bits
   * from 32 up), that entry is dropped, so the consumer sees only the newest position.
   */
  private void enqueueTouch(long carried, long eventTime, boolean scrolling) {
    Touch previous = touches.peekLast();
    if (scrolling && previous != null && (previous.event >> 24 & 3) == 2
        && (previous.event & MORE_TOUCHES_IN_EVENT) == 0
        && (previous.event >>> 32) == (carried >>> 32)) touches.removeLast();
    touches.addLast(new Touch(carried, eventTime,
        touchLatency ? SystemClock.uptimeMillis() : 0L));
  }

  private boolean touchLatency() { return touchLatency; }

  /**
   * Synchronized so the foreground flag and notifyAll happen under the monitor, waking
   * waitForActiveSurface.
   */
  @Override protected synchronized void onResume() {
    super.onResume();
    foreground = true;
    if (modernDisplay || selectedHz != 0) {
      displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
      if (displayManager != null) {
        displayManager.registerDisplayListener(displayListener, null);
      }
      logDisplayMode(getWindowManager().getDefaultDisplay());
    }
    notifyAll();
    // The accelerometer is only listened to in landscape modes.
    if (landscapeMenu() && sensors != null) {
      Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      if (accelerometer != null) {
        sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
      }
    }
  }
  /**
   * A finishing pause starts shutdown; otherwise, with lifecycle handling, it marks suspension.
   * The queue and pointer masks are cleared so stale presses do not carry past the pause, and
   * readAcceleration returns null until a new sample.
   */
  @Override protected synchronized void onPause() {
    foreground = false;
    if (displayManager != null) {
      displayManager.unregisterDisplayListener(displayListener);
      displayManager = null;
    }
    if (isFinishing()) {
      shuttingDown = true;
      notifyAll();
    } else if (lifecycleEnabled) suspendPending = true;
    accepting = false;
    touches.clear();
    activeTrialPointers = trackedPointers = 0;
    if (sensors != null) sensors.unregisterListener(this);
    freshAcceleration = false;
    super.onPause();
  }

  /**
   * Converts each axis from m/s² to fixed point with 1 g as 32768 and flips the sign; e.g. 9.80665
   * becomes -32768. Synchronized with readAcceleration so a reader never sees a half-written
   * sample.
   */
  @Override
  public synchronized void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER
        || event.values.length < 3) return;
    for (int axis = 0; axis < 3; axis++) {
      acceleration[axis] = (int) -(event.values[axis] * 32768.0
          / SensorManager.GRAVITY_EARTH);
    }
    // In modern mode each axis also passes through DisplayTrial.sensorAxis, with the invert flag
    // set only at ROTATION_270.
    if (modernDisplay) {
      int rotation = getWindowManager().getDefaultDisplay().getRotation();
      boolean invert = rotation == Surface.ROTATION_270;
      for (int axis = 0; axis < 3; axis++) {
        acceleration[axis] = DisplayTrial.sensorAxis(acceleration[axis], axis, invert);
      }
      if (rotation != lastSensorRotation) {
        lastSensorRotation = rotation;
        Log.i("NK2Manager", "sensor_rotation=" + rotation
            + " invert_xy=" + invert
            + " guest_axes=" + Arrays.toString(acceleration));
      }
    }
    freshAcceleration = true;
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}

  /**
   * Hands out each sample at most once as a copy, then returns null until onSensorChanged stores
   * another.
   */
  private synchronized int[] readAcceleration() {
    if (!freshAcceleration) return null;
    freshAcceleration = false;
    return acceleration.clone();
  }

  private boolean frameDiagnostics() {
    return getIntent().getBooleanExtra("frameDiagnostics", false);
  }
  /**
   * Defaults to the launcherPlay value when the extra is absent.
   */
  private boolean fastPresentation() {
    return getIntent().getBooleanExtra("fastPresentation",
        getIntent().getBooleanExtra("launcherPlay", false));
  }
  private boolean audioLoadingTrial() {
    return getIntent().getBooleanExtra("audioLoadingTrial", true);
  }
  private int drawTraceFrame() {
    return getIntent().getIntExtra("drawTraceFrame", 0);
  }
  private int drawTraceSkip() {
    return getIntent().getIntExtra("drawTraceSkip", 0);
  }
  private int drawTraceTexture() {
    return getIntent().getIntExtra("drawTraceTexture", 0);
  }
  /**
   * Nonzero only with testNewCup and one of the two item review slot names.
   */
  private int itemReview() {
    String slot = getIntent().getStringExtra("testCupSlot");
    return getIntent().getBooleanExtra("testNewCup", false)
        && ("itemreviewhd".equals(slot) || "itemrevieworiginal".equals(slot))
        ? getIntent().getIntExtra("itemReview", 0) : 0;
  }
  private int drawTraceBlue() {
    return getIntent().getIntExtra("drawTraceBlue", 0);
  }
  private int drawTracePurple() {
    return getIntent().getIntExtra("drawTracePurple", 0);
  }
  private int drawTraceDistance() {
    return getIntent().getIntExtra("drawTraceDistance", 0);
  }
  private int carouselOpacityProbe() {
    return getIntent().getIntExtra("carouselOpacityProbe", 0);
  }

  private int tunnelScan() {
    return getIntent().getIntExtra("tunnelScan", 0);
  }

  /**
   * Arms volume-up capture for slots 1 to 99; any other value disarms it and returns 0.
   */
  private int tunnelWitness() {
    int slot = getIntent().getIntExtra("tunnelWitness", 0);
    tunnelCaptureArmed = slot >= 1 && slot <= 99;
    return tunnelCaptureArmed ? slot : 0;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // While armed, volume-up is consumed in both directions, so the system volume does not change.
    if (tunnelCaptureArmed && event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
      // Only the first key-down of a press triggers a capture; auto-repeats do not.
      if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
        requestTunnelCapture();
      }
      return true;
    }
    return super.dispatchKeyEvent(event);
  }
  private int crateScan() {
    return getIntent().getIntExtra("crateScan", 0);
  }
  private int crateSamplerTrial() {
    return getIntent().getIntExtra("crateSamplerTrial", 0);
  }
  private int graphicsBurst() {
    return getIntent().getIntExtra("graphicsBurst", 0);
  }
  private int graphicsBurstCount() {
    return getIntent().getIntExtra("graphicsBurstCount", 0);
  }
  private int graphicsPilotOffset() {
    return getIntent().getIntExtra("graphicsPilotOffset", 0);
  }
  private int legacyGroundFilter() {
    return getIntent().getIntExtra("legacyGroundFilter", 0);
  }
  private int legacyClockMask() {
    return getIntent().getIntExtra("legacyClockMask", 0);
  }
  private int audioTrace() {
    return getIntent().getBooleanExtra("audioTrace", false) ? 1 : 0;
  }
  /**
   * Any of frame diagnostics, race pilot or the observeRace extra counts as observing.
   */
  private boolean observeRace() {
    return frameDiagnostics() || racePilot()
        || getIntent().getBooleanExtra("observeRace", false);
  }

  /**
   * Reads a whole asset into memory in 8 KiB chunks.
   */
  private byte[] asset(String name) throws IOException {
    try (InputStream input = getAssets().open(name);
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
      return output.toByteArray();
    }
  }

  /** Hides the status and navigation bars. */
  private void hideSystemBars() {
    // On R and later, bars come back briefly on a swipe and hide again; older releases use the
    // sticky immersive flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
      if (controller != null) {
        controller.setSystemBarsBehavior(
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsets.Type.systemBars());
      }
    } else {
      @SuppressWarnings("deprecation") int flags =
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
      getWindow().getDecorView().setSystemUiVisibility(flags);
    }
  }

  /**
   * Bars can return when focus is lost, so modern mode hides them again on each focus gain.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus && modernDisplay) hideSystemBars();
  }

  /**
   * Applies the orientation, cutout mode and refresh rate requested by the launch intent
   * or the saved display settings.
   */
  private void configureDisplayTrial() {
    // Portrait launches keep the default window, modern mode off and no refresh selection.
    if (!landscapeMenu()) return;
    String display = getIntent().getStringExtra("modernDisplay");
    modernDisplay = "normal".equals(display)
        || "reverse".equals(display) || "sensor".equals(display);

    GameDisplaySettings saved = GameDisplaySettings.read(this);
    boolean launchProfile = getIntent().getBooleanExtra("launcherPlay", false);
    // Launcher play takes the saved settings; other launches take the intent extras.
    wideDisplay = launchProfile
        ? saved.wide : getIntent().getBooleanExtra("wideDisplay", false);
    requestedHz = launchProfile
        ? (saved.highRefresh ? 120 : 60)
        : getIntent().getIntExtra("presentationHz", 0);
    // Without modern mode or a 60/120 request, the window attributes are left untouched.
    if (!modernDisplay && requestedHz != 60 && requestedHz != 120) return;

    Display activeDisplay = getWindowManager().getDefaultDisplay();
    WindowManager.LayoutParams params = getWindow().getAttributes();
    if (modernDisplay) {
      setRequestedOrientation("reverse".equals(display)
          ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
          : "sensor".equals(display)
              ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
              : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Lets content draw behind the system bars.
        getWindow().setDecorFitsSystemWindows(false);
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // ALWAYS on R and later, SHORT_EDGES on P and Q, so the surface can extend into the
        // cutout.
        params.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT
            >= Build.VERSION_CODES.R
            ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      }
    }
    selectRefreshRate(activeDisplay, params);
    getWindow().setAttributes(params);

    Log.i("NK2Manager", "display_trial=" + display
        + " requested_hz=" + requestedHz
        + " supported_hz=" + selectedHz
        + " active_hz=" + activeDisplay.getRefreshRate()
        + " rotation=" + activeDisplay.getRotation());
  }

  /**
   * Resets to the default mode first, so a failed search leaves no stale choice. Picks the first
   * supported mode with the active resolution within 1 Hz of the request; e.g. a 120 request skips
   * a 60 Hz mode and takes a 119.9 Hz one.
   */
  private void selectRefreshRate(Display activeDisplay, WindowManager.LayoutParams params) {
    selectedHz = 0;
    params.preferredDisplayModeId = 0;
    if (requestedHz != 60 && requestedHz != 120) return;
    Display.Mode activeMode = activeDisplay.getMode();
    for (Display.Mode candidate : activeDisplay.getSupportedModes()) {
      if (candidate.getPhysicalWidth() == activeMode.getPhysicalWidth()
          && candidate.getPhysicalHeight() == activeMode.getPhysicalHeight()
          && Math.abs(candidate.getRefreshRate() - requestedHz) < 1.0f) {
        params.preferredDisplayModeId = candidate.getModeId();
        selectedHz = requestedHz;
        return;
      }
    }
  }

  /**
   * configureDisplayTrial runs before any view is built, because landscapeMenu and modernDisplay
   * decide the surface sizing and letterboxing below.
   */
  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    if (GameDisplaySettings.preferences(this).getBoolean("hd_enabled", false)) {
      launchHdPack = new GraphicsPackStore(getFilesDir(), ARCHIVE_SHA).active();
    }
    touchLatency = getIntent().getBooleanExtra("touchLatency", false);
    configureDisplayTrial();
    if (getIntent().getBooleanExtra("dimTestDisplay", false)) {
      WindowManager.LayoutParams params = getWindow().getAttributes();
      params.screenBrightness = 0.12f;
      getWindow().setAttributes(params);
    }
    sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    status = new TextView(this);
    status.setTextSize(19);
    status.setGravity(Gravity.CENTER);
    layout.addView(status);
    select = new Button(this);
    select.setText("Sélectionner l’IPA locale 1.0.5");
    boolean automatedImport = getIntent().getBooleanExtra("selectIpa", false);
    select.setOnClickListener(view -> {
      Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .setType("*/*")
          .addCategory(Intent.CATEGORY_OPENABLE);
      // Automated imports open the picker on the primary Download folder.
      if (automatedImport) {
        open.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
            DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:Download"));
      }
      // Request code 1 is the only one onActivityResult accepts.
      startActivityForResult(open, 1);
    });
    layout.addView(select);

    drawing = new SurfaceView(this);
    drawing.setOnTouchListener((view, event) -> touch(drawing, event));
    drawing.setKeepScreenOn(true);
    stage = new FrameLayout(this);
    stage.setBackgroundColor(0xff000000);
    layout.addView(stage, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
    stage.addView(drawing, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    // Non-modern landscape letterboxes to 3:2; e.g. a 2400x1080 stage gives min(2400, 1620) = 1620
    // by 1080.
    if (landscapeMenu() && !modernDisplay) {
      stage.addOnLayoutChangeListener((view, left, top, right, bottom,
          oldLeft, oldTop, oldRight, oldBottom) -> {
        int availableWidth = right - left;
        int availableHeight = bottom - top;
        int width = Math.min(availableWidth, availableHeight * 3 / 2);
        int height = width * 2 / 3;
        FrameLayout.LayoutParams drawingParams =
            (FrameLayout.LayoutParams) drawing.getLayoutParams();
        // Layout params are set only when they change, so the listener does not trigger endless
        // relayouts.
        if (width > 0 && height > 0
            && (drawingParams.width != width || drawingParams.height != height)) {
          drawingParams.width = width;
          drawingParams.height = height;
          drawing.setLayoutParams(drawingParams);
        }
      });
    }
    drawing.addOnLayoutChangeListener((view, left, top, right, bottom,
        oldLeft, oldTop, oldRight, oldBottom) -> logSurfaceBounds(view));

    // Modern mode sizes the buffer to the view; otherwise the buffer is fixed at 480x320 or
    // 320x480 and the system scales it.
    if (modernDisplay) drawing.getHolder().setSizeFromLayout();
    else drawing.getHolder().setFixedSize(
        landscapeMenu() ? 480 : 320, landscapeMenu() ? 320 : 480);
    drawing.getHolder().addCallback(new SurfaceHolder.Callback() {
      @Override public void surfaceCreated(SurfaceHolder holder) {}

      // Applies the selected frame rate, then publishes the surface under the monitor and wakes
      // waiters; a format-only change keeps the generation. startWhenReady may then launch a
      // pending run.
      @Override public void surfaceChanged(
          SurfaceHolder holder, int format, int width, int height) {
        if (selectedHz != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          holder.getSurface().setFrameRate(
              selectedHz, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
          Log.i("NK2Manager", "surface_rate_request=" + selectedHz
              + " active_hz=" + getWindowManager().getDefaultDisplay().getRefreshRate());
        }
        synchronized (ManagerActivity.this) {
          if (surface == null || surfaceWidth != width || surfaceHeight != height) {
            surfaceGeneration++;
          }
          surfaceWidth = width;
          surfaceHeight = height;
          surface = holder.getSurface();
          ManagerActivity.this.notifyAll();
        }
        startWhenReady();
      }

      // Clears the surface first so acquirePresentationSurface fails, then waits for any frame in
      // progress, because the surface must not be drawn into after this callback returns. An
      // interrupt is remembered and restored after the wait.
      @Override public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (ManagerActivity.this) {
          surface = null;
          if (lifecycleEnabled) suspendPending = true;
          boolean interrupted = false;
          while (presenting) {
            try {
              ManagerActivity.this.wait();
            } catch (InterruptedException exception) {
              interrupted = true;
            }
          }
          if (interrupted) Thread.currentThread().interrupt();
        }
      }
    });
    setContentView(layout);
    if (modernDisplay) hideSystemBars();
    File installed = installedArchive(this);
    // An automated import or missing files show the prompt; otherwise the installed files are run
    // as they are.
    if (automatedImport || installed == null) {
      status.setText("Nitro Kart 2 · Fuse ARM64\nChoisissez l’IPA pour charger les ressources du jeu.");
    } else execute(installed, null);
  }

  /**
   * Checks the internal files directory first, then the external one; a location counts only when
   * data.vfs and CBNK2 sit side by side.
   */
  static File installedArchive(Activity activity) {
    File local = new File(activity.getFilesDir(), "data.vfs");
    if (hasGameFiles(local)) return local;
    File external = activity.getExternalFilesDir(null);
    if (external == null) return null;
    File adb = new File(external, "data.vfs");
    return hasGameFiles(adb) ? adb : null;
  }

  private static boolean hasGameFiles(File volume) {
    return volume.isFile() && new File(volume.getParentFile(), "CBNK2").isFile();
  }

  /**
   * Imports always target the internal files directory, whichever location was used before.
   */
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != 1 || result != RESULT_OK || data == null || data.getData() == null) return;
    execute(new File(getFilesDir(), "data.vfs"), data.getData());
  }

  /**
   * Two lowercase hex digits per byte; e.g. {0x0a, 0xff} gives "0aff".
   */
  private static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    for (byte value : bytes) text.append(String.format(Locale.ROOT, "%02x", value & 255));
    return text.toString();
  }

  /**
   * Streams input through SHA-256, optionally copying it. A null output only verifies. Bytes
   * already written stay in output when it throws, so the caller must discard that file.
   */
  private static String verifyAndCopy(
      InputStream input, OutputStream output, boolean image) throws Exception {
    long expectedSize = image ? IMAGE_SIZE : ARCHIVE_SIZE;
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] buffer = new byte[65536];
    long total = 0;
    for (int count; (count = input.read(buffer)) != -1; ) {
      total += count;
      if (total > expectedSize) throw new IOException("Taille du membre de l’IPA inattendue");
      digest.update(buffer, 0, count);
      if (output != null) output.write(buffer, 0, count);
    }
    String sha = hex(digest.digest());
    String expected = image ? IMAGE_SHA : ARCHIVE_SHA;
    if (total != expectedSize || !sha.equals(expected)) {
      throw new IOException("Empreinte différente de la version 1.0.5 pour "
          + (image ? "CBNK2" : "data.vfs"));
    }
    return sha;
  }

  /**
   * Reads the zip once, writing each of the two members to its own temporary file after
   * verification; other entries are skipped, and reading stops once both are found. A repeated
   * member name truncates and rewrites its temporary file.
   */
  static void importArchive(Activity activity, Uri source, File archive) throws Exception {
    File parent = archive.getParentFile();
    // Temporaries live in the target directory so the atomic moves are renames within one file
    // system.
    File archiveTemp = File.createTempFile("fuse-", ".tmp", parent);
    File imageTemp = File.createTempFile("fuse-", ".tmp", parent);
    try {
      String archiveHash = null;
      String imageHash = null;
      try (InputStream raw = activity.getContentResolver().openInputStream(source)) {
        if (raw == null) throw new IOException("Ouverture de l’IPA impossible");
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(raw))) {
          for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            boolean executable = entry.getName().equals("Payload/CBNK2.app/CBNK2");
            if (!executable && !entry.getName().equals("Payload/CBNK2.app/data.vfs")) continue;
            try (FileOutputStream output = new FileOutputStream(executable ? imageTemp : archiveTemp)) {
              String sha = verifyAndCopy(zip, output, executable);
              if (executable) imageHash = sha;
              else archiveHash = sha;
            }
            if (archiveHash != null && imageHash != null) break;
          }
        }
      }
      // Both members must have verified; anything less leaves the installed files as they were.
      if (archiveHash == null || imageHash == null) throw new IOException("CBNK2 ou data.vfs absent de l’IPA");
      // CBNK2 is committed before data.vfs; the finally deletes are no-ops for files already
      // moved.
      Files.move(imageTemp.toPath(), new File(archive.getParentFile(), "CBNK2").toPath(),
          StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
      Files.move(archiveTemp.toPath(), archive.toPath(),
          StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
      Log.i("NK2Manager", "ipa_import=committed provider=" + source.getAuthority()
          + " image_sha256=" + imageHash + " volume_sha256=" + archiveHash);
    } finally {
      archiveTemp.delete();
      imageTemp.delete();
    }
  }

  /**
   * Hand-off between execute and startWhenReady, touched only on the UI thread.
   */
  private File pendingArchive;

  private void execute(File archive, Uri source) {
    pendingArchive = archive;
    pendingSource = source;
    startWhenReady();
  }

  /**
   * Called from execute and from surfaceChanged, whichever comes second starts the run. The
   * pending fields are cleared so each execute starts at most one run.
   */
  private void startWhenReady() {
    if (pendingArchive == null || surface == null || !surface.isValid()) return;
    File archive = pendingArchive;
    Uri source = pendingSource;
    Surface target = surface;
    pendingArchive = null;
    pendingSource = null;
    select.setEnabled(false);
    status.setText("Chargement de data.vfs…");
    if (landscapeMenu()) {
      status.setVisibility(View.GONE);
      select.setVisibility(View.GONE);
    }
    worker.execute(() -> {
      String message;
      try {
        // A picked file is imported before anything is loaded.
        if (source != null) importArchive(this, source, archive);
        // Loaded on the worker; a load failure is a LinkageError caught below.
        System.loadLibrary("nk2manager_jni");
        // 480 x 320 pixels at 4 bytes each, 614400 bytes, filled with the presented frame.
        byte[] frame = new byte[480 * 320 * 4];
        File image = new File(archive.getParentFile(), "CBNK2");
        int code;
        try (ParcelFileDescriptor volume =
                ParcelFileDescriptor.open(archive, ParcelFileDescriptor.MODE_READ_ONLY);
            ParcelFileDescriptor cbnk =
                ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY)) {
          // Installed files are rehashed on each launch; reading through dup'd descriptors leaves
          // the originals open for the native run.
          if (source == null) {
            try (InputStream input =
                new ParcelFileDescriptor.AutoCloseInputStream(
                    ParcelFileDescriptor.dup(volume.getFileDescriptor()))) {
              verifyAndCopy(input, null, false);
            }
            try (InputStream input =
                new ParcelFileDescriptor.AutoCloseInputStream(
                    ParcelFileDescriptor.dup(cbnk.getFileDescriptor()))) {
              verifyAndCopy(input, null, true);
            }
          }
          // Validation runs get their own save directory, e.g. slot "a1" gives
          // course_validation_a1; only normal runs migrate saves.
          String storageName = "fuse_saves";
          if (getIntent().getBooleanExtra("testNewCup", false)) {
            storageName = "course_validation";
            String slot = getIntent().getStringExtra("testCupSlot");
            if (slot != null && slot.matches("[a-z0-9]{1,20}")) {
              storageName += "_" + slot;
            }
          } else {
            SaveMigration.importIfEmpty(this);
          }
          File home = getDir(storageName, MODE_PRIVATE);
          if (runsCold()) {
            String language = getIntent().getStringExtra("launcherLanguage");
            File languageWork = null;
            // Any failure to prepare the language catalog falls back to an empty path.
            try {
              languageWork = LanguageCatalog.prepare(archive, getCacheDir(),
                  getExternalFilesDir(null), getAssets(), language, wideDisplay);
              if (languageWork != null && launchHdPack != null) {
                LanguageGraphics.installHdOrdinals(
                    languageWork.getParentFile(), launchHdPack.directory, language);
              }
            } catch (IOException failure) {
              Log.w("NK2Manager", "Original language resource selected", failure);
            }
            try {
              String languageCatalog = languageWork == null ? "" : languageWork.getAbsolutePath();
              // Exposed only for the duration of runCold, so setLogicalDisplayWidth can write wide
              // panels next to the catalog; the finally clears them and releases the catalog.
              activeVolume = archive;
              activeCatalog = languageWork;
              code = runCold(volume.getFd(), target, cbnk.getFd(), home.getAbsolutePath(),
                  languageCatalog, frame);
            } finally {
              activeVolume = null;
              activeCatalog = null;
              LanguageCatalog.release(languageWork);
            }
          } else {
            code = runCaptured(
                volume.getFd(), target, cbnk.getFd(), home.getAbsolutePath(), frame);
          }
        }
        // Code 2 closes the activity without a status message.
        if (code == 2) { runOnUiThread(this::finish); return; }
        // -266 during shutdown ends quietly, recreating only for a display restart on a live
        // activity.
        if (code == -266 && closingActivity()) {
          runOnUiThread(() -> { if (restartForDisplay && !isFinishing() && !isDestroyed()) recreate(); });
          return;
        }
        if (code != 0) {
          throw new IOException("Arrêt de la tranche AOT · code " + code);
        }
        // The frame is saved after the captured path, or after a cold run when evidence capture is
        // on.
        if (!runsCold() || captureEvidenceImages()) savePresentedFrame(frame);
        message = landscapeMenu() ? "Nitro Kart 2 · Menu" :
            "Nitro Kart 2 · Fuse ARM64\nPremière image du moteur";
      } catch (Exception | LinkageError exception) {
        Log.e("NK2Manager", "Échec du rejeu", exception);
        message = exception.getMessage();
      }
      final String shown = message;
      // Restores the prompt and shows either the success text or the failure message.
      runOnUiThread(() -> {
        if (isDestroyed()) return;
        status.setVisibility(View.VISIBLE);
        select.setVisibility(View.VISIBLE);
        status.setText(shown);
        select.setEnabled(true);
      });
    });
  }

  /**
   * Runs the manager on a bundled state and requires an exact match, then runs the application. On
   * success it compares the first 84 result bytes plus the SHA-256 of the remaining 9444 bytes
   * with a 116-byte expected asset.
   */
  private int runCaptured(
      int volume, Surface target, int cbnkVolume, String homeDirectory, byte[] frame)
      throws Exception {
    byte[] state = asset("state-12f720.bin");
    if (runManager(state, 18992) != 0 || !Arrays.equals(state, asset("state-4a30.bin"))) {
      throw new IOException("État du gestionnaire divergent");
    }
    byte[] expected = asset("application-expected.bin");
    byte[] result = new byte[9_528];
    int status = runApplication(state, asset("application-arena.bin"), volume, result,
        target, asset("display-cells.bin"), cbnkVolume, homeDirectory, frame);
    if (status != 0) return status;
    byte[] index = Arrays.copyOfRange(result, 84, result.length);
    byte[] replaySha = MessageDigest.getInstance("SHA-256").digest(index);
    // 84 copied bytes plus the 32-byte digest make the 116 compared bytes.
    byte[] comparison = Arrays.copyOf(result, 116);
    System.arraycopy(replaySha, 0, comparison, 84, replaySha.length);
    if (!Arrays.equals(expected, comparison)) {
      int difference = 0;
      // Finds the first differing offset; if one array is a prefix of the other, it reports the
      // shorter length.
      while (difference < comparison.length && difference < expected.length
          && comparison[difference] == expected[difference]) difference++;
      throw new IOException("Premier écart du résultat PVFS à l’octet " + difference);
    }
    Log.i("NK2Manager", "pc=44b8 entries=787 index_sha256=" + hex(replaySha));
    return 0;
  }

  /** Checks the cold-boot index against its expected length and SHA-256. */
  private boolean verifyColdIndex(byte[] result) throws Exception {
    // The hash is logged before the check, so a mismatch stays visible in the log.
    byte[] replaySha = MessageDigest.getInstance("SHA-256").digest(result);
    String shaHex = hex(replaySha);
    Log.i("NK2Manager", "cold_entry=3078 pc=44b8 entries=787 index_sha256=" + shaHex);
    return result.length == 9_444
        && shaHex.equals("c3c85f79c3ce7f24995cc02e9bed6379752d2e258437d5f9877a0b2c89cf1c14");
  }

  private void savePresentedFrame(byte[] frame) throws IOException {
    writeFrame(frame, landscapeMenu() ? "fuse-menu-35.png" : "fuse-first-frame.png", false);
  }

  private void captureMenu(byte[] frame, int page) throws IOException {
    writeFrame(frame, evidenceFrameName(page), true);
  }

  /**
   * -3 and -4 have fixed names; other negatives are race frames and the rest pages, e.g. -2 gives
   * fuse-race-2.png and 5 gives fuse-page-5.png.
   */
  private static String evidenceFrameName(int page) {
    if (page == -3) return "fuse-loading-exit.png";
    if (page == -4) return "fuse-before-start.png";
    String prefix = page < 0 ? "fuse-race-" : "fuse-page-";
    return prefix + Math.abs(page) + ".png";
  }

  private int hdRasterNative() {
    return getIntent().getIntExtra("hdRasterNative", 0);
  }

  private int hdRasterDouble() {
    return getIntent().getIntExtra("hdRasterDouble", 0);
  }

  private int spriteUploadEvidence() {
    return getIntent().getIntExtra("spriteUploadEvidence", 0);
  }

  /** Converts a bottom-up RGBA frame of the given size into a rotated PNG. */
  private void captureHdMenu(byte[] frame, int width, int height, int page) throws IOException {
    int[] pixels = new int[width * height];
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        // Reads from the bottom row and rightmost column and writes column-major, turning the
        // frame a quarter turn; e.g. with width 4 and height 2, pixel (0,0) reads source byte 28.
        // The fourth byte of each pixel is ignored and alpha is forced opaque.
        int source = ((height - 1 - y) * width + (width - 1 - x)) * 4;
        pixels[(x * height) + y] = 0xff000000
            | ((frame[source] & 0xff) << 16)
            | ((frame[source + 1] & 0xff) << 8)
            | (frame[source + 2] & 0xff);
      }
    }
    // Width and height swap because of the quarter turn.
    saveFrameBitmap(pixels, height, width, evidenceFrameName(page));
  }

  /**
   * Same transform as captureHdMenu with the width fixed at 320, named by slot and burst.
   */
  private void captureFaultFrame(byte[] frame, int height, int slot, int burst)
      throws IOException {
    int width = 320;
    int[] pixels = new int[width * height];
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        int source = ((height - 1 - y) * width + (width - 1 - x)) * 4;
        pixels[(x * height) + y] = 0xff000000
            | ((frame[source] & 0xff) << 16)
            | ((frame[source + 1] & 0xff) << 8)
            | (frame[source + 2] & 0xff);
      }
    }
    saveFrameBitmap(pixels, height, width,
        "fuse-strip-" + slot + "-" + burst + ".png");
  }

  /**
   * Writes the raw bytes unchanged and replaces any earlier file of the same name.
   */
  private void captureFaultDraw(byte[] attempt, int slot, int burst)
      throws IOException {
    File directory = getExternalFilesDir(null);
    if (directory == null) throw new IOException("Dossier de capture indisponible");
    Files.write(new File(directory,
        "fuse-strip-" + slot + "-draw-" + burst + ".bin").toPath(), attempt);
  }

  /**
   * Releasing always returns true. Requesting is idempotent while focus is held, and returns false
   * when there is no audio service or the request is denied. Focus changes are only logged.
   */
  private synchronized boolean setMediaFocus(boolean active) {
    AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
    if (!active) {
      if (mediaFocus != null && audio != null) audio.abandonAudioFocusRequest(mediaFocus);
      mediaFocus = null;
      return true;
    }
    if (mediaFocus != null) return true;
    if (audio == null) return false;
    AudioAttributes media = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build();
    AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(media)
        .setOnAudioFocusChangeListener(change -> Log.i("NK2Manager",
            "audio_focus_change=" + change))
        .build();
    boolean granted = audio.requestAudioFocus(request)
        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    if (granted) mediaFocus = request;
    Log.i("NK2Manager", "audio_media_focus=" + granted);
    return granted;
  }

  /**
   * Writes the bytes exactly as given; nothing here adds a WAV header.
   */
  private boolean captureAudio(byte[] frames, boolean racePage) {
    File directory = getExternalFilesDir(null);
    if (directory == null) return false;
    File output = new File(directory, racePage ? "fuse-race-audio.wav" : "fuse-menu-audio.wav");
    try {
      Files.write(output.toPath(), frames);
      return true;
    } catch (IOException failure) {
      Log.w("NK2Manager", "Capture PCM indisponible", failure);
      return false;
    }
  }

  /**
   * The source is 480 rows of 320 pixels read from the last row up. Rotated output is 480x320 with
   * y reversed; otherwise it is 320x480, so source row 479 lands on the first output row.
   */
  private void writeFrame(byte[] frame, String name, boolean rotate) throws IOException {
    int[] pixels = new int[480 * 320];
    for (int x = 0; x < 480; x++) {
      for (int y = 0; y < 320; y++) {
        int source = ((479 - x) * 320 + y) * 4;
        int target = rotate ? ((319 - y) * 480 + x) : ((x * 320) + y);
        pixels[target] = 0xff000000 | ((frame[source] & 255) << 16)
            | ((frame[source + 1] & 255) << 8) | (frame[source + 2] & 255);
      }
    }
    saveFrameBitmap(pixels, rotate ? 480 : 320, rotate ? 320 : 480, name);
  }

  /**
   * The quality argument has no effect for PNG. The bitmap is recycled even when writing fails,
   * and an existing file is overwritten.
   */
  private void saveFrameBitmap(int[] pixels, int width, int height, String name)
      throws IOException {
    Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    File directory = getExternalFilesDir(null);
    if (directory == null) throw new IOException("Dossier de capture indisponible");
    File output = new File(directory, name);
    try (OutputStream stream = new FileOutputStream(output)) {
      if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
        throw new IOException("Capture PNG incomplète");
      }
    } finally {
      bitmap.recycle();
    }
  }

  /**
   * Wakes every waiter so the worker's loops can finish; shutdown lets the running task complete
   * but accepts no new work.
   */
  @Override protected synchronized void onDestroy() {
    shuttingDown = true;
    notifyAll();
    worker.shutdown();
    super.onDestroy();
  }
}
