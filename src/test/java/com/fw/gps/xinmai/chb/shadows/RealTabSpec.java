package com.fw.gps.xinmai.chb.shadows;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

/** Replaces ShadowTabHost.ShadowTabSpec (setIndicator/setContent only record). */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
