package com.peldetia.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int peldetia_blush = 0x7f040000;

    public static int peldetia_canvas = 0x7f040001;

    public static int peldetia_cream = 0x7f040002;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_peldetia_mark = 0x7f060050;

    public static int ic_launcher_foreground = 0x7f060057;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0b0000;

    public static int ic_launcher_background = 0x7f0b0001;

    public static int ic_launcher_foreground = 0x7f0b0002;

    public static int ic_launcher_round = 0x7f0b0003;
  }

  public static final class string {
    private string() {}

    public static int default_web_client_id = 0x7f0d0033;

    public static int gcm_defaultSenderId = 0x7f0d0046;

    public static int google_api_key = 0x7f0d0047;

    public static int google_app_id = 0x7f0d0048;

    public static int google_crash_reporting_api_key = 0x7f0d0049;

    public static int google_storage_bucket = 0x7f0d004a;

    public static int project_id = 0x7f0d0090;
  }

  public static final class style {
    private style() {}

    public static int Theme_Peldetia = 0x7f0e0011;

    public static int Theme_Peldetia_Splash = 0x7f0e0012;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f100000;

    public static int data_extraction_rules = 0x7f100002;
  }
}
