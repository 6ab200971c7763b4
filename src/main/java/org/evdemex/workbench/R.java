package org.evdemex.workbench;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int app_icon = 0x7f040000;
    }

    public static final class xml {
        private xml() {}
        public static int camera_paths = 0x7f0b0000;
        public static int data_extraction_rules = 0x7f0b0001;
    }
}
