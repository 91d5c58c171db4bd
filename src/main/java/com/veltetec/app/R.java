package com.veltetec.app;

public final class R {
    private R() {}
    
    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }
    
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131492864;
    }

    public static final class style {
        private style() {}
        public static int Theme_Fodis3App = 2131361800;
    }

    public static final class color {
        private color() {}
        public static int md_on_primary = 2130837508;
        public static int md_primary = 2130837509;
        public static int md_primary_container = 2130837510;
        public static int md_surface = 2130837511;
    }
}
