/*
 * Base for fragment screens that registers each instance with the shared Application on create and
 * unregisters it on destroy. It also hides the soft keyboard when a touch starts outside the
 * focused text field.
 */
package com.fw.gps.xinmai.chb.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.fw.gps.util.Application;

public class BaseFragmentActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.getInstance().addActivity(this); 
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Application.getInstance().removeActivity(this); 
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	/**
	* 点击任意区域隐藏输入法
	*/
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// Only the start of a touch is checked; the event then goes through the normal Activity
    	// dispatch either way.
    	if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Get current focused view
            View v = getCurrentFocus();
            if (isOutsideEditText(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            return super.dispatchTouchEvent(ev);
        }
        // Other actions go straight to the window and fall back to onTouchEvent when no view
        // consumes them.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

	/**
	 * Returns true only when the view is an EditText and the touch lies outside its window bounds.
	 * A null or any other view gives false, which keeps v non-null where the keyboard is hidden.
	 */
	public boolean isOutsideEditText(View view, MotionEvent ev) {
        if (view != null && view instanceof EditText) {

            int[] leftTop = { 0, 0 };
            view.getLocationInWindow(leftTop);
            int left = leftTop[0], top = leftTop[1], bottom = top + view.getHeight(), right = left + view.getWidth();
            // The comparisons are strict, so a touch exactly on an edge counts as outside.
            if (ev.getX() > left && ev.getX() < right
                    && ev.getY() > top && ev.getY() < bottom) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }
}
