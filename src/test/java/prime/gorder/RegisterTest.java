/*
 * Robolectric tests of the register activity and the push-token service, plus a query helper that
 * other test classes use to read one value from the database. openForm lands on the form as an
 * unknown device, fill sets all five inputs and settles, and registerButton takes panel1's last
 * child. The tests check the industry list and each validation message in order. They also check a
 * good registration that hides the form and posts a notification, and the report of a mobile
 * number already used. The rest cover the guest skip, the approval note, and how the push token is
 * stored.
 */
package prime.gorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.sql.ResultSet;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * checkDb runs first so allproc.cDb is open even before any screen connects; returns the first
     * column of the first row as text, or null when no row comes back.
     */
    static String query(String sql) throws Exception {
        new allproc().checkDb();
        ResultSet rs = allproc.cDb.createStatement().executeQuery(sql);
        return rs.next() ? rs.getString(1) : null;
    }

    /**
     * Stage.UNKNOWN makes launch land on register; the cast fails if it lands anywhere else.
     */
    static register openForm() throws Exception {
        Stage.device(Stage.UNKNOWN);
        return (register) Stage.launch();
    }

    static void fill(register screen, int industry, String name, String company, String mobile, String email) {
        ((Spinner) screen.findViewById(R.id.spnInd)).setSelection(industry);
        ((EditText) screen.findViewById(R.id.txtName)).setText(name);
        ((EditText) screen.findViewById(R.id.txtComp)).setText(company);
        ((EditText) screen.findViewById(R.id.txtMob)).setText(mobile);
        ((EditText) screen.findViewById(R.id.txtEmail)).setText(email);
        // Settle lets the spinner's selection callback and any posted work run before the next
        // click.
        Stage.settle();
    }

    /**
     * Found by position, as panel1's last child, so a view added after the button would change
     * what is clicked.
     */
    static View registerButton(register screen) {
        ViewGroup panel = (ViewGroup) screen.findViewById(R.id.panel1);
        return panel.getChildAt(panel.getChildCount() - 1);
    }

    @Test
    public void formListsTheIndustriesAndPreselectsAnOnlyOne() throws Exception {
        Spinner industries = (Spinner) openForm().findViewById(R.id.spnInd);
        // Three entries, the placeholder and two industries, with the placeholder selected by
        // default.
        assertEquals(3, industries.getCount());
        assertEquals("Prime Jewels", industries.getItemAtPosition(1));
        assertEquals("Prime Textiles", industries.getItemAtPosition(2));
        assertEquals(0, industries.getSelectedItemPosition());

        // With C02 deleted one industry remains, and register opened with extra -1 preselects it
        // at position 1.
        allproc.cDb.createStatement().executeUpdate("delete from compmast where compcode='C02'");
        register screen = Robolectric.buildActivity(register.class, new Intent().putExtra("register", (byte) -1)).setup().get();
        assertEquals(1, ((Spinner) screen.findViewById(R.id.spnInd)).getSelectedItemPosition());
    }

    @Test
    public void checksRefuseTheFormAndSaveNothing() throws Exception {
        // Each row holds industry position, name, company, mobile, email and the expected error;
        // each row fails exactly one check, taken in the order industry, name, company, mobile.
        String[][] cases = {
                {"0", "Asha", "Asha Gems", "9811122233", "", "Industry Required"},
                {"1", "", "Asha Gems", "9811122233", "", "Name Required"},
                {"1", "Asha", "", "9811122233", "", "Company Name Required"},
                {"1", "Asha", "Asha Gems", "", "", "Mobile No. Required"},
                {"1", "Asha", "Asha Gems", "98111222", "", "Mobile No should be of 10 digits"},
                {"1", "Asha", "Asha Gems", "0811122233", "", "Mobile No should not start with 0"},
        };
        register screen = openForm();
        int[] fields = {R.id.txtName, R.id.txtComp, R.id.txtMob};
        for (String[] c : cases) {
            // Clearing errors first keeps a message from an earlier case from passing as this
            // case's result.
            for (int f : fields) {
                ((EditText) screen.findViewById(f)).setError(null);
            }
            fill(screen, Integer.parseInt(c[0]), c[1], c[2], c[3], c[4]);
            View button = registerButton(screen);
            button.performClick();
            // Picks where the error lives: the spinner's selected view when industry is 0, else
            // name if empty, else company if empty, else mobile; the eight-digit row reads txtMob
            // and expects the 10-digit message.
            String error = c[0].equals("0")
                    ? String.valueOf(((TextView) ((Spinner) screen.findViewById(R.id.spnInd)).getChildAt(0)).getError())
                    : String.valueOf(((EditText) screen.findViewById(c[1].isEmpty() ? R.id.txtName : c[2].isEmpty() ? R.id.txtComp : R.id.txtMob)).getError());
            assertEquals(c[5], error);
            assertTrue(button.isEnabled());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.panel1).getVisibility());
            // After every refused click, no row exists for the unknown device.
            assertEquals("0", query("select count(*) from app_sal_part where imeino='" + Stage.UNKNOWN + "'"));
        }
    }

    @Test
    public void goodFormRegistersTheDeviceAndPostsTheApprovalNotification() throws Exception {
        register screen = openForm();
        // Position 2 selects C02; the empty email is stored as null.
        fill(screen, 2, "Asha Patel", "Asha Gems", "9811122233", "");
        registerButton(screen).performClick();

        assertEquals("C02", allproc.pCompcode);
        assertEquals("Asha Patel", allproc.pPar_name);
        // str pads the active flag with spaces, so ltrim is needed to get 1; isnull shows the null
        // email as the text null.
        assertEquals("C02|Asha Patel|9811122233|1|null|Asha Gems", query("select compcode+'|'+username+'|'+mobno+'|'+ltrim(str(active))"
                + "+'|'+isnull(email,'null')+'|'+par_name from app_sal_part where imeino='" + Stage.UNKNOWN + "'"));
        // After success panel1 is hidden and txtView holds the thank-you text.
        assertEquals(View.GONE, screen.findViewById(R.id.panel1).getVisibility());
        assertTrue(((TextView) screen.findViewById(R.id.txtView)).getText().toString()
                .startsWith("Thank you for registering with us.\nYou will shortly receive a notification from us.\n\nधन्यवाद!"));

        NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification; its content intent must open main.
        Notification note = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Congrats!! You have been approved. You can start using the App.", note.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(main.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void numberOfAnotherPartyOfTheChosenCompanyIsReported() throws Exception {
        register screen = openForm();
        fill(screen, 1, "Asha Patel", "Asha Gems", "9820012345", "asha@gems.example");
        registerButton(screen).performClick();

        // cMessage ends by naming the other party of the chosen company that already has this
        // mobile number, and the row is still saved with its email.
        assertTrue(screen.cMessage.endsWith("\n\nThis number already exists in the name of Ravi Mehta"));
        assertEquals("asha@gems.example", query("select email from app_sal_part where imeino='" + Stage.UNKNOWN + "'"));
    }

    @Test
    public void skipNeedsAnIndustryThenRegistersAGuest() throws Exception {
        register screen = openForm();
        // Skip with no industry chosen sets the spinner error and writes nothing.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.skip));
        assertEquals("Industry Required", String.valueOf(((TextView) ((Spinner) screen.findViewById(R.id.spnInd)).getChildAt(0)).getError()));
        assertEquals("0", query("select count(*) from app_sal_part where imeino='" + Stage.UNKNOWN + "'"));

        // With position 1 and every text field empty, skip stores a Guest row under C01 with
        // active set to 1.
        fill(screen, 1, "", "", "", "");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.skip));
        assertEquals("C01|Guest|Guest|1", query("select compcode+'|'+username+'|'+par_name+'|'+ltrim(str(active)) from app_sal_part where imeino='" + Stage.UNKNOWN + "'"));
        assertEquals("C01", allproc.pCompcode);
    }

    @Test
    public void otherRegisterValueShowsTheApprovalNote() throws Exception {
        Stage.device(Stage.PENDING);
        // An extra of 0 shows the approval note with panel1 hidden.
        register screen = Robolectric.buildActivity(register.class, new Intent().putExtra("register", (byte) 0)).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.panel1).getVisibility());
        assertEquals("Your subscription is still under\nthe process of approval.\n\nPlease check back later...",
                ((TextView) screen.findViewById(R.id.txtView)).getText().toString());
    }

    @Test
    public void pushTokenIsKeptAndStoredOnTheDeviceRowOnce() throws Exception {
        Stage.device(Stage.ACTIVE);
        Stage.launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The token is read from default preferences under regid and must also appear in
        // GCM_TOKEN, in allproc.pToken and on the device row with modifiedtime set.
        String token = prefs.getString("regid", "");
        assertTrue(token.endsWith(":614370926"));
        assertEquals(token, prefs.getString(RegistrationIntentService.GCM_TOKEN, ""));
        assertEquals(token, allproc.pToken);
        assertEquals(token, query("select regid from app_sal_part where imeino='" + Stage.ACTIVE + "' and modifiedtime is not null"));

        // Clearing modifiedtime and running onHandleIntent again shows the already-saved token is
        // not written again: modifiedtime stays null and the preference keeps the token.
        allproc.cDb.createStatement().executeUpdate("update app_sal_part set modifiedtime=null where imeino='" + Stage.ACTIVE + "'");
        Robolectric.buildService(RegistrationIntentService.class).create().get().onHandleIntent(new Intent());
        assertNull(query("select modifiedtime from app_sal_part where imeino='" + Stage.ACTIVE + "'"));
        assertEquals(token, prefs.getString(RegistrationIntentService.GCM_TOKEN, ""));
    }

    @Test
    public void pushTokenIsNotStoredWithoutASender() throws Exception {
        Stage.device(Stage.ACTIVE);
        new allproc().checkDb();
        // projectkey is emptied for C01 before launch.
        allproc.cDb.createStatement().executeUpdate("update compmast set projectkey='' where compcode='C01'");
        Stage.launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The default of true makes this fail unless false was actually written.
        assertFalse(prefs.getBoolean(RegistrationIntentService.SENT_TOKEN_TO_SERVER, true));
        // The default of x proves an empty string was stored rather than the key being absent.
        assertEquals("", prefs.getString(RegistrationIntentService.GCM_TOKEN, "x"));
        assertEquals("", query("select regid from app_sal_part where imeino='" + Stage.ACTIVE + "'"));
    }
}
