package com.garrania.rmsfulda;

class RefreshStateListener implements DownloadResultListener {
	final PlanActivity activity;
	
	RefreshStateListener(PlanActivity activity){
		this.activity=activity;
	}
	
	@Override
	public void onSuccess() {
		activity.refreshLayout.setEnabled(false);
	}

	@Override
	public void onError() {
		// After a failed download, swipe refresh comes back only while firstLoad is set.
		if(activity.firstLoad){
			activity.refreshLayout.setEnabled(true);
		}
	}
}
