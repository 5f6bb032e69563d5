/*
 * Adds nothing to BaseFragmentActivity; every screen shown here extends it.
 */
package com.fw.gps.xinmai.chb.activity;

public class BaseActivity extends BaseFragmentActivity {
}
