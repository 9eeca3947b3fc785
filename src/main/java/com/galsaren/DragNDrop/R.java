package com.galsaren.DragNDrop;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int icmpmove=0x7f02007c;
        public static final int icon=0x7f02007d;
    }
    public static final class id {
        public static final int ImageView01=0x7f0500cb;
        public static final int TextView01=0x7f0500cc;
    }
    public static final class layout {
        public static final int dragitem=0x7f030024;
        public static final int dragndroplistview=0x7f030025;
    }
    public static final class string {
        public static final int app_name=0x7f08001d;
        public static final int hello=0x7f08001c;
    }
}
