package ir.drarotor.app;

public final class R {
    public static final class drawable {
        public static final int drarotor_logo = 2130837504;
        public static final int ic_launcher_foreground_logo = 2130837505;
        public static final int launcher_logo_reversed = 2130837506;
        public static final int launcher_y_white = 2130837507;
    }
    public static final class color {
        public static final int brand_green = 2130771969;
        public static final int brand_green_light = 2130771970;
        public static final int brand_ink = 2130771971;
        public static final int brand_cream = 2130771968;
        public static final int white = 2130771972;
    }
    public static final class string {
        public static final int app_name = 2130968576;
        public static final int logo_description = 2130968578;
        public static final int load_error = 2130968577;
        public static final int press_back_again = 2130968581;
        public static final int no_file_picker = 2130968580;
        public static final int no_app_found = 2130968579;
    }
    public static final class style {
        public static final int Theme_Drarotor = 2131034112;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
        public static final int ic_launcher_round = 2130903041;
    }
}
