/*
 * Lets the keyboard's Done action press the given button, so finishing text entry runs the same
 * handler as a tap.
 */
package com.garrania.rmsfulda;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

class EditorActionClickListener implements TextView.OnEditorActionListener {
	final PlanActivity planActivity;
	final Button button;
	
	EditorActionClickListener(PlanActivity planActivity, Button button){
		this.planActivity=planActivity;
		this.button=button;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if(actionId==EditorInfo.IME_ACTION_DONE){
			button.performClick();
			// True marks the action as consumed; other actions return false and keep their default
			// handling.
			return true;
		}
		else
			return false;
	}
}
