package com.zalvarex.timeexpenses;

public final class R {
  public static final class layout {
    public static final int widget_today = 0x7f040000;
  }

  public static final class xml {
    public static final int widget_today_info = 0x7f080000;
  }

  public static final class drawable {
    public static final int ic_launcher = 0x7f020000;
    public static final int ic_launcher_foreground = 0x7f020001;
    public static final int ic_notification = 0x7f020002;
    public static final int widget_bg = 0x7f020003;
  }

  public static final class style {
    public static final int AppTheme = 0x7f070000;
  }

  public static final class id {
    public static final int widget_money = 0x7f030000;
    public static final int widget_root = 0x7f030001;
    public static final int widget_tasks = 0x7f030002;
    public static final int widget_title = 0x7f030003;
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f050000;
  }

  public static final class color {
    public static final int ic_launcher_background = 0x7f010000;
  }

  public static final class string {
    public static final int app_name = 0x7f060000;
    public static final int widget_description = 0x7f060001;
  }
}
