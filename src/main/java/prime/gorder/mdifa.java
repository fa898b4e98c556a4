/*
 * Shows the list of notification types for the current device, each with an icon, a caption and a
 * mark for types this device has not opened yet, and opens the activity configured for a type when
 * its row is tapped. onCreate calls LoadList, which checks the connection and the user, resets the
 * shared allproc selection fields and starts LoadData. LoadData runs loadData on a worker thread
 * to query the types and build the adapter, then on the main thread attaches it to the list and
 * installs the click handler. All database work goes through the static allproc.cDb connection and
 * the device key allproc.pImeino. Any failure shows an indefinite snackbar whose Retry runs
 * LoadList again.
 */
package prime.gorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.ImageView;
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

public class mdifa extends AppCompatActivity {

    /**
     * Looked up in loadData, not in onCreate, so it is only usable once a LoadData run has reached
     * onPostExecute.
     */
    ListView lst;
    /**
     * Stays null when loadData returned early, found no rows or threw on the first load;
     * onPostExecute uses null to show "No Data Present" instead of the list.
     */
    SimpleAdapter adapter;
    /**
     * Read once in onCreate; getView uses it to draw captions bold without shadow on low, medium
     * and high density screens, and normal with a shadow on any other density, such as 320 dpi.
     */
    int densityDpi;
    /**
     * Shared by showMessage, which replaces it, and LoadList, which dismisses it when a Retry
     * starts.
     */
    public Snackbar snackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(allproc.pPar_name);
        setContentView(R.layout.activity_mdifa);
        densityDpi =getResources().getDisplayMetrics().densityDpi;
        LoadList();
    }

    /**
     * Runs from onCreate and from the snackbar's Retry action; the checks run in order so a
     * missing connection or database stops before chkUser is asked.
     */
    public void LoadList(){
        if (new allproc().checkInternet(mdifa.this)) {
            if (snackbar != null) {
                snackbar.dismiss();
            }
            if (!new allproc().checkDb()) {
                showMessage(getResources().getString(R.string.connectError));
                return;
            }
            // Only status 1 loads the list; any other value is passed as the TYPE extra to
            // message, whose onCreate handles -1, 0, 1, 2 and 120.
            byte userStatus = new allproc().chkUser();
            if (userStatus == 1) {
                // Clears the selection state so a screen opened from this list starts with no
                // data, empty category and subcategory, and every index at 0.
                allproc.pData = null;
                allproc.pCategory = "";
                allproc.pSubCatg = "";
                allproc.pNType = "";
                allproc.pPIndex = 0;
                allproc.pCIndex = 0;
                allproc.pSIndex = 0;

                // A new task is created for each call, since an AsyncTask instance can be executed
                // once; every Retry therefore starts a fresh load.
                new LoadData().execute();
            } else {
                Intent i = new Intent(mdifa.this, message.class);
                // With CLEAR_TOP and finish, this list is not left behind the status screen.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("TYPE", userStatus);
                startActivity(i);
                finish();
            }
        } else {
            showMessage(getResources().getString(R.string.internetError));
        }
    }

    public class LoadData extends AsyncTask<Void,Void,String>{

        /**
         * This field initializer runs when the task is constructed in LoadList, on the thread that
         * called LoadList, so the view is found before onPreExecute uses it.
         */
        LinearLayout linlaHeaderProgress = (LinearLayout) findViewById(R.id.linlaHeaderProgress);

        @Override
        protected void onPreExecute() {

            linlaHeaderProgress.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(Void... voids) {

            // loadData hands its results back through the lst and adapter fields; the returned
            // string is not read by onPostExecute.
            loadData();
            return "hello";
        }


        @Override
        protected void onPostExecute(String result) {

            try {
                // Executed after the complete execution of doInBackground() method
                if (adapter != null) {

                    lst.setAdapter(adapter);

                    // The click handler runs its queries on the main thread, and every tap
                    // re-checks connection and database before touching allproc.cDb.
                    lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> adapterView, View view, int index, long arg3) {

                            view.setSelected(true);
                            Intent mIntent;
                            ResultSet mSet;
                            String strClassName = "";

                            // The hidden TextView carries item3, the notification type code, which
                            // every query below uses as its key.
                            TextView hiddenText = (TextView) view.findViewById(R.id.hidden);
                            String sql = "select a.* from app_notify a left join app_csf b on (a.notifytype=b.name and b.type='N') where imeino=? and notifytype=? ORDER BY b.sequence";
                            if (new allproc().checkInternet(getApplicationContext())) {
                                if (!new allproc().checkDb()) {
                                    showMessage(getResources().getString(R.string.connectError));
                                } else {
                                    try {
                                        // For every type except "C", the first tap inserts an
                                        // app_notify row for this device and type; getView treats
                                        // the existence of that row as visited and stops showing
                                        // the new-entry mark. For example, tapping "O" with no row
                                        // inserts (imei, "O", getdate()); a later tap finds the
                                        // row and skips the insert.
                                        if(!hiddenText.getText().equals("C")) {
                                            PreparedStatement selPS = allproc.cDb.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                                            selPS.setString(1, allproc.pImeino);
                                            selPS.setString(2, hiddenText.getText().toString());
                                            mSet = selPS.executeQuery();
                                            if (!mSet.next()) {
                                                String sql1 = "insert into app_notify(imeino,notifytype,timestamp) values(?,?,getdate())";
                                                PreparedStatement insPS = allproc.cDb.prepareStatement(sql1);
                                                insPS.setString(1, allproc.pImeino);
                                                insPS.setString(2, hiddenText.getText().toString());
                                                insPS.executeUpdate();
                                                insPS.close();
                                            }
                                            mSet.close();
                                            selPS.close();
                                        }

                                        // The app_csf row of type 'N' for the tapped code names
                                        // the activity to open: a tvariable of "Foo" gives
                                        // "<package name>.Foo".
                                        sql = "select tvariable from app_csf where type='N' and name=?";
                                        PreparedStatement cSt = allproc.cDb.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                                        cSt.setString(1, hiddenText.getText().toString());
                                        mSet = cSt.executeQuery();
                                        // With no matching row strClassName stays empty,
                                        // startActivity then throws and the catch below shows
                                        // internalError.
                                        if (mSet.next())
                                            strClassName = getApplicationContext().getPackageName() + "." + mSet.getString("tvariable");
                                        mSet.close();
                                        cSt.close();
                                        mIntent = new Intent();
                                        mIntent.setClassName(getApplicationContext(), strClassName);
                                        // pCIndex and pNType are set before startActivity so the
                                        // opened screen can read the chosen type and start at
                                        // index 0.
                                        allproc.pCIndex = 0;
                                        allproc.pNType = ((TextView) view.findViewById(R.id.hidden)).getText().toString();

                                        if (allproc.pNType.equals("C")) {
                                            // Only the "C" type passes a TYPE extra, with the
                                            // value 10.
                                            mIntent.putExtra("TYPE", 10);
                                        }

                                        startActivity(mIntent);
                                    } catch (Throwable e) {
                                        showMessage(getResources().getString(R.string.internalError));
                                    }
                                }
                            } else {
                                showMessage(getResources().getString(R.string.internetError));
                            }
                        }

                    });
                } else {
                    // An empty or failed load leaves adapter null, so the message text replaces
                    // the list.
                    findViewById(R.id.txtMsg).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.txtMsg)).setText("No Data Present");
                }
            }catch (Throwable e) {
                showMessage(getResources().getString(R.string.internalError));
            }
            // Runs after the try and its catch, so the progress bar is hidden whether or not the
            // list was built.
            linlaHeaderProgress.setVisibility(View.GONE);
        }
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
        // Only one snackbar is visible at a time: a shown one is dismissed before the new one
        // replaces the field.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        // Snackbar
        snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), msg, Snackbar.LENGTH_INDEFINITE);
        new allproc().setSnackbar(snackbar);
        // Retry runs LoadList, which repeats every check from the start rather than resuming the
        // step that failed.
        snackbar.setAction("Retry", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadList();
            }
        });

        snackbar.show();
    }

    /**
     * Runs on LoadData's worker thread; it builds one map per result row and wraps them in an
     * adapter, leaving adapter unchanged when it returns early or the query throws before the
     * adapter is built.
     */
    public void loadData()
    {
        String sql;
        ResultSet mSet = null;
        lst = (ListView) findViewById(R.id.list);

        List< Map<String, String> >masterList = new ArrayList<Map<String, String>>();
        if(!new allproc().checkInternet(getBaseContext())){
            showMessage(getResources().getString(R.string.internetError));
            return;
        }
        if(!new allproc().checkDb()){
            showMessage(getResources().getString(R.string.connectError));
            return;
        }
        try {
            // The inner union yields one row per notifytype counted in app_prdlist, an "O" row
            // when this device's parties have orders, one "C" row for each row of system, and an
            // "E" row when they have dispatches; HAVING drops the "O" or "E" row when its count is
            // 0. For example, no orders and 3 dispatches give an "E" row but no "O" row. The left
            // join takes the caption from app_csf's taxtype as item1 and sorts by its sequence.
            sql = "select notifytype as item3,b.taxtype as item1,b.sequence from " +
                    "(select notifytype,sum(1) as cnt froM app_prdlist group by notifytype " +
                    "union all " +
                    " select 'O' as notifytype,count(a.billno) as cnt from app_order a left join app_sal_part b on (a.par_code=b.par_code) " +
                    "where b.imeino=? having count(a.billno)<>0 " +
                    "union all " +
                    " select 'C' as notiftype,1 as cnt from system " +
                    "union all " +
                    " select 'E' as notifytype,count(a.billno) as cnt from app_dispatch a left join app_sal_part b on (a.par_code=b.par_code) " +
                    "where b.imeino=? having count(a.billno)<>0 " +
                    " ) a " +
                    "left join app_csf b on (a.notifytype=b.name and b.type='N') order by b.sequence";
            PreparedStatement cSt = allproc.cDb.prepareStatement(sql);
            // Both placeholders, in the orders and the dispatch subqueries, take the same device
            // key.
            cSt.setString(1, allproc.pImeino);
            cSt.setString(2, allproc.pImeino);
            mSet = cSt.executeQuery();
            // The do-while follows a first next() so that an empty result builds no adapter and
            // onPostExecute shows the empty message.
            if (mSet.next()) {
                do {
                    Map<String,String> m=new HashMap<String, String>(2);
                    m.put("item1", mSet.getString("item1"));
                    m.put("item3", mSet.getString("item3"));
                    masterList.add(m);
                } while (mSet.next());

                // item1 fills the visible caption and item3 the hidden TextView, which is where
                // the click handler and getView read the type code.
                adapter = new SimpleAdapter(getBaseContext(), masterList, R.layout.list_master_item,
                        new String[] {"item1" , "item3" }, new int[] {R.id.item1,R.id.hidden}) {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {


                        //Returns the view for a specific item on the list
                        View row = super.getView(position, convertView, parent);


                        TextView txtView_1 = (TextView) row.findViewById(R.id.item1);
                        // DENSITY_LOW, DENSITY_MEDIUM and DENSITY_HIGH take the bold branch; every
                        // denser screen takes the shadow branch.
                        if(densityDpi == DisplayMetrics.DENSITY_LOW || densityDpi == DisplayMetrics.DENSITY_MEDIUM || densityDpi == DisplayMetrics.DENSITY_HIGH) {
                            txtView_1.setTypeface(null, Typeface.BOLD);
                            txtView_1.setShadowLayer(0, 0, 0, Color.BLACK);
                        }else{
                            txtView_1.setShadowLayer(2, 2, 0, Color.BLACK);
                            txtView_1.setTypeface(null, Typeface.NORMAL);
                        }
                        TextView hidden = (TextView) row.findViewById(R.id.hidden);
                        ImageView img = (ImageView) row.findViewById(R.id.imgView);
                        img.setVisibility(View.VISIBLE);
                        try {
                            // The icon is the drawable named after the lowercased type code, so
                            // type "E" looks up drawable "e".
                            int id = getResources().getIdentifier(hidden.getText().toString().toLowerCase(), "drawable", getApplicationContext().getPackageName());
                            img.setImageResource(id);

                            // Each row except "C" runs the visited query on every getView call, on
                            // the main thread, while the list scrolls.
                            if(!hidden.getText().equals("C")) {
                                if (new allproc().checkInternet(getBaseContext())) {
                                    if (!new allproc().checkDb()) {
                                        showMessage(getResources().getString(R.string.connectError));
                                        return row;
                                    }
                                    // Same query as the click handler, so a row inserted there
                                    // clears the mark the next time this row is drawn.
                                    String cSql = "select a.* from app_notify a left join app_csf b on (a.notifytype=b.name and b.type='N') where imeino=? and notifytype=? ORDER BY b.sequence";
                                    PreparedStatement cSt = allproc.cDb.prepareStatement(cSql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                                    cSt.setString(1, allproc.pImeino);
                                    cSt.setString(2, hidden.getText().toString());
                                    ResultSet mSet = cSt.executeQuery();
                                    if (!mSet.next()) {
                                        // No visit recorded yet for this type: mark it with a star
                                        TextView t = (TextView) row.findViewById(R.id.newEntry);
                                        t.setText(new String(Character.toChars(0x2B50)));
                                        t.setVisibility(View.VISIBLE);
                                    } else {
                                        // A reused row may still carry the mark of another type.
                                        ((TextView) row.findViewById(R.id.newEntry)).setText("");
                                    }
                                    mSet.close();
                                    cSt.close();
                                } else {
                                    showMessage(getResources().getString(R.string.internetError));
                                }
                            }else{
                                // "C" rows never show the mark, and clearing it also cleans a
                                // reused row.
                                TextView t = (TextView) row.findViewById(R.id.newEntry);
                                t.setText("");
                            }
                        } catch (Throwable e) {
                            // A failure only raises the snackbar; the row is still returned, so
                            // the list keeps drawing.
                            showMessage(getResources().getString(R.string.internalError));
                        }

                        return row;
                    }

                };
                mSet.close();
            }
            cSt.close();
        } catch (Throwable e) {
            showMessage(getResources().getString(R.string.internalError));
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mdifa, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();



        if (id == R.id.home) {
            onBackPressed();
        }
        // Opens message with TYPE 0 and NTYPE "C", which message shows as its Contact Us screen.
        if(id == R.id.contact){
            Intent i = new Intent(mdifa.this,message.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("TYPE", 0);
            i.putExtra("NTYPE", "C");
            startActivity(i);

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The dialog is not cancelable, so the user must answer Yes, which finishes this activity,
        // or No; the home menu item goes through this same prompt.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Are you sure you want to exit?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mdifa.this.finish();
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
            }
}
