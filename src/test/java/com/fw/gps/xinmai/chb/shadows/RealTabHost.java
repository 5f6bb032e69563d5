package com.fw.gps.xinmai.chb.shadows;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces ShadowTabHost (addTab/setCurrentTab only record): the real TabHost runs. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
