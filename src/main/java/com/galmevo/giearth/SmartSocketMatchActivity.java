/*
 * Runs a code-match session for a smart socket. It reads the device handle and mode flags from the
 * launching intent, looks up the device's AirPlug and starts matching. Results arrive as events in
 * CallbackHandler, which ignores them unless isMatching is true. The events switch between the
 * cloud, code-match progress and failure layouts, move a 0–1000 progress bar, or end with a
 * success dialog. The isMatching flag, the prepare dialog and airPlug are shared by these paths,
 * and stopMatch runs on success, on failure and from finish().
 */
package com.galmevo.giearth;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.AirPlug;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.CodeMatchState;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.utils.ActivityManagement;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

public class SmartSocketMatchActivity extends BaseActivity {
    private final String TAG = "SmartSocketMatchActivity  ";
    private int dev_handle;
    /**
     * True means cloud matching. StartCodeMatch receives the inverse of this flag, and back-press
     * interception applies only when it is false.
     */
    private boolean isCloudMatch = true;
    private boolean isNewDev = false;
    private boolean isPhoneUser = false;
    private String nickName = null;

    /**
     * These are compared against CodeMatchState.error in showErrorMsg; any other value, including
     * 0, gets the generic match-failure toast.
     */
    private final static int ERR_CM_WAIT_IR_SINGLE = 1;
    private final static int ERR_CM_PROCESS_MATCHING = 2;
    private final static int ERR_CM_WAIT_SERVER_CODE = 3;
    private final static int ERR_CM_NO_RESULT = 4;
    private final static int ERR_CM_TO_DEV_TIME_OUT = 0x10;
    private ProgressDialog pDialog;
    private final static int CLOUD_MATCH_WAIT_TIME_OUT = 120;
    private AirPlug airPlug;
    private CustomDialog customDialog;
    /**
     * Set only after StartCodeMatch returns 0, and cleared on success or failure. It decides
     * whether callbacks are handled, whether back is intercepted and whether finish() stops the
     * match.
     */
    private boolean isMatching = false;

    /**
     * Progress bar resolution; the displayed percent is derived from it in handleProgressBar.
     */
    private final static int MAX_PROGRESS = 1000;

    @ViewInject(R.id.rl_cloud_match)
    RelativeLayout rlCloudMatch;

    @ViewInject(R.id.rl_all_code_match)
    RelativeLayout rlCodeMatch;

    @ViewInject(R.id.tv_all_cloud_matching)
    TextView tvAllMatch;

    @ViewInject(R.id.rl_smart_socket_match_fail)
    RelativeLayout rlMatchFail;

    @ViewInject(R.id.tv_cloud_matching)
    TextView tvCloudMatch;

    @ViewInject(R.id.pb_match_progress)
    ProgressBar pbMatch;

    @ViewInject(R.id.tv_match_percent)
    TextView tvMatchPercent;

    @ViewInject(R.id.tv_matching_dev)
    TextView tvMatchingDev;

