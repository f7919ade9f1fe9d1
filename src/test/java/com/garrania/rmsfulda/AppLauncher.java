/*
 * The run makes no assertions: output goes to standard out, and it fails only if launching throws.
 * Besides the screen text, it prints the latest alert dialog's title and message when one is
 * showing.
 */
package com.garrania.rmsfulda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app in Robolectric through the manifest's launcher intent and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs create, start, post-create, resume and visible, so the screen is laid out
        // before anything is printed.
        Activity activity = Robolectric.buildActivity(PlanActivity.class, launch).setup().get();
        System.out.println("== " + activity.getTitle());
        print(activity.findViewById(android.R.id.content));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog: " + shadowOf(dialog).getTitle());
            System.out.println(shadowOf(dialog).getMessage());
        }
    }

    /**
     * Walks the view tree depth-first and prints each TextView's text in child order; views that
     * are neither TextView nor ViewGroup print nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
