package com.ixnezo.clib;

import android.content.Context;
import android.os.Handler;

import com.galmevo.giearth.R;
import com.ixnezo.utils.Log;
import com.ixnezo.view.AlertToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's side of the device library: the Cl* calls come from CLibNative; here are the
 * handlers events go to, the users the app has added (UserList) and the lookups over them
 * (users -> dev[] -> objs[]).
 */
public class CLib extends CLibNative {
	public static Handler handler;		//库事件发往这里 (CLibService)
	public static Handler ServiceHandler;	//CLibService转发给界面
	public static List<UserInfo> UserList = new ArrayList<UserInfo>();

	/**
	 * The user with this UserHandle, or the user holding the device or object with this handle.
	 */
	public static UserInfo UserLookup(int handle) {
		if (handle == 0) {
			return null;
		}
		synchronized (UserList) {
			for (UserInfo user : UserList) {
				if (user.UserHandle == handle) {
					return user;
				}
			}
			for (UserInfo user : UserList) {
				if (findDev(user, handle) != null || findObjDev(user, handle) != null) {
					return user;
				}
			}
		}
		return null;
	}

	public static UserInfo UserLookupbyObjectHandle(int handle) {
		return UserLookup(handle);
	}

	public static UserInfo UserLookupbyDeviceHandle(int devHandle) {
		if (devHandle == 0) {
			return null;
		}
		synchronized (UserList) {
			for (UserInfo user : UserList) {
				if (findDev(user, devHandle) != null) {
					return user;
				}
			}
		}
		return null;
	}

	public static UserInfo UserLookupbyUsername(String username) {
		synchronized (UserList) {
			for (UserInfo user : UserList) {
				if (user.username != null && user.username.equals(username)) {
					return user;
				}
			}
		}
		return null;
	}

	/**
	 * The device user that logs in with this serial (username = the serial), even before its login
	 * has succeeded; else a user holding a device with this serial.
	 */
	public static UserInfo UserLookupBySn(long sn) {
		String name = String.valueOf(sn);
		synchronized (UserList) {
			for (UserInfo user : UserList) {
				if (!user.is_phone_user && name.equals(user.username)) {
					return user;
				}
			}
			for (UserInfo user : UserList) {
				if (user.dev != null) {
					for (DevInfo dev : user.dev) {
						if (dev != null && dev.sn == sn) {
							return user;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * The device with this handle, the device holding the object with this handle, or the first
	 * device of the user with this handle.
	 */
	public static DevInfo DevLookup(int handle) {
		if (handle == 0) {
			return null;
		}
		synchronized (UserList) {
			for (UserInfo user : UserList) {
				DevInfo dev = findDev(user, handle);
				if (dev == null) {
					dev = findObjDev(user, handle);
				}
				if (dev != null) {
					return dev;
				}
			}
			for (UserInfo user : UserList) {
				if (user.UserHandle == handle && user.dev != null && user.dev.length > 0) {
					return user.dev[0];
				}
			}
		}
		return null;
	}

	public static DevInfo DevLookup(long sn) {
		synchronized (UserList) {
			for (UserInfo user : UserList) {
				if (user.dev != null) {
					for (DevInfo dev : user.dev) {
						if (dev != null && dev.sn == sn) {
							return dev;
						}
					}
				}
			}
		}
		return null;
	}

	public static DevInfo DevLookupbyObjectHandle(int objHandle) {
		if (objHandle == 0) {
			return null;
		}
		synchronized (UserList) {
			for (UserInfo user : UserList) {
				DevInfo dev = findObjDev(user, objHandle);
				if (dev != null) {
					return dev;
				}
			}
		}
		return null;
	}

	public static Obj ObjLookupByHandle(int handle) {
		DevInfo dev = DevLookupbyObjectHandle(handle);
		if (dev != null) {
			for (int i = 0; i < dev.num_objs; i++) {
				if (dev.objs[i].handle == handle) {
					return dev.objs[i];
				}
			}
		}
		return null;
	}

	/**
	 * Adds the user to UserList. A user that has no handle yet (only username and password set)
	 * is logged in first; it is added only when the library took the login.
	 */
	public static void AddUser(UserInfo user) {
		if (user.UserHandle == 0) {
			ClUserLogin(user, user.username, user.password, 1);
		}
		if (user.UserHandle != 0) {
			synchronized (UserList) {
				UserList.add(user);
			}
		}
	}

	public static void removeUserByUserHandle(int userHandle) {
		synchronized (UserList) {
			for (int i = UserList.size() - 1; i >= 0; i--) {
				if (UserList.get(i).UserHandle == userHandle) {
					UserList.remove(i);
				}
			}
		}
	}

	public static void DeleteUserBySn(long sn) {
		UserInfo user = UserLookupBySn(sn);
		if (user != null) {
			synchronized (UserList) {
				UserList.remove(user);
			}
		}
	}

	public static void dumpAllUserInfo() {
		synchronized (UserList) {
			for (UserInfo user : UserList) {
				Log.CLib.i(String.format("user 0x%08x %s login=%b phone=%b last_err=%d num_dev=%d",
						user.UserHandle, user.username, user.is_login, user.is_phone_user, user.last_err, user.num_dev));
				for (int i = 0; i < user.num_dev; i++) {
					DevInfo dev = user.dev[i];
					Log.CLib.i(String.format("  dev 0x%08x sn=%d sub_type=%d online=%b num_objs=%d",
							dev.handle, dev.sn, dev.sub_type, dev.is_online, dev.num_objs));
				}
			}
		}
	}

	/**
	 * Shows the text of a non-zero return code of a Cl* call.
	 */
	public static void showRSErro(Context ctx, int err) {
		int text;
		switch (err) {
		case RS_NOT_INIT:
			text = R.string.rs_err_init;
			break;
		case RS_NOT_SUPPORT:
			text = R.string.rs_err_not_supprt;
			break;
		case RS_NOT_LOGIN:
			text = R.string.rs_err_not_login;
			break;
		case RS_NOT_FOUND:
			text = R.string.rs_err_not_found;
			break;
		case RS_INVALID_LICENSE:
			text = R.string.rs_err_inva_licens;
			break;
		case RS_BAD_PASSWORD:
			text = R.string.sys_dev_err_pwd;
			break;
		case RS_EXIST:
			text = R.string.phone_adddevice_samesn;
			break;
		default:
			text = R.string.common_fail;
			break;
		}
		AlertToast.showAlert(ctx, ctx.getString(text));
	}

	private static DevInfo findDev(UserInfo user, int handle) {
		if (user.dev != null) {
			for (DevInfo dev : user.dev) {
				if (dev != null && dev.handle == handle) {
					return dev;
				}
			}
		}
		return null;
	}

	private static DevInfo findObjDev(UserInfo user, int handle) {
		if (user.dev != null) {
			for (DevInfo dev : user.dev) {
				if (dev != null) {
					for (int i = 0; i < dev.num_objs; i++) {
						if (dev.objs[i].handle == handle) {
							return dev;
						}
					}
				}
			}
		}
		return null;
	}
}
