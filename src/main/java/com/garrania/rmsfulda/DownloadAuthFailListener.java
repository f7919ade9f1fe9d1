package com.garrania.rmsfulda;

class DownloadAuthFailListener implements UnauthorizedListener
{
    final PlanDownloadTask task;

    DownloadAuthFailListener(PlanDownloadTask task)
    {
        this.task = task;
    }

    @Override
    public void onUnauthorized() {
        this.task.unauthorized = true;
    }
}
