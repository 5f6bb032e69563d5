package com.fw.gps.xinmai.chb.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

/**
 * ShadowActivity.getParent() returns a field of the shadow (null unless a test set it), so an
 * activity embedded by LocalActivityManager would see no parent. Fall back to Activity.mParent.
 */
@Implements(Activity.class)
public class RealParentActivity extends ShadowActivity {
    @Implementation
    @Override
    protected Activity getParent() {
        Activity set = super.getParent();
        return set != null ? set : reflector(ActivityFields.class, realActivity).getParent();
    }

    @ForType(Activity.class)
    interface ActivityFields {
        @Accessor("mParent")
        Activity getParent();
    }
}
