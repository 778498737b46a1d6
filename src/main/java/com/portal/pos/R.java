package com.portal.pos;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int launch_background = 2131165295;
        public static int logo = 2131165296;
        public static int write = 2131165317;
    }

    public static final class id {
        private id() {}

        public static int btnClear = 2131230798;
        public static int btnTriggerScan = 2131230799;
        public static int scanResult = 2131230907;
        public static int statusText = 2131230948;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 2131624135;
        public static int NormalTheme = 2131624136;
    }

    public static final class xml {
        private xml() {}

        public static int device_filter = 2131755008;
        public static int provider_paths = 2131755011;
    }
}
