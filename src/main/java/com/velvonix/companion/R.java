package com.velvonix.companion;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int guild_lodge = 2131165205;

    public static int ic_notification = 2131165212;

    public static int ic_rome = 2131165213;

    public static int nav_account = 2131165290;

    public static int nav_character = 2131165291;

    public static int nav_events = 2131165292;

    public static int nav_help = 2131165293;

    public static int nav_home = 2131165294;

    public static int nr_bronze_core = 2131165308;

    public static int nr_bronze_ingot = 2131165309;

    public static int nr_copper_ingot = 2131165310;

    public static int nr_copper_ore = 2131165311;

    public static int nr_events = 2131165312;

    public static int nr_gold_ingot = 2131165313;

    public static int nr_gold_ore = 2131165314;

    public static int nr_help = 2131165315;

    public static int nr_inventory = 2131165316;

    public static int nr_iron_ore = 2131165317;

    public static int nr_mail = 2131165318;

    public static int nr_profile = 2131165319;

    public static int nr_scrap_metal = 2131165320;

    public static int nr_settings = 2131165321;

    public static int nr_silver_ingot = 2131165322;

    public static int nr_silver_ore = 2131165323;

    public static int nr_wood = 2131165324;

    public static int rome_city = 2131165325;

    public static int signal_laurel = 2131165326;

    public static int signal_library = 2131165327;

    public static int signal_radio = 2131165328;

    public static int signal_rpg = 2131165329;

    public static int signal_search = 2131165330;

    public static int signal_settings = 2131165331;
  }

  public static final class string {
    private string() {}

    public static int gcm_defaultSenderId = 2131492924;

    public static int google_api_key = 2131492925;

    public static int google_app_id = 2131492926;

    public static int google_crash_reporting_api_key = 2131492927;

    public static int google_storage_bucket = 2131492928;

    public static int project_id = 2131492997;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131689472;
  }
}
