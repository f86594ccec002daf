package com.a4e.accordion;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int cardBackgroundColor = 2130968687;
        public static final int cardCornerRadius = 2130968688;
        public static final int cardElevation = 2130968689;
        public static final int cardMaxElevation = 2130968690;
        public static final int cardPreventCornerOverlap = 2130968691;
        public static final int cardUseCompatPadding = 2130968692;
        public static final int cardViewStyle = 2130968693;
        public static final int contentPadding = 2130968755;
        public static final int contentPaddingBottom = 2130968756;
        public static final int contentPaddingLeft = 2130968757;
        public static final int contentPaddingRight = 2130968758;
        public static final int contentPaddingTop = 2130968759;

    }

    public static final class color {
        private color() {
        }

        public static final int cardview_dark_background = 2131099704;
        public static final int cardview_light_background = 2131099705;
        public static final int cardview_shadow_end_color = 2131099706;
        public static final int cardview_shadow_start_color = 2131099707;
        public static final int colorAccordionHeaderBG = 2131099708;
        public static final int colorAccordionHeaderBGPressed = 2131099709;
        public static final int colorAccordionHeaderLine = 2131099710;
        public static final int colorAccordionHeaderLinePressed = 2131099711;
        public static final int colorAccordionHeaderText = 2131099712;

    }

    public static final class dimen {
        private dimen() {
        }

        public static final int accordion_elevation = 2131165259;
        public static final int accordion_header_height = 2131165260;
        public static final int accordion_margin = 2131165261;
        public static final int accordion_padding = 2131165262;
        public static final int cardview_compat_inset_shadow = 2131165294;
        public static final int cardview_default_elevation = 2131165295;
        public static final int cardview_default_radius = 2131165296;

    }

    public static final class drawable {
        private drawable() {
        }

        public static final int accordion_header = 2131231082;
        public static final int accordion_header_normal = 2131231083;
        public static final int accordion_header_press = 2131231084;
        public static final int ic_expand_more = 2131231203;

    }

    public static final class id {
        private id() {
        }

        public static final int cvList = 2131362391;
        public static final int icToggle = 2131362714;
        public static final int llBody = 2131362886;
        public static final int llHeader = 2131362961;
        public static final int tvTitle = 2131363685;

    }

    public static final class layout {
        private layout() {
        }

        public static final int accordion = 2131558702;

    }

    public static final class string {
        private string() {
        }

        public static final int label_accordion_header = 2131755357;

    }

    public static final class style {
        private style() {
        }

        public static final int Base_CardView = 2131820561;
        public static final int CardView = 2131820744;
        public static final int CardView_Dark = 2131820745;
        public static final int CardView_Light = 2131820746;

    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] CardView = {16843071, 16843072, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130968755, 2130968756, 2130968757, 2130968758, 2130968759};
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;

    }
}
