package com.garrania.rmsfulda;

/**
 * CallbackSystem, um Anmeldefehler während des Downloads zu verarbeiten
 */
class AuthFailureHandler implements UnauthorizedListener {
    final PlanLoadTask task;

    AuthFailureHandler(final PlanLoadTask task) {
        this.task = task;
    }

    @Override
    public void onUnauthorized() {
        // Makes showResult ask for credentials and open the login dialog.
        task.authFailed = true;
    }
}
