package cn.sollalor.rib_account;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;

        public static int gray = 2131034205;

        public static int purple_200 = 2131034303;

        public static int purple_500 = 2131034304;

        public static int purple_700 = 2131034305;

        public static int teal_200 = 2131034319;

        public static int teal_700 = 2131034320;

        public static int white = 2131034325;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int fab_margin = 2131099793;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165287;

        public static int ic_launcher_foreground = 2131165288;
    }

    public static final class id {
        private id() {
        }

        public static int FirstFragment = 2131230725;

        public static int SecondFragment = 2131230733;

        public static int action_FirstFragment_to_SecondFragment = 2131230770;

        public static int action_SecondFragment_to_FirstFragment = 2131230771;

        public static int action_settings = 2131230788;

        public static int button_first = 2131230814;

        public static int button_second = 2131230815;

        public static int nav_graph = 2131230988;

        public static int nav_host_fragment_content_main = 2131230990;

        public static int refresh_button = 2131231026;

        public static int textview_first = 2131231123;

        public static int textview_second = 2131231124;

        public static int webview = 2131231152;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;

        public static int content_main = 2131427357;

        public static int fragment_first = 2131427374;

        public static int fragment_second = 2131427375;
    }

    public static final class menu {
        private menu() {
        }

        public static int menu_main = 2131492864;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_round = 2131558401;

        public static int icon = 2131558402;
    }

    public static final class navigation {
        private navigation() {
        }

        public static int nav_graph = 2131623936;
    }

    public static final class string {
        private string() {
        }

        public static int action_settings = 2131755035;

        public static int app_name = 2131755036;

        public static int first_fragment_label = 2131755049;

        public static int hello_first_fragment = 2131755050;

        public static int hello_second_fragment = 2131755051;

        public static int next = 2131755112;

        public static int previous = 2131755118;

        public static int refresh_page = 2131755119;

        public static int second_fragment_label = 2131755121;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Ribaccount = 2131821010;

        public static int Theme_Ribaccount_AppBarOverlay = 2131821011;

        public static int Theme_Ribaccount_NoActionBar = 2131821012;

        public static int Theme_Ribaccount_PopupOverlay = 2131821013;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131951616;

        public static int data_extraction_rules = 2131951617;
    }
}
