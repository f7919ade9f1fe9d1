/*
 * Keeps the activity's selectedIndex in step with the item tapped in a single-choice dialog, for
 * the confirm handler to read.
 */
package com.garrania.rmsfulda;

import android.content.DialogInterface;

class ClassChoiceListener implements DialogInterface.OnClickListener {
	final PlanActivity planActivity;
	
	ClassChoiceListener(PlanActivity planActivity){
		this.planActivity=planActivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		planActivity.selectedIndex=which;
	}
}
