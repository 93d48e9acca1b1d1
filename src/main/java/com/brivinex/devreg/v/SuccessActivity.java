package com.brivinex.devreg.v;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Last screen: tells that the scanner is registered.
 */
public class SuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success_activity);
    }
}
