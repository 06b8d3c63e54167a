package com.melvanor.likesforfb;

public final class R {
    public static final class attr {
        public static final int adSize=0x7f010000;
        public static final int adUnitId=0x7f010001;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int call=0x7f020001;
        public static final int fb=0x7f020002;
        public static final int go=0x7f020003;
        public static final int gow=0x7f020004;
        public static final int hint=0x7f020005;
        public static final int ic_menu_invite=0x7f020006;
        public static final int icon=0x7f020007;
        public static final int in=0x7f020008;
        public static final int layout_background=0x7f020009;
        public static final int layout_background_black=0x7f02000a;
        public static final int layout_background_blue=0x7f02000b;
        public static final int layout_background_green=0x7f02000c;
        public static final int layout_background_grey=0x7f02000d;
        public static final int layout_background_red=0x7f02000e;
        public static final int layout_background_small=0x7f02000f;
        public static final int like_icon=0x7f020010;
        public static final int login_icon=0x7f020011;
        public static final int login_icon_disabled=0x7f020012;
        public static final int lupa=0x7f020013;
        public static final int mail=0x7f020014;
        public static final int private_beta=0x7f020015;
        public static final int tour_1=0x7f020016;
        public static final int tour_2=0x7f020017;
        public static final int tour_3=0x7f020018;
        public static final int tour_4=0x7f020019;
        public static final int tw=0x7f02001a;
        public static final int www=0x7f02001b;
        public static final int zix=0x7f02001c;
        public static final int zix_logo=0x7f02001d;
    }
    public static final class id {
        public static final int BANNER=0x7f080000;
        public static final int IAB_BANNER=0x7f080001;
        public static final int IAB_LEADERBOARD=0x7f080002;
        public static final int IAB_MRECT=0x7f080003;
        public static final int ScrollView01=0x7f080016;
        public static final int about=0x7f080026;
        public static final int ad=0x7f080013;
        public static final int backgroundImage=0x7f08001a;
        public static final int btn_call=0x7f080009;
        public static final int btn_email=0x7f080007;
        public static final int btn_facebook=0x7f080005;
        public static final int btn_linkedin=0x7f080006;
        public static final int btn_twitter=0x7f080004;
        public static final int btn_www=0x7f080008;
        public static final int colors_spinner=0x7f08000c;
        public static final int fans=0x7f080010;
        public static final int fans_labels_layout=0x7f08001c;
        public static final int fans_layout=0x7f08001f;
        public static final int fans_number=0x7f080020;
        public static final int fans_number_change=0x7f080021;
        public static final int fbpage_id=0x7f08000e;
        public static final int fbpage_link=0x7f080011;
        public static final int fbpage_name=0x7f08000d;
        public static final int go=0x7f080023;
        public static final int header=0x7f080017;
        public static final int hint_description_label=0x7f080015;
        public static final int howto_label=0x7f080014;
        public static final int icon=0x7f080018;
        public static final int is_updating=0x7f080012;
        public static final int label=0x7f08000b;
        public static final int page_name=0x7f08001d;
        public static final int people=0x7f08001e;
        public static final int recommend=0x7f080025;
        public static final int relative=0x7f08000a;
        public static final int save_button=0x7f08000f;
        public static final int share=0x7f080024;
        public static final int titulo=0x7f080019;
        public static final int updating=0x7f080022;
        public static final int widget_layout=0x7f08001b;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int configuration=0x7f030001;
        public static final int main=0x7f030002;
        public static final int title=0x7f030003;
        public static final int tw_configuration=0x7f030004;
        public static final int tw_widget=0x7f030005;
        public static final int widget=0x7f030006;
    }
    public static final class menu {
        public static final int menu=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
    public static final class style {
        public static final int WindowTitleBackground=0x7f060000;
        public static final int zixTheme=0x7f060001;
    }
    public static final class xml {
        public static final int widget_provider=0x7f040000;
    }
    public static final class styleable {
        /** Attributes that can be used with a com_google_ads_AdView.
           @see #com_google_ads_AdView_adSize
           @see #com_google_ads_AdView_adUnitId
         */
        public static final int[] com_google_ads_AdView = {
            0x7f010000, 0x7f010001
        };
        /**
          <p>This symbol is the offset where the {@link com.melvanor.likesforfb.R.attr#adSize}
          attribute's value can be found in the {@link #com_google_ads_AdView} array.
        */
        public static final int com_google_ads_AdView_adSize = 0;
        /**
          <p>This symbol is the offset where the {@link com.melvanor.likesforfb.R.attr#adUnitId}
          attribute's value can be found in the {@link #com_google_ads_AdView} array.
        */
        public static final int com_google_ads_AdView_adUnitId = 1;
    };
}