    @ViewInject(R.id.match_fail_try_again)
    TextView tvMatchFailTry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_socket_analysis);

        init();

    }

    private void init() {
        setTitleVisibility(true);
        setTitle(getString(R.string.socket_edit));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle bundle = getIntent().getExtras();
        // Without extras there is no device handle, so the page closes at once.
        if (bundle == null) {
            AlertToast.showAlert(this, getString(R.string.error_param) + "--->bundle=null");
            finish();
            return;
        }
        dev_handle = bundle.getInt("dev_handle", 0);
        isCloudMatch = bundle.getBoolean("isCloudMatch", true);
        nickName = bundle.getString("dev_nickname");
        isPhoneUser = bundle.getBoolean("isPhoneUser");
        isNewDev = bundle.getBoolean("is_new_config_dev");
        DevInfo devInfo = CLib.DevLookup(dev_handle);
        // A missing device goes through finishAllMatchPage, which also closes the edit-info page
        // and may open the tab page; a missing airPlug only finishes this page.
        if (devInfo == null) {
            AlertToast.showAlert(this, getString(R.string.error_param) + "--->devInfo=null");
            finishAllMatchPage();
            return;
        }
        airPlug = devInfo.airPlug;
        if (airPlug == null) {
            AlertToast.showAlert(this, getString(R.string.error_param) + "--->airPlug=null");
            finish();
            return;
        }
        startMatch();

    }

    /**
     * Also used by the retry button after a failure. The cancelable prepare dialog stays up until
     * a READY_OK or RECV_CODE event dismisses it.
     */
    private void startMatch() {
        rlMatchFail.setVisibility(View.GONE);
        pDialog = ProgressDialog.show(this, "", getString(R.string.prepare_data));
        pDialog.setCancelable(true);

        int ret = airPlug.StartCodeMatch(!isCloudMatch, CLOUD_MATCH_WAIT_TIME_OUT);
        // On a nonzero return isMatching stays false, but finish() still calls stopMatch because
        // the prepare dialog is showing.
        if (ret != 0) {
            AlertToast.showAlert(this, getString(R.string.common_err));
            finishAllMatchPage();
        } else {
            isMatching = true;
        }

    }

    /**
     * Reached on the device-ready event; it resets the bar to 0 out of 1000 before any progress
     * events arrive.
     */
    private void initView() {
        pbMatch.setMax(MAX_PROGRESS);
        pbMatch.setProgress(0);
        tvMatchingDev.setText(String.format(getString(R.string.matching_dev), nickName));
        if (isCloudMatch) {
            rlCloudMatch.setVisibility(View.VISIBLE);
            rlMatchFail.setVisibility(View.GONE);
            rlCodeMatch.setVisibility(View.GONE);
        } else {
            initMatchProgress();

        }
    }

    private void initMatchProgress() {
        rlCloudMatch.setVisibility(View.GONE);
        rlMatchFail.setVisibility(View.GONE);
        rlCodeMatch.setVisibility(View.VISIBLE);

    }

    /**
     * Clearing isMatching makes CallbackHandler drop later events until a retry restarts matching.
     * The retry listener is set again on each failure.
     */
    private void matchFail() {
        rlMatchFail.setVisibility(View.VISIBLE);
        rlCodeMatch.setVisibility(View.GONE);
        rlCloudMatch.setVisibility(View.GONE);
        isMatching = false;
        tvMatchFailTry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlMatchFail.setVisibility(View.GONE);
                startMatch();
            }
        });
    }

    /**
     * Closes any open back-press prompt first. It clears isMatching before stopping, so finish()
     * and later events do not act on a finished match.
     */
    private void matchSuccess() {
        if (customDialog != null) {
            customDialog.dismiss();
        }
        isMatching = false;

        stopMatch();
        showSuccessDialog();

        // The device name is saved locally only when isPhoneUser is false.
        if (!isPhoneUser)
            storeDev(dev_handle);

    }

    private void showSuccessDialog() {
        rlCloudMatch.setVisibility(View.GONE);
        rlCodeMatch.setVisibility(View.GONE);
        rlMatchFail.setVisibility(View.GONE);

        CustomDialog cDialog = new CustomDialog(this);
        cDialog.setCancelable(true).setTitle(getString(R.string.match_success_title)).setMessage(getString(R.string.match_success)).setPositiveButton(getString(R.string.match_success_ok), new CustomDialogInterface.OnClickListener() {
            @Override
            public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
                dialog.dismiss();
                // Confirming success leaves through finishAllMatchPage, so a new device continues
                // to the tab page.
                finishAllMatchPage();
            }
        });
        cDialog.show();

    }

    private void handleProgressBar(CodeMatchState codeMatchState) {
        if (codeMatchState != null) {
            // Integer math is used throughout. For example, cur_step 3 and max_step 8 give
            // 3*1000/8 = 375 on the bar and 375*100/1000 = 37 percent.
            int curStep = codeMatchState.cur_step;
            int maxStep = codeMatchState.max_step;
            // Returning here avoids division by zero; a null state also leaves the bar unchanged.
            if (maxStep == 0)
                return;
            int currentProgress = curStep * MAX_PROGRESS / maxStep;
            pbMatch.setProgress(currentProgress);
            int percent = currentProgress * 100 / MAX_PROGRESS;
            tvMatchPercent.setText(percent + "%");
        }
    }

    private void stopMatch() {
        dismissPDialog();
        // The prepare dialog is dismissed even when airPlug is null, for example when finish()
        // runs after an early exit in init.
        if (airPlug != null) {
            airPlug.StopCodeMatch();
        }
    }

    private void dismissPDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }

    }

    private void storeDev(int dev_handle) {
        // A null or empty nickname stores nothing, so any existing name is kept.
        if (nickName == null || nickName.equals("")) {
            return;
        }
        // The device is looked up again by handle rather than reusing the earlier DevInfo, and its
        // name is set before the update-or-insert.
        DevInfo dev = CLib.DevLookup(dev_handle);
        if (dev != null) {
            dev.name = nickName;
            SQLiteUtils.update_or_insert_v3_dev(this, dev);
        }
    }

    private void finishAllMatchPage() {
        // The edit-info page is closed in every case, so leaving here does not return the user to
        // it.
        ActivityManagement.getInstance().finishActivity(SmartSocketEditInfoActivity.class);
        if (isNewDev) {

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The tab page receives the handle under the key "handle" and is told it was not
            // opened from the list.
            bundle.putInt("handle", dev_handle);
            bundle.putBoolean("is_from_list", false);
            intent.putExtras(bundle);
            intent.setClass(this, AirPlugTabActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed only during a running non-cloud match; in other cases default
        // handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && isMatching && !isCloudMatch) {
            onBackInMatching();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onBackBtnClick() {
        // The title-bar back button follows the same rule as the hardware back key.
        if (isMatching && !isCloudMatch) {
            onBackInMatching();
            return;
        }
        super.onBackBtnClick();
    }

    public void onBackInMatching() {
        // Prompts only while a non-cloud match is running. Otherwise nothing happens. The positive
        // button ("OK": cancel) closes the page, and finish() stops the match. The negative button
        // ("wait") only closes the prompt.
        if (isMatching && (!isCloudMatch)) {
            customDialog = new CustomDialog(this);
            customDialog.setTitle("提示").setMessage("匹配过程还需要一点时间才能完成，取消并重新开始?").setPositiveButton("好的", new CustomDialogInterface.OnClickListener() {

                @Override
                public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
                    dialog.dismiss();
                    finish();
                }
            }).setNegativeButton("等待", new CustomDialogInterface.OnClickListener() {

                @Override
                public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
                    dialog.dismiss();
                }
            }).setCancelable(true).show();
            return;
        }

    }

    @Override
    public void finish() {
        // The second branch covers a start that is still waiting for the device to be ready:
        // isMatching may be false while the prepare dialog is up, and the match is still stopped.
        if (isMatching) {
            stopMatch();
        } else if (pDialog != null && pDialog.isShowing()) {
            stopMatch();
        }
        // Repeated so the dialog closes even when neither branch above ran.
        dismissPDialog();
        super.finish();
    }

    @Override
    protected void CallbackHandler(int event, int obj_handle, int err_no) {
        super.CallbackHandler(event, obj_handle, err_no);
        // Every event is logged, including the ones dropped by the check below.
        System.out.println(TAG + "evevt=" + event + "  obj_handle=" + obj_handle + "  err_no=" + err_no);
        if (!isMatching) {
            return;
        }
        switch (event) {
            // Both events close the prepare dialog. SAE_CODE_MATCH_DEV_READY_OK picks the layout by
            // mode, while SAE_CODE_MATCH_DEV_RECV_CODE always shows code-match progress.
            case AirPlug.SAE_CODE_MATCH_DEV_READY_OK:
                dismissPDialog();
                initView();
                break;
            case AirPlug.SAE_CODE_MATCH_DEV_RECV_CODE:
                dismissPDialog();
                initMatchProgress();
                break;
            case AirPlug.SAE_CODE_MATCH_STAT_MODIFY:
                // The state is fetched again on each modify event instead of being cached.
                handleProgressBar(airPlug.GetCodeMatchState());
                break;
            case AirPlug.SAE_CODE_MATCH_OK:
                matchSuccess();
                break;
            case AirPlug.SAE_CODE_MATCH_START_FAILED:
            case AirPlug.SAE_CODE_MATCH_STOP_FAILED:
            case AirPlug.SAE_CODE_MATCH_FAILED:
                // The error toast is shown before the failure layout; showErrorMsg also stops the
                // match.
                showErrorMsg(airPlug.GetCodeMatchState());
                matchFail();
                break;
            default:
                break;
        }

    }

    private void showErrorMsg(CodeMatchState cState) {
        stopMatch();
        int err = 0;
        // A null state leaves err at 0, which falls to the generic failure message.
        if (cState != null)
            err = cState.error;

        switch (err) {
            case ERR_CM_WAIT_IR_SINGLE:
                AlertToast.showAlert(this, getString(R.string.wait_ir_timeout));
                break;

            case ERR_CM_PROCESS_MATCHING:
                AlertToast.showAlert(this, getString(R.string.process_matching));
                break;
            case ERR_CM_WAIT_SERVER_CODE:
                AlertToast.showAlert(this, getString(R.string.wait_server_code_timeout));
                break;
            case ERR_CM_NO_RESULT:
                AlertToast.showAlert(this, getString(R.string.no_result));
                break;
            case ERR_CM_TO_DEV_TIME_OUT:
                AlertToast.showAlert(this, getString(R.string.connect_dev_timeout));
                break;

            default:
                AlertToast.showAlert(this, getString(R.string.match_fail));
                break;
        }

    }

}
