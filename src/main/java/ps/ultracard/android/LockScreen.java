/*
 * Builds and drives a full-screen PIN lock for the host activity. show replaces the activity's
 * content with a form that either sets a new six-digit PIN (when configuring, or when no "hash" is
 * stored) or checks a typed PIN, and it runs the given Runnable once access is granted. Typed PINs
 * are normalized, then hashed or compared through PinHash on a background thread. Salt, hash, a
 * failure counter and a lockout deadline live in the private "ultracard.lock" preferences. On a
 * secure device the unlock form also offers a BiometricPrompt or the keyguard credential screen,
 * whose activity result must be passed back through onCredentialResult.
 */
package ps.ultracard.android;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.security.SecureRandom;

public final class LockScreen {
  /**
   * Request code passed to startActivityForResult in deviceCredential; the matching result is
   * expected back through onCredentialResult.
   */
  public static final int DEVICE_AUTH = 21;
  private static final int INK = 0xff252b43;
  private static final int SURFACE = 0xfff6f8fd;
  private static final int MUTED = 0xff9195a6;
  private static final int ACCENT = 0xff7056e8;

  private final Activity activity;
  private final SharedPreferences prefs;
  private final Runnable unlocked;
  /**
   * Status line of the form currently shown; it is replaced on each show call, so later callbacks
   * write to the newest form.
   */
  private TextView message;
  /**
   * Signal for the last BiometricPrompt started, kept so that show and cancel can stop a pending
   * prompt.
   */
  private CancellationSignal biometric;
  /**
   * Set by recover so that a confirmed device credential opens the setup form instead of
   * unlocking; any credential result clears it.
   */
  private boolean recovery;
  /**
   * Set by requestChange; it makes a successful check open the setup form and is cleared once a
   * new PIN is saved.
   */
  private boolean changeRequested;
  private Typeface studioFont;

  public LockScreen(Activity activity, Runnable unlocked) {
    this.activity = activity;
    this.unlocked = unlocked;
    prefs = activity.getSharedPreferences("ultracard.lock", Activity.MODE_PRIVATE);
  }

  /**
   * Converts dp to whole pixels by rounding; e.g. 16 dp at density 2.75 gives 44 px.
   */
  private int dp(int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Loads the bundled typeface once and caches it; if the asset can't be read, Typeface.DEFAULT is
   * cached instead, so the load is not retried.
   */
  private Typeface font() {
    if (studioFont == null) {
      try {
        studioFont = Typeface.createFromAsset(activity.getAssets(), "www/fonts/Tajawal.ttf");
      } catch (Exception e) {
        studioFont = Typeface.DEFAULT;
      }
    }
    return studioFont;
  }

  private TextView text(String value, int spSize, int color) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(spSize);
    view.setTextColor(color);
    view.setTypeface(font());
    view.setGravity(Gravity.START);
    view.setIncludeFontPadding(false);
    return view;
  }

  private GradientDrawable background(int color) {
    return background(color, 16, 0);
  }

  private GradientDrawable background(int color, int radius, int strokeColor) {
    GradientDrawable gradient = new GradientDrawable();
    gradient.setColor(color);
    gradient.setCornerRadius(dp(radius));
    // A strokeColor of 0 means no border. The border width is always 1 dp.
    if (strokeColor != 0) gradient.setStroke(dp(1), strokeColor);
    return gradient;
  }

