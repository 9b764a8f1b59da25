package com.example.calendarnew;

/** 自动生成，请勿修改 */
public final class R {
	public static final class attr {
public static final int calendarViewStyle=0x7f010001;
		/** 是否当前状态
		 */
public static final int state_current=0x7f010115;
	}

	public static final class styleable {
public static final int day_state_current=0;
public static final int[] day={0x7f010115};
	}

	public static final class style {
public static final int CalendarStyle=0x7f09001f;
public static final int CalendarTheme=0x7f090020;
	}

	public static final class string {
public static final int time_next=0x7f0700bb;
public static final int time_prev=0x7f0700bc;
	}

	public static final class layout {
public static final int activity_main=0x7f030029;
public static final int calendar_layout=0x7f03004e;
public static final int day_layout=0x7f030052;
public static final int week_layout=0x7f030135;
	}

	public static final class id {
public static final int btn_changemode=0x7f0e00d0;
public static final int btn_hide=0x7f0e00d1;
public static final int btn_today=0x7f0e00cf;
public static final int calendar=0x7f0e00ce;
public static final int days=0x7f0e018f;
public static final int header=0x7f0e018b;
public static final int is_hasdata_view_point=0x7f0e01a2;
public static final int next=0x7f0e018d;
public static final int prev=0x7f0e018c;
public static final int selection_title=0x7f0e018e;
public static final int title=0x7f0e0019;
public static final int tvChina=0x7f0e01a0;
public static final int tvDayView=0x7f0e019f;
public static final int tv_day_type=0x7f0e01a1;
public static final int view_point=0x7f0e019e;
public static final int weeks=0x7f0e0190;
	}

	public static final class drawable {
public static final int arrow_left=0x7f02005b;
public static final int arrow_right=0x7f02005c;
public static final int bg_btn_calendar=0x7f020068;
public static final int bg_btn_calendar_activated=0x7f020069;
public static final int bg_btn_calendar_pressed=0x7f02006a;
public static final int bg_btn_calendar_today=0x7f02006b;
public static final int bg_btn_calendar_today_selected=0x7f02006c;
public static final int bg_calendar_point_blue=0x7f02006d;
public static final int bg_calendar_point_no_data=0x7f02006e;
public static final int bg_calendar_point_white=0x7f02006f;
public static final int bg_calendar_stroke=0x7f020070;
public static final int bg_day_type_blue=0x7f02007b;
public static final int bg_day_type_red=0x7f02007c;
public static final int bg_shadow=0x7f02008f;
public static final int ic_arrow_left=0x7f02017d;
public static final int ic_arrow_left_disabled=0x7f02017e;
public static final int ic_arrow_left_normal=0x7f02017f;
public static final int ic_arrow_left_pressed=0x7f020180;
public static final int ic_arrow_right=0x7f020181;
public static final int ic_arrow_right_disabled=0x7f020182;
public static final int ic_arrow_right_normal=0x7f020183;
public static final int ic_arrow_right_pressed=0x7f020184;
public static final int ic_launcher=0x7f02020f;
public static final int icon_page_sel=0x7f02029b;
	}

	public static final class color {
public static final int blue_dark=0x7f0c0000;
public static final int blue_light=0x7f0c0001;
public static final int cal_blue_dark=0x7f0c001a;
public static final int cal_blue_light=0x7f0c001b;
public static final int cal_color_bai=0x7f0c001c;
public static final int cal_color_green=0x7f0c001d;
public static final int cal_color_no_data=0x7f0c001e;
public static final int cal_color_point_blue=0x7f0c001f;
public static final int cal_color_red=0x7f0c0020;
		/**
 白色
 */
public static final int cal_color_white=0x7f0c0021;
public static final int cal_days_title=0x7f0c0022;
public static final int cal_line_grey=0x7f0c0023;
public static final int cal_stroke=0x7f0c0024;
public static final int cal_text_light=0x7f0c0025;
public static final int cal_text_normal=0x7f0c0026;
public static final int cal_text_super_light=0x7f0c0027;
public static final int cal_vertical_line=0x7f0c0028;
public static final int has_dada_text_color=0x7f0c0037;
public static final int last_month_text_calendar=0x7f0c00d9;
public static final int moren_text_color=0x7f0c0046;
public static final int select_bg_color=0x7f0c0057;
public static final int select_text_color=0x7f0c0058;
public static final int stroke=0x7f0c0002;
public static final int text_calendar=0x7f0c00dc;
public static final int text_calendar_no_data=0x7f0c00dd;
public static final int text_calendar_out_month=0x7f0c00de;
public static final int text_calendar_select_week=0x7f0c00df;
public static final int text_calendar_week=0x7f0c00e0;
public static final int text_calendar_week_out_month=0x7f0c00e1;
public static final int text_color1=0x7f0c00bd;
public static final int text_color2=0x7f0c00be;
public static final int text_light=0x7f0c0003;
public static final int text_normal=0x7f0c0004;
public static final int text_super_light=0x7f0c0005;
public static final int today_bg_color=0x7f0c00bf;
public static final int today_text_color=0x7f0c00c0;
public static final int zhoumo_text_corlor=0x7f0c00c4;
	}

	public static final class array {
public static final int weeks=0x7f0d000b;
	}
}
