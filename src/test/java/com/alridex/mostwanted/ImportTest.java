/*
 * Robolectric tests that start MainActivity afresh, drive it through ImportRun's helpers and read
 * each outcome back from the latest alert dialog and from the app's shared games folder. Test
 * files are written to a temporary folder and handed to the app as picked documents served by
 * PickedFiles, so the copy path runs against real file contents and sizes.
 */
package com.alridex.mostwanted;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void pressingImportOpensThePicker() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    ImportRun.view(activity, 0).performClick();
    IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(GameImporter.REQUEST, sent.requestCode);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, sent.intent.getAction());
    assertTrue(sent.intent.hasCategory(Intent.CATEGORY_OPENABLE));
    assertEquals("*/*", sent.intent.getType());
  }

  @Test
  public void noPickerSaysSo() {
    // With activity checking on, Robolectric's startActivity throws when no activity resolves the
    // intent, so the picker request fails as if no app could answer it.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    ImportRun.view(activity, 0).performClick();
    // The click's work may be posted to the main looper, so it is run before the dialog is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertMessage(R.string.no_file_picker);
  }

  @Test
  public void xboxImageIsCopiedAndListed() throws Exception {
    byte[] image = image(true);
    MainActivity activity = ImportRun.importFile(write("game.iso", image));
    assertTitle(R.string.game_imported);
    File games = activity.getExternalFilesDir(BuildConfig.SHARED_DIR);
    assertArrayEquals(image, Files.readAllBytes(new File(games, "game.iso").toPath()));
    // The folder holds only the copy, under the display name PickedFiles reports.
    assertArrayEquals(new String[] {"game.iso"}, games.list());
    assertEquals("game.iso", ImportRun.view(activity, 1).getText().toString());
  }

  @Test
  public void refusalsLeaveNothingBehind() throws Exception {
    // The image carries the Xbox marker, yet the .bin name alone is enough for a refusal.
    MainActivity activity = ImportRun.importFile(write("game.bin", image(true)));
    assertMessage(R.string.choose_iso);
    File games = activity.getExternalFilesDir(BuildConfig.SHARED_DIR);

    // A .iso name with no marker at 0x10000 is refused, and the message names the file.
    ImportRun.importFile(write("plain.iso", image(false)));
    assertEquals(text(R.string.not_xbox_image, "plain.iso"), message());
    // Both refusals must leave the games folder empty.
    assertEquals(0, games.list().length);

    // A sparse file that reports more than the free space.
    File big = tmp.newFile("big.iso");
    try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
      // The length is the games folder's usable space as measured here; setLength extends the file
      // without writing its data.
      file.setLength(games.getUsableSpace());
    }
    ImportRun.importFile(big);
    assertTitle(R.string.not_enough_space);

    // A document that cannot be opened.
    ImportRun.importFile(new File(tmp.getRoot(), "gone.iso"));
    assertTitle(R.string.import_failed);
    // Only the start of the message is checked, against copy_failed formatted with an empty
    // argument; the text that follows is not compared.
    assertTrue(message().startsWith(text(R.string.copy_failed, "")));
    // A failed copy must leave no partial file behind either.
    assertEquals(0, games.list().length);
  }

  /** A small image, with the Xbox marker at the first partition when asked. */
  private static byte[] image(boolean xbox) {
    // A 0x10000-byte lead-in plus 4096 bytes, so the 20-byte marker fits at 0x10000 with data
    // after it.
    byte[] image = new byte[0x10000 + 4096];
    // Seed 1 gives the same filler on every run, so byte comparisons repeat exactly.
    new Random(1).nextBytes(image);
    if (xbox) {
      byte[] magic = "MICROSOFT*XBOX*MEDIA".getBytes();
      System.arraycopy(magic, 0, image, 0x10000, magic.length);
    }
    return image;
  }

  private File write(String name, byte[] data) throws Exception {
    return Files.write(new File(tmp.getRoot(), name).toPath(), data).toFile();
  }

  private static String text(int id, Object... args) {
    return RuntimeEnvironment.getApplication().getString(id, args);
  }

  private static String message() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  private static void assertMessage(int id) {
    assertEquals(text(id), message());
  }

  private static void assertTitle(int id) {
    assertEquals(text(id), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
  }
}
