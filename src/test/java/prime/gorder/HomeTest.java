/*
 * Robolectric tests of the home screen and the notices screen (mdifa), which list five notice
 * types and open a screen for each tap or corner button. The helpers read the next started intent
 * from the application shadow, build list rows straight from the adapter, and count app_notify
 * rows to check that a tapped type is recorded once per device. Tests reach a screen through
 * Stage.device plus Stage.launch or Stage.follow. They read the static allproc.pNType to see which
 * type the last tap or button chose.
 */
package prime.gorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Each call consumes one started intent, so tests call it after every tap to keep later reads
     * lined up with their own tap.
     */
    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Passing null as convertView makes the adapter inflate a fresh row from current data rather
     * than reuse a view.
     */
    static View row(Activity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Passes the row view and uses the position as both position and id, the values a list item
     * click listener receives.
     */
    static void tap(Activity screen, int position) {
        ((ListView) screen.findViewById(R.id.list)).performItemClick(row(screen, position), position, position);
    }

    /**
     * The type is a one-letter notice code such as D or O, concatenated into the SQL.
     */
    static String visits(String type) throws Exception {
        return RegisterTest.query("select count(*) from app_notify where imeino='" + Stage.ACTIVE + "' and notifytype='" + type + "'");
    }

    /** Each row: its label and an icon. */
    static void assertRows(Activity screen) {
        // Index i must match adapter position i, since each label is checked against row(screen,
        // i).
        String[] rows = {"Items", "Designs", "Orders", "Dispatches", "Contact Us"};
        for (int i = 0; i < rows.length; i++) {
            View row = row(screen, i);
            assertEquals(rows[i], ((TextView) row.findViewById(R.id.item1)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.imgView)).getDrawable());
        }
    }

    @Test
    public void homeListsTheNoticeTypesAndATapRecordsTheVisitOnce() throws Exception {
        Stage.device(Stage.ACTIVE);
        Activity screen = Stage.launch();
        assertRows(screen);

        // Position 1 (Designs) opens catg and sets pNType to D.
        tap(screen, 1);
        assertEquals("prime.gorder.catg", next().getComponent().getClassName());
        assertEquals("D", allproc.pNType);
        // A second tap on the same type still starts a screen, which next() drains, but the count
        // stays 1, so a repeat visit adds no row.
        tap(screen, 1);
        next();
        assertEquals("1", visits("D"));

        // Position 4 (Contact Us) opens feedback with TYPE 10 and records no C visit.
        tap(screen, 4);
        Intent contact = next();
        assertEquals(feedback.class.getName(), contact.getComponent().getClassName());
        assertEquals(10, contact.getIntExtra("TYPE", 0));
        assertEquals("0", visits("C"));
    }

    @Test
    public void buttonsOpenTheScreensOfTheirTags() throws Exception {
        Stage.device(Stage.ACTIVE);
        Activity screen = Stage.launch();
        // Buttons and screens pair by index: tl to catg, tr to mdifa, bl to trans_list, br to
        // feedback.
        int[] buttons = {R.id.tl, R.id.tr, R.id.bl, R.id.br};
        String[] screens = {"catg", "mdifa", "trans_list", "feedback"};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            assertEquals("prime.gorder." + screens[i], next().getComponent().getClassName());
        }
        // After the loop pNType holds F, the value left by the last button, br.
        assertEquals("F", allproc.pNType);
    }

    @Test
    public void contactMenuOpensTheContactPanelAndBackAsksBeforeClosing() throws Exception {
        Stage.device(Stage.ACTIVE);
        Activity screen = Stage.launch();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.contact));
        Intent contact = next();
        assertEquals(message.class.getName(), contact.getComponent().getClassName());
        assertEquals("C", contact.getStringExtra("NTYPE"));

        screen.onBackPressed();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settle lets the work posted by the dialog button run before the finishing check.
        Stage.settle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noDatabaseShowsConnectErrorAndRetryLoadsTheList() throws Exception {
        Stage.device(Stage.ACTIVE);
        // Home is built directly with the globals set by hand, and pCls names a driver class that
        // does not exist, so the database connection fails.
        allproc.pImeino = Stage.ACTIVE;
        allproc.pCompcode = "C01";
        allproc.pCls = "no.such.Driver";
        home screen = Robolectric.buildActivity(home.class).setup().get();
        Stage.settle();
        TextView bar = (TextView) screen.snackbar.getView().findViewById(R.id.snackbar_text);
        assertEquals(screen.getString(R.string.connectError), bar.getText().toString());

        // The device and globals are seeded again before the snackbar action retries the load.
        Stage.device(Stage.ACTIVE);
        allproc.pImeino = Stage.ACTIVE;
        allproc.pCompcode = "C01";
        screen.snackbar.getView().findViewById(R.id.snackbar_action).performClick();
        Stage.settle();
        assertRows(screen);
    }

    @Test
    public void noticesScreenListsAndOpensTheSameTypes() throws Exception {
        Stage.device(Stage.ACTIVE);
        Stage.launch().findViewById(R.id.tr).performClick();
        Activity screen = Stage.follow(next());
        assertTrue(screen instanceof mdifa);
        assertRows(screen);
        tap(screen, 2);
        assertEquals(trans_list.class.getName(), next().getComponent().getClassName());
        assertEquals("1", visits("O"));
        assertEquals("O", allproc.pNType);
    }
}
