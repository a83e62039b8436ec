/*
 * Locates the HD graphics pack installed for one game archive. A pack is a directory named after
 * the SHA-256 of the data.vfs it was made for, under hd-packs in the files directory; it holds the
 * hd-textures and hd-ordinals folders that ManagerActivity and LanguageGraphics read. A pack made
 * for another archive is never active.
 */
package org.norvibex.manager;

import java.io.File;

final class GraphicsPackStore {
  /** A pack present on disk; each file inside is optional and checked by its reader. */
  static final class Installed {
    final File directory;

    Installed(File directory) {
      this.directory = directory;
    }
  }

  private final File directory;

  /**
   * archiveSha is the lowercase hex digest of the archive the pack belongs to; e.g. files dir /data
   * and digest "1cd1…" give /data/hd-packs/1cd1….
   */
  GraphicsPackStore(File filesDir, String archiveSha) {
    directory = new File(new File(filesDir, "hd-packs"), archiveSha);
  }

  /** The pack for this archive, or null when none is installed. */
  Installed active() {
    return directory.isDirectory() ? new Installed(directory) : null;
  }
}
