/*
 * Builds the start screen in code: a vertical box holding an import button, which starts the
 * importer's picker, and a text view listing the files in the app's shared games folder. A picker
 * result for GameImporter.REQUEST goes back to the importer, which copies the picked document into
 * that folder and calls back so the list is rebuilt.
 */
package com.alridex.mostwanted;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

/** The start screen: an import button and the names of the games already copied in. */
public final class MainActivity extends Activity {

  private GameImporter importer;
  private TextView list;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    importer = new GameImporter(this);
    Button button = new Button(this);
    button.setText(R.string.import_game);
    button.setOnClickListener(v -> importer.pick());
    list = new TextView(this);
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.addView(button);
    box.addView(list);
    setContentView(box);
    refresh();
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    // Cancelled picks, other request codes and results without an intent are ignored.
    if (request == GameImporter.REQUEST && result == RESULT_OK && data != null) {
      importer.copy(data.getData(), games(), ok -> refresh());
    }
  }

  // App-specific external storage needs no permission.
  private File games() {
    return getExternalFilesDir(BuildConfig.SHARED_DIR);
  }

  private void refresh() {
    String[] names = games().list();
    // File.list gives null rather than an empty array when the folder cannot be listed, so an
    // empty screen is shown instead.
    if (names == null) {
      names = new String[0];
    }
    // Sorting gives a stable alphabetical order, since list returns names in no set order.
    Arrays.sort(names);
    list.setText(String.join("\n", names));
  }
}
