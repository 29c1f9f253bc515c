package com.milalio.tidalconnectts;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 0x7f020000;
    public static int module_description = 0x7f020005;
    public static int hosts_title = 0x7f020004;
    public static int hosts_hint = 0x7f020003;
    public static int save = 0x7f020008;
    public static int test = 0x7f02000d;
    public static int testing = 0x7f02000e;
    public static int saved = 0x7f020009;
    public static int hosts_help = 0x7f020002;
    public static int bad_hosts = 0x7f020001;
    public static int nothing_at = 0x7f020007;
    public static int service_ready = 0x7f02000b;
    public static int service_missing = 0x7f02000a;
    public static int service_waiting = 0x7f02000c;
    public static int notes = 0x7f020006;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 0x7f010000;
  }
}
