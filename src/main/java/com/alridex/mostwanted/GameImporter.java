/*
 * Copies a user-picked ISO image into a directory on a background thread and shows progress in a
 * dialog. pick opens the system document picker, and the uri it returns is then passed to copy.
 * copy checks the name and free space on the main thread, then a worker thread checks for the
 * image marker, streams the bytes into a ".part" file and renames it. The worker and the UI share
 * only the volatile cancelled flag and posts to the main handler. done is always called on the
 * main thread, after any message dialog is dismissed.
 */
package com.alridex.mostwanted;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Copies a game ISO picked by the user into a directory, showing a progress dialog
 * and reporting the outcome on the main thread.
 */
final class GameImporter {

  private static final String TAG = "MostWantedImport";
  /**
   * Request code handed to startActivityForResult, so the picker's result can be told apart from
   * other activity results.
   */
  static final int REQUEST = 35345;

  /**
   * 4 << 20 is 4 MiB, allocated once per copy as a direct buffer.
   */
  private static final int BUFFER = 4 << 20;
  // Marker of an Xbox image, looked for 64 KiB past each of the known partition
  // offsets below.
  private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes();
  private static final long[] PARTITIONS = {0L, 0x18300000L, 0xFD90000L, 0x2080000L};

  private final Activity activity;
  /**
   * The worker thread posts progress and the final outcome through this handler, because views may
   * only be touched on the main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * The Cancel button sets this on the main thread and the worker reads it before each buffer, so
   * volatile makes the write visible there.
   */
  private volatile boolean cancelled;

  GameImporter(Activity activity) {
    this.activity = activity;
  }

