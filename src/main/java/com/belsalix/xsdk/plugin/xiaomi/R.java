package com.belsalix.xsdk.plugin.xiaomi;

public final class R {
    private R() {
    }

    public static final class id {
        public static int banner_view = 2131296341;

        private id() {
        }
    }

    public static final class layout {
        public static int banner = 2131492892;

        private layout() {
        }
    }

    public static final class xml {
        public static int mimo_file_paths = 2131886083;

        private xml() {
        }
    }
}
