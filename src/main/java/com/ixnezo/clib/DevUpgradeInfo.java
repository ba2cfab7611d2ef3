/*
 * Tracks devices that have a pending firmware upgrade and shows this in each device's menu.
 * devUpCallBack receives numeric events: event 34 stores the state info from CLib keyed by device
 * handle, events 1 and 2 clear a user's entries, and event 3 starts an upgrade check. The menu
 * methods query that store to insert the upgrade item, badge its row, swap the more-button image
 * and open DevControlledUpgradeActivity. Each of them also forwards to CmtMsgManager. getInstance
 * must run before any other method, because it creates the shared static maps and sets the context
 * and helpers they use.
 */
package com.ixnezo.clib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;

import com.ixnezo.utils.BadgeView;
import com.ixnezo.utils.BitmapUtils;
import com.ixnezo.utils.CmtMsgManager;
import com.ixnezo.utils.Config;
import com.ixnezo.view.MoreMenuData;
import com.galmevo.giearth.DevControlledUpgradeActivity;
import com.galmevo.giearth.R;

import java.util.List;

public class DevUpgradeInfo {
    /**
     * Device handle to the DevStateInfo received with event 34; a key is present only while an
     * upgrade is pending for that device.
     */
    public static SparseArray<DevStateInfo> readyUpgradeDev;
    /**
     * Device handle to the object handle that event 34 arrived with; written and removed together
     * with readyUpgradeDev.
     */
    public static SparseArray<Integer> readyUpgradeDevObjecthandle;

    // 服务器通信API语言类型(服务器由API提供),android系统语言类型
    private static final int LANGUAGE_ZH = 1, LANGUAGE_EN = 2;
    /**
     * Sent to CLib.ClDevUpgradeCheck. init only changes it for "en" or "zh", so any other setting
     * keeps the previous value, ZH at first.
     */
    private int language = LANGUAGE_ZH;

    private static DevUpgradeInfo _instance;
    private CmtMsgManager cmtManager;
    private BitmapUtils bitmapUtils;
    private Context context;

    private View menuItemView;
    private BadgeView devUpIconBadge;// view右侧小图标

    private DevUpgradeInfo() {
    }

    @SuppressLint("UseSparseArrays")
    public static DevUpgradeInfo getInstance(Context context) {
        if (_instance == null) {
            _instance = new DevUpgradeInfo();
            // 单例持有SparseArray引用
            readyUpgradeDev = new SparseArray<DevStateInfo>();
            readyUpgradeDevObjecthandle = new SparseArray<Integer>();
        }
        _instance.context = context;
        _instance.init(context);
        _instance.bitmapUtils = BitmapUtils.getInstance(context);
        _instance.cmtManager = CmtMsgManager.getInstance(context);
        return _instance;
    }

    private void init(Context context) {
        Config ConfigUtils = Config.getInstance(context);
        String languageStr = ConfigUtils.getLanguage();

        if (languageStr.equals("en")) {
            language = LANGUAGE_EN;
        } else if (languageStr.equals("zh")) {
            language = LANGUAGE_ZH;
        }
    }

    /**
     * Removes the device from both maps under the instance lock; a handle that is not stored
     * leaves them unchanged.
     */
    public void resetDevStateInfos(int obj_handle) {
        synchronized (this) {
            readyUpgradeDev.remove(obj_handle);
            readyUpgradeDevObjecthandle.remove(obj_handle);
        }
    }

    /**
     * Returns null when nothing is pending for the handle; a non-null result is the signal the
     * menu methods use to show the upgrade entry.
     */
    public DevStateInfo getUpgradeDevInfo(int obj_handle) {
        synchronized (this) {
            DevStateInfo info = null;
            if (readyUpgradeDev.size() > 0) {
                info = readyUpgradeDev.get(obj_handle);
            }
            return info;
        }
    }

    /**
     * Returns 0 when no object handle is stored for the device.
     */
    public int getUpgradeDevObjhandle(int obj_handle) {
        synchronized (this) {
            int object = 0;
            if (readyUpgradeDevObjecthandle.size() > 0) {
                Integer sHandleInteger = readyUpgradeDevObjecthandle.get(obj_handle);
                if (sHandleInteger != null) {
                    object = sHandleInteger;
                }
            }
            return object;
        }
    }

    // 设置设备下更新菜单的图标 切换菜单时清空
    public void setDevUpMenuItem(Context context, List<MoreMenuData> data,
            int dev_handle) {
        if (data != null){
            // Only a device with a pending upgrade gets the upgrade item. It goes before the last
            // two entries, e.g. 5 items put it at index 3; with 0 or 1 items it is appended. A
            // null list also skips the CmtMsgManager step.
            int location = data.size();

            MoreMenuData devMenuItem = new MoreMenuData(
                    R.drawable.dev_upgrade,
                    context.getString(R.string.dev_firmware_upgrade));
            boolean pending = getUpgradeDevInfo(dev_handle) != null;
            if (pending && location > 1) {
                data.add(location - 2, devMenuItem);
            } else if (pending) {
                data.add(devMenuItem);
            }
            cmtManager.setCmtMsgMenuItem(context, data, dev_handle);
        }
    }
    
