/*
 * Login and profile tests that drive the app's screens under Robolectric against the backend
 * BackendRule starts for each test. Each step types into fields and clicks views by their text
 * through AppHarness, then WaitFor runs the main looper until the app's background request shows
 * up as a dialog message, a stored token or filled-in views.
 */
package com.melleren.mainful;

import static com.melleren.mainful.AppHarness.Click;
import static com.melleren.mainful.AppHarness.DEMO_EMAIL;
import static com.melleren.mainful.AppHarness.DEMO_PASSWORD;
import static com.melleren.mainful.AppHarness.DialogMessage;
import static com.melleren.mainful.AppHarness.StartMain;
import static com.melleren.mainful.AppHarness.Type;
import static com.melleren.mainful.AppHarness.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
    /**
     * before() starts a backend and points both of the app's URLs at it; after() stops it, so each
     * test has its own server.
     */
    @Rule
    public final AppHarness.BackendRule server = new AppHarness.BackendRule();

    @Test
    public void LoginRefusesAWrongPasswordAndKeepsTheTokenOfARightOne()
    {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Type(login, R.id.login_email, DEMO_EMAIL);
        Type(login, R.id.login_password, "wrong-password");
        Click(login, "Login");
        // A refused login leaves only a dialog; the token read from default shared preferences is
        // still the empty default.
        WaitFor(() -> "Wrong email or password".equals(DialogMessage()));
        assertEquals("", AppHarness.Token());

        Type(login, R.id.login_password, DEMO_PASSWORD);
        Click(login, "Login");
        // The second attempt on the same screen stores a non-empty token, which is what this waits
        // for.
        WaitFor(() -> !AppHarness.Token().isEmpty());

        DataStorage app = (DataStorage) login.getApplication();
        assertEquals(AppHarness.Token(), app.GetToken());
        // Only the stored date's length, ten characters, is checked, so the test doesn't depend on
        // today's date.
        assertEquals(10, app.LastLoginDate.length());
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        // StartMain returns only once all four lists have page 1, so the menu is read on the
        // settled logged-in screen.
        MainActivity main = StartMain();
        assertTrue(main.IsTokenExist());
        assertEquals("My Profile", ((TextView) main.findViewById(R.id.menuFragment_User_MenuText)).getText().toString());
    }

    @Test
    public void LoginChecksTheFieldsBeforeAsking()
    {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Both checks happen before any request: the dialog is read at once without WaitFor, and
        // the email is checked before the password.
        Click(login, "Login");
        assertEquals("The email you entered is not valid", DialogMessage());

        Type(login, R.id.login_email, DEMO_EMAIL);
        Click(login, "Login");
        assertEquals("Please enter your password", DialogMessage());
    }

    @Test
    public void EditProfileSavesAndTheNextOpenShowsTheChange()
    {
        // The profile screen fills its fields only after its own request answers, hence the wait
        // on the name.
        AppHarness.LogIn();
        SettingsActivity_EditProfile profile = Robolectric.buildActivity(SettingsActivity_EditProfile.class).setup().get();
        EditText name = profile.findViewById(R.id.editProfile_name);
        WaitFor(() -> name.getText().toString().equals("Demo User"));
        assertEquals(DEMO_EMAIL, ((TextView) profile.findViewById(R.id.editProfile_email)).getText().toString());
        assertEquals("1990-05-12", ((TextView) profile.findViewById(R.id.editProfile_birthDate)).getText().toString());
        assertEquals(R.id.editProfile_male, ((RadioGroup) profile.findViewById(R.id.editProfile_gender)).getCheckedRadioButtonId());

        Type(profile, R.id.editProfile_name, "Demo Renamed");
        profile.findViewById(R.id.editProfile_female).performClick();
        profile.SetBirthDate("1991-02-03");
        Click(profile, "Save");
        WaitFor(() -> "Your profile has been updated".equals(DialogMessage()));

        // A new activity loads the profile again from the server, so these values show what Save
        // stored.
        SettingsActivity_EditProfile reopened = Robolectric.buildActivity(SettingsActivity_EditProfile.class).setup().get();
        EditText reopenedName = reopened.findViewById(R.id.editProfile_name);
        WaitFor(() -> reopenedName.getText().toString().equals("Demo Renamed"));
        assertEquals("1991-02-03", ((TextView) reopened.findViewById(R.id.editProfile_birthDate)).getText().toString());
        assertEquals(R.id.editProfile_female, ((RadioGroup) reopened.findViewById(R.id.editProfile_gender)).getCheckedRadioButtonId());
    }
}
