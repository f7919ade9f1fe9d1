package com.garrania.rmsfulda;

class SwipeStateListener implements BooleanResultListener {
	final PlanActivity activity;
	
	SwipeStateListener(PlanActivity activity){
		this.activity=activity;
	}

	@Override
	public void onResult(boolean result) {
		// One result sets both the first-load flag and swipe-to-refresh.
		activity.firstLoad=result;
		activity.refreshLayout.setEnabled(result);
	}

}
