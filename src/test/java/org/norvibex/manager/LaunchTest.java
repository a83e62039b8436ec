/*
 * Launch: Robolectric builds ManagerActivity as Android's launcher would, with no game files.
 */

package org.norvibex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.norvibex.manager.StartApp.button;
import static org.norvibex.manager.StartApp.status;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.DocumentsContract;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  /**
   * Launches with no extras and checks the prompt, the button label, and that a tap asks for a
   * document with request code 1 and no suggested folder.
   */
  @Test public void launchShowsPromptAndButtonOpensDocumentPicker() {
    // setup() takes the activity through create, start and resume, so the views read below are the
    // ones shown after a normal launch.
    ManagerActivity activity = Robolectric.buildActivity(ManagerActivity.class).setup().get();
    assertEquals("Nitro Kart 2 · Fuse ARM64\nChoisissez l’IPA pour charger les ressources du jeu.",
        status(activity).getText().toString());
    assertEquals("Sélectionner l’IPA locale 1.0.5", button(activity).getText().toString());

    button(activity).performClick();
    // Robolectric records the started intent instead of showing a picker; this returns it together
    // with its request code.
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
    assertEquals(1, started.requestCode);
    // Without the selectIpa extra, the picker intent carries no initial folder.
    assertFalse(started.intent.hasExtra(DocumentsContract.EXTRA_INITIAL_URI));
  }

  @Test public void automatedImportOpensPickerOnDownloadFolder() {
    // The selectIpa extra is the only difference from the plain launch, and it is what makes the
    // picker open on a preset folder.
    Intent launch = new Intent().putExtra("selectIpa", true);
    ManagerActivity activity =
        Robolectric.buildActivity(ManagerActivity.class, launch).setup().get();
    button(activity).performClick();
    Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
    // Checked for null first so a missing extra fails here rather than in the equality below.
    assertNotNull(open.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
    // The expected Uri is the Download folder on primary external storage, built from the storage
    // provider's authority and its document id.
    assertEquals(DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents", "primary:Download"),
        open.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
  }
}
