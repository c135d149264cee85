package com.google.android.gms.tagmanager.impl;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int tagmanager_preview_dialog_button = 0x7f140319;
        public static final int tagmanager_preview_dialog_message = 0x7f14031a;
        public static final int tagmanager_preview_dialog_title = 0x7f14031b;

        private string() {
        }
    }

}
