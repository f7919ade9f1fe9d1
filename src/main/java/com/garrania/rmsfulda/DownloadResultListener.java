package com.garrania.rmsfulda;

public interface DownloadResultListener
{
    public void onSuccess();
    public void onError();
}
