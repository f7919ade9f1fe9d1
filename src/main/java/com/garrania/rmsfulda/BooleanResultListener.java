/*
 * Callback interface that receives a single yes-or-no outcome from an operation.
 */
package com.garrania.rmsfulda;

public interface BooleanResultListener
{
    public void onResult(boolean result);
}
