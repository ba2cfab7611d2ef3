/*
 * Holds app-wide settings: build-time constants for app type, minimum versions and feature
 * switches, plus one shared object backed by the private "iHome" preferences. Its setters commit
 * at once, and its getters supply defaults for per-device log UUIDs, per-user message counts,
 * language, a list of class names and the equipment sort order. On creation it reads the installed
 * version. DataConversionForOldVersion compares that version with the stored one to migrate old
 * data, then records it. The object also carries the CLib info, the skins and the unread alarm
 * messages in memory.
 */
package com.ixnezo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.ixnezo.clib.AlarmMsg;
import com.ixnezo.clib.CLibInfo;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.skin.Skin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Config {
	
	public final static byte APP_TYPE_DEFUALT = 0;
	public final static byte APP_TYPE_INTEL_HOME = 1;
	public final static byte APP_TYPE_SMART_HOME = 2;
	public final static byte APP_TYPE_AIR_PLUG = 3;
	
	//定义本app 是 哪种类型的应用。
	public final static  byte CLINIT_APP_TYPE = APP_TYPE_SMART_HOME;
	public final static int  OEM_VERSION_GI =0x16;	//22
	
	
	// 最小版本版本要求   用来检测本app 是否能正常使用 正确升级
	public final static float MinVersionGalaxywnd = 7.0f;
	public final static float MinVersionPublic = 2.0f;
	public final static float MinVersionLVC = 2.0f;
	
	public static final String vendorid = "public";
	public static final boolean IS_SUPPORT_HK_AIRCLEAR = true;
	//********浴霸 Defined********************
	public final static boolean IS_BATHHEATER_AUPU_ONLY = false; //是否为浴霸定制版
	//*************************************************
	
	//*****DEV TMP ONLY 归属方案定制Defined************
	public final static String DEFAULT_VENDER_ID = "nologo";  //默认归属方案。
	//*************************************************

	// *******IA ONLY Defined***********************************

	public final static String SERVER_IP = "";
	public final static boolean SUPPORT_IA_CHIFFOA9 = true;  // 定制方案。
	public final static boolean SUPPORT_IA_YCYTOil_ONLY = false; // 油烟机灶具定制方案 .
	public final static boolean SUPPORT_IA_YCYTOil = true; // 油烟机灶具.
	public final static boolean IS_AIRPLUG_ONLY = false;
	public final static boolean IS_AIRPLUG_DEVICELOGIN = false;
	// ***********************************************

	// *****************************************

	private final String PREF_IHOME = "iHome";
	private final String config_options_MaxMsgExcepteNum = "MaxMsgExcepteNum_";
	private final String config_options_MaxUUID = "MaxUUID_";
	private final String config_options_SystemDiy = "SystemDiy";
	private final String config_options_eq_sort = "EqSort";
	public final static int EQ_SORT_BY_AREA = 1;
	public final static int EQ_SORT_BY_TYPE = 2;
	public final static byte EXPANDLIST_CHILD_MAX = 10;
	
	public final static String LANGUAGE_EN = "en";
	public final static String LANGUAGE_ZH = "zh";
	
    public final static  int FASTCLICK_TIME = 1000;


	public  Skin  Skin;

	public Skin[]  Skin_list;//皮肤列表

	private SharedPreferences ihomePref;
	private Context context;

	private float localVersion;
	private int versionCode;

	// 告警消息
	private List<AlarmMsg> UnreadAlarmLogs;


	private CLibInfo clib_info;

	/**
	 * Created by the first getInstance call with that caller's context; contexts passed in later
	 * calls are ignored.
	 */
	public static Config _instance = null;

	public Config(Context context) {
		ihomePref = context.getSharedPreferences(PREF_IHOME, Context.MODE_PRIVATE);
		this.context = context;
		initLocalVersion();
		// The alarm list starts empty and lives only in memory; it is never written to
		// preferences.
		UnreadAlarmLogs = new ArrayList<AlarmMsg>();
	}

	public static Config getInstance(Context context) {
		if (_instance == null) {
			_instance = new Config(context);
		}
		return _instance;
	}

	public void setLogsMaxUUID(long sn, int MaxUUID) {
		// The key is the prefix plus the formatted serial, so each device has its own value. The
		// getter returns 0 if nothing was stored.
		String str_sn = MyUtils.FormatSn(sn);
		ihomePref.edit().putInt(config_options_MaxUUID + str_sn, MaxUUID).commit();
	}

	public int getLogsMaxUUID(long sn) {
		String str_sn = MyUtils.FormatSn(sn);
		int MaxUUID = ihomePref.getInt(config_options_MaxUUID + str_sn, 0);
		return MaxUUID;
	}

	public void setLanguage(String language) {
		ihomePref.edit().putString("language", language).commit();
	}

	public String getLanguage() {
		// Chinese is returned until a language has been saved.
		String str = ihomePref.getString("language", LANGUAGE_ZH);
		return str;
	}

	public void setMsgMaxExcepteNum(String username, long num) {
		ihomePref.edit().putLong(config_options_MaxMsgExcepteNum + username, num).commit();
	}

	public long getMsgMaxExcepteNum(String username) {
		return ihomePref.getLong(config_options_MaxMsgExcepteNum + username, 0);
	}

	/**
	 * Joins class names with "-" and adds no trailing separator. Example: classes a.B and c.D are
	 * stored as "a.B-c.D". A null array leaves the stored value unchanged.
	 */
	public void setSystemDiy(Class<?>[] classes) {
		if (classes != null) {
			String str = "";
			for (int i = 0; i < classes.length; i++) {
				if (i == classes.length - 1) {
					str += classes[i].getName();
				}else{
					str += (classes[i].getName() + "-");
				}
				
			}
			ihomePref.edit().putString(config_options_SystemDiy, str).commit();
		}
	}

	public String[] getSystemDiy() {
		String str = ihomePref.getString(config_options_SystemDiy, "");
		// Reverses setSystemDiy by splitting the saved string on "-".
		String[] classes = str.split("-");
		if (classes == null){
			classes = null;
		}
		return classes;
	}

	public void DataConversionForOldVersion() {
		float version = ihomePref.getFloat("localVersion", 0);
		String dns = ihomePref.getString("dns", null);
		// Migration runs when the stored version is below MinVersionPublic (0 if never stored) or
		// when a "dns" key still exists. In every case the current version is saved at the end, so
		// the next launch skips the migration unless the installed version is below
		// MinVersionPublic.
		if (version < MinVersionPublic || dns != null) {

			// 版本升级时 清空原用文件
			ihomePref.edit().clear().commit();

			SQLiteHelper SQLiteUtils = SQLiteHelper.getInstance();
			SQLiteUtils.create_main_db(context);
			// Users and the old uuid are read out before the user table is dropped, and the
			// database is recreated before the users are written back.
			ArrayList<UserInfo> users = SQLiteUtils.get_all_old_user(context);
			String uuid = SQLiteUtils.get_old_uuid(context);
			// The uuid is written as UTF-8 to ihome_p_uuid.txt in the app files directory only if
			// that file does not exist yet. Write errors are printed and the migration continues.
			if (uuid != null) {
				File fd = new File(context.getFilesDir().getPath(), "ihome_p_uuid.txt");
				if (!fd.exists()) {

					try {
						fd.createNewFile();
						FileOutputStream fos = new FileOutputStream(fd);
						fos.write(uuid.getBytes("utf-8"));
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}

			SQLiteUtils.DelTable(context, "user");

			SQLiteUtils.create_main_db(context);
			if (users != null) {
				for (int i = 0; i < users.size(); i++) {
					UserInfo user = users.get(i);
					// Each user is reinserted with the flag set when last_err is positive.
					SQLiteUtils.update_or_insert_user(context, user, user.last_err > 0 ? true : false, 0);
				}
			}
		}

		ihomePref.edit().putFloat("localVersion", localVersion).commit();

	}

	private void initLocalVersion() {
		try {
			String verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			// Uses the first space-separated part of versionName as the float version, e.g. "2.5
			// beta" gives 2.5. If the package lookup fails, both values stay 0.
			localVersion = Float.parseFloat(verName.split(" ")[0].trim());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public int getVersionCode() {
		return versionCode;
	}

	public float getLocalVersion() {
		return localVersion;
	}

	public void setCLibInfo(CLibInfo info) {
		clib_info = info;
	}

	public CLibInfo getCLibInfo() {
		return clib_info;
	}

	public void setSystemDiyEqSort(int type) {
		// Any value other than the two sort constants is stored as sort by area.
		if(type!=EQ_SORT_BY_AREA && type!=EQ_SORT_BY_TYPE){
			type = EQ_SORT_BY_AREA;
		}
		ihomePref.edit().putInt(config_options_eq_sort, type).commit();
	}

	public int getSystemDiyEqSort() {
		return ihomePref.getInt(config_options_eq_sort, EQ_SORT_BY_AREA);
	}
	
	public void switchLanguage(String language, Context cont){
		//本地语言设置  
		if (language.equals(LANGUAGE_EN) || language.equals(LANGUAGE_ZH))  
		{  
			 // Only "en" and "zh" get here; other values are ignored and not saved. The choice is
			 // saved, becomes the default Locale, and is pushed into the application's resources.
			 setLanguage(language);
			 Locale locale = new Locale(language);   
	         Locale.setDefault(locale);   
	         Configuration config = new Configuration();   
	         config.locale = locale;     
	         cont.getApplicationContext().getResources().updateConfiguration(config, null);  
		}
	}
	
	/**
	 * 记录未读告警信息
	 * @param logs
	 */
	public void addUnreadPush(AlarmMsg[] logs) {
		// Appends in order and keeps duplicates; a null array adds nothing.
		if (logs != null) for (AlarmMsg log : logs) {
			UnreadAlarmLogs.add(log);
		}
	}
	public void clearUnreadPush() {
		UnreadAlarmLogs.clear();
	}
	public void clearUnreadPush(long sn) {
		// Walks from the end so that removing an entry does not shift entries still to be checked.
		for (int i=UnreadAlarmLogs.size()-1; i>=0; i--) {
			if (UnreadAlarmLogs.get(i).dev_sn == sn) {
				UnreadAlarmLogs.remove(i);
			}
		}
	}
	public List<AlarmMsg> getUnreadPush() {
		// Returns the live list, so callers see later changes and their own edits affect it.
		return UnreadAlarmLogs;
	}
}
