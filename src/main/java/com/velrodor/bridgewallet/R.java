package com.velrodor.bridgewallet;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099752;
        public static int splash_background = 2131100429;

        private color() {}
    }

    public static final class drawable {
        public static int casino_filipino_wallet_full_lockup = 2131230850;
        public static int ic_launcher_background = 2131230869;
        public static int ic_launcher_foreground = 2131230870;
        public static int ic_vector_logo = 2131230879;
        public static int splash = 2131230956;
        public static int splash_icon_full_lockup = 2131230957;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_background = 2131689473;
        public static int ic_launcher_foreground = 2131689474;
        public static int ic_launcher_monochrome = 2131689475;

        private mipmap() {}
    }

    public static final class string {
        public static int active_theme = 2131886107;
        public static int app_name = 2131886109;
        public static int custom_url_scheme = 2131886160;
        public static int default_web_client_id = 2131886161;
        public static int gcm_defaultSenderId = 2131886170;
        public static int google_api_key = 2131886171;
        public static int google_app_id = 2131886172;
        public static int google_crash_reporting_api_key = 2131886173;
        public static int google_storage_bucket = 2131886174;
        public static int package_name = 2131886318;
        public static int project_id = 2131886365;
        public static int theme_app_name = 2131886385;
        public static int theme_title_activity_main = 2131886386;
        public static int title_activity_main = 2131886387;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131951627;
        public static int AppTheme_NoActionBar = 2131951628;
        public static int AppTheme_NoActionBarLaunch = 2131951629;

        private style() {}
    }

    public static final class xml {
        public static int config = 2132082688;
        public static int file_paths = 2132082689;
        public static int network_security_config = 2132082691;

        private xml() {}
    }
}
