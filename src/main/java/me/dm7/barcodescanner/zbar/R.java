package me.dm7.barcodescanner.zbar;

public final class R {
    public static final class attr {
        public static final int shouldScaleToFill = 2130771968;
    }

    public static final class color {
        public static final int viewfinder_border = 2130968608;
        public static final int viewfinder_laser = 2130968609;
        public static final int viewfinder_mask = 2130968610;
    }

    public static final class integer {
        public static final int viewfinder_border_length = 2131099649;
        public static final int viewfinder_border_width = 2131099650;
    }

    public static final class styleable {
        public static final int[] BarcodeScannerView = new int[]{attr.shouldScaleToFill};
        public static final int BarcodeScannerView_shouldScaleToFill = 0;
    }
}
