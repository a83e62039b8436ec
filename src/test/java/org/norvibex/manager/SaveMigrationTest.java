/*
 * Local save migration: the SaveMigration provider that Robolectric registers from the manifest,
 * read through a ContentResolver, and importIfEmpty unpacking what it serves.
 */

package org.norvibex.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The shadow replaces Os.rename for every test in this class, so renames made by the code under
 * test move files on the host disk.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SaveMigrationTest.HostRename.class)
public class SaveMigrationTest {
  /** The host's rename(2), which Robolectric leaves as a native no-op under android.system.Os. */
  @Implements(Os.class)
  public static class HostRename {
    /**
     * Maps rename onto File.renameTo; a false result becomes an ErrnoException with EIO, so a
     * failed move surfaces instead of passing silently.
     */
    @Implementation protected static void rename(String oldPath, String newPath) throws ErrnoException {
      if (!new File(oldPath).renameTo(new File(newPath))) throw new ErrnoException("rename", OsConstants.EIO);
    }
  }

  /**
   * The same signature is given to this app and, by default, to the other app in serve, so their
   * keys match unless a test passes another.
   */
  private static final Signature KEY = new Signature("01");
  private static final Uri BACKUP = Uri.parse("content://org.norvibex.manager.local-saves/save.zip");

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The directory the provider zips and importIfEmpty fills; getDir creates it if it does not
   * exist.
   */
  private final File saves = app.getDir("fuse_saves", Context.MODE_PRIVATE);

  /**
   * Parent directories are created first so nested names such as slot/a.sav can be written.
   */
  private void save(String name, String text) throws IOException {
    File file = new File(saves, name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Order matters: the read fails with SecurityException before the grant; after it, a write-mode
   * open is refused and a read returns a zip with exactly one entry.
   */
  @Test public void providerServesSavesOnlyWithPermissionAndForReading() throws Exception {
    save("slot/a.sav", "lap");
    ContentResolver resolver = app.getContentResolver();
    assertThrows(SecurityException.class, () -> resolver.openInputStream(BACKUP));
    shadowOf(app).grantPermissions(SaveMigration.PERMISSION);
    assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(BACKUP));
    InputStream served = resolver.openInputStream(BACKUP);
    // The served stream is written by the thread of this name; joining it first means the zip is
    // complete before it is read.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("NorviBex-SaveBackup")) thread.join();
    }
    try (ZipInputStream zip = new ZipInputStream(served)) {
      ZipEntry entry = zip.getNextEntry();
      assertEquals("slot/a.sav", entry.getName());
      assertEquals("lap", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
      // A null next entry proves the archive holds only the one save.
      assertNull(zip.getNextEntry());
    }
  }

  /** Serves a zip made here under the provider's authority. */
  public static final class ZipProvider extends ContentProvider {
    /**
     * Static so the instance Robolectric creates sees the names set by serve; each serve call
     * overwrites it for the whole class.
     */
    static String[] names;

    /**
     * Ignores uri and mode, rewrites served.zip in the cache on every call with one byte of value
     * 1 per name, then opens it read-only; an IOException is rethrown as FileNotFoundException,
     * the checked type openFile declares.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      File file = new File(getContext().getCacheDir(), "served.zip");
      try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
        for (String name : names) {
          zip.putNextEntry(new ZipEntry(name));
          zip.write(1);
        }
      } catch (IOException failure) {
        throw new FileNotFoundException(failure.getMessage());
      }
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean onCreate() { return true; }
    @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
  }

  /**
   * Robolectric's pipes are files, which a reader opened before the provider's writer finishes
   * sees empty; importIfEmpty is therefore fed by a provider serving a finished zip. It stands for
   * the other app's provider, so the legacy authority resolves to another package than this app's,
   * signed with this app's key unless another is given.
   */
  private void serve(String... names) {
    serve(KEY, names);
  }

  private void serve(Signature key, String... names) {
    ZipProvider.names = names;
    ShadowPackageManager packages = shadowOf(app.getPackageManager());
    // Gives this app a known key so importIfEmpty compares it with the other package's key.
    packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {KEY};
    PackageInfo otherApp = new PackageInfo();
    otherApp.packageName = "org.norvibex.other";
    otherApp.signatures = new Signature[] {key};
    packages.installPackage(otherApp);
    // Unregisters this app's own SaveMigration provider so the legacy authority resolves only to
    // the provider added below, owned by the other package.
    packages.removeProvider(new ComponentName(app, SaveMigration.class));
    ProviderInfo other = new ProviderInfo();
    other.packageName = otherApp.packageName;
    other.name = ZipProvider.class.getName();
    other.authority = SaveMigration.LEGACY_AUTHORITY;
    packages.addOrUpdateProvider(other);
    // Creating with this ProviderInfo binds the instance to the legacy authority and the other
    // package.
    Robolectric.buildContentProvider(ZipProvider.class).create(other);
  }

  @Test public void firstRunWithOnlyTheAppsOwnProviderImportsNothing() throws Exception {
    // Nothing is served here, so the import must neither fail nor write anything.
    SaveMigration.importIfEmpty(app);
    assertArrayEquals(new String[0], saves.list());
  }

  @Test public void providerOfAnAppSignedWithAnotherKeyImportsNothing() throws Exception {
    // The other package is signed with "02" instead of KEY, so its archive must be ignored.
    serve(new Signature("02"), "a.sav");
    SaveMigration.importIfEmpty(app);
    assertArrayEquals(new String[0], saves.list());
  }

  @Test public void importFillsAnEmptyDirectoryAndLeavesAFullOneAlone() throws Exception {
    serve("slot/a.sav", "b.sav");
    SaveMigration.importIfEmpty(app);
    assertArrayEquals(new byte[] {1}, Files.readAllBytes(new File(saves, "slot/a.sav").toPath()));
    // Two top-level entries: the slot directory and b.sav.
    assertEquals(2, saves.list().length);

    // The directory is no longer empty, so a second import must not add c.sav and the count stays
    // at 2.
    serve("c.sav");
    SaveMigration.importIfEmpty(app);
    assertEquals(2, saves.list().length);
  }

  @Test public void unsafeOrOversizedArchivesInstallNothing() throws Exception {
    // 129 names, s0 to s128, make the oversized archive.
    String[] many = new String[129];
    for (int i = 0; i < many.length; i++) many[i] = "s" + i;
    // Three bad archives: one entry escaping with ../, one where ./a names the same file as a, and
    // the 129-entry one.
    for (String[] names : new String[][] {{"a", "../b"}, {"a", "./a"}, many}) {
      serve(names);
      IOException failure = assertThrows(IOException.class, () -> SaveMigration.importIfEmpty(app));
      assertEquals("Archive de sauvegarde invalide", failure.getMessage());
      // A rejected archive leaves no partial saves behind.
      assertArrayEquals(new String[0], saves.list());
      // No entry whose name starts with save- may remain in the data directory after a failure.
      assertArrayEquals(new String[0], app.getDataDir().list((dir, name) -> name.startsWith("save-")));
    }
  }
}
