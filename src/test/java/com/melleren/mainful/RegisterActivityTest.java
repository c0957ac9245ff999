/*
 * Drives RegisterActivity under Robolectric against the backend that AppHarness.BackendRule runs
 * for each test. It clicks and types through the harness helpers and reads the dialogs they
 * report. One test walks from the main menu through login and registration back to login with the
 * new account. The others check the form's refusals in turn and one refusal that comes from the
 * server. Next chains the screens, so each step relies on the one before it having started an
 * activity.
 */
package com.melleren.mainful;

import static com.melleren.mainful.AppHarness.Click;
import static com.melleren.mainful.AppHarness.DEMO_EMAIL;
import static com.melleren.mainful.AppHarness.DialogMessage;
import static com.melleren.mainful.AppHarness.PressDialogButton;
import static com.melleren.mainful.AppHarness.StartMain;
import static com.melleren.mainful.AppHarness.Type;
import static com.melleren.mainful.AppHarness.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest
{
    @Rule
    public final AppHarness.BackendRule server = new AppHarness.BackendRule();

    @Test
    public void RegisterFromTheMenuThenLogInAsTheNewAccount()
    {
        MainActivity main = StartMain();
        main.findViewById(R.id.menuFragment_User).performClick();
        LoginActivity login = Next(main, LoginActivity.class);
        Click(login, "Create a new account");
        RegisterActivity register = Next(login, RegisterActivity.class);

        Fill(register, "nina@mainful.example");
        register.findViewById(R.id.registration_birthYear).performClick();
        // Idle the main looper so the click's posted work has run and the date picker exists
        // before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 10 is November. The three fields therefore read 03, 11 and
        // 1992 in the assertion below.
        picker.updateDate(1992, 10, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("03-11-1992", Text(register, R.id.registration_birthDate) + "-"
                + Text(register, R.id.registration_birthMonth) + "-" + Text(register, R.id.registration_birthYear));
        Type(register, R.id.registration_referralCode, "demo7q2x");
        // Typed in lower case, the code reads back in upper case, so the field changes its input.
        assertEquals("DEMO7Q2X", Text(register, R.id.registration_referralCode));

        Click(register, "Register");
        // Registration answers only after a round trip to the backend, so poll for the success
        // dialog instead of reading it once.
        WaitFor(() -> "Registration completed, please continue".equals(DialogMessage()));
        // The negative button of that dialog is the one this test expects to close the form and
        // start login.
        PressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(register.isFinishing());

        LoginActivity again = Next(register, LoginActivity.class);
        Type(again, R.id.login_email, "nina@mainful.example");
        Type(again, R.id.login_password, "secret77");
        Click(again, "Login");
        WaitFor(() -> !AppHarness.Token().isEmpty());
    }

    @Test
    public void TheFormChecksEachFieldInTurnAndBackOpensTheMainScreen()
    {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each Refused call submits the form as far as it is filled, so the messages must come in
        // this order: email, name, password length, password match, gender.
        Refused(register, "The email you entered is not valid");
        Type(register, R.id.registration_email, "nina@mainful.example");
        Refused(register, "Please enter your full name");
        Type(register, R.id.registration_fullname, "Nina Putri");
        Type(register, R.id.registration_password, "secret");
        Refused(register, "Password is too short, please enter at least 7 characters");
        Type(register, R.id.registration_password, "secret7");
        Refused(register, "Password doesn't match, please recheck your input");
        Type(register, R.id.registration_confirmPassword, "secret7");
        Refused(register, "Please select a gender");

        register.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertTrue(register.isFinishing());
    }

    @Test
    public void AnEmailAlreadyRegisteredIsRefusedWithTheServersMessage()
    {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Fill(register, DEMO_EMAIL);
        Click(register, "Register");
        // This refusal comes from the backend, so it is polled for, and afterwards no next screen
        // may have been started.
        WaitFor(() -> "This email is already registered".equals(DialogMessage()));
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    /**
     * Fills a form that passes the client checks. The password has eight characters, above the
     * seven-character minimum, and matches its confirmation; the gender is female. Birth date and
     * referral code stay empty.
     */
    private static void Fill(RegisterActivity register, String email)
    {
        Type(register, R.id.registration_email, email);
        Type(register, R.id.registration_fullname, "Nina Putri");
        Type(register, R.id.registration_password, "secret77");
        Type(register, R.id.registration_confirmPassword, "secret77");
        register.findViewById(R.id.registration_female).performClick();
    }

    /**
     * Asserts straight after the click with no WaitFor, so it suits only messages that need no
     * answer from the backend.
     */
    private static void Refused(RegisterActivity register, String message)
    {
        Click(register, "Register");
        assertEquals(message, DialogMessage());
    }

    private static String Text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each started intent is checked
     * once; with none started it returns null and getComponent throws. The activity is built from
     * that same intent so its extras reach it.
     */
    private static <T extends Activity> T Next(Activity from, Class<T> type)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
