/*
 * Robolectric tests that walk the catalogue against the test database. They cover categories to
 * sub-categories to the product list, the product page and its booking dialog, the designs grid
 * with search, and the zoom screen. Small helpers read the rows an adapter would draw, tap a row
 * and follow the next screen through Stage.follow(HomeTest.next()), and find the shown ViewPager
 * page. Some tests change database tables mid-run to force error paths and then restore them.
 */
package prime.gorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    static AbsListView list(Activity screen, int id) {
        return (AbsListView) screen.findViewById(id);
    }

    /**
     * Each row gives its item1 text followed by ";" when the layout has no item2 view, or by
     * "/item2;" when it does. So catg rows read "Rings  (2);" and product rows read "Classic
     * Ring/1500;". Each view is built fresh with a null convertView, so the result does not depend
     * on what the list has laid out.
     */
    static String rows(AbsListView list) {
        String shown = "";
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            shown += ((TextView) row.findViewById(R.id.item1)).getText();
            View second = row.findViewById(R.id.item2);
            shown += second == null ? ";" : "/" + ((TextView) second).getText() + ";";
        }
        return shown;
    }

    static Activity tap(AbsListView list, int position) throws Exception {
        // A fresh row view is passed as the clicked view, so click handlers that read from it,
        // such as catg reading R.id.hidden, see that row's data.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return Stage.follow(HomeTest.next());
    }

    /** Width of the picture an image view shows: 120 for a served thumbnail, 100 for noimg. */
    static int pictureWidth(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    /**
     * The pager keeps nearby pages as children. The page shown is the one whose prd_img tag equals
     * the current item index; equals compares against an Integer, so the tag must hold one.
     */
    static View page(prddesc screen) {
        ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.prd_img).getTag().equals(pager.getCurrentItem())) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    static Activity items() throws Exception {
        // An active device goes from launch to home, and the R.id.tl button leads to the
        // categories screen.
        Stage.device(Stage.ACTIVE);
        Stage.launch().findViewById(R.id.tl).performClick();
        return Stage.follow(HomeTest.next());
    }

    static prddesc classicRing() throws Exception {
        // Category row 1 is Rings, sub-category row 0 is Gold Rings, and product row 0 is Classic
        // Ring.
        Activity rings = tap(list(items(), R.id.listMaster), 1);
        Activity products = tap(list(rings, R.id.listMaster), 0);
        return (prddesc) tap(list(products, R.id.listprd), 0);
    }

    @Test
    public void itemsRunFromCategoriesToSubCategoriesToTheProductList() throws Exception {
        Activity categories = items();
        assertTrue(categories instanceof catg);
        // Categories come sorted by name, each with its distinct product count.
        assertEquals("Chains  (1);Rings  (2);", rows(list(categories, R.id.listMaster)));

        Activity rings = tap(list(categories, R.id.listMaster), 1);
        assertTrue(rings instanceof subcatg);
        // The stored category is the bare name from the hidden view, and the index is the tapped
        // position.
        assertEquals("Rings", allproc.pCategory);
        assertEquals(1, allproc.pCIndex);
        assertEquals("Gold Rings  (1);Silver Rings  (1);", rows(list(rings, R.id.listMaster)));

        final AbsListView products = list(tap(list(rings, R.id.listMaster), 0), R.id.listprd);
        assertEquals("Gold Rings", allproc.pSubCatg);
        assertEquals("Classic Ring/1500;Silver Band/300;", rows(products));
        final ImageView thumbnail = (ImageView) products.getChildAt(0).findViewById(R.id.imgDesign);
        // Thumbnails load on the pool, so the test waits for the served picture's width of 120.
        // The second product still shows noimg at 100.
        Stage.until(() -> pictureWidth(thumbnail) == 120);
        assertEquals(120, pictureWidth(thumbnail));
        assertEquals(100, pictureWidth((ImageView) products.getChildAt(1).findViewById(R.id.imgDesign)));
    }

    @Test
    public void categoryWithoutChosenSubCategoriesShowsNoData() throws Exception {
        Activity chains = tap(list(items(), R.id.listMaster), 0);
        // Chains is row 0, and the screen it opens reports no rows.
        assertEquals("No Data Present", ((TextView) chains.findViewById(R.id.txtMsg)).getText().toString());
    }

    @Test
    public void categoryWithoutAScreenShowsInternalError() throws Exception {
        Activity categories = items();
        // With no type 'C' rows, catg has no class to start. checkActivities(true) makes starting
        // an unresolved activity throw, so the tap ends in the internalError snackbar.
        allproc.cDb.createStatement().executeUpdate("delete from app_csf where type='C'");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AbsListView list = list(categories, R.id.listMaster);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        TextView bar = (TextView) ((catg) categories).snackbar.getView().findViewById(R.id.snackbar_text);
        assertEquals(categories.getString(R.string.internalError), bar.getText().toString());
    }

    @Test
    public void productPageShowsTheDetailsAndPagesThroughTheList() throws Exception {
        prddesc screen = classicRing();
        assertEquals("Prd. Code : R001", screen.getTitle().toString());
        // On the first product previous is hidden and next is shown; the cart count starts at 1.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.previous).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.next).getVisibility());
        assertEquals("Classic Ring", ((TextView) page(screen).findViewById(R.id.detail1)).getText().toString());
        assertEquals("Category : Rings\nWeight     : 4.250 gms\nRate      : 1500.00",
                ((TextView) page(screen).findViewById(R.id.detail2)).getText().toString());
        assertEquals("1", screen.cart.getText().toString());

        page(screen).findViewById(R.id.popup).performClick();
        assertEquals("22 carat gold ring with a plain band",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.Hprd_det1)).getText().toString());

        // Stage.settle is called before checking that paging moved to R002, the last product,
        // where next is hidden.
        screen.next(screen.findViewById(R.id.next));
        Stage.settle();
        assertEquals("Prd. Code : R002", screen.getTitle().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.next).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.previous).getVisibility());
        assertEquals("Category : Rings\nWeight     : 6.000 gms\nRate      : 300.00",
                ((TextView) page(screen).findViewById(R.id.detail2)).getText().toString());
    }

    @Test
    public void bookingNeedsAQuantityThenBooksAndSamplesWithPartySuggestions() throws Exception {
        prddesc screen = classicRing();
        page(screen).findViewById(R.id.booknow).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty quantity raises the field error and adds no booking, so the count stays at 3.
        dialog.findViewById(R.id.btnBook).performClick();
        assertEquals("Quantity Required", String.valueOf(((EditText) dialog.findViewById(R.id.txtQty)).getError()));
        assertEquals("3", RegisterTest.query("select count(*) from app_booking where btype='B'"));
        ((EditText) dialog.findViewById(R.id.txtQty)).setText("3");
        // With the network off the booking shows internalError... no: it shows internetError.
        // Renaming app_booking then makes the insert fail with internalError. Neither case closes
        // the dialog or shows a toast.
        Stage.network(false);
        dialog.findViewById(R.id.btnBook).performClick();
        assertEquals(screen.getString(R.string.internetError), ((TextView) screen.snackbar.getView().findViewById(R.id.snackbar_text)).getText().toString());
        Stage.network(true);
        allproc.cDb.createStatement().executeUpdate("alter table app_booking rename to app_booking_x");
        dialog.findViewById(R.id.btnBook).performClick();
        assertEquals(screen.getString(R.string.internalError), ((TextView) screen.snackbar.getView().findViewById(R.id.snackbar_text)).getText().toString());
        allproc.cDb.createStatement().executeUpdate("alter table app_booking_x rename to app_booking");
        assertTrue(dialog.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());

        AutoCompleteTextView party = (AutoCompleteTextView) dialog.findViewById(R.id.txtName);
        // "jewel" suggests one party, yet the booking stores the typed text "jewel" as par_name.
        // billno > 5 picks out the rows this test adds, and the cart count rises to 2.
        party.setText("jewel");
        assertEquals(1, party.getAdapter().getCount());
        assertEquals("Desai Jewellers", party.getAdapter().getItem(0));
        ((EditText) dialog.findViewById(R.id.txtQty)).setText("3");
        dialog.findViewById(R.id.btnBook).performClick();
        assertEquals("R001|Classic Ring|jewel|3.00|1500.00", RegisterTest.query("select prd_code+'|'+prd_name+'|'+par_name+'|'"
                + "+ltrim(str(quantity,12,2))+'|'+ltrim(str(rate,12,2)) from app_booking where btype='B' and billno>5"));
        assertEquals("2", screen.cart.getText().toString());
        assertEquals("Booking Done Successfully!!!", ShadowToast.getTextOfLatestToast());

        page(screen).findViewById(R.id.booknow).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtQty)).setText("1");
        // A sample is stored with btype 'S' and leaves the cart count at 2.
        dialog.findViewById(R.id.btnSample).performClick();
        assertEquals("1", RegisterTest.query("select count(*) from app_booking where btype='S' and billno>5"));
        assertEquals("2", screen.cart.getText().toString());
        assertEquals("Sampling Entry Done Successfully!!!", ShadowToast.getTextOfLatestToast());

        screen.openHistory();
        Intent reports = HomeTest.next();
        assertEquals(TabReports.class.getName(), reports.getComponent().getClassName());
        assertEquals("prddesc", reports.getStringExtra("option"));
    }

    @Test
    public void designsShowAGridThatSearchFiltersAndHandsOn() throws Exception {
        Stage.device(Stage.ACTIVE);
        HomeTest.tap(Stage.launch(), 1);
        // D002's box is cleared before the categories load; the expected grid rows then show D002
        // with an empty second line.
        allproc.cDb.createStatement().executeUpdate("update app_prdlist set box=null where prd_code='D002'");
        Activity categories = Stage.follow(HomeTest.next());
        assertEquals("Bridal  (2);Temple  (1);", rows(list(categories, R.id.listMaster)));
        PrdGrid grid = (PrdGrid) tap(list(categories, R.id.listMaster), 0);
        AbsListView cells = list(grid, R.id.listprd);
        assertEquals(" D.No.Bridal Set/ (Wt : 55.125 g); D.No.Kundan Set/;", rows(cells));

        SearchView search = (SearchView) grid.searchMenuItem.getActionView();
        // Setting the query without submitting filters the grid once settled, leaving only Kundan
        // Set.
        search.setQuery("kundan", false);
        Stage.settle();
        assertEquals(" D.No.Kundan Set/;", rows(cells));
        // The product page pages through the filtered rows only, so D002 opens with next hidden.
        prddesc screen = (prddesc) tap(cells, 0);
        assertEquals("Prd. Code : D002", screen.getTitle().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.next).getVisibility());
        page(screen).findViewById(R.id.prd_img).performClick();
        assertEquals(" D.No.Kundan Set", Stage.follow(HomeTest.next()).getTitle().toString());

        // An empty query matches every name, so both cells return.
        search.setQuery("", false);
        Stage.settle();
        assertEquals(2, cells.getAdapter().getCount());
    }

    @Test
    public void pictureOpensTheZoomWithNameAndWeight() throws Exception {
        prddesc screen = classicRing();
        page(screen).findViewById(R.id.prd_img).performClick();
        Activity zoom = Stage.follow(HomeTest.next());
        assertTrue(zoom instanceof prdzomm);
        assertEquals("Classic Ring (Wt.4.250 g)", zoom.getTitle().toString());
        final ImageView picture = (ImageView) zoom.findViewById(R.id.imageView);
        // The zoom screen loads the full picture, so the test waits for its width of 480. getImage
        // on the _F file gives the same width.
        Stage.until(() -> pictureWidth(picture) == 480);
        assertEquals(480, pictureWidth(picture));
        assertEquals(480, new allproc().getImage(allproc.pImgPath + "R001_F.png").getWidth());
    }
}
