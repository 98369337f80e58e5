package com.pedro.library;

public final class R {
  private R() {}

  public static final class attr {
    public static int aspectRatioMode = 0x7f010001;
    public static int isFlipHorizontal = 0x7f01000d;
    public static int isFlipVertical = 0x7f01000e;

    private attr() {}
  }

  public static final class id {
    public static int adjust = 0x7f050026;
    public static int fill = 0x7f05002c;
    public static int none = 0x7f050035;

    private id() {}
  }

  public static final class styleable {
    public static int OpenGlView_aspectRatioMode = 0;
    public static int OpenGlView_isFlipHorizontal = 1;
    public static int OpenGlView_isFlipVertical = 2;
    public static int[] OpenGlView = {
      R.attr.aspectRatioMode,
      R.attr.isFlipHorizontal,
      R.attr.isFlipVertical
    };

    private styleable() {}
  }
}