    // 点击菜单时，设置象征星的图标恢复
    public void setDevUpMenuItemSkipEv(Activity srcActivity, String itemString,
            int dev_handle) {

        // Only the firmware upgrade label opens the upgrade screen, passing the device handle as
        // "dev_upgrade_handle". Every label, matched or not, is then handed to CmtMsgManager.
        if (itemString.equals(srcActivity
                .getString(R.string.dev_firmware_upgrade))) {
            Intent intentToDevUp = new Intent(srcActivity,
                    DevControlledUpgradeActivity.class);
            Bundle bundleToDevUp = new Bundle();
            bundleToDevUp.putInt("dev_upgrade_handle", dev_handle);
            intentToDevUp.putExtras(bundleToDevUp);
            srcActivity.startActivity(intentToDevUp);
        }

        cmtManager.setCmtMsgMenuItemSkipEv(srcActivity, itemString, dev_handle);
    }

    // 刷新更新象征图标 退出app或者登出
    public void refreshDevUpMenuItem(Context context, int dev_handle) {

        // menuItemView is set only by getDevUpMenuItemCallBack, so before that only the
        // CmtMsgManager refresh runs.
        if (menuItemView != null) {
            DevStateInfo devStateInfo = getUpgradeDevInfo(dev_handle);
            if (devStateInfo != null) {
                showDevUpViewIconNew(menuItemView);
            } else {
                dismissDevUpViewIconNew();
            }
        }

        cmtManager.refreshCmtMsgMenuItem(context, dev_handle);
    }
    
    /**
     * A pending upgrade sets the "new" image and does not call CmtMsgManager. Otherwise the plain
     * image is set first, so CmtMsgManager can replace it. A null button does nothing either way.
     */
    public void refreshDevUpMenuButton(Context context, Button btnMore,
            int dev_handle) {
        DevStateInfo devStateInfo = getUpgradeDevInfo(dev_handle);
        if (devStateInfo != null) {
            if (btnMore != null) {
                bitmapUtils.display(btnMore, R.drawable.com_access_more_new);
            }
        }else{
            if (btnMore != null) {
                bitmapUtils.display(btnMore, R.drawable.com_access_more);
                cmtManager.refreshCmtMsgMenuButton(context, btnMore, dev_handle);
            }
        }
    }
    
    // 获取即时的更新view为最新 退出app或者登出
    public void getDevUpMenuItemCallBack(View v, String title) {
        // Matching the upgrade title uses the context stored by getInstance.
        if (title != null) {
            if (title.equals(context
                    .getString(R.string.dev_firmware_upgrade))) {
                menuItemView = v;
                // A new menu's row gets its own badge.
                devUpIconBadge = null;
            }
            cmtManager.getCmtMsgMenuItemCallBack(v, title);
        }
    }

    public void devUpCallBack(int event, int obj_handle, int err_no) {
        switch (event) {
        // Event 1 has no break and falls into 2, so both clear the stored entries of the user's
        // devices, which are keyed by device handle. Other unlisted events are ignored.
        case 1: {
        }
        case 2: {
            UserInfo user = CLib.UserLookup(obj_handle);
            for (int i = 0; user != null && user.dev != null && i < user.dev.length; i++) {
                if (user.dev[i] != null) {
                    resetDevStateInfos(user.dev[i].handle);
                }
            }
        }
            break;

        // The same handle is looked up as both a user and a device; the check runs only when the
        // user is logged in and the device lookup also succeeds.
        case 3: {
            UserInfo info = CLib.UserLookup(obj_handle);
            if (info != null && info.is_login) {
                DevInfo devInfo = CLib.DevLookup(obj_handle);
                if (devInfo != null) {
                    CLib.ClDevUpgradeCheck(obj_handle, language);
                }
            }
        }
            break;

        case 34: {
            // The event carries an object handle; it is mapped to its device so entries are stored
            // under dev.handle, the key the menu methods query.
            DevInfo dev = CLib.DevLookupbyObjectHandle(obj_handle);
            if (dev != null) {
                DevStateInfo devStateInfo = CLib
                        .ClGetDevStateInfo(obj_handle);
                if (devStateInfo != null) {
                    synchronized (this) {
                        readyUpgradeDevObjecthandle.put(dev.handle,
                                obj_handle);
                        readyUpgradeDev.put(dev.handle, devStateInfo);
                    }
                }
            }
        }
            break;
        }
    }
    
    /**
     * A new badge is created only while devUpIconBadge is null, which getDevUpMenuItemCallBack
     * arranges when the upgrade row is rebound.
     */
    private void showDevUpViewIconNew(View v){
        // The badge is built on the menu row's view and reused until a new menu is built.
        if (devUpIconBadge == null) {
            devUpIconBadge = new BadgeView(context, v);
            devUpIconBadge.setText("New");
        }
        if (!devUpIconBadge.isShown()) {
            devUpIconBadge.show();
        }
    }
    
    private void dismissDevUpViewIconNew(){
        // toggle runs only while the badge is shown, so here it hides it.
        if (devUpIconBadge != null && devUpIconBadge.isShown()) {
            devUpIconBadge.toggle();
        }
    }
}
