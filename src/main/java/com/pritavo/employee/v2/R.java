package com.pritavo.employee.v2;

public final class R {
    public static final class color {
        public static final int bg=0x7f010000;
        public static final int bg2=0x7f010001;
        public static final int blue=0x7f010002;
        public static final int blue_hover=0x7f010003;
        public static final int blue_line=0x7f010004;
        public static final int blue_soft=0x7f010005;
        public static final int danger=0x7f010006;
        public static final int danger_soft=0x7f010007;
        public static final int disabled=0x7f010008;
        public static final int focus=0x7f010009;
        public static final int info_soft=0x7f01000a;
        public static final int ink=0x7f01000b;
        public static final int ink2=0x7f01000c;
        public static final int line=0x7f01000d;
        public static final int line_strong=0x7f01000e;
        public static final int module_nav_bottom=0x7f01000f;
        public static final int module_nav_top=0x7f010010;
        public static final int muted=0x7f010011;
        public static final int ok=0x7f010012;
        public static final int ok_soft=0x7f010013;
        public static final int purple=0x7f010014;
        public static final int surface=0x7f010015;
        public static final int warn=0x7f010016;
        public static final int warn_soft=0x7f010017;
    }
    public static final class dimen {
        public static final int button_h=0x7f020000;
        public static final int gap=0x7f020001;
        public static final int gap_sm=0x7f020002;
        public static final int input_h=0x7f020003;
        public static final int logo_h=0x7f020004;
        public static final int pad=0x7f020005;
        public static final int pad_sm=0x7f020006;
        public static final int radius=0x7f020007;
        public static final int radius_input=0x7f020008;
        public static final int row_h=0x7f020009;
        public static final int text_body=0x7f02000a;
        public static final int text_h1=0x7f02000b;
        public static final int text_h2=0x7f02000c;
        public static final int text_h3=0x7f02000d;
        public static final int text_small=0x7f02000e;
        public static final int touch=0x7f02000f;
    }
    public static final class drawable {
        public static final int app_icon=0x7f030000;
        public static final int engineering_operations=0x7f030001;
        public static final int xinjiang_nonferrous_logo=0x7f030002;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f040000;
    }
}
