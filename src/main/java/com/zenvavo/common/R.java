package com.zenvavo.common;

public final class R {
	/** Attribute declarations. */
	public static final class attr {
		
		public static final int aspectRatio = 0x7f0100f4;
		
		public static final int ambientEnabled=0x7f010168;
		
		public static final int cameraBearing=0x7f010159;
		
		public static final int cameraTargetLat=0x7f01015a;
		
		public static final int cameraTargetLng=0x7f01015b;
		
		public static final int cameraTilt=0x7f01015c;
		
		public static final int cameraZoom=0x7f01015d;
		
		public static final int liteMode=0x7f01015e;
		
		public static final int mapType=0x7f010158;
		
		public static final int scopeUris=0x7f0101b2;
		
		public static final int uiCompass=0x7f01015f;
		
		public static final int uiMapToolbar=0x7f010167;
		
		public static final int uiRotateGestures=0x7f010160;
		
		public static final int uiScrollGestures=0x7f010161;
		
		public static final int uiTiltGestures=0x7f010162;
		
		public static final int uiZoomControls=0x7f010163;
		
		public static final int uiZoomGestures=0x7f010164;
		
		public static final int useViewLifecycle=0x7f010165;
		
		public static final int zOrderOnTop=0x7f010166;
		
		public static final int circleCrop=0x7f010157;
		
		public static final int imageAspectRatio=0x7f010156;
		
		public static final int imageAspectRatioAdjust=0x7f010155;
		
		public static final int buttonSize=0x7f0101b0;
		
		public static final int colorScheme=0x7f0101b1;
	}
	
	/** Integer values. */
	public static final class integer {
		
		public static final int google_play_services_version=0x7f0f0008;
	}
	
	/** String values. */
	public static final class string {
		
		public static final int common_google_play_services_api_unavailable_text=0x7f090024;
		public static final int common_google_play_services_enable_button=0x7f090025;
		public static final int common_google_play_services_enable_text=0x7f090026;
		public static final int common_google_play_services_enable_title=0x7f090027;
		public static final int common_google_play_services_install_button=0x7f090028;
		public static final int common_google_play_services_install_text_phone=0x7f090029;
		public static final int common_google_play_services_install_text_tablet=0x7f09002a;
		public static final int common_google_play_services_install_title=0x7f09002b;
		public static final int common_google_play_services_invalid_account_text=0x7f09002c;
		public static final int common_google_play_services_invalid_account_title=0x7f09002d;
		public static final int common_google_play_services_network_error_text=0x7f09002e;
		public static final int common_google_play_services_network_error_title=0x7f09002f;
		public static final int common_google_play_services_notification_ticker=0x7f090030;
		public static final int common_google_play_services_resolution_required_text=0x7f090031;
		public static final int common_google_play_services_resolution_required_title=0x7f090032;
		public static final int common_google_play_services_restricted_profile_text=0x7f090033;
		public static final int common_google_play_services_restricted_profile_title=0x7f090034;
		public static final int common_google_play_services_sign_in_failed_text=0x7f090035;
		public static final int common_google_play_services_sign_in_failed_title=0x7f090036;
		public static final int common_google_play_services_unknown_issue=0x7f090037;
		public static final int common_google_play_services_unsupported_text=0x7f090038;
		public static final int common_google_play_services_unsupported_title=0x7f090039;
		public static final int common_google_play_services_update_button=0x7f09003a;
		public static final int common_google_play_services_update_text=0x7f09003b;
		public static final int common_google_play_services_update_title=0x7f09003c;
		public static final int common_google_play_services_updating_text=0x7f09003d;
		public static final int common_google_play_services_updating_title=0x7f09003e;
		public static final int common_google_play_services_wear_update_text=0x7f09003f;
		public static final int common_open_on_phone=0x7f090040;
		public static final int common_signin_button_text=0x7f090041;
		public static final int common_signin_button_text_long=0x7f090042;
	}
	
