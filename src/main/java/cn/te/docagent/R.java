package cn.te.docagent;

/**
 * 资源访问入口。
 */
public final class R {
    /** drawable 资源项。 */
    public static final class drawable {
        /** 程序图标引用。 */
        public static int ic_launcher = 0x7f010000;

        private drawable() {
        }
    }

    /** 字符串资源项。 */
    public static final class string {
        /** 程序名称引用。 */
        public static int app_name = 0x7f040000;

        private string() {
        }
    }

    /** id 资源项。 */
    public static final class id {
        /** WebView 资源引用。 */
        public static int webview = 0x7f020000;

        private id() {
        }
    }

    /** layout 资源项。 */
    public static final class layout {
        /** 主页面布局引用。 */
        public static int activity_main = 0x7f030000;

        private layout() {
        }
    }

    /** style 资源项。 */
    public static final class style {
        /** 应用主题引用。 */
        public static int Theme_TEApp = 0x7f050000;

        private style() {
        }
    }

    private R() {
    }
}
