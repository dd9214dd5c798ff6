package com.melsarix.world;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int download_bottom_scrim = 0x7f010000;
        public static int download_progress = 0x7f010001;
        public static int download_retry_bg = 0x7f010002;
        public static int login_background = 0x7f010003;

        private drawable() {
        }
    }

    public static final class id {
        public static int download_background = 0x7f020000;
        public static int download_detail = 0x7f020001;
        public static int download_progress = 0x7f020002;
        public static int download_retry = 0x7f020003;
        public static int download_root = 0x7f020004;
        public static int download_speed = 0x7f020005;
        public static int download_status = 0x7f020006;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_download = 0x7f030000;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_bk = 0x7f040001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f050000;
        public static int download_downloading = 0x7f050001;
        public static int download_loading = 0x7f050002;
        public static int download_retry = 0x7f050003;
        public static int game_version_url = 0x7f050004;

        private string() {
        }
    }
}
