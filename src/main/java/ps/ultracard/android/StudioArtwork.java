/*
 * Draws a fixed illustration of three tilted rounded cards, a logo medallion and small accent dots
 * and dashes. All coordinates are in a 260 by 150 design space that onDraw scales and centres to
 * fit the view. Each card is drawn inside its own save/restore with a translate and a rotation, so
 * one card's transform does not carry over to the next. The box and line helpers share one Paint
 * and set the colour before each draw. The view is excluded from accessibility.
 */
package ps.ultracard.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** Decorative illustration of stacked cards around the app logo. */
public final class StudioArtwork extends View {
  /**
   * Shared and changed by every helper, so each draw sets its own colour and style first.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Bitmap logo;

  public StudioArtwork(Context context) {
    super(context);
    // Decoded once here and reused on every frame instead of being decoded in onDraw.
    logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  private void box(Canvas canvas, float x, float y, float w, float h, float radius, int color) {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(color);
    canvas.drawRoundRect(new RectF(x, y, x + w, y + h), radius, radius, paint);
  }

  private void line(Canvas canvas, float x, float y, float width, int color) {
    paint.setColor(color);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(3f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    canvas.drawLine(x, y, x + width, y, paint);
    // Puts the style back to FILL so later circle draws that only set a colour come out filled.
    paint.setStyle(Paint.Style.FILL);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.save();
    // Fit the 260x150 design box into the view, centred.
    float scale = Math.min(getWidth() / 260f, getHeight() / 150f);
    canvas.translate((getWidth() - 260f * scale) / 2f, (getHeight() - 150f * scale) / 2f);
    canvas.scale(scale, scale);

    canvas.save();
    canvas.translate(38f, 34f);
    // The pivot (65, 40) is about the middle of the 125x80 card, so the card tilts in place
    // instead of swinging off its position.
    canvas.rotate(-16f, 65f, 40f);
    box(canvas, 0f, 0f, 125f, 80f, 13f, 0xFF62B9E9);
    box(canvas, 9f, 10f, 40f, 4f, 2f, 0xBBFFFFFF);
    line(canvas, 12f, 63f, 34f, 0x88FFFFFF);
    line(canvas, 12f, 70f, 20f, 0x88FFFFFF);
    canvas.restore();

    canvas.save();
    canvas.translate(104f, 22f);
    canvas.rotate(15f, 64f, 42f);
    box(canvas, 0f, 0f, 130f, 85f, 13f, 0xFFA091F5);
    line(canvas, 13f, 18f, 37f, 0x99FFFFFF);
    line(canvas, 13f, 27f, 24f, 0x99FFFFFF);
    paint.setColor(0x88FFFFFF);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1f);
    canvas.drawCircle(108f, 63f, 13f, paint);
    // Puts the style back to FILL after the stroked circle, for the boxes and circles that follow.
    paint.setStyle(Paint.Style.FILL);
    canvas.restore();

    canvas.save();
    canvas.translate(65f, 50f);
    canvas.rotate(-5f, 67f, 40f);
    box(canvas, 0f, 0f, 137f, 87f, 14f, 0xFFF2F6FF);
    box(canvas, 11f, 13f, 40f, 7f, 3f, 0xFF648AE0);
    line(canvas, 12f, 33f, 46f, 0xFFBDCEEB);
    line(canvas, 12f, 41f, 29f, 0xFFBDCEEB);
    line(canvas, 12f, 67f, 37f, 0xFFBDCEEB);
    line(canvas, 12f, 74f, 23f, 0xFFBDCEEB);
    box(canvas, 82f, 22f, 42f, 42f, 5f, 0xFFDAE4FC);
    box(canvas, 88f, 28f, 10f, 10f, 0f, 0xFF5779C0);
    box(canvas, 108f, 28f, 10f, 10f, 0f, 0xFF5779C0);
    box(canvas, 88f, 48f, 10f, 10f, 0f, 0xFF5779C0);
    box(canvas, 108f, 48f, 4f, 4f, 0f, 0xFF5779C0);
    box(canvas, 108f, 54f, 10f, 4f, 0f, 0xFF5779C0);
    canvas.restore();

    // Logo medallion, clipped to a rounded square.
    box(canvas, 95f, 27f, 70f, 70f, 20f, 0xFF9EAFF4);
    Path clip = new Path();
    // The clip is set 3 units inside the 70x70 medallion, so a ring of the medallion colour shows
    // around the logo.
    clip.addRoundRect(new RectF(98f, 30f, 162f, 94f), 18f, 18f, Path.Direction.CW);
    canvas.save();
    canvas.clipPath(clip);
    // A null source rectangle draws the whole bitmap, scaled into the 64x64 clipped square.
    canvas.drawBitmap(logo, null, new RectF(98f, 30f, 162f, 94f), paint);
    canvas.restore();

    paint.setColor(0xFF69C8FC);
    canvas.drawCircle(25f, 24f, 3f, paint);
    paint.setColor(0xFFC4B2FC);
    canvas.drawCircle(236f, 118f, 4f, paint);
    line(canvas, 224f, 15f, 8f, 0xFF9FBCFF);
    line(canvas, 23f, 127f, 8f, 0xFF9FBCFF);
    // Undoes the scale and centring saved at the start of onDraw, leaving the canvas as it was
    // handed in.
    canvas.restore();
  }
}
