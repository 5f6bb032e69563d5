package com.fw.gps.xinmai.chb.shadows;

import android.app.TabActivity;
import org.robolectric.annotation.Implements;


/**
 * Replaces Robolectric's ShadowTabActivity (whose getTabHost() returns a new, detached TabHost)
 * with a shadow that implements nothing, so the real TabActivity code runs.
 * Extends RealParentActivity (a ShadowActivity): ActivityController casts the shadow to ShadowActivity.
 */
@Implements(TabActivity.class)
public class RealTabActivity extends RealParentActivity {
}
