/*
 * Robolectric tests of the message activity, which acts as the contact panel, a plain note, or a
 * redirect to home depending on its TYPE extra. contactPanel reaches it through the home options
 * menu. The menu helper runs onCreateOptionsMenu into a MenuBuilder so item visibility can be
 * read. The change-industry test walks the dialog step by step. A click without network is
 * refused, the placeholder is rejected, and a real pick rewrites compcode in app_sal_part, updates
 * allproc.pCompcode and reopens home.
 */
package prime.gorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /**
     * Goes through the home menu item, the same path a user takes, so the intent extras home sets
     * are present.
     */
    static message contactPanel() throws Exception {
        Stage.device(Stage.ACTIVE);
        Stage.launch().onOptionsItemSelected(new RoboMenuItem(R.id.contact));
        return (message) Stage.follow(HomeTest.next());
    }

    /**
     * MenuBuilder lets onCreateOptionsMenu run without an action bar; the returned menu keeps
     * whatever visibility the activity set on each item.
     */
    static Menu menu(message screen) {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void contactPanelShowsTheCompanyAndItsWebLinkOpensTheBrowser() throws Exception {
        message screen = contactPanel();
        assertEquals("Contact Us", screen.getTitle().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.txtView).getVisibility());
        assertEquals("12 Market Road, Zaveri Bazar, Mumbai 400002\n\nTel: 022 2240 0001\nMob: 98200 00001\nEmail : sales@primejewels.example",
                ((TextView) screen.findViewById(R.id.txtContact)).getText().toString());
        assertTrue(menu(screen).findItem(R.id.chnInd).isVisible());

        // Tapping the web text starts an ACTION_VIEW intent whose data is that text with an http
        // scheme added.
        screen.findViewById(R.id.txtWeb).performClick();
        Intent browser = HomeTest.next();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.primejewels.example", browser.getDataString());
    }

    @Test
    public void changeIndustryRefusesThePlaceholderThenMovesTheDevice() throws Exception {
        message screen = contactPanel();
        // With the network off, OK in the dialog shows the internet-error snackbar instead of
        // saving.
        Stage.network(false);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.chnInd));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertEquals(screen.getString(R.string.internetError), ((TextView) screen.snackbar.getView().findViewById(R.id.snackbar_text)).getText().toString());
        Stage.network(true);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.chnInd));
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner industries = (Spinner) dialog.findViewById(R.id.spnInd);
        // Position 2 is the second real industry, after the placeholder and one other.
        assertEquals("Prime Textiles", industries.getItemAtPosition(2));
        // Settle lets the dialog's pending work finish before OK is pressed.
        Stage.settle();

        dialog.findViewById(R.id.btnOk).performClick();
        // The placeholder error sits on the spinner's selected view (child 0), and compcode stays
        // C01.
        assertEquals("Please Select Industry", String.valueOf(((TextView) industries.getChildAt(0)).getError()));
        assertEquals("C01", RegisterTest.query("select compcode from app_sal_part where imeino='" + Stage.ACTIVE + "'"));

        // Picking position 2 moves the device row, the global company code and the screen flow to
        // C02.
        industries.setSelection(2);
        dialog.findViewById(R.id.btnOk).performClick();
        assertEquals("C02", RegisterTest.query("select compcode from app_sal_part where imeino='" + Stage.ACTIVE + "'"));
        assertEquals("C02", allproc.pCompcode);
        assertEquals(home.class.getName(), HomeTest.next().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void typeMinusOneOpensHomeAndNoteHidesTheIndustryMenu() throws Exception {
        Stage.device(Stage.ACTIVE);
        // TYPE is passed as a byte: -1 starts home and finishes, while 0 shows the Note title with
        // the change-industry item hidden.
        message screen = Robolectric.buildActivity(message.class, new Intent().putExtra("TYPE", (byte) -1)).setup().get();
        assertEquals(home.class.getName(), HomeTest.next().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(message.class, new Intent().putExtra("TYPE", (byte) 0)).setup().get();
        assertEquals("Note", screen.getTitle().toString());
        assertFalse(menu(screen).findItem(R.id.chnInd).isVisible());
    }
}
