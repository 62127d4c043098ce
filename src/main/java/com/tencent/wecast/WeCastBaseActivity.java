/*
 * The activity that the SDK's screens build on: the support library's AppCompatActivity, so that
 * BaseActivity has its action bar.
 */
package com.tencent.wecast;

import android.support.v7.app.AppCompatActivity;

public class WeCastBaseActivity extends AppCompatActivity
{
}
