/*
 * Holds one device's state as public fields: identity, login and network status, capability flags
 * and the objects, areas and scenes attached to it. It also has static helpers. checkLoginType
 * looks a handle up through CLib.DevLookup and warns an unbound phone in a dialog. getUUID keeps a
 * per-install identifier in the app's files directory. SlaveSupportIR and DevAllowAddEq decide
 * from the flags and slaves whether equipment can be added. Further helpers map a sub_type value
 * to drawables and display strings, and turn login state and last_err into a status text.
 */
package com.ixnezo.clib;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.ixnezo.utils.MyCrypt;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;
import com.galmevo.giearth.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DevInfo 
{ 
    /**
     * These three values are what login_type holds; only LT_UNBIND is tested here, by
     * checkLoginType.
     */
    public static int LT_NORMAL=1; //设备所属人
    public static int LT_BIND = 2; //绑定的手机
    public static int LT_UNBIND = 3; //未绑定的手机
    
    /**
     * The handle passed to CLib.DevLookup, and the key DevUpgradeInfo uses to store pending
     * upgrade state.
     */
    public int handle;
    public long sn;
    public String password;
    public String name; //设备注册名称
    public String nickname; //设备在云端设定的名称
    public int main_type;
    public int sub_type;
    public String vendor_id;
    public String vendor_url;
    public int login_type; //是否为设备所属用户登录
    public boolean is_login;
    public boolean is_online = false;
    public int last_err;
    public boolean has_area; //是否支持布防/撤防/在家/外出等功能
    public boolean has_scene_linkage_alarm;//是否支持场景联动告警
    
    public boolean has_alarm; //是否有告警功能
    public boolean has_alarm_swich; //是否有子设备告警开关
    public boolean has_rf;
    public boolean has_ir;
    /**
     * Start index of this device's slaves inside objs. SlaveSupportIR reads objs[idx_slave] up to
     * objs[idx_slave + num_slave - 1], so idx_slave 2 with num_slave 3 covers indices 2, 3 and 4.
     */
    public int idx_slave;
    /**
     * Number of consecutive Slave entries in objs starting at idx_slave; 0 makes SlaveSupportIR
     * return false without reading objs.
     */
    public int num_slave;
    public boolean can_bind_phone; //是否支持手机定位
    public String[] phone_list; //告警电话列表
    public int num_alarm_conf_phone; //告警关联号码
    public int unreadLogs; //未读告警日志
    public int idx_equipment; //通用设备
    public int num_equipment;
    public boolean has_eq_add_by_json; //是否允许手动添加从设备(通过数据库格式)
    public boolean has_eq_gencode; //是否通过生成padcode的方式支持手动添加从设备
    public boolean has_scene_timer; //是否支持场景模式
    public boolean has_db_rf; //是否通过数据库的方式学习射频编码
    public boolean has_scene; //是否支持云管家设置智能模式
    public int idx_usb_video; //USB摄像头
    public int num_usb_video;
    public boolean has_green_net = false;//是否有绿色组网
    public boolean has_belter = false; //支持路由信号质量
    public boolean sharedDevice; //是否共享设备
    /**
     * getDevLoginDesp does not read this; it works from is_online, is_login and last_err.
     */
    public int net_type; //网络连接状态,参见 NT_SERVER

    //设备所处该城市下经纬度上的详细地址
    public String detail_address;
    
    public int lan_dev_subtype;//局域网设备小类型
    
    //设备区域信息
    public Area[] areas;
    public Obj[] objs;
    public Scene[] scenes;
    
    //红外家电
    public int num_objs;
    
    //微环境相关设备
    public AirPlug airPlug;
    
    public boolean is_click_expand;
    
  //从设备server连接状态定义 the server connect type stand by dev 
    public static int NT_SERVER = 1;
    /*
     * on route status connect succ
     * connect by dev proxy
     */
    public static int NT_DEVICE = 2; 
    /*
     * on route status connect no succ
     * connect by dev address
     */
    public static int NT_DEVICE_OFFLINE = 3; 
    
    //目前支持拖动排序的只有这类设备
    public static int DR_MODE_SLAVE = 0x0;
    public static int DR_MODE_MASTER = 0x1;
    public static int DR_MODE_INDPD = 0x2;
    
    public IaAirCleaner aircleaner; //家长空气净化器独立设备
    public IaElectricfan eletricFan; //电风扇独立设备
    public IaAircondition aircondition; //联网版空调
    public IaAirHeater airHeater; //小暖暖或采暖空调独立设备
    public IaAirHeaterYcyt airHeaterYcyt; //采暖器
    
    public IaBathHeaterAupu bathHeaterAupu; //浴霸

    public IaWaterHeaterA9 waterHeaterA9; //热水器
    
    public IaWaterHeater waterHeater; //热水器独立设备 
    
    /**
     * Returns true when the handle is unknown or the login type is anything other than LT_UNBIND.
     * Only for LT_UNBIND does it show a cancelable dialog on the given activity, using strings
     * from cont, and return false, so callers should stop the action on false.
     */
    public static boolean checkLoginType(int dev_handell,
    		Activity activity,Context cont)
    {
    	boolean ret = true;
        DevInfo info = CLib.DevLookup(dev_handell);
        if(info != null)
        {
        	if( DevInfo.LT_UNBIND == info.login_type)
        	{
	        	new CustomDialog(activity)
	            .setMessage(cont.getString(R.string.bind_phone_authority_tip))
	            .setTitle(cont.getString(R.string.common_prompt))
	            .setCancelable(true)
	            .setPositiveButton(cont.getString(R.string.common_ok),
	                    new CustomDialogInterface.OnClickListener() 
			        	{
							@Override
			                public void onClick(CustomDialogInterface dialog, int which,
			                        CharSequence item) 
			                {
								// The OK button only closes the dialog; the false result has
								// already been decided.
								dialog.dismiss();
			                }
			        	}).show();
	        	
        		ret = false;
        	}
        }
        return ret;
    }
    
    /**
     * Looks for the identifier in three places in order: the app files directory, then a
     * same-named file on external storage, then derives a new one from telephony values. Only when
     * the internal file is missing is the result written there, so later calls return the stored
     * text. On any caught exception the stack trace is printed and the current value of uuid is
     * returned, which stays empty if the failure came before it was assigned.
     */
    public static String getUUID(Context cont) 
    {  
        File fd_new = new File(cont.getFilesDir().getPath(), "ihome_p_uuid.txt");  
        String uuid = ""; 
        try 
        { 
        	if(fd_new.exists())
        	{
	        	FileInputStream fis  = new FileInputStream(fd_new);
	            // The buffer is sized from available() and filled by one read call; the bytes are
	            // decoded as UTF-8 without trimming.
	            byte[]  b = new byte[fis.available()];
	            fis.read(b);
	            fis.close();
	            uuid = new String(b, "utf-8");
        	}
        	else
        	{
	        	File fd_7 = new File(Environment.getExternalStorageDirectory(), "ihome_p_uuid.txt");
	        	if(fd_7.exists())
	        	{
		        	FileInputStream fis  = new FileInputStream(fd_7);
		            byte[]  b = new byte[fis.available()];
		            fis.read(b);
		            fis.close();
		            uuid = new String(b, "utf-8");
		            // The external copy is deleted after reading, and the internal write below
		            // takes its place, so the next call finds fd_new and stops at the first
		            // branch.
		            fd_7.delete();
	        	}
	        	else
	        	{
	                final TelephonyManager tm = (TelephonyManager) cont.getSystemService(Context.TELEPHONY_SERVICE);  
	                final String tmDevice, tmSerial, androidId;  
	                // String concatenation turns a null result into the text "null", so the
	                // hashCode calls below never see null.
	                tmDevice = "" + tm.getDeviceId();
	                tmSerial = "" + tm.getSimSerialNumber();
	                // The device id bytes and their length go to MyCrypt.encodeByMd5; the
	                // NoSuchAlgorithmException it declares is caught at the end of the method.
	                androidId = "" + MyCrypt.encodeByMd5(tmDevice.getBytes("UTF-8"),tmDevice.getBytes("UTF-8").length ) ;  
	                // The high 64 bits come from androidId's int hash, sign-extended. The low 64
	                // bits put tmDevice's hash in the upper half and tmSerial's hash in the lower
	                // half. The 0xffffffffL mask stops a negative serial hash such as -1 from
	                // sign-extending over the upper half: it becomes 0x00000000ffffffff before the
	                // OR.
	                UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));  
	                uuid = deviceUuid.toString();  
	        	}
	        		        	
	            // Reached after either the external copy or a derived value, so both are persisted
	            // before returning.
	            fd_new.createNewFile();
	            FileOutputStream fos = new FileOutputStream(fd_new);
	            fos.write(uuid.getBytes("utf-8"));
	            fos.flush();
	            fos.close();
            }
        } 
        catch (FileNotFoundException e) 
        {
			e.printStackTrace();
		}
        catch (IOException e) 
		{
			e.printStackTrace();
		} 
        catch (NoSuchAlgorithmException e) 
        {
			e.printStackTrace();
		}
        return uuid;  
    }  
    
    /**
     * Returns false for a null device or zero slaves, otherwise true at the first slave in the
     * idx_slave range with has_ir set. Every object in that range must be a Slave, or the cast
     * fails.
     */
    public static boolean SlaveSupportIR(DevInfo dev_info)
    {
    	boolean ret = false;
    	if(dev_info == null)
    	{
    		return ret;
    	}
        for(int i = dev_info.idx_slave; i < (dev_info.idx_slave+dev_info.num_slave); i++)
        {
            Slave slave = (Slave)dev_info.objs[i];
            if(slave.has_ir)
            {
            	ret = true;
            	break;
            }
        }
        return ret;
    }
    
    /**
     * True when any one of the five capabilities is present; the IR flag is checked before the
     * slave scan, which is skipped when it is set. dev_info must not be null, since has_ir is read
     * before SlaveSupportIR gets its own null check.
     */
    public static boolean DevAllowAddEq(DevInfo dev_info)
    {
    	boolean ret = dev_info.has_ir || DevInfo.SlaveSupportIR(dev_info) || dev_info.has_rf 
        		|| dev_info.has_eq_add_by_json || dev_info.has_alarm;
    	return ret;
    }
    
    //用于显示在云管家列表中的图片
    public static int getDevImg(int dev_type)
    {
        int ret;
        // Unlisted types, and IJ_FANSBOX, fall back to device_unknown; IJ_813 and IJ_AIRCLEANER
        // share the air cleaner image.
        switch(dev_type)
        {
        case Slave.IJ_007:
            ret = (R.drawable.device_007);
            break;
        case Slave.IJ_001:
            ret = (R.drawable.device_001e);
            break;
        case Slave.IJ_003:
            ret = (R.drawable.device_003);
            break;
        case Slave.IJ_006:
            ret = (R.drawable.device_006);
            break;
        case Slave.IJ_008:
            ret = (R.drawable.device_008);
            break;
        case Slave.IJ_807:
            ret = (R.drawable.device_807);
            break;
        case Slave.IJ_FANSBOX:
            ret = R.drawable.device_unknown;
            break;
        case Slave.IJ_808:
            ret = (R.drawable.device_808);
            break;
        case Slave.IJ_813:
            ret = R.drawable.dev_ia_aircleaner;
            break;
        case Slave.IJ_AIRCONDITION:
            ret = R.drawable.dev_ia_airconditioner;
            break;
        case Slave.IJ_WATERHEATER:
            ret = R.drawable.dev_ia_waterheater;
            break;
        case Slave.IJ_AIRHEATER:
            ret = R.drawable.dev_ia_heater;
            break;
        case Slave.IJ_AIRCLEANER:
            ret = R.drawable.dev_ia_aircleaner;
            break;
        case Slave.IJ_ELECTRICFAN:
            ret = R.drawable.dev_ia_fan;
            break;
        default:
            ret = (R.drawable.device_unknown);
            break;
        }
        return ret;
    }
    
    //标签界面
    public static int getDevImgLine(int dev_type)
    {
        // Values with no case, such as any type not handled in the switch, yield device_unknown.
        int ret;

        // Unlike getDevImg there is no case for IJ_FANSBOX or IJ_813, and IJ_808 and IJ_AIRCONDITION
        // to IJ_ELECTRICFAN reuse the non-line images.
        switch(dev_type)
        {
        case Slave.IJ_007:
            ret = (R.drawable.device_007_line);
            break;
        case Slave.IJ_001:
            ret = (R.drawable.device_001e_line);
            break;
        case Slave.IJ_003:
            ret = (R.drawable.device_003_line);
            break;
        case Slave.IJ_006:
            ret = (R.drawable.device_006_line);
            break;
        case Slave.IJ_008:
            ret = (R.drawable.device_008_line);
            break;
        case Slave.IJ_807:
            ret = (R.drawable.device_807_line);
            break;
        case Slave.IJ_808:
            ret = (R.drawable.device_808);
            break;
        case Slave.IJ_AIRCONDITION:
            ret = R.drawable.dev_ia_airconditioner;
            break;
        case Slave.IJ_WATERHEATER:
            ret = R.drawable.dev_ia_waterheater;
            break;
        case Slave.IJ_AIRHEATER:
            ret = R.drawable.dev_ia_heater;
            break;
        case Slave.IJ_AIRCLEANER:
            ret = R.drawable.dev_ia_aircleaner;
            break;
        case Slave.IJ_ELECTRICFAN:
            ret = R.drawable.dev_ia_fan;
            break;
        default:
        	ret = R.drawable.device_unknown;
        	break;
        }
        return ret;
    }
    
    /**
     * Falls back to name when nickname is null or empty; the result is null if name is null too.
     */
    public String getShowNickorName()
    {
    	String show_name;
        if(nickname == null || nickname.equals(""))
            show_name = name;
        else
            show_name = nickname;
        return show_name;
    }
    
    public boolean isRouteHoset()
    {
    	// Only sub_types IJ_006, IJ_007 and IJ_807 count as route hosts.
    	if(this.sub_type == Slave.IJ_006 ||
    		this.sub_type == Slave.IJ_007 || 
    			this.sub_type == Slave.IJ_807)
    	{
    		return true;
    	}
    	return false;
    }
    
    /**
     * Reads the dev argument, not this object. Online wins over logged in, and logged in but not
     * online gives the offline text. Only when neither holds is last_err used. For example,
     * last_err 3 gives sys_dev_err_pwd and 13 also gives the offline text, while 0 or any unlisted
     * code gives the logging-in text.
     */
    public String getDevLoginDesp(Context con, DevInfo dev)
    {
    	String ret = null;
    	
    	if(dev.is_online)
    	{
    		ret = con.getString(R.string.sys_dev_state_online);
    	}
    	else if(dev.is_login)
    	{
    		ret = con.getString(R.string.sys_dev_state_offline);
    	}
    	else
    	{
    		switch(dev.last_err)
    		{
    		case 1:
    			ret = con.getString(R.string.sys_dev_err_sn);
    			break;
    		case 2:
    			ret = con.getString(R.string.sys_dev_err_nikname);
    			break;
    		case 3:
    			ret = con.getString(R.string.sys_dev_err_pwd);
    			break;
    		case 5:
    			ret = con.getString(R.string.sys_dev_bindness);
    			break;
    		case 6:
    			ret = con.getString(R.string.sys_dev_bind_full);
    			break;
    		case 8:
    			ret = con.getString(R.string.sys_dev_net_err);
    			break;
    		case 9:
    			ret = con.getString(R.string.sys_dev_server_busy);
    			break;
    		case 13:
    			ret = con.getString(R.string.sys_dev_state_offline);
    			break;
    		default:
    			ret = con.getString(R.string.sys_dev_state_logining);
    			break;
    		}
    	}
    	return ret;
    }

    public String getDevtypeName(Context context, int type)
    {
        // Preloaded with the unknown-type string, so the default branch and every sub_type without
        // a case return it. Examples are IJ_AIRCONDITION and IJ_WATERHEATER, which getDevImg does
        // map to images.
        String str = context.getString(R.string.slave_unkown_type);
        switch(type)
        {
        case Slave.IJ_007:
             str = context.getString(R.string.slave_007);
            break;
        case Slave.IJ_001:
            str = context.getString(R.string.slave_001);
            break;
        case Slave.IJ_003:
        	str = context.getString(R.string.slave_003);
        	break;
        case Slave.IJ_006:
            str = context.getString(R.string.slave_006);
            break;
        case Slave.IJ_008:
        	str = context.getString(R.string.slave_008);
        	break;
        case Slave.IJ_807:
            str = context.getString(R.string.slave_807);
            break;
        case Slave.IJ_FANSBOX:
        	str = context.getString(R.string.fansbox);
        	break;
        case Slave.IJ_808:
            str = context.getString(R.string.slave_808);
            break;
        case Slave.IJ_MAINTYE_SCAN:
        	str = context.getString(R.string.slave_lan_scan);
        	break;
        case Slave.IJ_MAINTYE_IA:
        	str = context.getString(R.string.slave_ia);
        	break;
        default:
            break;
        }
        return str;
    }

}
