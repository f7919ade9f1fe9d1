/*
 * Stand-in for the support library's NavUtils, with the one method the app's code calls. Not the
 * real library: see README.md, "stubs/".
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;

public final class NavUtils
{
    private NavUtils()
    {
    }

    /** Goes up to the parent activity that the manifest names and finishes this one. */
    public static void navigateUpFromSameTask(Activity activity)
    {
        Intent upIntent = activity.getParentActivityIntent();
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(upIntent);
        activity.finish();
    }
}
