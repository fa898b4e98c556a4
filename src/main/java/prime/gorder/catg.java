/*
 * Category list screen. LoadList checks the connection, the database and the user in that order.
 * It then runs LoadData, which shows a progress bar, calls loadData on a worker thread to query
 * app_prdlist into a SimpleAdapter held in adapter, and in onPostExecute either attaches that
 * adapter with a tap handler or shows "No Data Present". A tap reads the next screen's class from
 * app_csf, stores the row position and bare category name in allproc, and starts that screen.
 * Every failure ends in an indefinite snackbar whose Retry runs LoadList again.
 */
package prime.gorder;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the categories of the notice type held in allproc.pNType for allproc.pCompcode, each with
 * its distinct product count. A tap keeps the row in allproc.pCIndex, sets allproc.pCategory and
 * opens the screen that app_csf names for the notice type under type 'C'.
 */
public class catg extends AppCompatActivity {

    ListView lst;
    SimpleAdapter adapter;
    public Snackbar snackbar;
    int densityDpi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subcatg);
        // Cleared on every creation, so it only holds a category once a row here is tapped.
        allproc.pCategory = "";
        // Read once here; each row's getView uses it to pick the text style.
        densityDpi = getResources().getDisplayMetrics().densityDpi;
        LoadList();
    }

    public void LoadList(){
        if (new allproc().checkInternet(this)) {
            if (snackbar != null) snackbar.dismiss();
            if (!new allproc().checkDb())
                showMessage(getResources().getString(R.string.connectError));
            else {
                // A result of 1 loads the list. Any other value goes to message as TYPE, and this
                // screen finishes; CLEAR_TOP removes screens stacked above an existing message.
                byte lOk = new allproc().chkUser();
                if (lOk == 1) {
                    new LoadData().execute();
                } else {
                    Intent pIntent = new Intent(this, message.class);
                    pIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pIntent.putExtra("TYPE", lOk);
                    startActivity(pIntent);
                    this.finish();
                }
            }
        }
        else showMessage(getResources().getString(R.string.internetError));
    }

    public void showMessage(String s) {
        // loadData calls this on LoadData's worker thread: the snackbar is then made on the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessage(s);
                }
            });
            return;
        }
        // Any snackbar still showing is dismissed, so only the newest message stays on screen.
        if (snackbar != null && snackbar.isShown()) snackbar.dismiss();
        snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout),s,Snackbar.LENGTH_INDEFINITE);
        new allproc().setSnackbar(snackbar);
        // Retry starts over from LoadList, so every check is made again.
        snackbar.setAction("Retry", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadList();
            }
        });
        snackbar.show();
    }

    /**
     * Runs from doInBackground. It only builds the adapter; a null adapter means no rows.
     */
    public void loadData(){
        List < Map<String,String> > data = new ArrayList < Map<String,String> >();
        // Kept in a field because onPostExecute attaches the adapter to it.
        lst = (ListView) findViewById(R.id.listMaster);

        // The checks are made again because this runs later, on the worker thread, when the
        // connection may have dropped.
        if (new allproc().checkInternet(getApplicationContext())) {
            if (new allproc().checkDb()) {
                try {
                    // Counts distinct product codes per category for the current notice type and
                    // company, sorted by category name. A product with several rows in one
                    // category counts once.
                    String lQry = "select category as item1,count(distinct prd_code) as item2 from app_prdlist "
                            + "where notifytype=? and compcode=? group by category order by category";
                    PreparedStatement stmt = allproc.cDb.prepareStatement(lQry);
                    stmt.setString(1, allproc.pNType);
                    stmt.setString(2, allproc.pCompcode);
                    ResultSet rsDetail = stmt.executeQuery();

                    // adapter is built only when at least one row comes back. With none it stays
                    // as it was, which is null on the first load, and onPostExecute then shows the
                    // empty message.
                    if (rsDetail.next()) {
                        do {
                            // Shown text, e.g. category "Rings" with 2 products gives "Rings  (2)";
                            // the bare name is kept in the hidden view.
                            Map<String, String> map = new HashMap<String, String>(2);
                            map.put("item1", rsDetail.getString("item1")+ "  (" + rsDetail.getString("item2") + ")" );
                            map.put("item3", rsDetail.getString("item1"));
                            data.add(map);
                        } while (rsDetail.next());

                        // The from and to arrays pair by index: "item1" fills R.id.item1 and
                        // "item3" fills R.id.hidden.
                        adapter = new SimpleAdapter(getBaseContext(), data, R.layout.list_master_item,
                                new String[]{"item1", "item3"},
                                new int[]{R.id.item1, R.id.hidden}) {

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                TextView lCatg = (TextView) view.findViewById(R.id.item1);
                                // Low, medium and high densities get bold text with no shadow.
                                // Other densities get normal text with a shadow of radius 2 offset
                                // 2 px sideways. Both branches set both properties, so a recycled
                                // row does not keep the other branch's style.
                                if (densityDpi == DisplayMetrics.DENSITY_LOW
                                        || densityDpi == DisplayMetrics.DENSITY_MEDIUM
                                        || densityDpi == DisplayMetrics.DENSITY_HIGH) {
                                    lCatg.setTypeface(null, Typeface.BOLD);
                                    lCatg.setShadowLayer(0, 0, 0, Color.BLACK);
                                } else {
                                    lCatg.setShadowLayer(2, 2, 0, Color.BLACK);
                                    lCatg.setTypeface(null, Typeface.NORMAL);
                                }
                                return view;
                            }
                        };
                    }
                    rsDetail.close();
                    stmt.close();
                } catch(Throwable e) {
                    showMessage(getResources().getString(R.string.internalError));
                }
            } else {
                showMessage(getResources().getString(R.string.connectError));
            }
        } else {
            showMessage(getResources().getString(R.string.internetError));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_subcatg, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.home) {
            onBackPressed();
        }

        if (id == R.id.main ) {
            Intent pIntent = new Intent(this, home.class);
            pIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(pIntent);
        }

        if (id == R.id.contact ) {
            // The contact item opens message with TYPE 0 and NTYPE "C", and this screen stays
            // open.
            Intent pIntent = new Intent(this, message.class);
            pIntent.putExtra("TYPE",0);
            pIntent.putExtra("NTYPE","C");
            startActivity(pIntent);
        }

        // Every branch falls through to here, including home and main.
        return super.onOptionsItemSelected(item);
    }

    public class LoadData extends AsyncTask <Void, Void, String> {

        /**
         * Looked up when the task is constructed in LoadList, on the main thread.
         */
        LinearLayout linlaHeaderProgress = (LinearLayout) catg.this.findViewById(R.id.linlaHeaderProgress);

        @Override
        protected void onPreExecute() {
            linlaHeaderProgress.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(final Void... unused) {
            // The returned string is not used by onPostExecute; the result reaches it through the
            // adapter field.
            loadData();
            return "hello";
        }

        protected void onPostExecute(final String background) {
            try {
                // A null adapter means the query found no rows, or a load failed before the first
                // success.
                if (adapter != null) {
                    lst.setAdapter(adapter);
                    lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                            v.setSelected(true);
                            if (!new allproc().checkInternet(getApplicationContext())) {
                                showMessage(getResources().getString(R.string.internetError));
                            } else if (!new allproc().checkDb()) {
                                showMessage(getResources().getString(R.string.connectError));
                            } else {
                                try {
                                    // The screen that follows a category is named in app_csf under
                                    // type 'C', as home finds its screens under type 'N'.
                                    String strClassName = "";
                                    PreparedStatement statement = allproc.cDb.prepareStatement(
                                            "select tvariable from app_csf where type='C' and name=?",
                                            ResultSet.TYPE_FORWARD_ONLY,
                                            ResultSet.CONCUR_READ_ONLY);
                                    statement.setString(1, allproc.pNType);
                                    ResultSet rstemp = statement.executeQuery();
                                    // When no row matches, strClassName stays empty and
                                    // startActivity gets an empty class name. Any throw from that
                                    // lands in the catch below, which is the case
                                    // categoryWithoutAScreenShowsInternalError expects.
                                    if (rstemp.next()){
                                        strClassName=getApplicationContext().getPackageName()+"."+ rstemp.getString("tvariable");
                                    }
                                    rstemp.close();statement.close();

                                    // Kept so the next load of this screen scrolls back to the
                                    // tapped row.
                                    allproc.pCIndex = position;
                                    // The hidden view holds the bare name, e.g. "Rings" rather
                                    // than "Rings  (2)".
                                    allproc.pCategory = ((TextView) v.findViewById(R.id.hidden)).getText().toString();
                                    Intent scrn = new Intent();
                                    scrn.setClassName(getApplicationContext(), strClassName);
                                    startActivity(scrn);
                                } catch (Throwable te) {
                                    showMessage(getResources().getString(R.string.internalError));
                                }
                            }
                        }
                    });
                    // Row 0 needs no scrolling, since the list already starts there.
                    if (allproc.pCIndex != 0) {
                        lst.setSelection(allproc.pCIndex);
                    }
                } else {
                    findViewById(R.id.txtMsg).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.txtMsg)).setText("No Data Present");
                }
            } catch(Throwable e) {
                showMessage(getResources().getString(R.string.internalError));
            }
            // Runs after both branches and after the catch, so the progress bar is always hidden.
            linlaHeaderProgress.setVisibility(View.GONE);
        }
    }
}
