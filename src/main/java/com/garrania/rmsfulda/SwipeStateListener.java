package com.garrania.rmsfulda;

class SwipeStateListener implements BooleanResultListener {
	final PlanActivity activity;
	
	SwipeStateListener(PlanActivity activity){
		this.activity=activity;
	}

	@Override
	public void onResult(boolean result) {
		// One result sets both the at-top flag and swipe-to-refresh.
		activity.planAtTop=result;
		activity.refreshLayout.setEnabled(result);
	}

}
