/*
 * Opens the user's mail apps on the mailto address held in the contact_email string resource; the
 * layout wires Contact_SendMail to a button. The handler uses the GenericAlert built in onCreate,
 * so it relies on onCreate having run first.
 */
package com.melleren.mainful;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.melleren.mainful.SupportView.GenericAlert;

/**
 * Shows the contact address and writes to it with the user's e-mail application.
 */
public class ContactUsActivity extends AppCompatActivity
{
    private GenericAlert alert;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        setTitle("Contact Us");
        alert = new GenericAlert(this);
    }

    public void Contact_SendMail(View view)
    {
        // ACTION_SENDTO with a mailto URI matches only apps that handle mailto, rather than every
        // share target.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.contact_email), null));

        PackageManager packageManager = getPackageManager();
        // Zero matching activities means no mail app can take the address, so the user gets the
        // alert instead of a chooser.
        if (packageManager.queryIntentActivities(emailIntent, 0).size() > 0)
        {
            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        }
        else
        {
            alert.DisplayAlert("No email application detected", "Sorry");
        }
    }
}
