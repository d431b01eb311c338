package com.belsalix.app.utilmodule;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131689517;

        private string() {
        }
    }
}
