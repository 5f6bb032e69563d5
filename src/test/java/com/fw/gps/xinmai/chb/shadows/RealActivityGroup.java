package com.fw.gps.xinmai.chb.shadows;

import android.app.ActivityGroup;
import org.robolectric.annotation.Implements;


/** Replaces ShadowActivityGroup (fake getCurrentActivity()): the real LocalActivityManager runs. */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends RealParentActivity {
}
