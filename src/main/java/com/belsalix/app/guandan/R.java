package com.belsalix.app.guandan;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131099681;
        public static int co_transport = 2131099697;
        public static int purple_200 = 2131100400;
        public static int purple_500 = 2131100401;
        public static int purple_700 = 2131100402;
        public static int teal_200 = 2131100415;
        public static int teal_700 = 2131100416;
        public static int white = 2131100450;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230884;
        public static int ic_launcher_foreground = 2131230885;
        public static int icon = 2131230894;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131689517;
        public static int privacy_url = 2131689752;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_BelsaLix = 2131755567;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int filepaths = 2131886082;
        public static int network_security_config = 2131886084;

        private xml() {
        }
    }
}
