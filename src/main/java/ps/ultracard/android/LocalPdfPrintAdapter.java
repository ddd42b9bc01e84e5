/*
 * Serves a PDF file that is already on disk to the Android print framework. onLayout reports the
 * document name and the page count given to the constructor without reading the file. onWrite
 * copies the file's bytes into the framework's destination descriptor on a new thread and reports
 * cancellation, failure or success through the callback. onFinish sets the shared volatile flag
 * and deletes the source file, and the copy thread checks that flag between writes so a finished
 * job stops copying.
 */
package ps.ultracard.android;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class LocalPdfPrintAdapter extends PrintDocumentAdapter {
  private final File source;
  private final String name;
  private final int pageCount;
  /**
   * Written by onFinish on the framework's thread and read by the copy thread, so it is volatile.
   */
  private volatile boolean finished;

  LocalPdfPrintAdapter(File source, String name, int pageCount) {
    this.source = source;
    this.name = name;
    this.pageCount = pageCount;
  }

  @Override
  public void onLayout(
      PrintAttributes oldAttributes,
      PrintAttributes newAttributes,
      CancellationSignal signal,
      LayoutResultCallback callback,
      Bundle metadata) {
    if (signal.isCanceled() || finished) {
      callback.onLayoutCancelled();
      return;
    }
    // The false argument tells the framework the layout did not change, so it does not have to ask
    // for the content again.
    callback.onLayoutFinished(
        new PrintDocumentInfo.Builder(name)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(pageCount)
            .build(),
        false);
  }

  @Override
  public void onWrite(
      PageRange[] pages,
      ParcelFileDescriptor destination,
      CancellationSignal signal,
      WriteResultCallback callback) {
    new Thread(
            () -> {
              boolean cancelled = false;
              Exception failure = null;
              try (InputStream input = new FileInputStream(source);
                  OutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(destination)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                  if (signal.isCanceled() || finished) {
                    cancelled = true;
                    break;
                  }
                  output.write(buffer, 0, read);
                }
                // Checked again after the loop because a cancel can arrive after the last read,
                // when the loop no longer tests it.
                if (signal.isCanceled() || finished) cancelled = true;
              } catch (Exception exception) {
                failure = exception;
                try {
                  // If opening the input fails, the output stream is never created, so the
                  // descriptor is closed here instead.
                  destination.close();
                } catch (IOException ignored) {
                }
              }
              if (cancelled || signal.isCanceled() || finished) {
                callback.onWriteCancelled();
              } else if (failure != null) {
                callback.onWriteFailed("تعذر تجهيز ملف الطباعة");
              } else {
                // The whole file is copied whatever pages were asked for, so all pages are
                // reported.
                callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
              }
            },
            "ultracard-print-write")
        .start();
  }

  @Override
  public void onFinish() {
    finished = true;
    // The flag is set before the delete, so a copy that is still running stops at its next check.
    source.delete();
  }
}
