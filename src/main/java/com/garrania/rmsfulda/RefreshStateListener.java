package com.garrania.rmsfulda;

class RefreshStateListener implements HorizontalDragListener {
	final PlanActivity activity;
	
	RefreshStateListener(PlanActivity activity){
		this.activity=activity;
	}
	
	@Override
	public void onDragStart() {
		activity.refreshLayout.setEnabled(false);
	}

	@Override
	public void onDragEnd() {
		// When the drag ends, swipe refresh comes back only while the plan is at its top.
		if(activity.planAtTop){
			activity.refreshLayout.setEnabled(true);
		}
	}
}
