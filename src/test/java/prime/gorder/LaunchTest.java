/*
 * Robolectric tests of where launch lands for each device state seeded by Stage.device. An active
 * device lands on home with its titled notice list, and an unknown one on register with the form
 * and industry spinner. A pending device gets message with the approval note, and an expired one
 * gets message with the expiry note and contact details. The last test checks that without a
 * network the launch screen shows the internet-error snackbar, and that its retry, once the
 * network is back, finishes that screen.
 */
package prime.gorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Reads a TextView's current text as a plain string for assertEquals.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void activeDeviceOpensHomeWithTheNoticeList() throws Exception {
        Stage.device(Stage.ACTIVE);
        Activity screen = Stage.launch();
        assertTrue(screen instanceof home);
        assertEquals("Welcome, Mehta Jewellers", screen.getTitle().toString());
        HomeTest.assertRows(screen);
    }

    @Test
    public void unknownDeviceOpensTheRegistrationForm() throws Exception {
        Stage.device(Stage.UNKNOWN);
        Activity screen = Stage.launch();
        assertTrue(screen instanceof register);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.panel1).getVisibility());
        // Spinner position 0 holds the placeholder, not a real industry.
        assertEquals("--Select Industry--", ((Spinner) screen.findViewById(R.id.spnInd)).getItemAtPosition(0));
    }

    @Test
    public void pendingDeviceOpensTheApprovalNote() throws Exception {
        Stage.device(Stage.PENDING);
        Activity screen = Stage.launch();
        assertTrue(screen instanceof message);
        assertEquals("Your subscription is still under\nthe process of approval.\n\nPlease check back later...", text(screen, R.id.txtView));
    }

    @Test
    public void expiredDeviceOpensTheExpiryNoteWithTheContact() throws Exception {
        Stage.device(Stage.EXPIRED);
        Activity screen = Stage.launch();
        assertTrue(screen instanceof message);
        assertEquals("Your subscription has expired.\nPlease contact :", text(screen, R.id.txtView));
        // startsWith is used because the contact text continues past its first line.
        assertTrue(text(screen, R.id.txtContact).startsWith("12 Market Road, Zaveri Bazar, Mumbai 400002"));
        assertEquals("www.primejewels.example", text(screen, R.id.txtWeb));
    }

    @Test
    public void noNetworkShowsInternetErrorAndRetryGoesOn() throws Exception {
        Stage.device(Stage.ACTIVE);
        Stage.network(false);
        main screen = (main) Stage.launch();
        TextView bar = (TextView) screen.snackbar.getView().findViewById(R.id.snackbar_text);
        assertEquals(screen.getString(R.string.internetError), bar.getText().toString());
        // The network must be back before the retry click, or the screen stays on the error.
        Stage.network(true);
        screen.snackbar.getView().findViewById(R.id.snackbar_action).performClick();
        // isFinishing shows the retry handed off instead of staying on the error.
        assertTrue(screen.isFinishing());
    }
}
