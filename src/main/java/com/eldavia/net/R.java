package com.eldavia.net;

public final class R {
  private R() {}
  public static final class drawable {
    public static int ic_launcher_background = 0x7f0800aa;
    public static int ic_launcher_foreground = 0x7f0800ab;
    public static int splash = 0x7f0800ff;
    public static int splash_mark = 0x7f080100;
    private drawable() {}
  }
  public static final class layout {
    public static int activity_main = 0x7f0c001c;
    private layout() {}
  }
  public static final class string {
    public static int custom_url_scheme = 0x7f100042;
    public static int title_activity_main = 0x7f1000d7;
    public static int sc_quick_add = 0x7f1000ca;
    public static int sc_quick_add_long = 0x7f1000cb;
    public static int sc_scan_card = 0x7f1000cc;
    public static int sc_scan_card_long = 0x7f1000cd;
    public static int sc_today = 0x7f1000ce;
    public static int sc_today_long = 0x7f1000cf;
    public static int app_name = 0x7f10001c;
    public static int package_name = 0x7f1000c4;
    private string() {}
  }
  public static final class xml {
    public static int backup_rules = 0x7f130000;
    public static int data_extraction_rules = 0x7f130002;
    public static int network_security_config = 0x7f130004;
    public static int shortcuts = 0x7f130005;
    public static int file_paths = 0x7f130003;
    public static int config = 0x7f130001;
    private xml() {}
  }
  public static final class color {
    public static int colorPrimary = 0x7f060031;
    public static int colorPrimaryDark = 0x7f060032;
    public static int colorAccent = 0x7f060030;
    public static int ic_launcher_background = 0x7f06006e;
    public static int window_bg = 0x7f0602f7;
    private color() {}
  }
  public static final class style {
    public static int AppTheme = 0x7f11000b;
    public static int AppTheme_DayNight = 0x7f11000c;
    public static int AppTheme_NoActionBar = 0x7f11000d;
    public static int AppTheme_NoActionBarDayNight = 0x7f11000e;
    public static int AppTheme_NoActionBarLaunch = 0x7f11000f;
    private style() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;
    private mipmap() {}
  }
}
