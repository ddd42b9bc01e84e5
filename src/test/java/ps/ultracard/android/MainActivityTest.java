/*
 * Starts MainActivity under Robolectric and works its lock screen through the real views: it walks
 * the view tree to find fields and buttons, types PINs, clicks, and then checks for the expected
 * messages or for the loaded studio WebView. The static helpers are shared with StudioTest. A PIN
 * stored by one activity is still there for the next one started in the same test, which withPin
 * and the restart checks rely on. PIN checks finish on a background thread, so every submission is
 * followed by a join and a looper drain before anything reads the screen.
 */
package ps.ultracard.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Starts the app at MainActivity and drives the lock screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * setup() runs create, start and resume, so the lock screen is already showing when the activity
   * is returned.
   */
  static MainActivity start() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * Depth-first walk that adds a view before its children, so results come in layout order and
   * index 0 is the first match; it fills and returns the caller's list.
   */
  static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) views(group.getChildAt(index), type, found);
    }
    return found;
  }

  static View content(Activity activity) {
    // Whatever view setContentView last installed: the lock screen's root, or the WebView after
    // unlocking.
    return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /**
   * Buttons are TextViews too, so this finds labels and buttons alike; it returns null when no
   * text matches exactly, which assertNotNull turns into a failure.
   */
  static TextView find(Activity activity, String text) {
    for (TextView view : views(content(activity), TextView.class, new ArrayList<>())) {
      if (text.equals(view.getText().toString())) return view;
    }
    return null;
  }

  /** Types the PIN, and the confirmation in setup mode, submits, and waits for the hash thread. */
  static void submit(Activity activity, String pin, String confirm) throws InterruptedException {
    // Assumes the PIN field is the first EditText, the confirmation field the second, and the
    // first Button submits.
    List<EditText> fields = views(content(activity), EditText.class, new ArrayList<>());
    fields.get(0).setText(pin);
    if (confirm != null) fields.get(1).setText(confirm);
    views(content(activity), Button.class, new ArrayList<>()).get(0).performClick();
    // If no thread by that name is alive, nothing is joined; the looper idle then runs whatever
    // the worker posted back to the main thread.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("ultracard-pin")) thread.join();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  static boolean studioOpen(Activity activity) {
    View view = content(activity);
    // Both checks are needed: a WebView that has not loaded the studio page does not count as
    // unlocked.
    return view instanceof WebView
        && "file:///android_asset/www/index.html".equals(shadowOf((WebView) view).getLastLoadedUrl());
  }

  static MainActivity withPin(String pin) throws InterruptedException {
    // The first start has no stored PIN, so submitting PIN and confirmation sets one; the second
    // start therefore opens on the unlock screen.
    submit(start(), pin, pin);
    return start();
  }

  static void secureDevice() {
    KeyguardManager keyguard =
        (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
    // With a secure device reported, the lock offers the biometric button and the forgotten-PIN
    // recovery.
    shadowOf(keyguard).setIsDeviceSecure(true);
  }

  @Test
  public void firstRunSetsPinAndOpensStudio() throws Exception {
    MainActivity activity = start();
    // Five digits are rejected before any comparison with the confirmation.
    submit(activity, "12345", "12345");
    assertNotNull(find(activity, "أدخل 6 أرقام"));
    submit(activity, "123456", "654321");
    assertNotNull(find(activity, "الرمزان غير متطابقين"));
    submit(activity, "123456", "123456");
    assertTrue(studioOpen(activity));
  }

  @Test
  public void unlockRefusesWrongPinAndOpensWithRightOne() throws Exception {
    MainActivity activity = withPin("123456");
    assertNotNull(find(activity, "مرحبًا بعودتك"));
    submit(activity, "654321", null);
    assertNotNull(find(activity, "الرمز غير صحيح"));
    // A wrong PIN also empties the field.
    assertEquals("", views(content(activity), EditText.class, new ArrayList<>()).get(0).getText().toString());
    submit(activity, "123456", null);
    assertTrue(studioOpen(activity));
  }

  @Test
  public void fifthWrongPinLocksInputEvenForTheRightPin() throws Exception {
    MainActivity activity = withPin("123456");
    // Four wrong PINs still give the plain refusal; the fifth switches to the 30-second wait.
    for (int attempt = 0; attempt < 4; attempt++) submit(activity, "000000", null);
    assertNotNull(find(activity, "الرمز غير صحيح"));
    submit(activity, "000000", null);
    assertNotNull(find(activity, "محاولات متكررة. انتظر 30 ثانية"));
    // During the wait even the correct PIN is refused and the studio stays closed.
    submit(activity, "123456", null);
    assertNotNull(find(activity, "انتظر 30 ثانية ثم حاول"));
    assertFalse(studioOpen(activity));
  }

  @Test
  public void biometricPromptHintsOnErrorAndUnlocksOnSuccessClearingFailures() throws Exception {
    secureDevice();
    MainActivity activity = withPin("123456");
    // The four failures are set up so that the later restart can show a successful unlock reset
    // the count.
    for (int attempt = 0; attempt < 4; attempt++) submit(activity, "000000", null);
    find(activity, "البصمة أو قفل الجهاز").performClick();
    // An error result leaves the lock up and shows a hint instead of opening the studio.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "cancelled");
    assertNotNull(find(activity, "يمكنك استخدام PIN أو قفل الجهاز."));
    find(activity, "البصمة أو قفل الجهاز").performClick();
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertTrue(studioOpen(activity));
    activity = start();
    // One wrong PIN after restarting gives only the plain refusal, so the earlier four failures
    // were cleared.
    submit(activity, "000000", null);
    assertNotNull(find(activity, "الرمز غير صحيح"));
  }

  @Test
  public void recoveryOpensSetupOnlyAfterDeviceCredential() throws Exception {
    secureDevice();
    MainActivity activity = withPin("123456");
    find(activity, "نسيت رمز الدخول؟").performClick();
    // The forgotten-PIN link starts the confirm-device-credential screen under request code
    // DEVICE_AUTH.
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, request.intent.getAction());
    assertEquals(LockScreen.DEVICE_AUTH, request.requestCode);
    // A cancelled confirmation keeps the unlock screen.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
    assertNotNull(find(activity, "مرحبًا بعودتك"));
    find(activity, "نسيت رمز الدخول؟").performClick();
    // The first request's intent is reused; only the result code reaches onActivityResult, and
    // RESULT_OK opens PIN setup.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
    assertNotNull(find(activity, "مساحة جديدة لإبداعك"));
  }
}
