/*
 * Callback invoked when an operation is refused as unauthorized.
 */
package com.garrania.rmsfulda;

public interface UnauthorizedListener
{
    public void onUnauthorized();
}
