package cn.fenritec.jianqiao;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int markwon_drawables_scheduler = 0x7f030000;
        public static int markwon_drawables_scheduler_last_text_hashcode = 0x7f030001;
        public static int markwon_tables_scheduler = 0x7f030002;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f050000;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f010000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f020000;
        public static int ic_notification = 0x7f020001;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f040000;
    }
}
