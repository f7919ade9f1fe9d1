/*
 * Runnable that turns on the activity's refresh spinner each time it runs.
 */
package com.garrania.rmsfulda;

class RefreshStarter implements Runnable {
	final PlanActivity activity;
	
	RefreshStarter(PlanActivity activity){
		this.activity=activity;
	}

	@Override
	public void run() {
		activity.refreshLayout.setRefreshing(true);
	}

}
