/*
 * Shows the products of the current category as a searchable list, with the category, company and
 * notify type read from static fields on allproc. onCreate calls LoadList, which checks the
 * network, then the database, then the user, and only then starts LoadData. LoadData runs loadData
 * off the main thread to query the products into tData and build the adapter, then binds the
 * adapter on the main thread or shows a no-data text. Each failure becomes an indefinite snackbar
 * whose Retry action calls LoadList again. Tapping a row stores its index and the adapter's data
 * in allproc before the detail screen opens.
 */
package prime.gorder;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class prdlist extends AppCompatActivity {

    private SearchView search;
    MenuItem searchMenuItem;
    /**
     * Holds the last snackbar shown, so a newer message or a later successful network check can
     * dismiss it.
     */
    public Snackbar snackbar;
    ListView lst;
    ListViewAdapter adapter;
    /**
     * Rows built by loadData; each load starts a new list and hands it to the adapter.
     */
    ArrayList<ListPrdData> tData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prdlist);
        setTitle(allproc.pCategory);

        FloatingActionButton homebutton = (FloatingActionButton) findViewById(R.id.homebutton);
        homebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared product data is cleared before going home, and CLEAR_TOP closes the
                // activities above an existing home instance.
                allproc.pData=null;
                Intent hmi = new Intent(getApplicationContext(), home.class);
                hmi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(hmi);
            }
        });

        LoadList();
    }

    public void showMessage(String msg) {
        // loadData calls this on LoadData's worker thread: the snackbar is then made on the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessage(msg);
                }
            });
            return;
        }
        // Only one snackbar stays on screen, because a visible one is dismissed before the new one
        // is made.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        // LENGTH_INDEFINITE keeps the message until it is dismissed or Retry is tapped, and Retry
        // reruns every check in LoadList.
        snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), msg, Snackbar.LENGTH_INDEFINITE);
        new allproc().setSnackbar(snackbar);
        snackbar.setAction("Retry", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadList();
            }
        });
        snackbar.show();
    }

    /**
     * The checks run in order: network, then database, then user status. Only a chk of 1 starts a
     * load. Any other value goes to the message screen as TYPE and this activity finishes, so the
     * list is never shown.
     */
    public void LoadList() {
        if (new allproc().checkInternet(this)) {
            // A passing network check removes an earlier error snackbar before the next step runs.
            if (snackbar!=null){
                snackbar.dismiss();
            }
            if (!new allproc().checkDb()) {
                this.showMessage(getResources().getString(R.string.connectError));
            } else {
                byte chk = new allproc().chkUser();
                if (chk == 1) {
                    // A reset to 0 means onPostExecute does not scroll, so a fresh load starts at
                    // the top.
                    allproc.pPIndex = 0;
                    new LoadData().execute();
                } else {
                    Intent hmi = new Intent(this, message.class);
                    hmi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    hmi.putExtra("TYPE", chk);
                    startActivity(hmi);
                    finish();
                }
            }
        } else {
            this.showMessage(getResources().getString(R.string.internetError));
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_prdlist, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.search);
        search = (SearchView) searchMenuItem.getActionView();
        search.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // no list is shown until the data has loaded
                if (adapter != null) {
                    adapter.getFilter().filter(newText);
                }
                return true;
            }
        });
        return true;
    }

    /**
     * Runs on LoadData's worker thread. It repeats LoadList's network and database checks and
     * reports each failure through showMessage. adapter stays null when a check fails, the query
     * throws or no rows come back, and onPostExecute uses that null to show the no-data text.
     */
    public void loadData() {
        this.lst = (ListView) findViewById(R.id.listprd);
        tData = new ArrayList<>();
        // Reset first so a failed or empty reload never leaves the previous adapter to be bound.
        adapter = null;
        if (new allproc().checkInternet(getApplicationContext())) {
            if (new allproc().checkDb()) {
                try {
                    int no = 0;
                    // A missing rate or box comes back as an empty string and a missing
                    // description as "No Specification". image is 1 only when the left join finds
                    // a product row with an image, and 0 when the image is null or no row matches.
                    String sql = "select a.prd_code,a.prd_name,isnull(a.rate,'') as rate,isnull(a.BOX,'') as wt,isnull(a.prd_desc,'No Specification') as prd_desc ,case when c.prd_image is null then 0 else 1 end as image from app_prdlist a left join app_prodmast c on (a.compcode=c.compcode and a.prd_code=c.prd_code)  where a.notifytype=? and a.compcode=?  and a.category=? order by a.prd_name,a.prd_code";
                    // A scrollable result set lets last() and getRow() give the row count before
                    // the loop.
                    PreparedStatement st = allproc.cDb.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    st.setString(1, String.valueOf(allproc.pNType));
                    st.setString(2, String.valueOf(allproc.pCompcode));
                    st.setString(3, String.valueOf(allproc.pCategory));
                    ResultSet rs = st.executeQuery();
                    boolean rst = rs.next();
                    String prd_code;
                    if (rst) {
                        // With 3 rows, last() lands on row 3, so no is 3; first() moves back, and
                        // the loop reads rows 1 to 3, calling next() after each.
                        rs.last();
                        no = rs.getRow();
                        rs.first();
                        for (int i = 0; i < no; i++) {
                            // The code with "_T" appended is passed to ListPrdData alongside the
                            // plain code.
                            prd_code = rs.getString("prd_code") + "_T";
                            this.tData.add(i, new ListPrdData(rs.getString("prd_name"), rs.getString("rate"), rs.getString("prd_code"), rs.getString("image"), prd_code, rs.getString("prd_code"), rs.getString("prd_name"), rs.getString("prd_desc"), rs.getString("rate"), rs.getString("wt")));
                            rst=rs.next();
                        }
                        adapter = new ListViewAdapter(this, this.tData);
                    }
                    rs.close();
                    st.close();
                } catch (Throwable e) {
                    this.showMessage(getResources().getString(R.string.internalError));
                }
            } else {
                this.showMessage(getResources().getString(R.string.connectError));
            }
        } else {
            this.showMessage(getResources().getString(R.string.internetError));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.home) {
            onBackPressed();
        }
        if (id == R.id.contact) {
            Intent hmi = new Intent(this, message.class);
            hmi.putExtra("TYPE", 0);
            hmi.putExtra("NTYPE", "C");
            startActivity(hmi);
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Cleanup runs only when a list was loaded: the image loader's executor is stopped, clearCache
     * and clearFile are called, and the shared data and the list's adapter are released.
     */
    @Override
    protected void onDestroy() {
        if (adapter != null) {
            adapter.imageLoader.executorService.shutdownNow();
            adapter.imageLoader.clearCache();
            adapter.imageLoader.clearFile();
            allproc.pData = null;
            this.lst.setAdapter(null);
        }
        super.onDestroy();
    }

    /**
     * Shows the progress header while loadData runs in the background, then binds the result on
     * the main thread and hides the header whatever the outcome.
     */
    public class LoadData extends AsyncTask<Void, Void, String> {
        /**
         * Looked up when LoadList creates the task on the main thread.
         */
        LinearLayout linlaHeaderProgress=(LinearLayout) findViewById(R.id.linlaHeaderProgress);
        @Override
        protected void onPreExecute() {
            linlaHeaderProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            loadData();
            return "hello";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (adapter != null) {
                    lst.setAdapter(adapter);
                    lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            view.setSelected(true);
                            if (new allproc().checkInternet(getApplicationContext())) {
                                allproc.pPIndex = position;
                                Intent hmi = new Intent(getApplicationContext(), prddesc.class);
                                // An activity started from the application context needs
                                // FLAG_ACTIVITY_NEW_TASK.
                                hmi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The tag on the row's item1 view goes to the detail screen as
                                // extra1, with the row position.
                                hmi.putExtra("extra1", view.findViewById(R.id.item1).getTag().toString());
                                hmi.putExtra("position", position);
                                // The adapter's data is published through allproc.pData for the
                                // detail screen; onDestroy and the home button clear it again.
                                allproc.pData = adapter.getcData();
                                startActivity(hmi);
                            } else {
                                showMessage(getResources().getString(R.string.internetError));
                            }
                        }
                    });
                    // Scrolls only to a saved row other than 0, and LoadList resets the index to 0
                    // before each load.
                    if (allproc.pPIndex != 0) {
                        lst.setSelection(allproc.pPIndex);
                    }
                }else {
                    // With no adapter the list is emptied and the no-data text is made visible.
                    lst.setAdapter(null);
                    findViewById(R.id.txtMsg).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.txtMsg)).setText("No Data Present");
                }
            } catch (Throwable e) {
                showMessage(getResources().getString(R.string.internalError));
            }
            linlaHeaderProgress.setVisibility(View.GONE);
        }
    }

}
