package com.solvevex.huiben.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens (support library AppCompat).
 */
public class BaseActivity extends AppCompatActivity {
}
