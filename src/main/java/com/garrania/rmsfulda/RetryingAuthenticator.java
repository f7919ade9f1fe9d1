/*
 * Authenticator that answers the first two credential requests with the given username and
 * password, then gives up and notifies an optional listener.
 */
package com.garrania.rmsfulda;

import android.util.Log;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;

public class RetryingAuthenticator extends Authenticator {
    private HttpURLConnection connection;
    private String username, password;
    private int failureCount = 0;
    private UnauthorizedListener callback;
    
    public RetryingAuthenticator(HttpURLConnection connection, String username, String password) {
        this.connection = connection;
        this.username = username;
        this.password = password;
    }
    
    public void setCallback(UnauthorizedListener callback) {
        this.callback = callback;
    }
    
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        PasswordAuthentication retVal = null;
        // The counter is never reset, so calls 1 and 2 return credentials and call 3 or later
        // returns null, which ends the connection's retries.
        failureCount++;
        
        if (failureCount > 2) {
            Log.d("HTTP", "Auth failed for URL: " + connection.getURL());
            if (callback != null) {
                callback.onUnauthorized();
            }
        } else {
            retVal = new PasswordAuthentication(username, password.toCharArray());
        }
        return retVal;
    }
}
