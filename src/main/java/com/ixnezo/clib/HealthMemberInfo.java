package com.ixnezo.clib;

import java.util.Calendar;

/**
 * A family member of a health device (ClFamilyListGet); also what ClMemberConfig sends, with
 * action saying what to do with it.
 */
public class HealthMemberInfo {
	public int id;
	public String name;
	public int sex;			//0 男, 1 女
	public int height;		//cm
	public int weight;		//0.1kg
	public int bd_year;		//出生年
	public int bd_month;		//出生月 1..12
	public int is_current;		//1: 下一个测量的成员
	public int action;		//1 添加, 2 修改, 3 删除

	/**
	 * Age in whole years today: a birthday month not yet reached this year counts one year less.
	 */
	public int get_old() {
		Calendar cal = Calendar.getInstance();
		int old = cal.get(Calendar.YEAR) - bd_year;
		if (cal.get(Calendar.MONTH) + 1 < bd_month) {
			old--;
		}
		return old;
	}

	/**
	 * False when a member of members already has this name, true otherwise.
	 */
	public static boolean checkSameName(HealthMemberInfo[] members, String name) {
		for (int i = 0; i < members.length; i++) {
			if (name.equals(members[i].name)) {
				return false;
			}
		}
		return true;
	}
}
