package com.lanvario.plubuy;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int white = 0x7f020008;
        public static int plubuy_forest = 0x7f020006;
        public static int plubuy_green = 0x7f020007;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash_background = 0x7f040017;
        public static int plubuy_wordmark = 0x7f040016;
        public static int plubuy_splash_icon_bg = 0x7f040015;
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
    }

    public static final class id {
        private id() {}
        public static int root = 0x7f05003e;
        public static int brandSplash = 0x7f050028;
        public static int progressBar = 0x7f050039;
        public static int offlinePanel = 0x7f050038;
        public static int webView = 0x7f050058;
        public static int retryButton = 0x7f05003b;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f070000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}
        public static int retry = 0x7f09000a;
        public static int offline_title = 0x7f090009;
        public static int offline_message = 0x7f090008;
    }

    public static final class style {
        private style() {}
        public static int Theme_PluBuy = 0x7f0a0005;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
    }
}