  /** Opens the system file picker; the chosen uri comes back under {@link #REQUEST}. */
  boolean pick() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    // Any MIME type is accepted here; copy filters on the ".iso" display name instead.
    intent.setType("*/*");
    try {
      activity.startActivityForResult(intent, REQUEST);
      return true;
    } catch (ActivityNotFoundException e) {
      message(R.string.import_game, activity.getString(R.string.no_file_picker), null);
      return false;
    }
  }

  /** Copies the picked image, then reports to the main thread. */
  void copy(Uri uri, File dir, Consumer<Boolean> done) {
    String name = displayName(uri);
    long size = size(uri);
    // The check ignores case, so "Game.ISO" passes, and a null name is rejected.
    if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".iso")) {
      message(R.string.import_game, activity.getString(R.string.choose_iso),
          () -> done.accept(false));
      return;
    }
    dir.mkdirs();
    // A 64 MiB margin is kept: for a 7e9-byte image, at least 7,067,108,864 usable bytes are
    // needed. An unknown size (-1) skips the check.
    if (size > 0 && dir.getUsableSpace() < size + (64 << 20)) {
      message(R.string.not_enough_space,
          activity.getString(R.string.space_needed, size / 1e9, dir.getUsableSpace() / 1e9),
          () -> done.accept(false));
      return;
    }

    // The dialog keeps the screen on for the length of the copy.
    ProgressBar bar = new ProgressBar(
        activity, null, android.R.attr.progressBarStyleHorizontal);
    bar.setMax(1000);
    // An unknown size gives a spinning bar, since there is no total to divide by.
    bar.setIndeterminate(size <= 0);
    TextView status = new TextView(activity);
    status.setText(R.string.import_starting);
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    // Converts 20 dp to pixels, so a density of 2 gives 40 px at the sides and 20 px on top.
    int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
    box.setPadding(pad, pad / 2, pad, 0);
    box.addView(bar);
    box.addView(status);

    // Resets the flag so a cancel from an earlier import does not stop this one.
    cancelled = false;
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(activity.getString(R.string.importing, name))
        .setView(box)
        .setCancelable(false)
        .setNegativeButton(android.R.string.cancel, (d, i) -> cancelled = true)
        .show();
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    File part = new File(dir, name + ".part");
    File target = new File(dir, name);

    // Copies into a ".part" file on a background thread, reporting progress every
    // 16 MiB, and renames it to the final name once complete.
    new Thread(() -> {
      String error = null;
      try (ParcelFileDescriptor fd = activity.getContentResolver().openFileDescriptor(uri, "r");
           FileInputStream in = new FileInputStream(fd.getFileDescriptor());
           FileChannel src = in.getChannel()) {
        // Only a definite FALSE rejects the file; null, an image that could not be checked, is
        // still copied.
        if (isXboxImage(src) == Boolean.FALSE) {
          error = activity.getString(R.string.not_xbox_image, name);
        } else {
          try (FileOutputStream out = new FileOutputStream(part);
               FileChannel dst = out.getChannel()) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER);
            long copied = 0;
            long lastReported = 0;
            // The loop ends at end of stream or on cancel, so up to one 4 MiB buffer is still
            // written after Cancel is tapped.
            while (!cancelled && src.read(buffer) > 0) {
              buffer.flip();
              // A single write may drain only part of the buffer, so it repeats until the buffer
              // is empty.
              while (buffer.hasRemaining()) {
                copied += dst.write(buffer);
              }
              buffer.clear();
              // 16L << 20 is 16,777,216 bytes; with full 4 MiB reads this is one update every four
              // buffers.
              if (copied - lastReported >= (16L << 20)) {
                lastReported = copied;
                long reported = copied;
                main.post(() -> show(bar, status, reported, size));
              }
            }
            // Flushes the data to storage before the length check and the rename.
            out.getFD().sync();
            // For a known size of 5e9 where only 4e9 bytes arrived, this reports copy_stopped; a
            // cancelled copy is not flagged here.
            if (!cancelled && size > 0 && copied != size) {
              error = activity.getString(R.string.copy_stopped);
            }
          }
        }
      } catch (Exception e) {
        Log.w(TAG, "import failed", e);
        error = activity.getString(R.string.copy_failed, e.getMessage());
      }
      // Short-circuit order means the rename is tried only when there was no error and no cancel.
      boolean ok = error == null && !cancelled && part.renameTo(target);
      if (!ok) {
        part.delete();
        // Reached with no error only when the rename itself failed.
        if (error == null && !cancelled) {
          error = activity.getString(R.string.not_in_place);
        }
      }
      String failure = error;
      // A cancel shows no message and calls done(false) directly; the other outcomes call done
      // only after their message is dismissed.
      main.post(() -> {
        dialog.dismiss();
        if (ok) {
          Log.i(TAG, "imported " + target);
          message(R.string.game_imported, activity.getString(R.string.game_imported_text, name),
              () -> done.accept(true));
        } else if (failure != null) {
          message(R.string.import_failed, failure, () -> done.accept(false));
        } else {
          done.accept(false);
        }
      });
    }, "GameImport").start();
  }

  private void show(ProgressBar bar, TextView status, long copied, long size) {
    if (size > 0) {
      // For example, 1e9 of 4e9 bytes gives 1e9 * 1000 / 4e9 = 250 on the 0..1000 bar.
      bar.setProgress((int) (copied * 1000 / size));
      status.setText(activity.getString(
          R.string.import_progress, copied / 1e9, size / 1e9));
    } else {
      status.setText(String.format("%.2f GB", copied / 1e9));
    }
  }

  /**
   * True when one of the known partitions carries the marker, false when none does,
   * and {@code null} when the channel cannot be read at an offset.
   */
  private static Boolean isXboxImage(FileChannel src) {
    ByteBuffer header = ByteBuffer.allocate(MAGIC.length);
    try {
      for (long partition : PARTITIONS) {
        header.clear();
        // The positional read leaves the channel's position at 0, so the copy still starts at the
        // first byte. A short read, as from an image too small for that offset, counts as no
        // match.
        if (src.read(header, partition + 0x10000) == MAGIC.length
            && Arrays.equals(header.array(), MAGIC)) {
          return true;
        }
      }
      return false;
    } catch (Exception e) {
      Log.i(TAG, "image not checked, no seeking: " + e);
      return null;
    }
  }

  private String displayName(Uri uri) {
    try (Cursor c = activity.getContentResolver().query(uri,
        new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (c != null && c.moveToFirst() && !c.isNull(0)) {
        // getName keeps only the last path component of the reported name.
        return new File(c.getString(0)).getName();
      }
    } catch (Exception ignored) {
    }
    String path = uri.getLastPathSegment();
    return path == null ? null : new File(path).getName();
  }

  private long size(Uri uri) {
    try (Cursor c = activity.getContentResolver().query(uri,
        new String[] {OpenableColumns.SIZE}, null, null, null)) {
      if (c != null && c.moveToFirst() && !c.isNull(0)) {
        return c.getLong(0);
      }
    } catch (Exception ignored) {
    }
    // -1 means the size is unknown; copy treats any size <= 0 that way.
    return -1;
  }

  private void message(int title, String text, Runnable then) {
    new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, null)
        .setOnDismissListener(d -> {
          if (then != null) {
            then.run();
          }
        })
        .show();
  }
}
