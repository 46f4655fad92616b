// Starts the app in its host, Robolectric, as a user would: presses the import button, answers
// the picker with the file given as -Diso=PATH (served by PickedFiles), lets the copy run, and
// prints each dialog that showed and the screen's list. Surefire's default includes skip it:
//   mvn -q test -Dtest=ImportRun -Diso=/path/game.iso
package com.alridex.mostwanted;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImportRun {

  @Test
  public void run() throws Exception {
    MainActivity activity = importFile(new File(System.getProperty("iso")));
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      ShadowAlertDialog shown = shadowOf((AlertDialog) d);
      System.out.println(shown.getTitle()
          + (TextUtils.isEmpty(shown.getMessage()) ? "" : ": " + shown.getMessage()));
    }
    System.out.println("Games:\n" + view(activity, 1).getText());
  }

  /**
   * Starts MainActivity, presses import, picks the file, idles until the outcome's dialog shows
   * and presses its OK.
   */
  static MainActivity importFile(File file) throws InterruptedException {
    Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    view(activity, 0).performClick();
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
        Activity.RESULT_OK, new Intent().setData(PickedFiles.uri(file)));
    // The progress dialog is the one with a view of its own.
    AlertDialog outcome;
    while (shadowOf(outcome = ShadowAlertDialog.getLatestAlertDialog()).getView() != null) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    outcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** The screen's views: 0 the import button, 1 the list of games. */
  static TextView view(Activity activity, int index) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
  }
}
