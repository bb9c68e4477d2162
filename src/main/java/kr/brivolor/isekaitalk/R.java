package kr.brivolor.isekaitalk;

public final class R {
    public static final class drawable {
        public static final int app_icon = 0x7f010000;
        public static final int default_character = 0x7f010001;
    }

    public static final class style {
        public static final int AppTheme = 0x7f030000;
    }

    public static final class id {
        public static final int avatar_should_animate = 0x7f020000;
    }
}
