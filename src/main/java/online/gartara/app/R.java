package online.gartara.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int barre = 0x7f020000;
        public static int fond = 0x7f020005;
    }

    public static final class drawable {
        private drawable() {}
        public static int ecran_accueil = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090000;
        public static int asset_statements = 0x7f090001;
    }

    public static final class xml {
        private xml() {}
        public static int filepaths = 0x7f0c0000;
    }
}
