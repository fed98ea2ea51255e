package com.example.seb;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int biru = 2131034145;
        public static int black = 2131034146;
        public static int ic_launcher_background = 2131034209;
        public static int purple_200 = 2131034871;
        public static int purple_500 = 2131034872;
        public static int purple_700 = 2131034873;
        public static int teal_200 = 2131034886;
        public static int teal_700 = 2131034887;
        public static int txt_url_button_selector = 2131034890;
        public static int white = 2131034893;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_button = 2131165306;
        public static int bg_card = 2131165307;
        public static int bg_url_button_selector = 2131165308;
        public static int ic_launcher_background = 2131165332;
        public static int ic_launcher_foreground = 2131165333;
        public static int ic_refresh = 2131165341;
    }

    public static final class id {
        private id() {}

        public static int action_refresh = 2131230784;
        public static int appTitle = 2131230796;
        public static int batteryText = 2131230806;
        public static int btnExit = 2131230812;
        public static int btnMulaiUjian = 2131230813;
        public static int btnUrl1 = 2131230814;
        public static int btnUrl2 = 2131230815;
        public static int btnUrl3 = 2131230816;
        public static int btnUrl4 = 2131230817;
        public static int btnUrl5 = 2131230818;
        public static int btnUrl6 = 2131230819;
        public static int lockedWebView = 2131230950;
        public static int progressBar = 2131231058;
        public static int statusBar = 2131231123;
        public static int timeText = 2131231159;
        public static int toolbar = 2131231164;
        public static int tvSelectedUrl = 2131231176;
        public static int webViewQuiz = 2131231189;
    }

    public static final class layout {
        private layout() {}

        public static int activity_locked_webview = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_webview_quiz = 2131427358;
    }

    public static final class menu {
        private menu() {}

        public static int menu_toolbar = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class raw {
        private raw() {}

        public static int curang = 2131755008;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131820572;
    }

    public static final class style {
        private style() {}

        public static int Theme_SEB = 2131886710;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
    }
}
