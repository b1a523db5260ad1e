package ir.bradedex.app;

/** Static resource IDs. */
public final class R {

    private R() {
    }

    public static final class drawable {
        public static int semak_launcher_background = 0x7f040014;
        public static int semak_launcher_s = 0x7f040015;
        public static int semak_official_logo = 0x7f040016;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {
        }
    }
}
