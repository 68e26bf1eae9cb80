package com.garbebex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int linq_window_bg = 0x7f020004;

        private color() {}
    }

    public static final class drawable {
        public static int ic_account = 0x7f040001;
        public static int ic_launcher = 0x7f040008;
        public static int ic_launcher_background = 0x7f040009;
        public static int ic_launcher_foreground = 0x7f04000a;
        public static int ic_stat_q = 0x7f04000b;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080002;
        public static int ic_launcher_round = 0x7f080003;

        private mipmap() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;

        private xml() {}
    }

    public static final class style {
        public static int Theme_Linq = 0x7f0a000a;

        private style() {}
    }
}