	public static final class color {
		public static final int common_action_bar_splitter=0x7f10003c;
		public static final int common_google_signin_btn_text_dark=0x7f10011e;
		public static final int common_google_signin_btn_text_dark_default=0x7f10003d;
		public static final int common_google_signin_btn_text_dark_disabled=0x7f10003e;
		public static final int common_google_signin_btn_text_dark_focused=0x7f10003f;
		public static final int common_google_signin_btn_text_dark_pressed=0x7f100040;
		public static final int common_google_signin_btn_text_light=0x7f10011f;
		public static final int common_google_signin_btn_text_light_default=0x7f100041;
		public static final int common_google_signin_btn_text_light_disabled=0x7f100042;
		public static final int common_google_signin_btn_text_light_focused=0x7f100043;
		public static final int common_google_signin_btn_text_light_pressed=0x7f100044;
		public static final int common_plus_signin_btn_text_dark=0x7f100120;
		public static final int common_plus_signin_btn_text_dark_default=0x7f100045;
		public static final int common_plus_signin_btn_text_dark_disabled=0x7f100046;
		public static final int common_plus_signin_btn_text_dark_focused=0x7f100047;
		public static final int common_plus_signin_btn_text_dark_pressed=0x7f100048;
		public static final int common_plus_signin_btn_text_light=0x7f100121;
		public static final int common_plus_signin_btn_text_light_default=0x7f100049;
		public static final int common_plus_signin_btn_text_light_disabled=0x7f10004a;
		public static final int common_plus_signin_btn_text_light_focused=0x7f10004b;
		public static final int common_plus_signin_btn_text_light_pressed=0x7f10004c;
	}
	
	public static final class drawable {
		
		public static final int common_full_open_on_phone=0x7f0200dc;
		public static final int common_google_signin_btn_icon_dark=0x7f0200dd;
		public static final int common_google_signin_btn_icon_dark_disabled=0x7f0200de;
		public static final int common_google_signin_btn_icon_dark_focused=0x7f0200df;
		public static final int common_google_signin_btn_icon_dark_normal=0x7f0200e0;
		public static final int common_google_signin_btn_icon_dark_pressed=0x7f0200e1;
		public static final int common_google_signin_btn_icon_light=0x7f0200e2;
		public static final int common_google_signin_btn_icon_light_disabled=0x7f0200e3;
		public static final int common_google_signin_btn_icon_light_focused=0x7f0200e4;
		public static final int common_google_signin_btn_icon_light_normal=0x7f0200e5;
		public static final int common_google_signin_btn_icon_light_pressed=0x7f0200e6;
		public static final int common_google_signin_btn_text_dark=0x7f0200e7;
		public static final int common_google_signin_btn_text_dark_disabled=0x7f0200e8;
		public static final int common_google_signin_btn_text_dark_focused=0x7f0200e9;
		public static final int common_google_signin_btn_text_dark_normal=0x7f0200ea;
		public static final int common_google_signin_btn_text_dark_pressed=0x7f0200eb;
		public static final int common_google_signin_btn_text_light=0x7f0200ec;
		public static final int common_google_signin_btn_text_light_disabled=0x7f0200ed;
		public static final int common_google_signin_btn_text_light_focused=0x7f0200ee;
		public static final int common_google_signin_btn_text_light_normal=0x7f0200ef;
		public static final int common_google_signin_btn_text_light_pressed=0x7f0200f0;
		public static final int common_ic_googleplayservices=0x7f0200f1;
		public static final int common_plus_signin_btn_icon_dark=0x7f0200f2;
		public static final int common_plus_signin_btn_icon_dark_disabled=0x7f0200f3;
		public static final int common_plus_signin_btn_icon_dark_focused=0x7f0200f4;
		public static final int common_plus_signin_btn_icon_dark_normal=0x7f0200f5;
		public static final int common_plus_signin_btn_icon_dark_pressed=0x7f0200f6;
		public static final int common_plus_signin_btn_icon_light=0x7f0200f7;
		public static final int common_plus_signin_btn_icon_light_disabled=0x7f0200f8;
		public static final int common_plus_signin_btn_icon_light_focused=0x7f0200f9;
		public static final int common_plus_signin_btn_icon_light_normal=0x7f0200fa;
		public static final int common_plus_signin_btn_icon_light_pressed=0x7f0200fb;
		public static final int common_plus_signin_btn_text_dark=0x7f0200fc;
		public static final int common_plus_signin_btn_text_dark_disabled=0x7f0200fd;
		public static final int common_plus_signin_btn_text_dark_focused=0x7f0200fe;
		public static final int common_plus_signin_btn_text_dark_normal=0x7f0200ff;
		public static final int common_plus_signin_btn_text_dark_pressed=0x7f020100;
		public static final int common_plus_signin_btn_text_light=0x7f020101;
		public static final int common_plus_signin_btn_text_light_disabled=0x7f020102;
		public static final int common_plus_signin_btn_text_light_focused=0x7f020103;
		public static final int common_plus_signin_btn_text_light_normal=0x7f020104;
		public static final int common_plus_signin_btn_text_light_pressed=0x7f020105;
	}
	
