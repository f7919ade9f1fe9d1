package com.garrania.rmsfulda;

import android.app.Activity;
import android.app.Application;

/**
 * Die Anwendung. Entscheidet, ob auf einer Aktivität gerade ein Dialog angezeigt werden darf.
 */
public class RmsFuldaApp extends Application
{
    /**
     * Ein Dialog darf nur auf einer Aktivität erscheinen, die weder beendet wird noch zerstört ist.
     */
    public boolean canShowDialog(Activity activity)
    {
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
