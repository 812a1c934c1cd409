/*
 * Builds the installer activity the way a launch does, then prints each visible non-empty text in
 * the latest dialog's view tree under a heading naming the dialog's class.
 */
package com.solsatra.android.ANMP.Gloft9MHM.installer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command, not a test: launches the installer as the launcher does and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() {
        Robolectric.buildActivity(GameInstaller.class).setup();
        // The launch leaves a dialog on top, so the printed screen is that dialog's window, not
        // the activity's.
        System.out.println("Screen of " + ShadowDialog.getLatestDialog().getClass().getSimpleName() + ":");
        print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    static void print(View view) {
        // A hidden view skips its whole subtree, because children of a non-visible parent are not
        // shown.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels print as well; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