	public static final class styleable {
		
		public static final int[] FixedAspectImageView = { 0x7f0100f4 };
		
		public static final int[] LoadingImageView = { 0x7f010155, 0x7f010156,
				0x7f010157 };
		
		public static final int[] SignInButton = { 0x7f0101b0, 0x7f0101b1,
				0x7f0101b2 };
		
		public static final int FixedAspectImageView_aspectRatio = 0x00000000;
		
		public static final int LoadingImageView_circleCrop = 2;
		
		public static final int LoadingImageView_imageAspectRatio = 1;
		
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
		
		public static final int SignInButton_buttonSize = 0x00000000;
		
		public static final int SignInButton_colorScheme = 0x00000001;
		
		public static final int SignInButton_scopeUris = 0x00000002;
		
		public static final int[] MapAttrs = { 0x7f010158, 0x7f010159,
				0x7f01015a, 0x7f01015b, 0x7f01015c, 0x7f01015d, 0x7f01015e,
				0x7f01015f, 0x7f010160, 0x7f010161, 0x7f010162, 0x7f010163,
				0x7f010164, 0x7f010165, 0x7f010166, 0x7f010167, 0x7f010168 };
		
		public static final int MapAttrs_ambientEnabled = 16;
		
		public static final int MapAttrs_cameraBearing = 1;
		
		public static final int MapAttrs_cameraTargetLat = 2;
		
		public static final int MapAttrs_cameraTargetLng = 3;
		
		public static final int MapAttrs_cameraTilt = 4;
		
		public static final int MapAttrs_cameraZoom = 5;
		
		public static final int MapAttrs_liteMode = 6;
		
		public static final int MapAttrs_mapType = 0;
		
		public static final int MapAttrs_uiCompass = 7;
		
		public static final int MapAttrs_uiMapToolbar = 15;
		
		public static final int MapAttrs_uiRotateGestures = 8;
		
		public static final int MapAttrs_uiScrollGestures = 9;
		
		public static final int MapAttrs_uiTiltGestures = 10;
		
		public static final int MapAttrs_uiZoomControls = 11;
		
		public static final int MapAttrs_uiZoomGestures = 12;
		
		public static final int MapAttrs_useViewLifecycle = 13;
		
		public static final int MapAttrs_zOrderOnTop = 14;
	}
	
	/** id values. */
	public static final class id {
		
		public static final int view_metas=0x7f11000e;
		
		public static final int adjust_height=0x7f110061;
		
		public static final int adjust_width=0x7f110062;
		
		public static final int auto=0x7f11007b;
		
		public static final int dark=0x7f11007c;
		
		public static final int hybrid=0x7f110063;
		
		public static final int icon_only=0x7f110078;
		
		public static final int light=0x7f11007d;
		
		public static final int none=0x7f11002d;
		
		public static final int normal=0x7f110028;
		
		public static final int satellite=0x7f110064;
		
		public static final int standard=0x7f110079;
		
		public static final int terrain=0x7f110065;
		
		public static final int wide=0x7f11007a;
	}
	
	/** Animation resources. */
	public static final class anim {
		
		public static final int slide_in_bottom=0x7f050028;
		
		public static final int slide_in_left=0x7f050029;
		
		public static final int slide_in_right=0x7f05002a;
		
		public static final int slide_in_top=0x7f05002b;
		
		public static final int slide_nowhere=0x7f05002e;
		
		public static final int slide_out_bottom=0x7f05002f;
		
		public static final int slide_out_left=0x7f050030;
		
		public static final int slide_out_right=0x7f050031;
		
		public static final int slide_out_top=0x7f050032;
	}
	
}
