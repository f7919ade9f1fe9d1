/*
 * Confirm handler for the class dialog: it takes the index that ClassChoiceListener stored in the
 * activity and saves that entry of classNames to shared preferences as the chosen class.
 */
package com.garrania.rmsfulda;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

class ClassSelectionSaver implements DialogInterface.OnClickListener {
	final PlanActivity planActivity;
	final String[] classNames;
	final boolean refreshAfter;
	
	ClassSelectionSaver(PlanActivity planActivity,String[] classNames, boolean refreshAfter){
		this.planActivity=planActivity;
		this.classNames=classNames;
		this.refreshAfter=refreshAfter;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// -1 means no item was tapped yet, so only a toast appears and nothing is saved.
		if(planActivity.selectedIndex==-1)
			Toast.makeText(PlanActivity.appContext, "Bitte wählen Sie eine Klasse aus!", Toast.LENGTH_SHORT).show();
		else{
			SharedPreferences.Editor editor=PlanActivity.prefs.edit();
			editor.putString("pref_klassen_list", classNames[planActivity.selectedIndex]);
			editor.apply();
		}
		// The refresh runs whether or not a class was saved.
		if(refreshAfter)
			planActivity.refreshPlan();
	}

}
