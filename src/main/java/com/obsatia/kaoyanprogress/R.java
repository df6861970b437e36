package com.obsatia.kaoyanprogress;

/**
 * Application resource id registry.
 */
public final class R {

  private R() {}

  public static final class color {

    public static int ic_launcher_background = 0x7f05005f;

    private color() {}
  }

  public static final class id {

    public static int webView = 0x7f0801c0;

    private id() {}
  }

  public static final class layout {

    public static int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }

  public static final class string {

    public static int app_name = 0x7f0f001c;

    private string() {}
  }

  public static final class style {

    public static int Theme_KaoyanProgress = 0x7f100227;

    private style() {}
  }

  public static final class xml {

    public static int network_security_config = 0x7f120000;

    private xml() {}
  }
}
