// Stand-in for the system's documents provider: serves a local file as a picked document, with
// its real display name and size, under the uri that uri(file) gives.
package com.alridex.mostwanted;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class PickedFiles extends ContentProvider {

  static final String AUTHORITY = "picked.files";

  static Uri uri(File file) {
    return new Uri.Builder().scheme("content").authority(AUTHORITY)
        .path(file.getAbsolutePath()).build();
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args,
      String order) {
    File file = new File(uri.getPath());
    Object[] row = new Object[projection.length];
    for (int i = 0; i < row.length; i++) {
      // Every requested column other than SIZE gets the file name, and selection and order are
      // ignored, whereas a real documents provider fills each column with its own value.
      row[i] = OpenableColumns.SIZE.equals(projection[i]) ? file.length() : file.getName();
    }
    MatrixCursor cursor = new MatrixCursor(projection);
    cursor.addRow(row);
    return cursor;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
