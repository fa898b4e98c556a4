/*
 * Checks the order and dispatch screens against the sample data loaded on the local servers. Each
 * test sets up the active device, goes from the home screen to a list screen, reads its rows and
 * opens bills from it. The helpers turn what a screen shows into one string, so each assertion
 * compares a whole list or bill at once. Expected dates are counted back from today's date.
 */
package prime.gorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TransTest {

    /**
     * The day count is multiplied as a long, because 86400000L is long; as an int the product
     * would overflow from 25 days on. For example, 10 days subtracts 864000000 ms, and the result
     * is written as dd/MM/yyyy, the pattern the driver gives CONVERT style 103.
     */
    static String daysAgo(int days) {
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    static String text(Activity screen, int id) {
        TextView view = (TextView) screen.findViewById(id);
        // A hidden view reads as "(hidden)", so an assertion can tell a hidden field from an empty
        // one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    /** The bills: number and date of each row, and the key it hands on. */
    static String bills(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        String shown = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convert view, so every item of the adapter is
            // read, not only the rows laid out on screen.
            View row = list.getAdapter().getView(i, null, list);
            TextView number = (TextView) row.findViewById(R.id.item1);
            shown += number.getText() + "|" + ((TextView) row.findViewById(R.id.item2)).getText() + "|" + number.getTag() + ";";
        }
        return shown;
    }

    static String lines(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        String shown = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row with empty texts still adds "||;", as the third line of the first bill shows.
            shown += ((TextView) row.findViewById(R.id.item1)).getText() + "|" + ((TextView) row.findViewById(R.id.item2)).getText()
                    + "|" + ((TextView) row.findViewById(R.id.item3)).getText() + ";";
        }
        return shown;
    }

    static Activity open(Activity list, int position) throws Exception {
        ListView bills = (ListView) list.findViewById(R.id.list);
        // The row view, its position and the position again as its id go to the list's click
        // handler; the screen it starts is then taken and followed.
        bills.performItemClick(bills.getAdapter().getView(position, null, bills), position, position);
        return Stage.follow(HomeTest.next());
    }

    @Test
    public void ordersListTheDevicesBillsAndABillShowsItsHeaderAndLines() throws Exception {
        Stage.device(Stage.ACTIVE);
        Stage.launch().findViewById(R.id.bl).performClick();
        Activity orders = Stage.follow(HomeTest.next());
        assertEquals("Order Summary", orders.getTitle().toString());
        assertEquals("Mehta Jewellers", text(orders, R.id.txtpar_name));
        assertEquals("Order No.101A|Order Date." + daysAgo(10) + "|C01/SO/2026/101/A;"
                + "Order No.102A|Order Date." + daysAgo(4) + "|C01/SO/2026/102/A;", bills(orders));

        Activity bill = open(orders, 0);
        assertEquals("Mehta Jewellers", bill.getTitle().toString());
        assertEquals("Order Date." + daysAgo(10), text(bill, R.id.title1));
        assertEquals("Transport : Blue Dart\nNo of Parcels : 3", text(bill, R.id.title3));
        assertEquals("Remarks : Deliver before the festival", text(bill, R.id.remarks));
        assertEquals("Classic Ring|2 Pcs|1;Rope Chain|1 Pcs|1;||;", lines(bill));

        bill = open(orders, 1);
        // The second order has no transport details or remarks, so those fields are hidden instead
        // of showing empty text.
        assertEquals("(hidden)", text(bill, R.id.title3));
        assertEquals("(hidden)", text(bill, R.id.remarks));
        assertEquals("Bridal Set|1 Set|0;Kundan Set|2 Set|2;", lines(bill));
    }

    @Test
    public void dispatchesListTheDevicesBillsAndABillShowsItsLrNumber() throws Exception {
        Stage.device(Stage.ACTIVE);
        HomeTest.tap(Stage.launch(), 3);
        Activity dispatches = Stage.follow(HomeTest.next());
        assertEquals("Dispatch Summary", dispatches.getTitle().toString());
        assertEquals("Dispatch No.201B|Dispatch Date." + daysAgo(8) + "|C01/SD/2026/201/B;"
                + "Dispatch No.202B|Dispatch Date." + daysAgo(1) + "|C01/SD/2026/202/B;", bills(dispatches));

        Activity bill = open(dispatches, 0);
        assertEquals("Dispatch Date." + daysAgo(8), text(bill, R.id.title1));
        assertEquals("Transport : Blue Dart\nLR No. : LR4471\nNo of Parcels : 2", text(bill, R.id.title3));
        assertEquals("Remarks : Handle with care", text(bill, R.id.remarks));
        assertEquals("Classic Ring|2 Pcs|1;Rope Chain|1 Pcs|1;||;", lines(bill));
    }

    @Test
    public void billWithoutLinesAndDeviceWithoutBillsShowNoData() throws Exception {
        Stage.device(Stage.ACTIVE);
        Stage.launch();
        // The bill screen is built directly with a key instead of being opened from the list, so
        // the order type is set on allproc by hand first.
        allproc.pNType = "O";
        trans bill = Robolectric.buildActivity(trans.class, new Intent().putExtra("extra1", "C01/SO/2026/999/A")).setup().get();
        Stage.settle();
        assertEquals("No Data Present", text(bill, R.id.title1));
        assertEquals("(hidden)", text(bill, R.id.title3));
        assertNull(bill.snackbar);

        // The delete lasts only until the next Stage.device call, whose start() drops and reloads
        // the database from the scripts.
        allproc.cDb.createStatement().executeUpdate("delete from app_order");
        trans_list orders = Robolectric.buildActivity(trans_list.class).setup().get();
        Stage.settle();
        assertEquals("No Data Present", text(orders, R.id.txtpar_name));
        // With no rows, the list gets no adapter at all rather than an empty one.
        assertTrue(((ListView) orders.findViewById(R.id.list)).getAdapter() == null);
    }
}
