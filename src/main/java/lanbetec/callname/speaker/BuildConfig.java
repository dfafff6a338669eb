package lanbetec.callname.speaker;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
