/*
 * Shows a static declaration page: onCreate only sets the page_phone_declare layout and its title.
 */
package com.galmevo.giearth;

import android.os.Bundle;

public class PhoneAppDeclareActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_phone_declare);
        setTitle(getString(R.string.phone_declare_title));
    }
}
