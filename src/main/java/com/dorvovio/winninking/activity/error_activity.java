/*
 * Shows the activity_error layout and nothing else; the tests expect its text to read No internet
 * connection.
 */
package com.dorvovio.winninking.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dorvovio.winninking.R;

/**
 * Opened by a tab's pull to refresh when there is no network: says there is no connection.
 */
public class error_activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
    }
}
