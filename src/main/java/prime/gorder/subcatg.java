/*
 * Lists the subcategories of the category held in allproc.pCategory, each with its count of
 * distinct products, and opens prdlist for the one tapped. LoadList checks the network, the
 * database and the user through allproc, then starts LoadData on the UI thread. LoadData's worker
 * thread runs loadData, which queries allproc.cDb and builds the adapter field, and onPostExecute
 * binds that adapter to the list view on the main thread. The screen shares state with other
 * screens through static allproc fields: it reads pImeino, pNType and pCategory, and writes
 * pSubCatg, pSIndex and pPIndex before prdlist starts. Failures show an indefinite snackbar whose
 * Retry action runs LoadList again.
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

public class subcatg extends AppCompatActivity {

    ListView lst;
    /**
     * Set by loadData only when the query returns at least one row; onPostExecute treats null as
     * no data.
     */
    SimpleAdapter adapter;
    /**
     * Holds the last snackbar made by showMessage, so LoadList can dismiss it once the network
     * check passes.
     */
    public Snackbar snackbar;
    /**
     * Read once in onCreate and used by the adapter's getView to pick the text style of each row.
     */
    int densityDpi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subcatg);

        // Cleared before the first load so a subcategory chosen on an earlier visit does not carry
        // over into this screen.
        allproc.pSubCatg = "";
        setTitle(allproc.pCategory);

        densityDpi = getResources().getDisplayMetrics().densityDpi;    //get DPI

        LoadList();

    }

    /**
     * Runs the checks in order (network, database, then user) and stops at the first that fails. A
     * failed network or database check shows a snackbar; a user code other than 1 opens the
     * message activity with that code as TYPE and finishes this screen. It is also the snackbar's
     * Retry action.
     */
    public void LoadList(){
        if (new allproc().checkInternet(this) == true) {

            // An earlier error snackbar is cleared once the network is reachable again.
            if (snackbar != null) snackbar.dismiss();

            if (new allproc().checkDb() == false)
                showMessage(getResources().getString(R.string.connectError));
            else {
                byte lOk = new allproc().chkUser();
                if (lOk == 1) {
                    // The AsyncTask is executed on the UI thread, where onPreExecute shows the
                    // progress view.
                    Runnable load = new Runnable() {
                        @Override
                        public void run() {
                            // Each load starts with no subcategory chosen and index 0, so
                            // onPostExecute skips restoring a selected row.
                            allproc.pSubCatg = "";
                            allproc.pSIndex = 0;
                            new LoadData().execute();
                        }
                    };
                    runOnUiThread(load);
                } else {
                    Intent pIntent = new Intent(this, message.class);
                    // CLEAR_TOP removes activities above an existing message instance, and finish
                    // removes this screen so Back does not return to it.
                    pIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pIntent.putExtra("TYPE", lOk);
                    startActivity(pIntent);
                    this.finish();
                }
            }
        }
        else showMessage(getResources().getString(R.string.internetError));
    }

    /*-----------------------------------------------------------------
	' Name       :    showMessage
	' Purpose    :    Show Message String on Snackbar
	' Parameters :
	' Returns    :
	-------------------------------------------------------------------*/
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
        // Only one snackbar is kept on screen: a visible one is dismissed before the new one is
        // made.
        if (snackbar != null && snackbar.isShown()) snackbar.dismiss();
        // LENGTH_INDEFINITE keeps the snackbar, and its Retry button, on screen until it is
        // dismissed or replaced.
        snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout),s,Snackbar.LENGTH_INDEFINITE);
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
     * Runs on LoadData's worker thread. It builds one list row per subcategory and leaves the
     * adapter in the field for onPostExecute. When a check fails or the query throws, it shows a
     * snackbar instead and leaves the adapter as it was.
     */
    public void loadData(){

        List < Map<String,String> > data = new ArrayList < Map<String,String> >();
        lst = (ListView) findViewById(R.id.listMaster);

        if (new allproc().checkInternet(getApplicationContext()) == true) {
            if (new allproc().checkDb() == true) {
                try {
                    // Counts distinct product codes per subcategory for this device, notify type
                    // and category. The left join with isnull(b.pnotify,0)=1 keeps only
                    // subcategories whose settings row has pnotify 1, since a missing row gives
                    // null and so 0.
                    String lQry = "select a.subcatg as item1,count(distinct a.prd_code) as item2 "
                            + "from app_prdlist a left join app_par_subcatg b on (a.subcatg=b.subcatg) where  imeino=?"
                            + " and a.notifytype=?"
                            + " and a.category=?"
                            + " and isnull(b.pnotify,0)=1 group by a.subcatg";

                    PreparedStatement stmt = allproc.cDb.prepareStatement(lQry);
                    stmt.setString(1, allproc.pImeino);
                    stmt.setString(2, allproc.pNType);
                    stmt.setString(3, allproc.pCategory);
                    ResultSet rsDetail = stmt.executeQuery();

                    if (rsDetail.next() == true) {
                        do {
                            // item1 is the visible text with the count: subcategory Shirts with 12
                            // products shows "Shirts  (12)". item3 keeps the bare name in the
                            // hidden view, so a tap can read it back without the count.
                            Map<String, String> map = new HashMap<String, String>(2);
                            map.put("item1", rsDetail.getString("item1")+ "  (" + rsDetail.getString("item2") + ")" );
                            map.put("item3", rsDetail.getString("item1"));
                            data.add(map);
                        } while (rsDetail.next());

                        // Made only when there was at least one row; with none, the field keeps
                        // its value.
                        adapter = new SimpleAdapter(getBaseContext(), data, R.layout.list_master_item,
                                new String[]{"item1", "item3"},
                                new int[]{R.id.item1, R.id.hidden}) {

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);

                                TextView lSubCatg = (TextView) view.findViewById(R.id.item1);

                                // Low, medium and high density screens get bold text with no
                                // shadow. Every other density value gets normal text with a shadow
                                // of radius 2 shifted 2 pixels right and 0 down.
                                if (densityDpi == DisplayMetrics.DENSITY_LOW
                                        || densityDpi == DisplayMetrics.DENSITY_MEDIUM
                                        || densityDpi == DisplayMetrics.DENSITY_HIGH) {
                                    lSubCatg.setTypeface(null, Typeface.BOLD);
                                    lSubCatg.setShadowLayer(0, 0, 0, Color.BLACK);      //set shadow to 0 width
                                } else {
                                    lSubCatg.setShadowLayer(2, 2, 0, Color.BLACK);      //set shadow to 2 width
                                    lSubCatg.setTypeface(null, Typeface.NORMAL);
                                }

                                return view;
                            }
                        };

                    }
                    rsDetail.close();
                    stmt.close();
                } catch(Throwable e) {
                    // Any Throwable from preparing, running or reading the query ends in the
                    // internal-error snackbar, which showMessage posts to the main thread.
                    showMessage(getResources().getString(R.string.internalError));
                }
            } else {
                showMessage(getResources().getString(R.string.connectError));
            }
        } else {
            showMessage(getResources().getString(R.string.internetError));
        }
    }

    //---------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_subcatg, menu);
        return true;
    }

    /**
     * Each matching id acts and then falls through to the superclass handler, whose result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.home) {
            onBackPressed();
        }

        if (id == R.id.main ) {
            // Returns to the home activity, clearing the activities above it when it is already on
            // the stack.
            Intent pIntent = new Intent(this, home.class);
            pIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(pIntent);
        }

        if (id == R.id.contact ) {
            // Opens message with TYPE 0 and NTYPE "C", without clearing the back stack.
            Intent pIntent = new Intent(this, message.class);
            pIntent.putExtra("TYPE",0);
            pIntent.putExtra("NTYPE","C");
            startActivity(pIntent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the progress view, runs loadData off the main thread, then binds the adapter and click
     * handling on the main thread.
     */
    public class LoadData extends AsyncTask <Void, Void, String> {

        /**
         * Looked up when the task is constructed, so the task must be created after setContentView
         * has run.
         */
        LinearLayout linlaHeaderProgress = (LinearLayout) subcatg.this.findViewById(R.id.linlaHeaderProgress);

        @Override
        protected void onPreExecute() {
            linlaHeaderProgress.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(final Void... unused) {
            loadData();
            // The returned string is not read by onPostExecute.
            return "hello";
        }

        protected void onPostExecute(final String background) {

            try {
                // A null adapter means no load has yet produced any rows.
                if (adapter != null) {
                    lst.setAdapter(adapter);
                    lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                            v.setSelected(true);

                            // A tap stores the row position and the hidden subcategory name in
                            // allproc for prdlist to read. It resets pPIndex to 0 before starting
                            // prdlist; with no network it shows the snackbar instead.
                            if (new allproc().checkInternet(getApplicationContext()) == true) {

                                allproc.pPIndex = 0;
                                allproc.pSIndex = position;
                                Intent pIntent = new Intent(getApplicationContext(), prdlist.class);

                                TextView hidden = (TextView) v.findViewById(R.id.hidden);
                                allproc.pSubCatg = hidden.getText().toString();

                                startActivity(pIntent);
                            } else {
                                showMessage(getResources().getString(R.string.internetError));
                            }
                        }
                    });

                    // Scrolls to and marks the row stored in pSIndex when it is not the first.
                    // getView is called with a null convertView, so it builds a fresh view for
                    // that row.
                    if (allproc.pSIndex != 0 ) {
                        lst.setSelection(allproc.pSIndex);
                        lst.getAdapter().getView(allproc.pSIndex, null, lst).setSelected(true);
                        lst.getAdapter().getView(allproc.pSIndex, null, lst).setBackgroundResource(R.color.LightGrey);
                    }

                } else {
                    findViewById(R.id.txtMsg).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.txtMsg)).setText("No Data Present");
                }
            } catch(Throwable e) {
                showMessage(getResources().getString(R.string.internalError));
            }
            // Hidden after both success and failure, because the catch above does not return.
            linlaHeaderProgress.setVisibility(View.GONE);
        }
    }

}
