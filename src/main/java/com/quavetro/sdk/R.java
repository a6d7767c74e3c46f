package com.quavetro.sdk;

public final class R {
    public static final class anim {
        public static final int bug_pop_in=0x7f040000;
        public static final int bug_pop_out=0x7f040001;
    }
    public static final class attr {
        public static final int adSize=0x7f010012;
        public static final int adUnitId=0x7f010013;
        public static final int cameraBearing=0x7f010015;
        public static final int cameraTargetLat=0x7f010016;
        public static final int cameraTargetLng=0x7f010017;
        public static final int cameraTilt=0x7f010018;
        public static final int cameraZoom=0x7f010019;
        public static final int uiCompass=0x7f01001a;
        public static final int uiRotateGestures=0x7f01001b;
        public static final int uiScrollGestures=0x7f01001c;
        public static final int uiTiltGestures=0x7f01001d;
        public static final int uiZoomControls=0x7f01001e;
        public static final int uiZoomGestures=0x7f01001f;
        public static final int useViewLifecycle=0x7f010020;
        public static final int zOrderOnTop=0x7f010021;
        public static final int mapType=0x7f010014;
    }
    public static final class bool {
        public static final int etvclient_admob_enabled=0x7f0b0003;
        public static final int etvclient_allow_debug_override=0x7f0b0002;
        public static final int etvclient_amazon_ads_enabled=0x7f0b0004;
        public static final int etvclient_debug_enabled=0x7f0b0001;
        public static final int etvclient_freewheel_enabled=0x7f0b0000;
    }
    public static final class color {
        public static final int aux_button_background=0x7f070026;
        public static final int channel_overlay_background=0x7f070022;
        public static final int channel_overlay_opaque_background=0x7f070023;
        public static final int channel_overlay_video_title=0x7f070025;
        public static final int channel_overlay_you_are_watching=0x7f070024;
        public static final int common_action_bar_splitter=0x7f070010;
        public static final int common_signin_btn_default_background=0x7f07000f;
        public static final int common_signin_btn_light_text_default=0x7f07000b;
        public static final int common_signin_btn_light_text_disabled=0x7f07000d;
        public static final int common_signin_btn_light_text_focused=0x7f07000e;
        public static final int common_signin_btn_light_text_pressed=0x7f07000c;
        public static final int common_signin_btn_text_dark=0x7f07003c;
        public static final int common_signin_btn_text_light=0x7f07003d;
        public static final int coming_soon_background=0x7f070027;
        public static final int etv_green=0x7f07001b;
        public static final int etv_green_bold=0x7f070021;
        public static final int etv_logo_1=0x7f070016;
        public static final int etv_logo_1_bold=0x7f07001c;
        public static final int etv_logo_2=0x7f070017;
        public static final int etv_logo_2_bold=0x7f07001d;
        public static final int etv_logo_3=0x7f070018;
        public static final int etv_logo_3_bold=0x7f07001e;
        public static final int etv_logo_4=0x7f070019;
        public static final int etv_logo_4_bold=0x7f07001f;
        public static final int etv_logo_5=0x7f07001a;
        public static final int etv_logo_5_bold=0x7f070020;
        public static final int common_signin_btn_dark_text_default=0x7f070007;
        public static final int common_signin_btn_dark_text_disabled=0x7f070009;
        public static final int common_signin_btn_dark_text_focused=0x7f07000a;
        public static final int common_signin_btn_dark_text_pressed=0x7f070008;
        public static final int logo_3=0x7f070013;
        public static final int logo_2=0x7f070012;
        public static final int logo_5=0x7f070015;
        public static final int logo_4=0x7f070014;
        public static final int logo_1=0x7f070011;
    }
    public static final class drawable {
        public static final int android_icon_play=0x7f020000;
        public static final int android_icon_share=0x7f020001;
        public static final int close=0x7f020009;
        public static final int common_signin_btn_icon_dark=0x7f02002a;
        public static final int common_signin_btn_icon_disabled_dark=0x7f02002b;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f02002c;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f02002d;
        public static final int common_signin_btn_icon_disabled_light=0x7f02002e;
        public static final int common_signin_btn_icon_focus_dark=0x7f02002f;
        public static final int common_signin_btn_icon_focus_light=0x7f020030;
        public static final int common_signin_btn_icon_light=0x7f020031;
        public static final int common_signin_btn_icon_normal_dark=0x7f020032;
        public static final int loading=0x7f020056;
        public static final int common_signin_btn_icon_normal_light=0x7f020033;
        public static final int common_signin_btn_icon_pressed_dark=0x7f020034;
        public static final int common_signin_btn_icon_pressed_light=0x7f020035;
        public static final int common_signin_btn_text_dark=0x7f020036;
        public static final int common_signin_btn_text_disabled_dark=0x7f020037;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f020038;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f020039;
        public static final int common_signin_btn_text_disabled_light=0x7f02003a;
        public static final int common_signin_btn_text_focus_dark=0x7f02003b;
        public static final int common_signin_btn_text_focus_light=0x7f02003c;
        public static final int common_signin_btn_text_light=0x7f02003d;
        public static final int common_signin_btn_text_normal_dark=0x7f02003e;
        public static final int common_signin_btn_text_normal_light=0x7f02003f;
        public static final int common_signin_btn_text_pressed_dark=0x7f020040;
        public static final int common_signin_btn_text_pressed_light=0x7f020041;
        public static final int favorites_channel=0x7f020042;
        public static final int ic_action_accept=0x7f020043;
        public static final int ic_action_cancel=0x7f020044;
        public static final int ic_action_edit=0x7f020045;
        public static final int ic_action_home=0x7f020046;
        public static final int ic_action_like=0x7f020047;
        public static final int ic_action_liked=0x7f020048;
        public static final int ic_action_messages=0x7f020049;
        public static final int ic_action_network_wifi=0x7f02004a;
        public static final int ic_action_new=0x7f02004b;
        public static final int ic_action_next_item=0x7f02004c;
        public static final int ic_action_play=0x7f02004d;
        public static final int ic_action_rewind=0x7f02004e;
        public static final int ic_action_settings=0x7f02004f;
        public static final int ic_action_share=0x7f020050;
        public static final int ic_default_channel=0x7f020051;
        public static final int ic_plusone_medium_off_client=0x7f020052;
        public static final int ic_plusone_small_off_client=0x7f020053;
        public static final int ic_plusone_standard_off_client=0x7f020054;
        public static final int ic_plusone_tall_off_client=0x7f020055;
        public static final int share=0x7f02005a;
        public static final int share_bordered=0x7f02005b;
        public static final int share_green=0x7f02005c;
        public static final int share_green_bordered=0x7f02005d;
    }
    public static final class id {
        public static final int normal=0x7f050001;
        public static final int channelComingSoon=0x7f05000a;
        public static final int channelContainer=0x7f050007;
        public static final int none=0x7f050003;
        public static final int satellite=0x7f050004;
        public static final int channelOverlay=0x7f050009;
        public static final int channelPager=0x7f050008;
        public static final int terrain=0x7f050005;
        public static final int vfBugBar=0x7f05002f;
        public static final int vfFavoriteBug=0x7f050030;
        public static final int vfLayout=0x7f05002c;
        public static final int vfLoadingView=0x7f050032;
        public static final int vfSurfaceContainer=0x7f05002d;
        public static final int vfSurfaceView=0x7f05002e;
        public static final int vfThumbnailView=0x7f050031;
        public static final int wvpfBugBar=0x7f05003a;
        public static final int wvpfFavoriteBug=0x7f05003b;
        public static final int wvpfLayout=0x7f050037;
        public static final int wvpfLoadingView=0x7f05003d;
        public static final int wvpfThumbnailView=0x7f05003c;
        public static final int wvpfWebView=0x7f050039;
        public static final int wvpfWebViewContainer=0x7f050038;
        public static final int yumeContainer=0x7f05003e;
        public static final int hybrid=0x7f050006;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f0a0000;
    }
    public static final class layout {
        public static final int channel_fragment=0x7f030000;
        public static final int main=0x7f030015;
        public static final int video_fragment=0x7f030017;
        public static final int web_view_player_fragment=0x7f030019;
        public static final int yume=0x7f03001a;
    }
    public static final class string {
        public static final int auth_client_play_services_err_notification_msg=0x7f080031;
        public static final int channel_overlay_video_title=0x7f080036;
        public static final int channel_overlay_share_alt=0x7f080038;
        public static final int channel_overlay_channel_title=0x7f080039;
        public static final int common_signin_button_text_long=0x7f08002c;
        public static final int common_signin_button_text=0x7f08002b;
        public static final int channel_overlay_play_alt=0x7f080037;
        public static final int channel_overlay_you_are_watching=0x7f080034;
        public static final int channel_overlay_you_just_watched=0x7f080035;
        public static final int auth_client_requested_by_msg=0x7f080032;
        public static final int auth_client_needs_update_title=0x7f080030;
        public static final int auth_client_needs_installation_title=0x7f08002f;
        public static final int auth_client_needs_enabling_title=0x7f08002e;
        public static final int common_google_play_services_unknown_issue=0x7f080026;
        public static final int common_google_play_services_network_error_title=0x7f080022;
        public static final int common_google_play_services_invalid_account_title=0x7f080024;
        public static final int auth_client_using_bad_version_title=0x7f08002d;
        public static final int common_google_play_services_unsupported_title=0x7f080027;
        public static final int common_google_play_services_enable_button=0x7f08001f;
        public static final int common_google_play_services_update_button=0x7f08002a;
        public static final int common_google_play_services_network_error_text=0x7f080023;
        public static final int common_google_play_services_enable_text=0x7f08001e;
        public static final int common_google_play_services_update_title=0x7f080020;
        public static final int common_google_play_services_unsupported_text=0x7f080028;
        public static final int common_google_play_services_enable_title=0x7f08001d;
        public static final int app_name=0x7f080033;
        public static final int common_google_play_services_update_text=0x7f080021;
        public static final int common_google_play_services_unsupported_date_text=0x7f080029;
        public static final int common_google_play_services_install_button=0x7f08001c;
        public static final int common_google_play_services_invalid_account_text=0x7f080025;
        public static final int common_google_play_services_install_title=0x7f080019;
        public static final int common_google_play_services_install_text_tablet=0x7f08001b;
        public static final int common_google_play_services_install_text_phone=0x7f08001a;
    }
    public static final class styleable {
        public static final int[] AdsAttrs = {
            0x7f010012, 0x7f010013
        };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adUnitId = 1;
        public static final int[] MapAttrs = {
            0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017,
            0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b,
            0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f,
            0x7f010020, 0x7f010021
        };
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 6;
        public static final int MapAttrs_uiRotateGestures = 7;
        public static final int MapAttrs_uiScrollGestures = 8;
        public static final int MapAttrs_uiTiltGestures = 9;
        public static final int MapAttrs_uiZoomControls = 10;
        public static final int MapAttrs_uiZoomGestures = 11;
        public static final int MapAttrs_useViewLifecycle = 12;
        public static final int MapAttrs_zOrderOnTop = 13;
    }
}
