/*
 * Holds process-wide static settings shared across screens: connection values, UI strings and
 * per-speaker values. The directory paths start empty and are filled in MainActivity.onCreate.
 */
package com.example.sunwentao.camera_record;

public class StaticConfig {

	public static final String HostName = "YOUR_FTP_USER";
	public static final String HostPwd = "YOUR_FTP_PASSWORD";

	public static final int port = 21;


	/**
	 * Empty until MainActivity.onCreate sets it to the app's external files folder for ProjectDIR,
	 * followed by a separator.
	 */
	public static String DIR = "";

	public static String ProjectDIR ="Camera_Record";

	public static String IMGDIR = "";
	public static String IMGDIRNAME ="img";
	public static String ProjectNUM = "YOUR_PROJECT_NO";
	public static String HOST = "asr-rec.vendor.example";

	public static boolean isbefclose = false;
	public static boolean istimeout = false;
	public static boolean isSignin = false;

		public static String verurl = "https://asr-rec.vendor.example/";
	public static String loginpageurl = "http://people.vendor.example/h5/#/pages/auth/auth?appid=YOUR_APP_ID&type=register&project_no=";

	public static String signurl = "http://people.vendor.example";
	public static String uploadlogurl = "https://tools.vendor.example:32100/api/Logger/WriteLog";

	/**
	 * Must be set before MainActivity starts; it names the speaker's image folder and prefixes
	 * every photo file name.
	 */
	public static String speakeruid = "";

	/**
	 * Parsed in MainActivity as year-first text; the part before the first "-" must be an integer.
	 */
	public static String birthdayedittext = "";

	/**
	 * "1" selects the first gender label; any other value selects the second.
	 */
	public static String genderedittext = "";

	public static String AttentionAlertStr = "ATTENTION!";
	public static String NegativeButtonStr = "CANCEL";
	public static String PositiveButtonStr = "OK";


}
