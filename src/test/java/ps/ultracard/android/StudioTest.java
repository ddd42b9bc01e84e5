/*
 * Unlocks MainActivity with a stored PIN, takes the Studio object the WebView registered as
 * "UltraCard", and calls its methods as page script would. Printing is checked through a shadow
 * PrintManager that keeps the adapter the app hands over, then drives that adapter's layout, write
 * and finish callbacks as a spooler would. Sharing is checked by reading the chooser's stream URI
 * back through the content resolver, along with the requests the provider has to refuse. Changing
 * the PIN is checked end to end, including that the old PIN stops working after a restart.
 */
package ps.ultracard.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ps.ultracard.android.MainActivityTest.content;
import static ps.ultracard.android.MainActivityTest.find;
import static ps.ultracard.android.MainActivityTest.start;
import static ps.ultracard.android.MainActivityTest.studioOpen;
import static ps.ultracard.android.MainActivityTest.submit;
import static ps.ultracard.android.MainActivityTest.withPin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Drives the studio page's "UltraCard" object as the page calls it, after unlocking. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StudioTest.SpoolerPrintManager.class)
public class StudioTest {
  /**
   * A PDF header followed by text; the tests only compare bytes, so it need not be a valid
   * document.
   */
  private static final byte[] PDF = "%PDF-1.4 card".getBytes();

  /** Stands in for the print spooler: keeps the adapter that the app hands over. */
  @Implements(PrintManager.class)
  public static class SpoolerPrintManager {
    /**
     * Static so the test can read it after the shadow instance is gone; each print call overwrites
     * it.
     */
    static PrintDocumentAdapter adapter;

    @Implementation
    protected Object print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
      adapter = documentAdapter;
      return null;
    }
  }

  private static MainActivity.Studio studio(MainActivity activity) throws Exception {
    // Expects the PIN "123456" to be stored already, as withPin does; unlocking installs the
    // WebView as content.
    submit(activity, "123456", null);
    // Robolectric's WebView shadow keeps the objects passed to addJavascriptInterface, keyed by
    // name.
    return (MainActivity.Studio) shadowOf((WebView) content(activity)).getJavascriptInterface("UltraCard");
  }

  /**
   * Writes the adapter's document into target and waits up to 10 seconds for one of the three
   * callbacks, returning which one fired; the latch covers an adapter that answers on another
   * thread.
   */
  private static String write(PrintDocumentAdapter adapter, File target, CancellationSignal signal)
      throws Exception {
    // A one-element array lets the anonymous callback store its result, since it may capture only
    // effectively final locals.
    String[] outcome = new String[1];
    CountDownLatch done = new CountDownLatch(1);
    adapter.onWrite(
        new PageRange[] {PageRange.ALL_PAGES},
        ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE),
        signal,
        new PrintDocumentAdapter.WriteResultCallback() {
          @Override public void onWriteFinished(PageRange[] pages) { outcome[0] = "finished"; done.countDown(); }
          @Override public void onWriteCancelled() { outcome[0] = "cancelled"; done.countDown(); }
          @Override public void onWriteFailed(CharSequence error) { outcome[0] = "failed"; done.countDown(); }
        });
    assertTrue(done.await(10, TimeUnit.SECONDS));
    return outcome[0];
  }

  @Test
  public void printHandsThePdfToTheSpoolerAsItIs() throws Exception {
    MainActivity activity = withPin("123456");
    // The page count goes into the adapter unchanged, so layout must report exactly 3.
    studio(activity).print(Base64.encodeToString(PDF, Base64.NO_WRAP), 3);
    PrintDocumentAdapter adapter = SpoolerPrintManager.adapter;
    PrintDocumentInfo[] info = new PrintDocumentInfo[1];
    // No old attributes and no extras are passed; the test only reads the PrintDocumentInfo handed
    // to the callback.
    adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
        new PrintDocumentAdapter.LayoutResultCallback() {
          @Override public void onLayoutFinished(PrintDocumentInfo layout, boolean changed) { info[0] = layout; }
        }, null);
    assertEquals(3, info[0].getPageCount());

    File copy = File.createTempFile("copy", ".pdf");
    // A normal write must copy the decoded bytes unchanged.
    assertEquals("finished", write(adapter, copy, new CancellationSignal()));
    assertArrayEquals(PDF, Files.readAllBytes(copy.toPath()));
    CancellationSignal cancelled = new CancellationSignal();
    // A signal cancelled before the write must end in onWriteCancelled rather than a write.
    cancelled.cancel();
    assertEquals("cancelled", write(adapter, copy, cancelled));

    // Exactly one print- temp file exists before onFinish, and that same file must be gone
    // afterwards.
    File[] spooled = activity.getCacheDir().listFiles((folder, name) -> name.startsWith("print-"));
    assertEquals(1, spooled.length);
    adapter.onFinish();
    assertFalse(spooled[0].exists());
  }

  @Test
  public void shareSendsAPdfThatOnlyReadersGet() throws Exception {
    MainActivity activity = withPin("123456");
    studio(activity).share(Base64.encodeToString(PDF, Base64.NO_WRAP));
    // share starts a chooser, and the ACTION_SEND intent travels inside its EXTRA_INTENT.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);

    ContentResolver resolver = activity.getContentResolver();
    assertEquals("application/pdf", resolver.getType(uri));
    try (InputStream input = resolver.openInputStream(uri)) {
      assertArrayEquals(PDF, input.readAllBytes());
    }
    // The display name is the fixed "UltraCard.pdf", not the timestamped file name, and the size
    // equals the PDF's byte count.
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals("UltraCard.pdf", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(PDF.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
    }

    Uri root = Uri.parse("content://ps.ultracard.android.pdf/");
    // Write mode is refused, and so are names outside the pattern and a valid name under a
    // subpath, so only top-level shared names resolve.
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "w"));
    assertThrows(FileNotFoundException.class,
        () -> resolver.openFileDescriptor(Uri.withAppendedPath(root, "other.pdf"), "r"));
    assertThrows(FileNotFoundException.class,
        () -> resolver.openFileDescriptor(Uri.withAppendedPath(root, "x/" + uri.getLastPathSegment()), "r"));
    // The provider is read-only: insert, update and delete all throw.
    assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
    assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, new ContentValues(), null, null));
    assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
  }

  @Test
  public void changePinReplacesTheOldPin() throws Exception {
    MainActivity activity = withPin("123456");
    studio(activity).changePin();
    assertNotNull(find(activity, "تغيير رمز الدخول"));
    // The change flow first asks for the current PIN, then the new PIN with its confirmation, and
    // opens the studio when it succeeds.
    submit(activity, "123456", null);
    submit(activity, "246810", "246810");
    assertTrue(studioOpen(activity));

    // A fresh activity refuses the old PIN and accepts the new one, so the change was stored.
    activity = start();
    submit(activity, "123456", null);
    assertNotNull(find(activity, "الرمز غير صحيح"));
    submit(activity, "246810", null);
    assertTrue(studioOpen(activity));
  }
}
