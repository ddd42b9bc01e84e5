package ps.ultracard.android;

public final class R {
  public static final class drawable {
    public static final int icon = 2130771968;
  }
}
