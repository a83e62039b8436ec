/*
 * IPA pick, import and installed files, through StartApp's path: the button, the picker's result
 * and the worker's status.
 */

package org.norvibex.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.norvibex.manager.StartApp.button;
import static org.norvibex.manager.StartApp.launch;
import static org.norvibex.manager.StartApp.pick;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test drives the real pick flow and checks the status text the worker reports.
 */
@RunWith(RobolectricTestRunner.class)
public class IpaImportTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** Writes a zip whose entries are the given names, each followed by its length in zero bytes. */
  private File ipa(Object... entries) throws Exception {
    File file = folder.newFile();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      for (int i = 0; i < entries.length; i += 2) {
        zip.putNextEntry(new ZipEntry((String) entries[i]));
        zip.write(new byte[(Integer) entries[i + 1]]);
      }
    }
    return file;
  }

  private String pickIpa(File ipa) throws Exception {
    ManagerActivity activity = launch(new Intent()).get();
    String status = pick(activity, ipa);
    // After a refused import, the button is enabled again and the files directory is empty.
    assertTrue(button(activity).isEnabled());
    assertArrayEquals(new String[0], activity.getFilesDir().list());
    return status;
  }

  @Test public void wrongContentIsRefusedAndNothingIsKept() throws Exception {
    // All three members are present, but the zeroed data.vfs does not match the expected digest.
    assertEquals("Empreinte différente de la version 1.0.5 pour data.vfs", pickIpa(ipa(
        "Payload/CBNK2.app/Info.plist", 10,
        "Payload/CBNK2.app/data.vfs", 100, "Payload/CBNK2.app/CBNK2", 100)));
  }

  @Test public void missingMemberIsReported() throws Exception {
    // With only Info.plist present, CBNK2 and data.vfs are both reported missing.
    assertEquals("CBNK2 ou data.vfs absent de l’IPA",
        pickIpa(ipa("Payload/CBNK2.app/Info.plist", 10)));
  }

  @Test public void oversizedMemberIsRefused() throws Exception {
    // A CBNK2 member of 4037841 bytes is refused for its size before any digest.
    assertEquals("Taille du membre de l’IPA inattendue",
        pickIpa(ipa("Payload/CBNK2.app/CBNK2", 4037841)));
  }

  @Test public void installedFilesAreRehashedAtLaunch() throws Exception {
    File external = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    // Zeroed files placed in the external directory are hashed at launch, fail the digest, and no
    // activity is started for a result.
    Files.write(new File(external, "data.vfs").toPath(), new byte[100]);
    Files.write(new File(external, "CBNK2").toPath(), new byte[100]);
    ManagerActivity activity = launch(new Intent()).get();
    assertEquals("Empreinte différente de la version 1.0.5 pour data.vfs",
        StartApp.awaitStatus(activity));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }
}
