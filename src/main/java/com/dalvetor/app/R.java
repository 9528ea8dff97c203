package com.dalvetor.app;

public final class R {
    public static final class drawable {
        public static int dalvetor_launch_background = 2131230810;
        public static int dalvetor_logo_original = 2131230811;
        public static int splash = 2131230857;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about_delete = 2131623963;
        public static int about_paddle_steps = 2131623964;
        public static int about_pricing = 2131623965;
        public static int about_privacy = 2131623966;
        public static int about_title = 2131623967;
        public static int about_version = 2131623968;
        public static int app_name = 2131623972;
        public static int custom_url_scheme = 2131624000;
        public static int package_name = 2131624016;
        public static int title_activity_main = 2131624019;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;

        private xml() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131099720;

        private color() {
        }
    }

    private R() {
    }
}
