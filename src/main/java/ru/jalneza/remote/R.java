package ru.jalneza.remote;

public final class R {
    public static final class anim {
        public static final int onix_activity_enter = 2130771968;
        public static final int onix_activity_exit = 2130771969;
        public static final int onix_activity_pop_enter = 2130771970;
        public static final int onix_activity_pop_exit = 2130771971;
        public static final int onix_dialog_enter = 2130771972;
        public static final int onix_dialog_exit = 2130771973;
    }

    public static final class drawable {
        public static final int ic_nav_back = 2130837504;
        public static final int ic_nav_chevron_down = 2130837505;
        public static final int ic_nav_close = 2130837506;
        public static final int ic_nav_logout = 2130837507;
        public static final int ic_nav_menu = 2130837508;
        public static final int ic_nav_refresh = 2130837509;
        public static final int ic_nav_sections = 2130837510;
        public static final int ic_onix = 2130837511;
        public static final int ic_onix_triangle = 2130837512;
        public static final int onix_cursor = 2130837513;
        public static final int trust_garynych = 2130837514;
        public static final int trust_sushiset = 2130837515;
    }

    public static final class style {
        public static final int AppTheme = 2130903040;
        public static final int OnixDialogAnimation = 2130903041;
        public static final int OnixDialogTheme = 2130903042;
        public static final int OnixEditText = 2130903043;
    }
}
