/*
 * String identifiers for user events. They cover guest and logged-in variants of run start,
 * running, quitting, new route and saving, plus camera, speed-mode and shop-link events.
 */
package com.bravenix.xrun.model;

public class Event {
	/**
	 * Most guest keys have a login counterpart. Prepare and login exist only for guests, and
	 * saving a route as a favourite exists only for logged-in users.
	 */
	public static String EVENT_GUEST_START = "guestrun";
	public static String EVENT_LOGIN_START = "loginrun";
	public static String EVENT_GUEST_RUN = "guestnrrun";
	public static String EVENT_LOGIN_RUN = "loginnrrun";
	public static String EVENT_GUEST_PREPARE = "guestprepare";
	public static String EVENT_GUEST_QUIT = "guestrunquit";
	public static String EVENT_LOGIN_QUIT = "loginrunquit";
	public static String EVENT_GUEST_NEW = "guestnewroute";
	public static String EVENT_LOGIN_NEW = "loginnewroute";
	public static String EVENT_GUEST_SAVE = "guestrunsave";
	public static String EVENT_LOGIN_SAVE = "loginrunsave";
	public static String EVENT_GUEST_LOGIN = "guestlogin";
	public static String EVENT_LOGIN_FAV = "loginsaveroute";
	//摄像头
	public static String EVENT_CAMERA_REFUSED = "cameraRefused";
	/**
	 * Camera events: access refused, or no camera present.
	 */
	public static String EVENT_CAMERA_NOT_EXIST = "cameraNotExist";
	//模式
	public static String EVENT_USE_AUTO = "autoSpeedMode";
	/**
	 * Speed mode chosen: automatic or manual.
	 */
	public static String EVENT_USE_MANUAL = "manualSpeedMode";
	//淘宝连接
	public static String EVENT_GOTO_TAOBAO = "GotoTaobao";
	//淘客
	public static String EVENT_USE_TAOKE = "UseTaoke";
	public static String EVENT_GOTO_TAOKE = "GotoTaoke";
}
