/*
 * Makes the keyboard's Done action press a given button, so finishing input in a field behaves
 * like clicking it.
 */
package com.garrania.rmsfulda;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

class EnterKeyListener implements TextView.OnEditorActionListener
{
    final KlausurenActivity activity;
    final Button enterButton;

    EnterKeyListener(KlausurenActivity klausurenActivity, Button enter)
    {
        this.activity = klausurenActivity;
        this.enterButton = enter;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true marks the action as handled; any other action returns false and keeps the
        // editor's default behavior.
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            enterButton.performClick();
            return true;
        }
        return false;
    }
}
