package ps.ultracard.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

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
    studio.loadUrl("file:///android_asset/www/index.html");
    setContentView(studio);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == LockScreen.DEVICE_AUTH) lock.onCredentialResult(resultCode);
  }

  @Override
  protected void onDestroy() {
    lock.cancel();
    super.onDestroy();
  }
}
