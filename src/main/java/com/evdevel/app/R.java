package com.evdevel.app;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_notif_large = 2131165302;
        public static int ic_stat_bell = 2131165303;
        public static int ic_stat_bulud = 2131165304;
        public static int splash_icon = 2131165319;
        public static int ic_launcher_background = 2131165300;
        public static int ic_launcher_foreground = 2131165301;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492867;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_monochrome = 2131492866;
        private mipmap() {}
    }
    public static final class color {
        public static int brand = 2131034145;
        private color() {}
    }
    public static final class string {
        public static int app_name = 2131623964;
        public static int project_id = 2131623996;
        public static int gcm_defaultSenderId = 2131623991;
        public static int google_storage_bucket = 2131623995;
        public static int google_api_key = 2131623992;
        public static int google_crash_reporting_api_key = 2131623994;
        public static int google_app_id = 2131623993;
        private string() {}
    }
    public static final class style {
        public static int Theme_EvdeVel = 2131689748;
        public static int Theme_EvdeVel_Splash = 2131689749;
        private style() {}
    }
}
