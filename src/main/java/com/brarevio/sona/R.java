package com.brarevio.sona;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_icon = 2131165264;
        public static int ic_sona = 2131165287;
        public static int launcher_foreground = 2131165288;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class string {
        public static int music_developer_token_url = 2131558440;
        public static int playback_time = 2131558441;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623941;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131755008;

        private xml() {
        }
    }
}
