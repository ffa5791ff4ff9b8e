package com.lanvanix.signage;

public final class R {
  private R() {}

  public static final class color {
    public static int launcher_backdrop = 2130903049;

    private color() {}
  }

  public static final class drawable {
    public static int ic_sbsig = 2131034193;

    public static int sbx_banner_art = 2131034206;

    public static int sbx_launcher_art = 2131034207;

    public static int sbx_launcher_foreground = 2131034208;

    public static int sbx_signage_logo = 2131034209;

    public static int tv_banner = 2131034210;

    private drawable() {}
  }

  public static final class id {
    public static int app_update_action = 2131165224;

    public static int device_information = 2131165230;

    public static int home_root = 2131165287;

    public static int startup_logo = 2131165308;

    public static int version = 2131165328;

    private id() {}
  }

  public static final class layout {
    public static int activity_home = 2131296256;

    public static int player_surface = 2131296274;

    private layout() {}
  }

  public static final class raw {
    public static int intro_compat = 2131427328;

    public static int intro_hd = 2131427329;

    public static int isrg_root_x2 = 2131427330;

    public static int sbx_startup = 2131427331;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131492864;

    public static int close = 2131492865;

    public static int device_information = 2131492866;

    public static int device_information_body = 2131492867;

    public static int version_label = 2131492921;

    public static int welcome_body = 2131492922;

    public static int welcome_title = 2131492923;

    private string() {}
  }

  public static final class style {
    public static int SbsigBaseTheme = 2131558432;

    public static int Theme_SBSIG = 2131558438;

    public static int Theme_SBSIG_Startup = 2131558439;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131689472;

    public static int device_admin = 2131689473;

    public static int network_security_config = 2131689474;

    private xml() {}
  }
}
