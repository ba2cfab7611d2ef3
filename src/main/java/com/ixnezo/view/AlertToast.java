package com.ixnezo.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class AlertToast {

    /**
     * One shared Toast, built with the application's Context; later calls only swap its text.
     */
    private static Toast toast = null;

    /** 提示信息 */
    public static void showAlert(Context c, CharSequence msg) {
        if (toast == null) {
            toast = Toast.makeText(c.getApplicationContext(), msg, Toast.LENGTH_LONG);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    /** 提示信息 （居中） */
    public static void showAlertCenter(Context c, CharSequence msg) {
        if (toast == null) {
            toast = Toast.makeText(c.getApplicationContext(), msg, Toast.LENGTH_LONG);
            // Centering is applied only on creation; a toast first made by showAlert keeps its
            // position.
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }
}
