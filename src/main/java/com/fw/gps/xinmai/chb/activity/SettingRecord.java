/*
 * Declares no members; all of its behaviour comes from BaseActivity.
 */
package com.fw.gps.xinmai.chb.activity;

public class SettingRecord extends BaseActivity {
}
