package com.melleren.mainful.SupportView;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.melleren.mainful.LoginActivity;
import com.melleren.mainful.R;

/**
 * Shows one dialog at a time for its activity: a new message replaces the one on screen, so a
 * DisplayAlert that follows ShowAlertOnly("Please wait") takes the wait message's place.
 * Dismiss is safe to call when nothing is showing.
 */
public class GenericAlert
{
    private Activity activity;
    private AlertDialog dialog;

    public GenericAlert(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * A wait message without buttons. It stays until Dismiss or the next message replaces it.
     */
    public void ShowAlertOnly(String message)
    {
        Show(new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false));
    }

    public void DisplayAlert(String message, String title)
    {
        Show(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.value_Ok, null));
    }

    /**
     * Tells the user to log in and offers the login screen.
     */
    public void DisplaySignInPrompt(String message)
    {
        Show(new AlertDialog.Builder(activity)
                .setTitle("Sorry")
                .setMessage(message)
                .setPositiveButton("Sign In", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                    }
                })
                .setNegativeButton(R.string.value_cancel, null));
    }

    public void Dismiss()
    {
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
        dialog = null;
    }

    private void Show(AlertDialog.Builder builder)
    {
        Dismiss();

        // A reply that arrives after the screen has closed has no window to show in.
        if (activity.isFinishing())
        {
            return;
        }

        dialog = builder.create();
        dialog.show();
    }
}
