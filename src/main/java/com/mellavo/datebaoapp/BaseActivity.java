package com.mellavo.datebaoapp;

import android.support.v4.app.FragmentActivity;

/** The base of the app's screens; a FragmentActivity so that a screen can host fragments. */
public class BaseActivity extends FragmentActivity {
}
