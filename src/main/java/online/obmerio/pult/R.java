package online.obmerio.pult;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_mono = 0x7f040008;
        public static int ic_launcher_fg = 0x7f040007;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0d0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0b0000;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f020002;
        public static int icon_bg = 0x7f020005;
    }
}
