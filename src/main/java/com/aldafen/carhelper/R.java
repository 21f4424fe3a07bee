package com.aldafen.carhelper;

public final class R {

    public static final class color {
        public static final int accent     = 0x7f010000;
        public static final int bg         = 0x7f010001;
        public static final int divider    = 0x7f010002;
        public static final int fill       = 0x7f010003;
        public static final int green      = 0x7f010004;
        public static final int orange     = 0x7f010005;
        public static final int red        = 0x7f010006;
        public static final int surface    = 0x7f010007;
        public static final int text       = 0x7f010008;
        public static final int text_dim   = 0x7f010009;
        public static final int text_faint = 0x7f01000a;
    }

    public static final class drawable {
        public static final int ic_car      = 0x7f020000;
        public static final int ic_download = 0x7f020001;
        public static final int ic_modules  = 0x7f020002;
        public static final int ic_phone    = 0x7f020003;
        public static final int ic_refresh  = 0x7f020004;
        public static final int ic_talk     = 0x7f020005;
        public static final int ic_tool     = 0x7f020006;
        public static final int ic_trash    = 0x7f020007;
        public static final int reward_qr   = 0x7f020008;
    }

    public static final class mipmap {
        public static final int ic_launcher    = 0x7f030000;
        public static final int ic_launcher_bg = 0x7f030001;
        public static final int ic_launcher_fg = 0x7f030002;
    }

    public static final class style {
        public static final int AppTheme = 0x7f040000;
    }
}
