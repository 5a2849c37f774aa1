package nl.bradetec.birodash;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int logo_voltron = 0x7f04001b;

        private drawable() {
        }
    }

    public static final class id {
        public static int w_battery_icon = 0x7f05005f;
        public static int w_km = 0x7f050060;
        public static int w_soc = 0x7f050061;
        public static int w_voltage = 0x7f050062;

        private id() {
        }
    }

    public static final class layout {
        public static int widget_battery = 0x7f070009;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_BiroDash = 0x7f0a000a;

        private style() {
        }
    }

    public static final class xml {
        public static int battery_widget_info = 0x7f0c0000;
        public static int usb_device_filter = 0x7f0c0001;

        private xml() {
        }
    }

}
