/*
 * Adds a device to the account from a serial and password, typed or scanned. Without isAddAir, the
 * add is one synchronous CLib.ClUserAddDev call whose handle goes back as the activity result.
 * With isAddAir, loginAirPlug starts an AirPlug login and sets isHandling, and the outcome arrives
 * later through CallbackHandler. On success CallbackHandler returns the new user handle; on error
 * it reports, logs out and deletes the pending user. current_dev_sn and isHandling tie these steps
 * together, and finish logs out a login that is still pending.
 */
package com.galmevo.giearth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.AirPlug;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.OperResult;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.SnTextWatcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneAddDeviceActivity extends BaseActivity
{

    @ViewInject(R.id.edit_adddevice_name)
    EditText edt_username;
    @ViewInject(R.id.edit_adddevice_pwd)
    EditText edt_password;

    /**
     * User handle from the launching intent, passed to CLib.ClUserAddDev; it is 0 when the extra
     * is absent.
     */
    private int     handle     = 0;
    private  boolean isAddAir; 
    /**
     * True while an AirPlug login started here waits for its callback. It blocks a second submit
     * and makes finish log the pending user out.
     */
    private boolean isHandling = false;
    private Bundle Extras;
    private long   current_dev_sn = 0l; //加60设备

    /**
     * Request code 0 is the one onActivityResult accepts for scan results.
     */
    @OnClick(R.id.imgbtn_addsndev_barcode)
    public void onClickBarCode(View v) {
        Intent intent = new Intent();
        intent.setClass(PhoneAddDeviceActivity.this, CaptureActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_phone_adddevice);
        
        Extras = getIntent().getExtras();
        if (Extras != null)
        {
            handle = Extras.getInt("handle", 0);
            String scansn =Extras.getString("scansn");
            // A serial passed in as scansn is filled in, with the cursor placed after it.
            if(scansn!=null&&!scansn.equals(""))
            {
                edt_username.setText(scansn);
                edt_username.setSelection(edt_username.getText().toString().length());
            }
            isAddAir = Extras.getBoolean("isAddAir", false);
            // The edit watchers that cancel a pending login are only attached in AirPlug mode.
            if (isAddAir)
            {
                setTextChangeListener(edt_username);
                setTextChangeListener(edt_password);
            }
        }
        setTitle(getString(R.string.phone_adddevice_title));
        edt_username.addTextChangedListener(new SnTextWatcher());
    }

    @OnClick(R.id.btn_adddev_login)
    public void OnClickLogin(View v) {
        if(isHandling)
        {
            AlertToast.showAlert(PhoneAddDeviceActivity.this, getString(R.string.handling));
        }
        else 
        {
            // Spaces are stripped before the checks, so "6012 3456 7890" reaches the serial test
            // as "601234567890".
            String username = edt_username.getText().toString().replaceAll(" ", "");
            String password = edt_password.getText().toString().replaceAll(" ", "");
            
            if(username.length()<=0)
            {
                AlertToast.showAlert(PhoneAddDeviceActivity.this, getString(R.string.info_login_username));
            }
            else if(password.length()<=0)
            {
                AlertToast.showAlert(PhoneAddDeviceActivity.this, getString(R.string.info_login_pwd));
            }
            else if(isAddAir)
            {
                loginAirPlug(username, password);
                hideSoftware();
            }
            else 
            {
                // Success acts only when ret is 0 and out_data_type is 1, returning int_out as
                // dev_handle. With ret 0 and another out type nothing happens, and a null result
                // is ignored.
                OperResult opret = CLib.ClUserAddDev(handle, username, password);
                if (opret != null && opret.ret == 0)
                {
                    if (opret.out_data_type == 1)
                    {
                        Intent intent = new Intent();
                        intent.putExtra("dev_handle", opret.int_out);
                        PhoneAddDeviceActivity.this.setResult(RESULT_OK, intent);
                        finish();
                        AlertToast.showAlert(PhoneAddDeviceActivity.this, getString(R.string.phone_adddevice_ok));
                    }
                }
                else if(opret!=null&&opret.ret!=0)
                {
                    CLib.showRSErro(this, opret.ret);
                }
            }
        }
    }
    
    /**
     * True only for exactly 12 characters, all digits by the full-match regex, beginning with 60
     * or 808. For example, "808123456789" and "601234567890" pass, while "701234567890" and
     * "60123456789a" fail.
     */
    private boolean is808Devic(String username)
    {
        boolean valid = false;
        if(username!=null&&username.length()==12)
        {
            Pattern p = Pattern.compile("[0-9]{1,}");
            Matcher m = p.matcher(username);
            if(m.matches()&&(username.substring(0, 2).equals("60")||username.substring(0, 3).equals("808")))
            {
                valid = true;
            }
        }
        return valid;
    }

    private void loginAirPlug(String username,String password)
    {
        if (!is808Devic(username))
        {
            AlertToast.showAlert(this,getString(R.string.input_right_airplug_name));
        }
        else
        {
            // The check above guarantees 12 digits, so Long.valueOf cannot fail and the value fits
            // a long.
            current_dev_sn = Long.valueOf(username);
            UserInfo userInfo = CLib.UserLookupBySn(current_dev_sn);
            if (userInfo!=null)
            {
                // A serial whose user is already logged in with a known device is not logged in
                // again. The typed password is compared with the stored one, a wrong-password or
                // already-added toast is shown, and no login starts.
                if (userInfo.is_login)
                {
                    DevInfo dev = CLib.DevLookup(userInfo.UserHandle);
                    if (dev!=null)
                    {
                        if (!password.equals(dev.password))
                        {
                            AlertToast.showAlert(this, getString(R.string.sys_dev_err_pwd));
                        } 
                        else
                        {
                            AlertToast.showAlert(this, getString(R.string.phone_adddevice_samesn));
                        }
                        isHandling  = false;
                        return;
                    }
                } 
                
                // An existing user that is not logged in, or has no device yet, is logged in with
                // true. An unknown serial goes to the else branch with false.
                AirPlug.AirPlugLogin(current_dev_sn,password,true);
                AlertToast.showAlert(this, getString(R.string.handling));
                isHandling  = true;
            }
            else
            {
                isHandling  = true;
                AirPlug.AirPlugLogin(current_dev_sn,password,false);
                AlertToast.showAlert(this, getString(R.string.handling));
            }
        }
    }
    
    @Override
    public void finish() {
        // Only a login still pending for a set serial is logged out. The success and error paths
        // clear isHandling first, so a finished login is left alone.
        if(isHandling && current_dev_sn!=0) 
        {
            UserInfo userInfo = CLib.UserLookupBySn(current_dev_sn);
            if (userInfo!=null)
            {
                CLib.ClUserLogout(userInfo.UserHandle);
            }       
        }
        super.finish();
    }

    @Override
    protected void CallbackHandler(int event, int obj_handle, int err_no) {
        super.CallbackHandler(event, obj_handle, err_no);
        // Callbacks are handled here in AirPlug mode or while a login is pending; otherwise only
        // the base class sees them.
        if (isAddAir||isHandling)
        {
            switch (event)
            {
                // Event 3 counts only for the handle of the user tied to current_dev_sn, and only
                // once its device reports is_login.
                case 3:
                    if (current_dev_sn!=0)
                    {
                        UserInfo userInfo = CLib.UserLookupBySn(current_dev_sn);
                        if (userInfo!=null&&obj_handle==userInfo.UserHandle)
                        {
                            DevInfo dev = CLib.DevLookup(obj_handle);
                            if (dev!=null&&dev.is_login)
                            {
                                isHandling = false;
                                handleResult(userInfo);
                            }
                        } 
                    }
                    break;
                // Event 11 for the pending user shows the error from last_err, logs out and
                // deletes that user, and resets current_dev_sn to 0 so finish ignores it. For
                // another handle, only a generic failure toast is shown.
                case 11:
                    if (current_dev_sn!=0)
                    {
                        UserInfo userInfo = CLib.UserLookupBySn(current_dev_sn);
                        if (userInfo!=null)
                        {
                            if (obj_handle==userInfo.UserHandle)
                            {
                                isHandling = false;
                                showErrorDialog(userInfo.last_err);
                                CLib.ClUserLogout(userInfo.UserHandle);
                                CLib.DeleteUserBySn(current_dev_sn);
                                current_dev_sn = 0;
                            } 
                            else
                            {
                                AlertToast.showAlert(this,getString(R.string.add_air_failure));
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Inserting characters (count > 0) into either field clears isHandling, so a new submit is
     * allowed and finish no longer logs that login out; deleting text alone keeps the flag.
     */
    private void setTextChangeListener(EditText et)
    {
        et.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isHandling&&count>0)
                {
                    isHandling = false;
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }
    /**
     * Returns false without acting when no device is found for the user handle. In AirPlug mode
     * the device is stored through update_or_insert_v3_dev. Then the handle goes back as
     * dev_handle with RESULT_OK and the screen closes.
     */
    private boolean handleResult(UserInfo userInfo)
    {
        boolean handled = false;
        DevInfo dev = CLib.DevLookup(userInfo.UserHandle);
        if(dev==null) return  handled;
        AlertToast.showAlert(this, getString(R.string.add_air_success));
        if (isAddAir)
        {
            SQLiteUtils.update_or_insert_v3_dev(this, dev);
        }
        Intent intentBack = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("dev_handle", userInfo.UserHandle);
        intentBack.putExtras(bundle);
        setResult(RESULT_OK, intentBack);
        finish();
        handled = true;
        return handled;
    }
    
    /**
     * Maps a last_err code to a message resource; any unlisted code falls back to add_air_failure.
     */
    private void showErrorDialog(int errno)
    {
        String msg = null;
        switch (errno)
        {
            case 8:
                msg = getString(R.string.sys_dev_net_err);
                break;
            case 9:
                msg = getString(R.string.sys_dev_server_busy);
                break;
            case 1:
                msg = getString(R.string.sys_dev_err_sn);
                break;
            case 3:
                msg = getString(R.string.sys_dev_err_pwd);
                break;
            case 4:
                msg = getString(R.string.sys_dev_err_phone);
                break;
            case 5:
                msg = getString(R.string.bind_tip);
                break;
            case 6:
                msg = getString(R.string.bind_full);
                break;
            case -2:
                msg = getString(R.string.sys_dev_err_nikname);
                break;
            case 13:
                msg = getString(R.string.sys_dev_offline);
                break;
            default:
                msg = getString(R.string.add_air_failure);
                break;
        }
        
        AlertToast.showAlert(this,msg);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Keeps only the digits of the scanned text, so "SN:6012-3456-7890" yields "601234567890".
        // Exactly 12 digits fill the serial and clear the password; anything else asks the user to
        // scan a matching code.
        if (requestCode==0&&resultCode==RESULT_OK) 
        {
            String num=intent.getStringExtra("RESULT");
            String new_num="";
            Pattern pattern = Pattern.compile("[0-9]*");
            for (int i = 0; i < num.length(); i++) {
                Matcher isNum = pattern.matcher(num.charAt(i)+"");
                if( isNum.matches() ) {
                    new_num+=num.charAt(i);
                }
            }
            if (new_num.length()==12)
            {
                edt_username.setText(new_num);
                edt_username.setSelection(edt_username.getText().toString().length());
                edt_password.setText("");
            } else 
            {
                AlertToast.showAlert(PhoneAddDeviceActivity.this,getString(R.string.scan_our_bar_code));
            }
        }
    }

    private void hideSoftware()
    {
        InputMethodManager immManager=(InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // The keyboard is hidden only when a focused view with a window token exists.
        if (getCurrentFocus()!=null&&getCurrentFocus().getWindowToken()!=null&&immManager!=null)
        {
            immManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
