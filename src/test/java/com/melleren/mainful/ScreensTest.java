/*
 * Opens four screens under Robolectric, most from hand-built intents, and checks what each shows
 * and what it starts or returns. The backend of AppHarness.BackendRule serves the image files. The
 * contact test first registers an app for mailto intents. The image viewer tests cover a titled
 * view, whose delete button is hidden, and an untitled one, whose delete confirms and returns
 * RESULT_OK. The terms test reads the URL the WebView loaded.
 */
package com.melleren.mainful;

import static com.melleren.mainful.AppHarness.Click;
import static com.melleren.mainful.AppHarness.PressDialogButton;
import static com.melleren.mainful.AppHarness.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    @Rule
    public final AppHarness.BackendRule server = new AppHarness.BackendRule();

    @Test
    public void ContactPageWritesToTheContactAddress()
    {
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mainful.example", null));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "Compose";
        // Registers a fake app for the mailto intent so that it resolves in Robolectric's package
        // manager, which has no such app by default.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(mail, mailApp);

        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        assertNotNull(AppHarness.FindText(contact.getWindow().getDecorView(), "support@mainful.example"));
        Click(contact, "Send Email");

        // Send Email starts a chooser, not the mail intent itself; the mail intent travels inside
        // it as EXTRA_INTENT.
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The scheme-specific part of a mailto URI is the address alone.
        assertEquals("support@mainful.example", sent.getData().getSchemeSpecificPart());
    }

    @Test
    public void ImageViewerShowsTheImageUnderItsTitle()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class)
                .putExtra("imageUrl", server.backend.mapiUrl() + "img/event-250.png")
                .putExtra("eventName", "Jakarta Jazz Night");
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        ImageView image = viewer.findViewById(R.id.imageViewer_image);
        // The image arrives after a network fetch, so poll until the view has a drawable.
        WaitFor(() -> image.getDrawable() != null);

        assertEquals("Jakarta Jazz Night", viewer.getTitle().toString());
        assertEquals(View.GONE, viewer.findViewById(R.id.imageViewer_deleteButton).getVisibility());
    }

    @Test
    public void ImageViewerWithoutANameOffersADeleteThatAnswersOk()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class)
                .putExtra("imageUrl", server.backend.mapiUrl() + "img/event-250.png")
                .putExtra("dateInfo", "17-Dec-2026").putExtra("timeInfo", "10:00");
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        // With no event name the screen shows the date and time extras joined by a single space.
        assertNotNull(AppHarness.FindText(viewer.getWindow().getDecorView(), "17-Dec-2026 10:00"));

        Click(viewer, "Delete Photo");
        PressDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void TermsPageLoadsTheUrlUnderItsTitle()
    {
        String url = server.backend.mapiUrl() + "img/event-100.png";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TermsActivity.class)
                .putExtra("TermsUrl", url).putExtra("ShowAbout", false).putExtra("Title", "Disclaimer");
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, intent).setup().get();

        assertEquals("Disclaimer", terms.getTitle().toString());
        // The WebView shadow records the last URL passed to it, so this checks that the TermsUrl
        // extra was loaded unchanged.
        assertEquals(url, shadowOf((WebView) terms.findViewById(R.id.terms_webView)).getLastLoadedUrl());
        assertEquals(View.GONE, terms.findViewById(R.id.terms_about).getVisibility());
    }
}
