/*
 * Checks three things about GenericAlert: a new message hides the dialog before it, Dismiss can be
 * called with nothing shown or twice in a row, and the sign-in prompt's positive button starts
 * LoginActivity.
 */
package com.melleren.mainful.SupportView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.melleren.mainful.ContactUsActivity;
import com.melleren.mainful.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens rely on one dialog at a time: a result replaces the wait message.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericAlertTest
{
    @Test
    public void ANewMessageReplacesTheOneOnScreen_DismissIsSafeWhenNothingShows()
    {
        GenericAlert alert = new GenericAlert(Robolectric.buildActivity(ContactUsActivity.class).setup().get());
        // Called before any dialog exists, Dismiss must do nothing and not throw.
        alert.Dismiss();

        alert.ShowAlertOnly("Please wait");
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());

        alert.DisplayAlert("Please check your internet connection", "Sorry");
        Dialog result = ShadowDialog.getLatestDialog();
        assertFalse(wait.isShowing());
        assertTrue(result.isShowing());
        // The alert's text is read from the platform's message view inside the dialog.
        assertEquals("Please check your internet connection", ((TextView) result.findViewById(android.R.id.message)).getText().toString());

        alert.Dismiss();
        // A second Dismiss on a dialog that is already hidden must also pass quietly.
        alert.Dismiss();
        assertFalse(result.isShowing());
    }

    @Test
    public void SignInPromptOpensTheLoginScreen()
    {
        ContactUsActivity activity = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        new GenericAlert(activity).DisplaySignInPrompt("You must be logged in to block this event");

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle the main looper so the work posted by the click, which starts the login screen, has
        // run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
