/*
 * Read-only content provider that exposes PDF files from a "shared" folder in the app's cache
 * directory. openFile and query both map the URI to a file through resolve, so any URI that
 * resolve rejects fails with FileNotFoundException or a null cursor. Insert, update and delete
 * throw UnsupportedOperationException.
 */
package ps.ultracard.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class PdfProvider extends ContentProvider {
  @Override
  public boolean onCreate() {
    return true;
  }

  private File resolve(Uri uri) throws FileNotFoundException {
    String fileName = uri.getLastPathSegment();
    // Only one path segment shaped like "shared-42.pdf" is accepted, which resolves to
    // cache/shared/shared-42.pdf. A name with a slash, extra dots or more segments cannot match,
    // so it cannot reach outside that folder.
    if (fileName == null
        || !fileName.matches("shared-[0-9]+\\.pdf")
        || uri.getPathSegments().size() != 1) {
      throw new FileNotFoundException();
    }
    File root = new File(getContext().getCacheDir(), "shared");
    File child = new File(root, fileName);
    if (!child.exists()) throw new FileNotFoundException();
    return child;
  }

  @Override
  public String getType(Uri uri) {
    return "application/pdf";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only plain read mode "r" is allowed; "w" and "rw" fail as if the file were missing.
    if (!"r".equals(mode)) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(
      Uri uri,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sortOrder) {
    try {
      File child = resolve(uri);
      // A null projection gives the two standard openable columns: display name and size.
      String[] columns =
          projection == null
              ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
              : projection;
      MatrixCursor cursor = new MatrixCursor(columns);
      Object[] row = new Object[columns.length];
      for (int index = 0; index < columns.length; index++) {
        // The display name is the fixed "UltraCard.pdf" whatever the stored file is called.
        // Columns that are not recognised get null.
        row[index] =
            OpenableColumns.DISPLAY_NAME.equals(columns[index])
                ? "UltraCard.pdf"
                : OpenableColumns.SIZE.equals(columns[index]) ? child.length() : null;
      }
      cursor.addRow(row);
      return cursor;
    } catch (Exception ignored) {
      return null;
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(
      Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
