/*
 * Robolectric tests of TabReports, whose two fragment tabs list bookings and samplings from
 * app_booking, and of its add and edit dialog. Helpers open the screen as an active device, read a
 * tab's ListView by fragment position, join the rows' first text with semicolons, and copy sample
 * pictures into a target Uri. The tests cover today's entries reached from a product's history,
 * all entries newest first with an order picture, and empty and failing loads. They also cover
 * editing an entry's party and adding an order with its checks, suggestions and picture, and a
 * failed save or upload. The nested Gallery provider answers media queries with one chosen file
 * path.
 */
package prime.gorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import standin.CompanyServers;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * The English locale keeps month names matching the rows' date line whatever the default
     * locale is.
     */
    static final String TODAY = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date());

    /**
     * Launches through Stage first so the device and globals are set, then builds TabReports with
     * the given intent; an empty intent lists all entries.
     */
    static TabReports reports(Intent intent) throws Exception {
        Stage.device(Stage.ACTIVE);
        Stage.launch();
        TabReports screen = Robolectric.buildActivity(TabReports.class, intent).setup().get();
        Stage.settle();
        return screen;
    }

    /**
     * Fragment position 0 is read as listbooking; every other position is read as listSampling.
     */
    static ListView tab(TabReports screen, int position) {
        Fragment tab = screen.getSupportFragmentManager().getFragments().get(position);
        return (ListView) tab.getView().findViewById(position == 0 ? R.id.listbooking : R.id.listSampling);
    }

    /**
     * A missing adapter gives an empty string; otherwise each row adds getItem1 and a semicolon,
     * so two rows give "a;b;".
     */
    static String rows(ListView list) {
        String shown = "";
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            shown += ((ReportItem) list.getAdapter().getItem(i)).getItem1() + ";";
        }
        return shown;
    }

    /**
     * Overwrites the file at the Uri's path with the named sample, standing where a camera, crop
     * or gallery would write.
     */
    static void picture(String sample, Uri to) throws Exception {
        Files.copy(Paths.get("stubs/pictures", sample), Paths.get(to.getPath()), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void cartShowsTodaysBookingsAndSamplingsOnTwoTabs() throws Exception {
        // openHistory starts TabReports for that product's history, which Stage.follow then runs.
        prddesc product = CatalogueTest.classicRing();
        product.openHistory();
        TabReports screen = (TabReports) Stage.follow(HomeTest.next());
        assertEquals("Reports", screen.getTitle().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.linlaHeaderProgress).getVisibility());
        // A row lists name, quantity with rate, date and party on separate lines.
        assertEquals("Classic Ring\nQty   : 2.00 @ 1500.00\n" + TODAY + "\nDesai Jewellers;", rows(tab(screen, 0)));
        assertEquals("Bridal Set\nQty   : 1.00 @ 45000.00\n" + TODAY + "\nKapoor and Sons;", rows(tab(screen, 1)));
    }

    @Test
    public void allEntriesShowNewestFirstWithTheOrderPicture() throws Exception {
        TabReports screen = reports(new Intent());
        ListView bookings = tab(screen, 0);
        // Dates of older rows are read back from the items since they are not today; the bangle
        // row has no rate part.
        assertEquals("Classic Ring\nQty   : 2.00 @ 1500.00\n" + TODAY + "\nDesai Jewellers;"
                + "Custom Bangle\nQty   : 4.00\n" + ((ReportItem) bookings.getAdapter().getItem(1)).getBilldate() + "\nKapoor and Sons;"
                + "Rope Chain\nQty   : 1.00 @ 5200.00\n" + ((ReportItem) bookings.getAdapter().getItem(2)).getBilldate() + "\nKapoor and Sons;",
                rows(bookings));
        final ImageView orderPicture = (ImageView) bookings.getAdapter().getView(1, null, bookings).findViewById(R.id.imgDesign);
        // The picture arrives later, so Stage.until polls until its width reaches 150.
        Stage.until(() -> CatalogueTest.pictureWidth(orderPicture) == 150);
        assertEquals(150, CatalogueTest.pictureWidth(orderPicture));
        assertEquals(2, tab(screen, 1).getAdapter().getCount());
    }

    @Test
    public void noEntriesShowNoDataPresentAndAFailedLoadItsError() throws Exception {
        Stage.device(Stage.ACTIVE);
        Stage.launch();
        // With every booking deleted, the first tab shows No Data Present in txtHead.
        allproc.cDb.createStatement().executeUpdate("delete from app_booking");
        TabReports screen = Robolectric.buildActivity(TabReports.class, new Intent()).setup().get();
        Stage.settle();
        TextView head = (TextView) screen.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.txtHead);
        assertEquals("No Data Present", head.getText().toString());

        // Renaming the table makes the load query fail, so the booking fragment's snackbar shows
        // the internal error.
        allproc.cDb.createStatement().executeUpdate("alter table app_booking rename to app_booking_x");
        screen = Robolectric.buildActivity(TabReports.class, new Intent()).setup().get();
        Stage.settle();
        Snackbar bar = ((booking) screen.getSupportFragmentManager().getFragments().get(0)).snackbar;
        assertEquals(screen.getString(R.string.internalError), ((TextView) bar.getView().findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void anEntryOpensWithOnlyThePartyEditableAndUpdateSavesIt() throws Exception {
        TabReports screen = reports(new Intent());
        ListView bookings = tab(screen, 0);
        // Position 2 is the oldest row, booking 1; clicking it opens the dialog in edit mode.
        bookings.performItemClick(bookings.getAdapter().getView(2, null, bookings), 2, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Booking No. 1", ((TextView) dialog.findViewById(R.id.popupHead)).getText().toString());
        // Product, quantity and rate are locked; only the party can be edited.
        assertFalse(dialog.findViewById(R.id.txtPrdName).isEnabled());
        assertFalse(dialog.findViewById(R.id.txtQty).isEnabled());
        assertFalse(dialog.findViewById(R.id.txtRate).isEnabled());
        assertTrue(dialog.findViewById(R.id.txtName).isEnabled());
        assertEquals("Update", ((TextView) dialog.findViewById(R.id.btnBook)).getText().toString());

        ((EditText) dialog.findViewById(R.id.txtName)).setText("Kapoor Brothers");
        dialog.findViewById(R.id.btnBook).performClick();
        assertEquals("Updated Successfully!!!", ShadowToast.getTextOfLatestToast());
        // Only par_name changes; str with width 12 and 2 decimals pads the number, and ltrim
        // strips the padding.
        assertEquals("Kapoor Brothers|Rope Chain|1.00|5200.00", RegisterTest.query(
                "select par_name+'|'+prd_name+'|'+ltrim(str(quantity,12,2))+'|'+ltrim(str(rate,12,2)) from app_booking where billno=1"));
        // Settle lets the tab reload so its last row shows the new party.
        Stage.settle();
        assertTrue(rows(tab(screen, 0)).contains("Rope Chain\nQty   : 1.00 @ 5200.00\n"));
        assertTrue(rows(tab(screen, 0)).endsWith("\nKapoor Brothers;"));
    }

    @Test
    public void newOrderNeedsNameAndQuantityThenUploadsItsCameraPicture() throws Exception {
        TabReports screen = reports(new Intent());
        Application app = RuntimeEnvironment.getApplication();
        // Grants the camera permission and registers a camera activity so the capture intent
        // resolves.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        new File(Environment.getExternalStorageDirectory(), "dcim").mkdirs();

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.add));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Add New Product", ((TextView) dialog.findViewById(R.id.popupHead)).getText().toString());
        // An empty dialog is refused with both product and quantity errors, and the count stays at
        // 5.
        dialog.findViewById(R.id.btnBook).performClick();
        assertEquals("Prd Name Required", String.valueOf(((EditText) dialog.findViewById(R.id.txtPrdName)).getError()));
        assertEquals("Quantity Required", String.valueOf(((EditText) dialog.findViewById(R.id.txtQty)).getError()));
        assertEquals("5", RegisterTest.query("select count(*) from app_booking"));

        AutoCompleteTextView product = (AutoCompleteTextView) dialog.findViewById(R.id.txtPrdName);
        // Typing set suggests two products with Bridal Set first; typing kap suggests the matching
        // party.
        product.setText("set");
        assertEquals("Bridal Set", product.getAdapter().getItem(0));
        assertEquals(2, product.getAdapter().getCount());
        AutoCompleteTextView party = (AutoCompleteTextView) dialog.findViewById(R.id.txtName);
        party.setText("kap");
        assertEquals("Kapoor and Sons", party.getAdapter().getItem(0));

        dialog.findViewById(R.id.camera).performClick();
        // The camera click starts a capture for result; the test writes a picture to its
        // EXTRA_OUTPUT and returns RESULT_OK, which starts a crop, whose output receives the order
        // picture.
        Intent take = shadowOf(screen).getNextStartedActivityForResult().intent;
        picture("R001_F.png", (Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(screen).receiveResult(take, Activity.RESULT_OK, null);
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        picture("orders/O2.png", (Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);

        ((EditText) dialog.findViewById(R.id.txtPrdName)).setText("Custom Anklet");
        party.setText("Kapoor and Sons");
        ((EditText) dialog.findViewById(R.id.txtQty)).setText("2");
        dialog.findViewById(R.id.btnBook).performClick();
        Stage.settle();

        // The new booking gets billno 6, btype B and an empty prd_code, since the product was
        // typed freely.
        assertEquals("B||Custom Anklet|Kapoor and Sons|2.00", RegisterTest.query("select btype+'|'+prd_code+'|'+prd_name+'|'+par_name+'|'"
                + "+ltrim(str(quantity,12,2)) from app_booking where billno=6"));
        assertEquals("Booking Done Successfully!!!", ShadowToast.getTextOfLatestToast());
        // The picture is uploaded as orders/O6.png, named by its bill number, under
        // CompanyServers.folder.
        assertTrue(new File(CompanyServers.folder, "orders/O6.png").isFile());
        ListView bookings = tab(screen, 0);
        // The new entry comes first and has no rate part.
        assertTrue(rows(bookings).startsWith("Custom Anklet\nQty   : 2.00\n" + TODAY + "\nKapoor and Sons;"));
        final ImageView uploaded = (ImageView) bookings.getAdapter().getView(0, null, bookings).findViewById(R.id.imgDesign);
        Stage.until(() -> CatalogueTest.pictureWidth(uploaded) == 150);
        assertEquals(150, CatalogueTest.pictureWidth(uploaded));
    }

    /** The gallery's provider: the picked picture's file. */
    public static class Gallery extends ContentProvider {
        /**
         * The path that every query returns; the test sets it before the pick.
         */
        static String picked;

        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the uri, projection and selection and returns one row in the DATA column, so any
         * image lookup resolves to picked.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picked});
            return cursor;
        }

        public String getType(Uri uri) {
            return "image/png";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void newOrderTakesItsPictureFromTheGallery() throws Exception {
        TabReports screen = reports(new Intent());
        // Registering Gallery under the MediaStore authority lets the picked content Uri resolve
        // through it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        File picked = new File(Environment.getExternalStorageDirectory(), "D001_F.png");
        picture("D001_F.png", Uri.fromFile(picked));
        Gallery.picked = picked.getPath();
        new File(Environment.getExternalStorageDirectory(), "dcim").mkdirs();

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.add));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.gallery).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result is a media content Uri; Gallery ignores its id, so it resolves to picked.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        // The picked picture shows in the dialog at width 480, the source file is left byte for
        // byte as copied, and a crop starts next.
        assertEquals(480, CatalogueTest.pictureWidth((ImageView) dialog.findViewById(R.id.imgDesign)));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/pictures/D001_F.png")), Files.readAllBytes(picked.toPath()));
        assertEquals("com.android.camera.action.CROP", shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void failedSaveKeepsTheEntryOpenWithItsError() throws Exception {
        TabReports screen = reports(new Intent());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.add));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtPrdName)).setText("Custom Anklet");
        ((EditText) dialog.findViewById(R.id.txtQty)).setText("2");
        // Without a network, save shows the internet error as a toast and the dialog stays open.
        Stage.network(false);
        dialog.findViewById(R.id.btnBook).performClick();
        assertEquals(screen.getString(R.string.internetError), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        Stage.network(true);
        // A renamed table then gives the internal error, and the dialog stays open with the typed
        // product kept.
        allproc.cDb.createStatement().executeUpdate("alter table app_booking rename to app_booking_x");
        dialog.findViewById(R.id.btnBook).performClick();
        assertEquals(screen.getString(R.string.internalError), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("Custom Anklet", ((EditText) dialog.findViewById(R.id.txtPrdName)).getText().toString());
    }

    @Test
    public void failedUploadShowsItsToast() throws Exception {
        TabReports screen = reports(new Intent());
        // A wrong ftppasswd makes the upload fail; btnSample still saves booking 6 with btype S,
        // but no O6.png appears.
        allproc.cDb.createStatement().executeUpdate("update compmast set ftppasswd='wrong'");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.add));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtPrdName)).setText("Custom Anklet");
        ((EditText) dialog.findViewById(R.id.txtQty)).setText("2");
        dialog.findViewById(R.id.btnSample).performClick();
        Stage.settle();
        assertEquals("Failed to Update!!!!", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(CompanyServers.folder, "orders/O6.png").exists());
        assertEquals("S", RegisterTest.query("select btype from app_booking where billno=6"));
    }
}