  /**
   * Full-width params; a non-negative height is taken as dp, while negative constants such as
   * WRAP_CONTENT pass through unchanged. The top margin is always converted, so a negative topDp
   * becomes a negative pixel margin.
   */
  private LinearLayout.LayoutParams row(int height, int topDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, height >= 0 ? dp(height) : height);
    params.topMargin = dp(topDp);
    return params;
  }

  private GradientDrawable primaryGradient() {
    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        new int[] { 0xff357be7, ACCENT });
    gradient.setCornerRadius(dp(14));
    return gradient;
  }

  private GradientDrawable heroGradient() {
    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[] { 0xff6356df, 0xff123f96, 0xff193164 });
    gradient.setCornerRadius(dp(26));
    return gradient;
  }

  /**
   * Primary button with white bold text over the gradient and a light ripple; the default minimum
   * heights, elevation and state animator are removed so the 52 dp row height decides its size.
   */
  private Button button(String value) {
    Button button = new Button(activity);
    button.setText(value);
    button.setAllCaps(false);
    button.setTypeface(font(), Typeface.BOLD);
    button.setTextColor(android.graphics.Color.WHITE);
    button.setTextSize(16);
    button.setMinHeight(0);
    button.setMinimumHeight(0);
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33ffffff), primaryGradient(), null));
    button.setElevation(0);
    button.setStateListAnimator(null);
    button.setLayoutParams(row(52, 18));
    return button;
  }

  /**
   * Numeric entry whose own text, hint and cursor are invisible, so the typed length shows only
   * through the cell background built below; the length filter caps input at six characters to
   * match the six cells.
   */
  private EditText field(String description) {
    EditText input = new EditText(activity);
    input.setSingleLine(true);
    input.setTextSize(22);
    input.setTextColor(android.graphics.Color.TRANSPARENT);
    input.setHintTextColor(android.graphics.Color.TRANSPARENT);
    input.setGravity(Gravity.CENTER);
    input.setHint("");
    input.setCursorVisible(false);
    input.setLongClickable(false);
    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    input.setTypeface(Typeface.DEFAULT);
    input.setLetterSpacing(0.18f);
    input.setTransformationMethod(PasswordTransformationMethod.getInstance());
    // Forced left to right so the cells fill from the left, even though root is right to left.
    input.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    input.setTextDirection(View.TEXT_DIRECTION_LTR);
    input.setContentDescription(description);
    input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
    // Draws six PIN cells behind the invisible text: a dot per typed digit, a dash for each empty one
    Drawable cells = new Drawable() {
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

      @Override public void draw(Canvas canvas) {
        RectF bounds = new RectF(getBounds());
        // Splits the width into six cells separated by five 6 dp gaps; e.g. a 300 px width at
        // density 2 gives a 12 px gap and cells of (300 - 60) / 6 = 40 px.
        float gap = dp(6), cell = (bounds.width() - gap * 5) / 6f;
        int length = input.length();
        for (int index = 0; index < 6; index++) {
          float left = index * (cell + gap);
          RectF box = new RectF(bounds.left + left + dp(1), bounds.top + dp(1),
              bounds.left + left + cell - dp(1), bounds.bottom - dp(1));
          paint.setStyle(Paint.Style.FILL);
          // The cell at index == length is the next one to fill and is highlighted only while the
          // field has focus; with all six digits typed, no cell is highlighted.
          paint.setColor(index == length && input.hasFocus() ? 0xfff1f4ff : 0xfff8faff);
          canvas.drawRoundRect(box, dp(11), dp(11), paint);
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(dp(1));
          paint.setColor(index == length && input.hasFocus() ? 0xff778efa : 0xffdce5f8);
          canvas.drawRoundRect(box, dp(11), dp(11), paint);
          paint.setColor(0xff5373d2);
          paint.setStyle(Paint.Style.FILL);
          // Typed positions get a filled dot and empty ones a short dash, counted from the left by
          // input length alone.
          if (index < length) canvas.drawCircle(box.centerX(), box.centerY(), dp(3), paint);
          else {
            paint.setStrokeWidth(dp(2));
            canvas.drawLine(box.centerX() - dp(4), box.centerY(), box.centerX() + dp(4), box.centerY(), paint);
          }
        }
      }
      // Alpha and color filter are ignored here; every color is set inside draw.
      @Override public void setAlpha(int alpha) {}
      @Override public void setColorFilter(ColorFilter colorFilter) {}
      @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    };
    input.setBackground(cells);
    input.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      // The drawable reads input.length() only when drawn, so each edit must invalidate it.
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) { cells.invalidateSelf(); }
      // Keeps the caret at the end so new digits always append.
      @Override public void afterTextChanged(Editable s) { input.setSelection(s.length()); }
    });
    // Focus changes which cell is highlighted, so the cells are redrawn.
    input.setOnFocusChangeListener((view, hasFocus) -> cells.invalidateSelf());
    input.setPadding(dp(12), dp(8), dp(12), dp(8));
    input.setLayoutParams(row(56, 9));
    return input;
  }

  private void label(LinearLayout parent, String value) {
    TextView label = text(value, 13, 0xff77718a);
    parent.addView(label, row(ViewGroup.LayoutParams.WRAP_CONTENT, 18));
  }

  /**
   * True when the device has a screen lock; it decides whether the biometric, credential and
   * recovery options are offered.
   */
  private boolean secureDevice() {
    return ((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceSecure();
  }

  /**
   * Starts a PIN change: the unlock form appears with change wording, and a successful check then
   * reopens it in setup mode through completeAuth.
   */
  public void requestChange() { changeRequested = true; show(false); }

  /**
   * Rebuilds the whole content view on each call. setup is true when configuring is asked for or
   * no hash is stored yet; in setup the form asks for the PIN twice and saves it, otherwise it
   * verifies against the stored hash.
   */
  public void show(boolean configuring) {
    // Stops any prompt left from a previous form before that form is replaced.
    if (biometric != null) biometric.cancel();
    boolean setup = configuring || !prefs.contains("hash");

    ScrollView scroll = new ScrollView(activity);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(SURFACE);
    scroll.setClipToPadding(true);
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    root.setPadding(dp(16), dp(16), dp(16), dp(24));
    root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    scroll.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Caps the column at 420 dp while narrower space is used in full; e.g. 328 dp available
    // measures the column at 328 dp.
    LinearLayout column = new LinearLayout(activity) {
      @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = dp(420);
        int width = Math.min(maxWidth, MeasureSpec.getSize(widthMeasureSpec));
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
      }
    };
    column.setOrientation(LinearLayout.VERTICAL);
    root.addView(column, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    LinearLayout hero = new LinearLayout(activity);
    hero.setOrientation(LinearLayout.VERTICAL);
    hero.setPadding(dp(20), dp(20), dp(20), dp(34));
    hero.setBackground(heroGradient());
    column.addView(hero, row(ViewGroup.LayoutParams.WRAP_CONTENT, 0));

    LinearLayout top = new LinearLayout(activity);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setOrientation(LinearLayout.HORIZONTAL);
    hero.addView(top, row(48, 0));

    ImageView mark = new ImageView(activity);
    mark.setImageResource(R.drawable.icon);
    mark.setScaleType(ImageView.ScaleType.CENTER_CROP);
    mark.setBackground(background(android.graphics.Color.WHITE, 13, 0));
    mark.setClipToOutline(true);
    mark.setContentDescription("شعار Ultra Card");
    top.addView(mark, new LinearLayout.LayoutParams(dp(43), dp(43)));
    LinearLayout identity = new LinearLayout(activity);
    identity.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams identityParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    identityParams.setMarginStart(dp(10));
    top.addView(identity, identityParams);
    TextView name = text("Ultra Card", 23, android.graphics.Color.WHITE);
    name.setTypeface(font(), Typeface.BOLD);
    name.setTextDirection(View.TEXT_DIRECTION_LTR);
    name.setGravity(Gravity.RIGHT);
    identity.addView(name);
    identity.addView(text("استوديو التصميم والطباعة", 10, 0xffb9d0ff), row(ViewGroup.LayoutParams.WRAP_CONTENT, 5));

    StudioArtwork artwork = new StudioArtwork(activity);
    hero.addView(artwork, row(120, 6));

    TextView claim = text("تصميمك. بصمتك.", 22, android.graphics.Color.WHITE);
    claim.setTypeface(font(), Typeface.BOLD);
    claim.setGravity(Gravity.CENTER);
    hero.addView(claim, row(ViewGroup.LayoutParams.WRAP_CONTENT, 3));
    TextView subclaim = text("صور، بطاقات، وأفكار تستحق الظهور.", 11, 0xffc0d3ff);
    subclaim.setGravity(Gravity.CENTER);
    hero.addView(subclaim, row(ViewGroup.LayoutParams.WRAP_CONTENT, 8));

    LinearLayout panel = new LinearLayout(activity);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(21), dp(23), dp(21), dp(20));
    panel.setBackground(background(android.graphics.Color.WHITE, 25, 0xffe0e8fa));
    panel.setElevation(dp(2));
    // The negative top margin pulls the panel 18 dp up over the hero, whose 34 dp bottom padding
    // leaves room for the overlap.
    LinearLayout.LayoutParams panelParams = row(ViewGroup.LayoutParams.WRAP_CONTENT, -18);
    panelParams.setMargins(dp(2), -dp(18), dp(2), 0);
    column.addView(panel, panelParams);

    TextView title = text(setup ? "مساحة جديدة لإبداعك" : changeRequested ? "تغيير رمز الدخول" : "مرحبًا بعودتك", 23, 0xff1d2d50);
    title.setTypeface(font(), Typeface.BOLD);
    panel.addView(title);
    TextView intro = text(setup ? "أنشئ رمزًا من 6 أرقام لحماية مشاريعك." : changeRequested ? "أكّد هويتك أولًا لتعيين رمز جديد." : "أدخل رمزك وأكمل من حيث بدأت.", 12, 0xff8591a9);
    intro.setLineSpacing(dp(3), 1);
    panel.addView(intro, row(ViewGroup.LayoutParams.WRAP_CONTENT, 9));

    label(panel, setup ? "رمز جديد • 6 أرقام" : "رمز الدخول • 6 أرقام");
    EditText pin = field("رمز الدخول من 6 أرقام");
    panel.addView(pin);
    // The confirm field is always created so the submit handler can read it, but it is added to
    // the panel only in setup mode and read only there.
    EditText confirm = field("تأكيد رمز الدخول");
    if (setup) {
      label(panel, "تأكيد الرمز");
      panel.addView(confirm);
      // In setup the keyboard's action on the first field moves to the confirm field; elsewhere
      // Done submits.
      pin.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    } else {
      pin.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }
    confirm.setImeOptions(EditorInfo.IME_ACTION_DONE);
    Button submit = button(setup ? "حفظ الرمز وفتح الاستوديو" : "الدخول إلى الاستوديو");
    panel.addView(submit);
    message = text("", 12, 0xffb46c81);
    message.setGravity(Gravity.CENTER);
    message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    message.setMinHeight(dp(20));
    panel.addView(message, row(ViewGroup.LayoutParams.WRAP_CONTENT, 10));

    // Done submits only while no check is running, and the action is consumed either way.
    pin.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        if (submit.isEnabled()) submit.performClick();
        return true;
      }
      return false;
    });
    confirm.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        if (submit.isEnabled()) submit.performClick();
        return true;
      }
      return false;
    });
    submit.setOnClickListener(v -> {
      // normalPin turns any non-digit into 'x', so such input fails the six-digit pattern rather
      // than being dropped.
      String typed = normalPin(pin.getText().toString());
      if (!typed.matches("[0-9]{6}")) { message.setText("أدخل 6 أرقام"); return; }
      // "wait" stores an absolute deadline in milliseconds; the remainder is rounded up to whole
      // seconds, e.g. 12001 ms left shows 13. The lockout is not applied in setup mode.
      long wait = prefs.getLong("wait", 0) - System.currentTimeMillis();
      if (!setup && wait > 0) { message.setText("انتظر " + ((wait + 999) / 1000) + " ثانية ثم حاول"); return; }
      String repeated = normalPin(confirm.getText().toString());
      // The button stays disabled until the background thread posts a result, so this form can't
      // start a second check meanwhile.
      submit.setEnabled(false);
      message.setText("جاري التحقق…");
      // Hashing runs off the UI thread
      new Thread(() -> {
        try {
          if (setup) {
            if (!typed.equals(repeated)) { activity.runOnUiThread(() -> { submit.setEnabled(true); message.setText("الرمزان غير متطابقين"); }); return; }
            // Every new PIN gets a fresh 16-byte random salt; salt and hash are stored as Base64
            // without line breaks, and the failure counter and lockout are cleared in the same
            // edit.
            byte[] salt = new byte[16]; new SecureRandom().nextBytes(salt);
            byte[] hash = PinHash.derive(typed, salt);
            prefs.edit().putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString("hash", Base64.encodeToString(hash, Base64.NO_WRAP))
                .putInt("failures", 0).putLong("wait", 0).apply();
            // Cleared before unlocking so a finished change does not lead back into setup.
            changeRequested = false;
            activity.runOnUiThread(this::unlockStudio);
          } else {
            // Any exception from decoding or from PinHash falls to the catch below, which
            // re-enables the button and asks the user to retry.
            byte[] salt = Base64.decode(prefs.getString("salt", ""), Base64.NO_WRAP);
            byte[] stored = Base64.decode(prefs.getString("hash", ""), Base64.NO_WRAP);
            if (PinHash.matches(typed, salt, stored)) {
              prefs.edit().putInt("failures", 0).putLong("wait", 0).apply();
              activity.runOnUiThread(this::completeAuth);
            } else {
              // Every fifth wrong PIN locks input for 30 seconds and resets the counter
              int failures = prefs.getInt("failures", 0) + 1;
              // E.g. the fifth miss stores now + 30000 and a count of 0, while misses one to four
              // store their count with a zero wait.
              long nextWait = failures >= 5 ? System.currentTimeMillis() + 30000L : 0L;
              prefs.edit().putInt("failures", failures >= 5 ? 0 : failures).putLong("wait", nextWait).apply();
              // The wrong PIN is cleared from the field, so every cell shows empty again.
              activity.runOnUiThread(() -> { pin.setText(""); submit.setEnabled(true); message.setText(nextWait > 0 ? "محاولات متكررة. انتظر 30 ثانية" : "الرمز غير صحيح"); });
            }
          }
        } catch (Exception e) { activity.runOnUiThread(() -> { submit.setEnabled(true); message.setText("تعذر التحقق. حاول مجددًا."); }); }
      }, "ultracard-pin").start();
    });

    // Credential and recovery options appear only on the unlock form of a secure device; a setup
    // form shows a hint about enabling a device lock instead, whether or not one is set.
    if (!setup && secureDevice()) {
      LinearLayout separator = new LinearLayout(activity);
      separator.setOrientation(LinearLayout.HORIZONTAL);
      separator.setGravity(Gravity.CENTER_VERTICAL);
      View firstLine = new View(activity);
      firstLine.setBackgroundColor(0xffece8f3);
      View secondLine = new View(activity);
      secondLine.setBackgroundColor(0xffece8f3);
      separator.addView(firstLine, new LinearLayout.LayoutParams(0, dp(1), 1));
      TextView middle = text("أو", 12, 0xffb3aabb);
      middle.setGravity(Gravity.CENTER);
      separator.addView(middle, new LinearLayout.LayoutParams(dp(40), dp(24)));
      separator.addView(secondLine, new LinearLayout.LayoutParams(0, dp(1), 1));
      panel.addView(separator, row(24, 0));

      // Reuses button() for sizing, then restyles it as a light outlined button with the
      // fingerprint glyph at its start edge.
      Button credential = button("البصمة أو قفل الجهاز");
      credential.setTextColor(ACCENT);
      credential.setTypeface(font());
      credential.setBackground(background(0xfff6f2fc, 14, 0xffe7def5));
      credential.setLayoutParams(row(50, 8));
      Drawable fingerprintIcon = new Fingerprint();
      fingerprintIcon.setBounds(0, 0, dp(22), dp(22));
      credential.setCompoundDrawablesRelative(fingerprintIcon, null, null, null);
      credential.setCompoundDrawablePadding(dp(8));
      credential.setPadding(dp(18), 0, dp(18), 0);
      panel.addView(credential);
      credential.setOnClickListener(v -> authenticateDevice());

      TextView forgot = text("نسيت رمز الدخول؟", 13, 0xff8c77ad);
      forgot.setGravity(Gravity.CENTER);
      forgot.setPadding(0, dp(12), 0, dp(12));
      panel.addView(forgot, row(44, 8));
      forgot.setOnClickListener(v -> recover());
      forgot.setFocusable(true);
    } else if (setup) {
      TextView note = text("فعّل قفل الجهاز لتتمكن من استعادة الرمز عند نسيانه.", 12, MUTED);
      note.setGravity(Gravity.CENTER);
      note.setLineSpacing(dp(3), 1);
      column.addView(note, row(ViewGroup.LayoutParams.WRAP_CONTENT, 18));
    }
    TextView footer = text("مشاريعك على جهازك  ·  يعمل بدون إنترنت", 11, 0xffaaa2b6);
    footer.setGravity(Gravity.CENTER);
    column.addView(footer, row(ViewGroup.LayoutParams.WRAP_CONTENT, 22));

    // Pads the scroll view by system bars and cutouts, and at the bottom by the larger of the bar
    // inset and the keyboard inset, so fields can scroll above the keyboard; before API 30 the
    // system window insets are used.
    scroll.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
      } else {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      }
      return insets;
    });
    activity.setContentView(scroll);
    // Asks for a fresh inset pass now that the new content view is attached.
    scroll.requestApplyInsets();
    // Focus goes to the root, so no PIN field starts focused and no cell is highlighted until one
    // is tapped.
    root.setFocusableInTouchMode(true);
    root.requestFocus();
  }

  /**
   * Maps every Unicode decimal digit to its ASCII form and any other character to 'x'; e.g.
   * "١٢٣456" becomes "123456" and "12a" becomes "12x".
   */
  private String normalPin(String value) {
    StringBuilder out = new StringBuilder();
    for (int index = 0; index < value.length(); index++) {
      int digit = Character.digit(value.charAt(index), 10);
      out.append(digit < 0 ? 'x' : (char)('0' + digit));
    }
    return out.toString();
  }

  /**
   * Hides the keyboard for the activity's window before running the unlock callback.
   */
  private void unlockStudio() {
    ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    unlocked.run();
  }

  /**
   * Shared end of every successful check: during a change flow it reopens the form in setup mode,
   * otherwise it unlocks.
   */
  private void completeAuth() {
    if (changeRequested) show(true); else unlockStudio();
  }

  /**
   * From API 28 it uses BiometricPrompt: API 30 and later allow strong biometrics or the device
   * credential, API 29 uses setDeviceCredentialAllowed, and API 28 adds a negative button leading
   * to the keyguard screen. Below API 28 it goes straight to the keyguard screen.
   */
  private void authenticateDevice() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
          .setTitle("فتح Ultra Card")
          .setSubtitle("تحقق بالبصمة أو قفل جهازك");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        builder.setDeviceCredentialAllowed(true);
      } else {
        builder.setNegativeButton("قفل الجهاز", activity::runOnUiThread, (dialog, which) -> deviceCredential());
      }
      // Stored so that show and cancel can dismiss the prompt.
      biometric = new CancellationSignal();
      builder.build().authenticate(biometric, activity::runOnUiThread, new BiometricPrompt.AuthenticationCallback() {
        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
          // A biometric success clears the failure counter and lockout, as a correct PIN does.
          prefs.edit().putInt("failures", 0).putLong("wait", 0).apply();
          completeAuth();
        }
        // Every error code, including a user cancel, only shows a hint pointing back to the PIN or
        // device lock; the form stays unchanged.
        @Override public void onAuthenticationError(int code, CharSequence value) { message.setText("يمكنك استخدام PIN أو قفل الجهاز."); }
      });
    } else {
      deviceCredential();
    }
  }

  /**
   * Marks the flow as recovery so a confirmed credential leads to choosing a new PIN.
   */
  private void recover() { recovery = true; deviceCredential(); }

  private void deviceCredential() {
    Intent intent = ((KeyguardManager)activity.getSystemService(Context.KEYGUARD_SERVICE)).createConfirmDeviceCredentialIntent("Ultra Card", "أكّد هويتك بقفل الجهاز");
    // A null intent means the device has no screen lock, so the user is asked to set one.
    if (intent != null) activity.startActivityForResult(intent, DEVICE_AUTH); else message.setText("فعّل قفل شاشة الجهاز أولًا");
  }

  /**
   * Takes the result code of the DEVICE_AUTH screen. Success clears the counter and lockout, then
   * a recovery opens the setup form and any other confirmation goes through completeAuth; every
   * other code only drops the recovery flag.
   */
  public void onCredentialResult(int resultCode) {
    if (resultCode == Activity.RESULT_OK) {
      prefs.edit().putInt("failures", 0).putLong("wait", 0).apply();
      if (recovery) { recovery = false; show(true); } else completeAuth();
    } else recovery = false;
  }

  /**
   * Lets the host stop a pending biometric prompt, for example when the activity is leaving the
   * screen.
   */
  public void cancel() { if (biometric != null) biometric.cancel(); }

  /**
   * Fingerprint glyph drawn on a 24 x 24 grid and scaled to the bounds, which are set to 22 dp on
   * the credential button.
   */
  private final class Fingerprint extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    @Override public void draw(Canvas canvas) {
      // Maps the 24-unit grid onto the bounds, e.g. 22 dp at density 2 gives a scale of 44 / 24 ≈
      // 1.83; save and restore keep this transform out of the button's other drawing.
      canvas.save(); canvas.translate(getBounds().left, getBounds().top);
      canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
      paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.6f);
      paint.setColor(ACCENT); paint.setStrokeCap(Paint.Cap.ROUND);
      canvas.drawArc(new RectF(3, 3, 21, 21), 195, 150, false, paint);
      canvas.drawArc(new RectF(6, 6, 18, 23), 190, 165, false, paint);
      canvas.drawArc(new RectF(9, 9, 15, 24), 190, 160, false, paint);
      canvas.drawLine(3, 12, 3, 17, paint); canvas.drawLine(21, 12, 21, 16, paint);
      canvas.drawLine(6, 14, 6, 20, paint); canvas.drawLine(18, 14, 18, 20, paint);
      canvas.drawLine(12, 13, 12, 21, paint);
      canvas.restore();
    }
    /**
     * Unlike the PIN cell drawable, alpha and color filter are applied to the paint here.
     */
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }
}
