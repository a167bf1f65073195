/*
 * Wraps the base context with Calligraphy's context wrapper before attaching it, so every
 * subclass, MainActivity among them, runs on the wrapped context.
 */
package com.norbelix.emulator.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
