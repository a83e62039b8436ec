/*
 * Makes one read-only URI serve a zip of the app's app_fuse_saves directory, streamed through a
 * pipe and gated by a permission. importIfEmpty is the reading side: it opens that URI on the
 * provider that holds the legacy authority, if its app is signed like this one, and unpacks the
 * zip into fuse_saves.
 * Context.getDir prefixes "app_", so it lands in the same directory that openFile serves. Entries
 * go to a staging directory first, which is renamed into place only if the target is still empty.
 * Both sides share MAX_FILES and the cumulative LIMIT enforced in copy.
 */
package org.norvibex.manager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class SaveMigration extends ContentProvider {
	static final String LEGACY_AUTHORITY = "org.norvibex.manager.local-saves";
	static final String PERMISSION = "org.norvibex.manager.permission.MIGRATE_LOCAL_SAVES";
	private static final Uri BACKUP = Uri.parse("content://" + LEGACY_AUTHORITY + "/save.zip");
	private static final int MAX_FILES = 128;
	/**
	 * 16 MiB across all files together, not per file.
	 */
	private static final long LIMIT = 16L << 20;
	@Override public boolean onCreate() { return true; }
	@Override public String getType(Uri uri) { return "application/zip"; }
	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
	@Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
	@Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
	@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (!BACKUP.equals(uri) || !"r".equals(mode)) throw new FileNotFoundException();
		Context context = getContext();
		if (context == null) throw new FileNotFoundException();
		// Throws SecurityException before any pipe or thread exists.
		context.enforceCallingPermission(PERMISSION, "Local migration");
		try {
			// A reliable pipe carries closeWithError from the writer to the reader's checkError.
			// The read end is returned, and the write end goes to the thread.
			ParcelFileDescriptor[] pair = ParcelFileDescriptor.createReliablePipe();
			Path saves = new File(context.getApplicationInfo().dataDir, "app_fuse_saves").toPath();
			// The zip is written on its own thread so openFile can return the read end while data
			// is still flowing.
			new Thread(() -> writeBackup(saves, pair[1]), "NorviBex-SaveBackup").start();
			return pair[0];
		} catch (IOException error) { throw new FileNotFoundException("Local backup unavailable"); }
	}
	private static void writeBackup(Path saves, ParcelFileDescriptor target) {
		try {
			ZipOutputStream zip = new ZipOutputStream(
					new ParcelFileDescriptor.AutoCloseOutputStream(target));
			// A missing directory still yields a valid, empty zip.
			if (Files.isDirectory(saves)) try (Stream<Path> walk = Files.walk(saves, 5)) {
				// Symbolic links are skipped.
				Path[] files = walk.filter(Files::isRegularFile).filter(path ->
						!Files.isSymbolicLink(path)).limit(MAX_FILES + 1L).toArray(Path[]::new);
				if (files.length > MAX_FILES) throw new IOException("Save file limit");
				long copied = 0;
				for (Path file : files) {
					zip.putNextEntry(new ZipEntry(saves.relativize(file).toString()));
					try (InputStream in = Files.newInputStream(file)) {
						// The running total is passed along, so LIMIT bounds the whole archive.
						copied = copy(in, zip, copied);
					}
					zip.closeEntry();
				}
			}
			zip.finish();
			zip.close();
		} catch (IOException error) {
			// Closing with an error makes the reader's checkError throw instead of accepting a
			// truncated stream.
			try { target.closeWithError("Sauvegarde incomplète"); } catch (IOException ignored) {}
		}
	}
	static void importIfEmpty(Context context) throws IOException {
		// The app's own provider only serves another app; there is nothing to migrate from itself.
		// An app signed with another key is not the legacy app, and its data is not imported.
		PackageManager packages = context.getPackageManager();
		ProviderInfo legacy = packages.resolveContentProvider(LEGACY_AUTHORITY, 0);
		if (legacy == null || legacy.packageName.equals(context.getPackageName())
				|| packages.checkSignatures(context.getPackageName(), legacy.packageName) != PackageManager.SIGNATURE_MATCH) return;
		File target = context.getDir("fuse_saves", Context.MODE_PRIVATE);
		// A null list means the path is not a readable directory. Any existing entry means local
		// saves exist and are left alone.
		if (target.list() == null || target.list().length != 0) return;
		Path destination = target.toPath();
		// Staging is created beside the target so the final rename stays on one filesystem.
		Path staging = Files.createTempDirectory(destination.getParent(), "save-migration-");
		try (ParcelFileDescriptor pipe = context.getContentResolver().openFileDescriptor(BACKUP, "r")) {
			if (pipe == null) throw new IOException("Sauvegarde indisponible");
			int files = 0;
			long copied = 0;
			Set<Path> written = new HashSet<>();
			try (ZipInputStream zip = new ZipInputStream(new ParcelFileDescriptor.AutoCloseInputStream(
					ParcelFileDescriptor.dup(pipe.getFileDescriptor())))) {
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
					// After normalize, a name like "../x" resolves outside staging and is
					// rejected. Empty names, duplicates and the 129th file are rejected too.
					Path output = staging.resolve(entry.getName()).normalize();
					if (entry.isDirectory() || !output.startsWith(staging) || output.equals(staging)
							|| !written.add(output) || ++files > MAX_FILES) {
						throw new IOException("Archive de sauvegarde invalide");
					}
					Files.createDirectories(output.getParent());
					try (OutputStream out = Files.newOutputStream(output)) {
						copied = copy(zip, out, copied);
					}
					zip.closeEntry();
				}
			}
			// Surfaces a writer-side failure before anything is installed.
			pipe.checkError();
			// Emptiness is checked again, because a POSIX rename replaces a directory only if it
			// is empty. With zero files, staging is simply discarded.
			if (files != 0 && target.list() != null && target.list().length == 0) {
				try {
					Os.rename(staging.toString(), destination.toString());
				} catch (ErrnoException error) {
					throw new IOException("Installation de la sauvegarde", error);
				}
			}
			Log.i("NK2Manager", "save_migration_files=" + files);
		} finally {
			// After a successful rename, staging is gone. Otherwise the reverse sort deletes
			// children before their parents.
			if (Files.exists(staging)) try (Stream<Path> cleanup = Files.walk(staging)) {
				for (Path path : cleanup.sorted(Comparator.reverseOrder()).toArray(Path[]::new))
					Files.delete(path);
			}
		}
	}
	/**
	 * Fails once the total passes LIMIT, before the chunk that crossed it is written.
	 */
	private static long copy(InputStream in, OutputStream out, long copied) throws IOException {
		byte[] buffer = new byte[32 << 10];
		for (int read; (read = in.read(buffer)) != -1;) {
			copied += read;
			if (copied > LIMIT) throw new IOException("Save size limit");
			out.write(buffer, 0, read);
		}
		return copied;
	}
}
