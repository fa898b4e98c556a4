/*
 * Shows the products of the category in allproc.pCategory as a grid and opens a detail screen for
 * the tapped one. onCreate picks the column count and calls LoadList, which checks the network,
 * the database and the user's status in that order before starting LoadData. LoadData's worker
 * thread runs loadData to query the rows into tData and build the adapter. Its onPostExecute then
 * attaches that adapter on the main thread or shows an empty message. The search box filters the
 * adapter, and the allproc statics pPIndex and pData carry the tapped position and list onward.
 */
package prime.gorder;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class PrdGrid extends AppCompatActivity  {

    ArrayList<ListPrdData> tData;
    /**
     * Stays null until a query returns at least one row; onPostExecute, the search listener and
     * onDestroy all test for null.
     */
    GridViewAdapter adapter;
    GridView lst;
    public Snackbar snackbar;
    MenuItem searchMenuItem;
    private SearchView search;
    boolean isTab=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prdgrid);
        setTitle(allproc.pCategory);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.homebutton);
        lst = (GridView) findViewById(R.id.listprd);
        // Only a density of exactly DENSITY_XHIGH (320 dpi) gives three columns, so a 480 dpi
        // phone keeps two; a large or xlarge screen then forces three whatever its density.
        int no_of_cols = 2;
        int density = getResources().getDisplayMetrics().densityDpi;
        isTab=false;
        if (density!=DisplayMetrics.DENSITY_XHIGH) {
            no_of_cols = 2;
            isTab = false;
        } else
        {
            isTab = true;
            no_of_cols=3;
        }
        // The mask keeps only the size bits of screenLayout, so the test passes for the large and
        // xlarge size classes.
        if ((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            isTab = true;
            no_of_cols=3;
        }
        lst.setNumColumns(no_of_cols);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops the shared product list before going home; CLEAR_TOP removes the
                // activities stacked above an existing home instance.
                allproc.pData=null;
                Intent hom=new Intent(getApplicationContext(),home.class);
                hom.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(hom);
            }
        });
        LoadList();
    }

    /**
     * Shows txt in a snackbar that stays until dismissed, with a Retry action that runs LoadList
     * again.
     */
    public void showMessage(String txt){
        // loadData calls this on LoadData's worker thread: the snackbar is then made on the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessage(txt);
                }
            });
            return;
        }
        if (snackbar!=null) {
            if (snackbar.isShown()) {
                snackbar.dismiss();
            }
        }
        snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), txt, Snackbar.LENGTH_INDEFINITE);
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
     * Gates the load: no network or no database shows a message with Retry, and a user status
     * other than 1 opens the message screen with that status as TYPE and closes this grid. chkUser
     * returns -1 when the device has no row or the query fails, so that case also leaves here.
     */
    public void LoadList(){
        if (new allproc().checkInternet(this)) {
            if (snackbar!=null){snackbar.dismiss();}
            if (!new allproc().checkDb()) {
                showMessage(getResources().getString(R.string.connectError));
            }else{
                byte rvalid=new allproc().chkUser();
                if (rvalid==1) {
                    allproc.pPIndex = 0;
                    new LoadData().execute();
                }else{
                    Intent msgshow=new Intent(this,message.class);
                    msgshow.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    msgshow.putExtra("TYPE",rvalid);
                    startActivity(msgshow);
                    this.finish();
                }
            }
        } else {
            showMessage(getResources().getString(R.string.internetError));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_prdgrid, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.search);
        search = (SearchView) searchMenuItem.getActionView();
        search.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Filtering runs on each keystroke; returning false on submit lets the SearchView run its
        // default action.
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                if (adapter != null) {
                    adapter.getFilter().filter(newText);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.home) {
            onBackPressed();
        }

        if (id == R.id.contact) {
            Intent contactIntent = new Intent(this, message.class);
            contactIntent.putExtra("TYPE",0);
            contactIntent.putExtra("NTYPE","C");
            startActivity(contactIntent);
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Only when an adapter was built: stops the image loader's threads, empties its memory and
     * file caches, drops the shared product list and detaches the adapter.
     */
    @Override
    protected void onDestroy() {
        if (adapter!=null){
            adapter.imageLoader.executorService.shutdownNow();
            adapter.imageLoader.clearCache();
            adapter.imageLoader.clearFile();
            allproc.pData=null;
            lst.setAdapter(null);
        }
        super.onDestroy();
    }

    /**
     * Runs on LoadData's worker thread. Resetting tData and adapter first means an empty result or
     * any failure leaves adapter null, which onPostExecute shows as no data. Rows are filtered by
     * pNType, pCompcode and pCategory and sorted by name, then code.
     */
    public void loadData() {
        tData=new ArrayList<ListPrdData>();
        adapter=null;
        if (new allproc().checkInternet(getApplicationContext())) {
            if (new allproc().checkDb()) {
                PreparedStatement mStmt = null;
                try {
                    // The database does the formatting: prd_name gets a ' D.No.' prefix, null rate
                    // and BOX become empty strings, a null description becomes 'No Specification',
                    // and image is 1 only when a joined app_prodmast row has an image; products
                    // without such a row still appear with image 0.
                    final String sql = "select a.prd_code,' D.No.' + a.prd_name as prd_name,isnull(a.rate,'') as rate,isnull(a.BOX,'') as wt,isnull(a.prd_desc,'No Specification') as prd_desc ,case when c.prd_image is null then 0 else 1 end as image from app_prdlist a left join app_prodmast c on (a.compcode=c.compcode and a.prd_code=c.prd_code)  where a.notifytype=? and a.compcode=?  and a.category=? order by a.prd_name,a.prd_code";
                    mStmt = allproc.cDb.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    mStmt.setString(1, allproc.pNType);
                    mStmt.setString(2, allproc.pCompcode);
                    mStmt.setString(3, allproc.pCategory);
                    ResultSet rs = mStmt.executeQuery();
                    // cIndx always equals tData.size(), so each add appends and rows keep the
                    // query's order.
                    int cIndx=0;
                    if (rs.next()) {
                        do {
                            String timage= rs.getString("image");
                            String mprdcode=rs.getString("prd_code")+ "_T";
                            String mprdname=rs.getString("prd_name");
                            // A missing weight comes back as an empty string and shows no weight.
                            String mwt=rs.getString("wt").length()==0 ? "" : " (Wt : " + new DecimalFormat("0.000").format(Double.parseDouble(rs.getString("wt"))) + " g)";
                            // The display weight uses three decimals: a wt of 12.5 becomes ' (Wt :
                            // 12.500 g)'. A wt that is not a number throws, and the catch below
                            // turns that into an internal-error message with adapter still null.
                            tData.add(cIndx,new ListPrdData(mprdname,mwt,rs.getString("prd_code"), timage,mprdcode,rs.getString("prd_code"),rs.getString("prd_name"),rs.getString("prd_desc"),rs.getString("rate"),rs.getString("wt") ));
                            cIndx++;
                        }while (rs.next());
                        // Built only after the whole result set is read, so a failure part way
                        // through never produces an adapter.
                        adapter = new GridViewAdapter(this, tData,isTab);
                    }
                    rs.close();
                    mStmt.close();
                } catch (Throwable e) {
                    showMessage(getResources().getString(R.string.internalError));
                }
            } else {
                showMessage(getResources().getString(R.string.connectError));
            }
        }else{
            showMessage(getResources().getString(R.string.internetError));
        }
    }

    /**
     * Shows the progress bar while loadData runs off the main thread, then applies its result on
     * the main thread.
     */
    public class LoadData extends AsyncTask<Void, Void, String> {
        LinearLayout linlaHeaderProgress = (LinearLayout) findViewById(R.id.linlaHeaderProgress);
        @Override
        protected void onPreExecute() {
            linlaHeaderProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            loadData();
            return "hello";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (adapter!=null) {
                    lst.setAdapter(adapter);
                    lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            view.setSelected(true);
                            if (new allproc().checkInternet(getApplicationContext())) {
                                // The tapped position and the adapter's list are published through
                                // allproc statics before the detail screen starts.
                                allproc.pPIndex = position;
                                Intent newAct = new Intent(getApplicationContext(), prddesc.class);
                                newAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                String prdCode = view.findViewById(R.id.item1).getTag().toString();
                                newAct.putExtra("extra1", prdCode);
                                newAct.putExtra("position", position);
                                allproc.pData=adapter.getcData();
                                startActivity(newAct);
                            } else {
                                showMessage(getResources().getString(R.string.internetError));
                            }
                        }
                    });
                    // Scrolls to a stored position; after LoadList's reset it is 0 and the grid
                    // stays at the top.
                    if (allproc.pPIndex!=0){
                        lst.setSelection(allproc.pPIndex);
                    }
                }else
                {
                    // Empty state: no adapter, and the txtMsg view shown with a fixed text.
                    lst.setAdapter(null);
                    findViewById(R.id.txtMsg).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.txtMsg)).setText("No Data Present");
                }
            } catch (Throwable e) {
                showMessage(getResources().getString(R.string.internalError));
            }
            // Reached after the catch as well, so the progress bar is hidden in every outcome.
            linlaHeaderProgress.setVisibility(View.GONE);
        }
    }
}
