/*
 * Shows a PIN lock screen first and hands openStudio to LockScreen as its callback, which replaces
 * the screen with a WebView that loads the bundled studio page and exposes a Studio object to its
 * script as "UltraCard". The page passes PDFs in as Base64 strings, and Studio decodes them into
 * cache files for the print service or a share chooser. The lock stays in a field because
 * device-credential results and teardown reach it later, through onActivityResult and onDestroy.
 */
package ps.ultracard.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintManager;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The launcher activity: the PIN lock first, then the studio page in a WebView. */
public final class MainActivity extends Activity {
  private LockScreen lock;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    lock = new LockScreen(this, this::openStudio);
    lock.show(false);
  }

  private void openStudio() {
    WebView studio = new WebView(this);
    studio.getSettings().setJavaScriptEnabled(true);
    // The name "UltraCard" is the global the page calls and the key StudioTest looks up, so it
    // must not change on one side only.
    studio.addJavascriptInterface(new Studio(), "UltraCard");
    studio.loadUrl("file:///android_asset/www/index.html");
    setContentView(studio);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the device-credential request goes to the lock, and other request codes are dropped.
    if (requestCode == LockScreen.DEVICE_AUTH) lock.onCredentialResult(resultCode);
  }

  @Override
  protected void onDestroy() {
    lock.cancel();
    super.onDestroy();
  }

  /**
   * Decodes the whole string in memory and overwrites the file; malformed Base64 makes
   * Base64.decode throw IllegalArgumentException before anything is written.
   */
  private static File write(File file, String base64Pdf) throws IOException {
    try (FileOutputStream output = new FileOutputStream(file)) {
      output.write(Base64.decode(base64Pdf, Base64.DEFAULT));
    }
    return file;
  }

  /** The page's "UltraCard" object. Its methods run on the WebView's JavaScript thread. */
  final class Studio {
    @JavascriptInterface
    public void print(String base64Pdf, int pageCount) throws IOException {
      // createTempFile gives each print job its own unique file under the cache directory, so
      // back-to-back prints don't overwrite each other.
      File file = write(File.createTempFile("print-", ".pdf", getCacheDir()), base64Pdf);
      // The adapter deletes the file when printing ends.
      runOnUiThread(() -> ((PrintManager) getSystemService(PRINT_SERVICE))
          .print("Ultra Card", new LocalPdfPrintAdapter(file, "UltraCard.pdf", pageCount), null));
    }

    @JavascriptInterface
    public void share(String base64Pdf) throws IOException {
      // PdfProvider serves only cache/shared/shared-<digits>.pdf.
      File folder = new File(getCacheDir(), "shared");
      folder.mkdirs();
      // The millisecond clock supplies the digits the provider's pattern expects, for example
      // "shared-123.pdf".
      String name = "shared-" + System.currentTimeMillis() + ".pdf";
      write(new File(folder, name), base64Pdf);
      Intent send = new Intent(Intent.ACTION_SEND)
          .setType("application/pdf")
          .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://ps.ultracard.android.pdf/" + name))
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(Intent.createChooser(send, "مشاركة"));
    }

    @JavascriptInterface
    public void changePin() {
      // The lock's views must be changed on the main thread, not the JavaScript thread.
      runOnUiThread(lock::requestChange);
    }
  }
}
