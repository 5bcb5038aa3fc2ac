package ru.norletia.preview;

public final class R {
    public static final class color {
        public static final int mira_green = 0x7f010000;
    }

    public static final class drawable {
        public static final int app_icon = 0x7f020000;
        public static final int ic_notification = 0x7f020001;
        public static final int mira_foreground = 0x7f020002;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class style {
        public static final int MiraTheme = 0x7f040000;
    }
}
