/*
 * Sets the unauthorized flag on its download task when an authorization failure is reported.
 */
package com.garrania.rmsfulda;

class IndexAuthFailListener implements UnauthorizedListener
{

    final KlausurenDownloadTask task;

    IndexAuthFailListener(KlausurenDownloadTask task)
    {
        this.task = task;
    }

    @Override
    public void onUnauthorized() {
        this.task.unauthorized = true;
    }
}
