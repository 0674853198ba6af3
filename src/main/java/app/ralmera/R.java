package app.ralmera;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launcher_background = 2131034165;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2131165277;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131755008;
  }
}
