package com.garrania.rmsfulda;

class IndexAuthFailListener implements UnauthorizedListener
{

    final PlanDownloadTask task;

    IndexAuthFailListener(PlanDownloadTask task)
    {
        this.task = task;
    }

    @Override
    public void onUnauthorized() {
        this.task.unauthorized = true;
    }
}
