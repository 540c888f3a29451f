package ir.oblavel.android;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689503;
        public static int google_api_key = 2131689549;
        public static int google_app_id = 2131689550;
        public static int gcm_defaultSenderId = 2131689545;
        public static int google_storage_bucket = 2131689552;
        public static int google_crash_reporting_api_key = 2131689551;
        public static int project_id = 2131689555;
        public static int app_flavor = 2131689502;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_notification = 2131230844;
        public static int splash_logo = 2131230863;
        public static int launch_background = 2131230848;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2131099717;
        public static int splash_background = 2131099748;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher = 2131558400;
    }

    public static final class style {
        private style() {
        }

        public static int LaunchTheme = 2131755170;
        public static int NormalTheme = 2131755171;
    }
}
