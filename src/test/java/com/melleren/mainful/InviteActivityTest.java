/*
 * Follows the route from the parking screen's options popup to the invite screen, against the
 * per-test backend from the rule. It checks the shown referral code and the share flow through the
 * system chooser.
 */
package com.melleren.mainful;

import static com.melleren.mainful.AppHarness.Click;
import static com.melleren.mainful.AppHarness.DialogMessage;
import static com.melleren.mainful.AppHarness.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Free vouchers: the invite screen from the parking screen's options menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class InviteActivityTest
{
    /**
     * A fresh backend for each test, stopped when it ends.
     */
    @Rule
    public final AppHarness.BackendRule server = new AppHarness.BackendRule();

    @Test
    public void ShowsTheAccountsCodeAndSharesTheReferralMessage()
    {
        Parking_Main parking = ParkingTest.OpenParking(ParkingTest.LoggedInMain());
        Click(parking, "Options");
        ListView options = AppHarness.FindList(shadowOf(parking.getApplication()).getLatestPopupWindow().getContentView());
        int vouchers = 0;
        // Rows are found by label, so the test does not depend on the menu's order; a missing
        // label runs the index past the end and errors.
        while (!options.getItemAtPosition(vouchers).toString().equals("Free Vouchers"))
        {
            vouchers++;
        }
        // The click passes no row view and uses the position as the id too.
        options.performItemClick(null, vouchers, vouchers);
        // The click only records the intent, so the invite screen is built from it by hand next.
        Intent opened = shadowOf(parking).getNextStartedActivity();
        assertEquals(InviteActivity.class.getName(), opened.getComponent().getClassName());

        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, opened).setup().get();
        // Both are awaited because the enabled interface and the share message are filled in
        // separately; asserting on just one could race the other.
        WaitFor(() -> invite.findViewById(R.id.inviteActivity_EnabledInterface).getVisibility() == View.VISIBLE
                && ReflectionHelpers.getField(invite, "share_Message") != null);
        assertEquals(View.GONE, invite.findViewById(R.id.inviteActivity_DisabledInterface).getVisibility());
        assertEquals("DEMO7Q2X", ((TextView) invite.findViewById(R.id.inviteActivity_Code)).getText().toString());

        // Sharing shows a progress dialog and starts a chooser for a result; the real share intent
        // travels inside the chooser intent as EXTRA_INTENT.
        Click(invite, "Share");
        assertEquals("Sharing...", DialogMessage());
        ShadowActivity.IntentForResult chooser = shadowOf(invite).getNextStartedActivityForResult();
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Free parking vouchers on Mainful", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Sign up on Mainful with my referral code and we both get a free parking voucher.",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Handing the chooser's result back is what dismisses the Sharing dialog, so no dialog
        // message remains.
        shadowOf(invite).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertNull(DialogMessage());
    }
}
