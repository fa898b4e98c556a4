/*
 * Main menu screen with four image buttons and a list of sections. Each section is a short code
 * that the app_csf table maps to an activity class in the app package, which is then started.
 * onCreate sets up the buttons' pressed images and calls LoadList. LoadList checks the network,
 * the database and the user status, resets the navigation statics on allproc and runs LoadData.
 * LoadData calls loadData on a worker thread to build the rows and a SimpleAdapter, then attaches
 * it and wires row taps on the main thread. Errors appear as an indefinite snackbar whose Retry
 * runs LoadList again, and Back asks for confirmation before closing.
 */
package prime.gorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.ImageButton;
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

public class home extends AppCompatActivity {

    /**
     * Assigned in loadData and used in LoadData.onPostExecute once the adapter exists.
     */
    ListView lst;
    public Snackbar snackbar;
    /**
     * Built by loadData only when the query returns rows; onPostExecute treats null as the no-data
     * case.
     */
    SimpleAdapter adapter;
    /**
     * Read once in onCreate and used by every row's getView to choose the label style.
     */
    int densityDpi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title uses pPar_name, so that static must already be set when home starts.
        setTitle("Welcome, "+allproc.pPar_name);
        setContentView(R.layout.activity_home);
        densityDpi = getResources().getDisplayMetrics().densityDpi;
        // Each button's tag selects its image pair in AddState, so the four tags must be I, N, O
        // and F.
        AddState((ImageButton) findViewById(R.id.tl));
        AddState((ImageButton) findViewById(R.id.tr));
        AddState((ImageButton) findViewById(R.id.bl));
        AddState((ImageButton) findViewById(R.id.br));
        LoadList();
    }

    /**
     * Maps a button tag to its normal and pressed drawables: "I" to tl, "N" to tr, "O" to bl and
     * "F" to br. Any other tag leaves both drawables null, so the button shows no image.
     */
    public void AddState(ImageButton imgButton){
        StateListDrawable states = new StateListDrawable();
        StateListDrawable imgSelect = new StateListDrawable();
        String imgValue=imgButton.getTag().toString();
        Drawable imgDefault = null;
        Drawable imgSel = null;
        switch (imgValue) {
            case "I":
                // From API 23 the theme-aware getDrawable overload is used; older versions fall
                // back to the single-argument call.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imgDefault=getResources().getDrawable(R.drawable.tl,getTheme());
                    imgSel=getResources().getDrawable(R.drawable.tl_sel,getTheme());
                } else {
                    imgDefault=getResources().getDrawable(R.drawable.tl);
                    imgSel=getResources().getDrawable(R.drawable.tl_sel);
                }
                break;
            case "N":
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imgDefault=getResources().getDrawable(R.drawable.tr,getTheme());
                    imgSel=getResources().getDrawable(R.drawable.tr_sel,getTheme());
                } else {
                    imgDefault=getResources().getDrawable(R.drawable.tr);
                    imgSel=getResources().getDrawable(R.drawable.tr_sel);
                }
                break;
            case "O":
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imgDefault=getResources().getDrawable(R.drawable.bl,getTheme());
                    imgSel=getResources().getDrawable(R.drawable.bl_sel,getTheme());
                } else {
                    imgDefault=getResources().getDrawable(R.drawable.bl);
                    imgSel=getResources().getDrawable(R.drawable.bl_sel);
                }
                break;
            case "F":
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imgDefault=getResources().getDrawable(R.drawable.br,getTheme());
                    imgSel=getResources().getDrawable(R.drawable.br_sel,getTheme());
                } else {
                    imgDefault=getResources().getDrawable(R.drawable.br);
                    imgSel=getResources().getDrawable(R.drawable.br_sel);
                }
                break;
        }
        // A StateListDrawable uses the first entry that matches, so the pressed, focused and
        // long-pressable images come before the empty state set, which matches every state and
        // serves as the default.
        imgSelect.addState(new int[] { android.R.attr.state_pressed }, imgSel);
        imgSelect.addState(new int[] { android.R.attr.state_focused }, imgSel);
        imgSelect.addState(new int[] { android.R.attr.state_long_pressable }, imgSel);
        imgSelect.addState(new int[]{}, imgDefault);
        imgButton.setImageDrawable(imgSelect);
    }

    /**
     * Resets every navigation static on allproc, then uses the tapped view's tag as the section
     * code. The code is looked up in app_csf and the matching activity is started. For example, a
     * tvariable of "feedback" gives the class name package name plus ".feedback".
     */
    public void optClick(View v) {
        allproc.pData=null;
        allproc.pCategory="";
        allproc.pSubCatg="";
        allproc.pNType="";
        allproc.pPIndex=0;
        allproc.pCIndex=0;
        allproc.pSIndex=0;

        String strClassName="";
        // Marks the button as selected; the chosen code is read from its tag.
        v.setSelected(true);
        String strType=v.getTag().toString();
        /* Check Internet Connection */
        if (new allproc().checkInternet(getApplicationContext())) {
            /* Check Sql Connection*/
            if (!new allproc().checkDb()) {
                showMessage(getResources().getString(R.string.connectError));
            } else {
                try {
                    String myQry="select tvariable from app_csf where type='N' and name=?";
                    PreparedStatement statement = allproc.cDb.prepareStatement(myQry,
                            ResultSet.TYPE_FORWARD_ONLY,
                            ResultSet.CONCUR_READ_ONLY);
                    statement.setString(1, strType);
                    ResultSet rstemp = statement.executeQuery();
                    // With no matching row, strClassName stays empty, the activity start throws
                    // and the catch shows the internal error.
                    if (rstemp.next()){
                        strClassName=getApplicationContext().getPackageName()+"."+ rstemp.getString("tvariable");
                    }
                    // The result set and statement are closed before the activity starts, so the
                    // shared connection carries no open cursor.
                    rstemp.close();statement.close();

                    Intent scrn = new Intent();

                    scrn.setClassName(getApplicationContext(),strClassName);

                    allproc.pCIndex=0;
                    // pNType carries the chosen section code to the started screen; pCIndex is
                    // reset again for it.
                    allproc.pNType=strType;

                    // Only code "C" gets the extra TYPE 10.
                    if (allproc.pNType.equals("C")) {
                        scrn.putExtra("TYPE", 10);
                    }
                    startActivity(scrn);
                } catch (Throwable t) {
                    showMessage(getResources().getString(R.string.internalError));
                }
            }
        } else {
            showMessage(getResources().getString(R.string.internetError));
        }
    }

    public void LoadList(){
        /* Check Internet Connection */
        if (new allproc().checkInternet(this)) {
            if (snackbar != null) {
                snackbar.dismiss();
            }
            /* Check Sql Connection*/
            if (!new allproc().checkDb()) {
                showMessage(getResources().getString(R.string.connectError));
            } else {
                // Only status 1 loads the menu. Any other byte goes unchanged into the TYPE extra
                // and home finishes, so Back from the message screen does not return here.
                byte userStatus = new allproc().chkUser();
                if (userStatus == 1) {
                    // Clears the navigation statics so every section opened from here starts from
                    // its first level.
                    allproc.pData=null;
                    allproc.pCategory="";
                    allproc.pSubCatg="";
                    allproc.pNType="";
                    allproc.pPIndex=0;
                    allproc.pCIndex=0;
                    allproc.pSIndex=0;
                    new LoadData().execute();
                } else {
                    /* Any other status is shown on the message screen */
                    Intent intent = new Intent(this, message.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TYPE", userStatus);
                    startActivity(intent);
                    this.finish();
                }
            }
        }else{
            showMessage(getResources().getString(R.string.internetError));
        }
    }

    public void showMessage(String strErrorMsg) {
        // loadData calls this on LoadData's worker thread: the snackbar is then made on the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessage(strErrorMsg);
                }
            });
            return;
        }
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        // The bar stays until it is dismissed or replaced, so its Retry action stays available.
        snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), strErrorMsg, Snackbar.LENGTH_INDEFINITE);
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
     * Runs on LoadData's worker thread and fills adapter, or calls showMessage, which posts to the
     * main thread. The SimpleAdapter maps item1 to the caption view and item3 to the hidden view,
     * where the row's section code waits for the click handler.
     */
    public void loadData() {
        lst = (ListView) findViewById(R.id.list);
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        /* Check Internet Connection */
        if (new allproc().checkInternet(getBaseContext())) {
            /* Check Sql Connection*/
            if (!new allproc().checkDb()) {
                showMessage(getResources().getString(R.string.connectError));
            } else {
                try {
                    String nQuery;
                    // Builds one row per section code. There is one for each notifytype in
                    // app_prdlist. An "O" row appears only when this device has orders, because
                    // the HAVING clause drops a zero count. A "C" row comes from each row of
                    // system. An "E" row appears only when this device has dispatches. Each code
                    // is joined to app_csf for its caption (item1) and its sort sequence. The cnt
                    // column is never read.
                    nQuery = "select notifytype as item3," +
                            "b.taxtype as item1," +
                            "b.sequence " +
                            "from (select notifytype,sum(1) as cnt froM app_prdlist " +
                            "group by notifytype " +
                            "union all " +
                            " select 'O' as notifytype,count(a.billno) as cnt " +
                            "from app_order a " +
                            "left join app_sal_part b on (a.par_code=b.par_code) " +
                            "where b.imeino=? " +
                            "having count(a.billno)<>0  " +
                            "union all " +
                            " select 'C' as notiftype,1 as cnt " +
                            "from system  " +
                            "union all " +
                            " select 'E' as notifytype,count(a.billno) as cnt " +
                            "from app_dispatch a " +
                            "left join app_sal_part b on (a.par_code=b.par_code) where b.imeino=? " +
                            "having count(a.billno)<>0 " +
                            " ) a left join app_csf b on (a.notifytype=b.name and b.type='N') " +
                            "order by b.sequence";

                    PreparedStatement statement = allproc.cDb.prepareStatement(nQuery);
                    // Both placeholders take the same device value: the first for the orders count
                    // and the second for the dispatch count.
                    statement.setString(1, allproc.pImeino);
                    statement.setString(2, allproc.pImeino);

                    ResultSet resultSet = statement.executeQuery();
                    // With no rows the adapter is not built here, and onPostExecute shows "No Data
                    // Present".
                    if (resultSet.next()) {
                        do {
                            String txtvalue = resultSet.getString("item1");
                            // Keys item1 and item3 match the from-array of the SimpleAdapter
                            // below.
                            Map<String, String> datanum = new HashMap<String, String>(2);
                            datanum.put("item1", txtvalue);
                            datanum.put("item3", resultSet.getString("item3"));
                            data.add(datanum);
                        } while (resultSet.next());


                        adapter = new SimpleAdapter(getBaseContext(), data,
                                R.layout.list_master_item, new String[] { "item1", "item3" },
                                new int[] { R.id.item1, R.id.hidden }){

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                // Let the parent create the View
                                View view =  super.getView(position, convertView, parent);
                                TextView tv = (TextView)view.findViewById(R.id.item1);
                                // At low, medium and high density the label is bold with no shadow.
                                // Elsewhere it gets a shadow with radius 2, dx 2 and dy 0.
                                if (densityDpi==DisplayMetrics.DENSITY_LOW || densityDpi==DisplayMetrics.DENSITY_MEDIUM || densityDpi==DisplayMetrics.DENSITY_HIGH){
                                    tv.setTypeface(null, Typeface.BOLD);
                                    tv.setShadowLayer(0, 0, 0, Color.BLACK);
                                }  else{
                                    tv.setShadowLayer(2, 2, 0, Color.BLACK);
                                    tv.setTypeface(null, Typeface.NORMAL);
                                }

                                TextView hiddenTxt=(TextView) view.findViewById(R.id.hidden);
                                ImageView img=(ImageView) view.findViewById(R.id.imgView);
                                img.setVisibility(View.VISIBLE);
                                try {
                                    // The section code, lowercased, is looked up as a drawable
                                    // name in the app package, so code "O" looks for a drawable
                                    // named o.
                                    img.setImageResource(getResources().getIdentifier(hiddenTxt.getText().toString().toLowerCase(), "drawable", getApplicationContext().getPackageName()));
                                }catch (Throwable te) {
                                    // getView runs on the main thread, so this call builds the bar
                                    // directly.
                                    showMessage(getResources().getString(R.string.internalError));
                                }
                                return view;
                            }
                        };
                        resultSet.close();
                    }
                    statement.close();
                } catch (Throwable t) {
                    showMessage(getResources().getString(R.string.internalError));
                }
            }
        } else {
            showMessage(getResources().getString(R.string.internetError));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home menu item goes through the same exit confirmation as the Back button.
        if (id == R.id.home) {
            onBackPressed();
        }

        if (id == R.id.contact) {
            Intent contactIntent = new Intent(this, message.class);
            // CLEAR_TOP brings an existing message screen forward and closes the activities above
            // it.
            contactIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contactIntent.putExtra("TYPE",0);
            contactIntent.putExtra("NTYPE","C");
            startActivity(contactIntent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back does not close home directly: it asks first, and only "Yes" finishes the activity.
     * Because setCancelable is false, the dialog closes only through its buttons.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to exit?")
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                home.this.finish();
                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public class LoadData extends AsyncTask<Void, Void, String> {

        /**
         * Looked up when the task is constructed on the main thread, before onPreExecute shows it.
         */
        LinearLayout linlaHeaderProgress = (LinearLayout)findViewById(R.id.linlaHeaderProgress);

        @Override
        protected void onPreExecute() {
            linlaHeaderProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            loadData();
            // The returned string is not used; onPostExecute checks adapter instead.
            return "hello";
        }

        @Override
        protected void onPostExecute(String strmsg) {
            try {
                if (adapter != null) {
                    lst.setAdapter(adapter);

                    lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            view.setSelected(true);
                            String strClassName="";
                            // The hidden view holds the row's section code from item3.
                            TextView hiddenText=(TextView) view.findViewById(R.id.hidden);

                            String strSql="select a.* from app_notify a left join app_csf b on (a.notifytype=b.name and b.type='N') " +
                                    "where imeino=? and notifytype=? ORDER BY b.sequence";

                            if (new allproc().checkInternet(getApplicationContext())) {
                                if (!new allproc().checkDb()) {
                                    showMessage(getResources().getString(R.string.connectError));
                                } else {
                                    try{
                                        // For every code except "C", the first tap records an
                                        // app_notify row for this device and code. Later taps find
                                        // that row and insert nothing, so each pair is stored at
                                        // most once.
                                        if (!hiddenText.getText().equals("C")) {
                                            PreparedStatement notifyStatement = allproc.cDb.prepareStatement(strSql,
                                                    ResultSet.TYPE_FORWARD_ONLY,
                                                    ResultSet.CONCUR_READ_ONLY);
                                            notifyStatement.setString(1, allproc.pImeino);
                                            notifyStatement.setString(2, hiddenText.getText().toString());
                                            ResultSet rs = notifyStatement.executeQuery();
                                            if (!rs.next()) {
                                                String strIme = "insert into app_notify(imeino,notifytype,timestamp) values(?,?,getdate())";
                                                PreparedStatement insertStatement = allproc.cDb.prepareStatement(strIme);
                                                insertStatement.setString(1, allproc.pImeino);
                                                insertStatement.setString(2, hiddenText.getText().toString());
                                                insertStatement.executeUpdate();
                                                insertStatement.close();
                                            }
                                            rs.close();
                                            notifyStatement.close();
                                        }

                                        // Same class lookup as optClick: package name plus "."
                                        // plus tvariable.
                                        PreparedStatement statement = allproc.cDb.prepareStatement(
                                                "select tvariable from app_csf where type='N' and name=?",
                                                ResultSet.TYPE_FORWARD_ONLY,
                                                ResultSet.CONCUR_READ_ONLY);
                                        statement.setString(1, hiddenText.getText().toString());
                                        ResultSet rstemp = statement.executeQuery();
                                        if (rstemp.next()){
                                            strClassName=getApplicationContext().getPackageName()+"."+ rstemp.getString("tvariable");
                                        }
                                        rstemp.close();statement.close();

                                        Intent scrn = new Intent();
                                        scrn.setClassName(getApplicationContext(),strClassName);

                                        allproc.pCIndex=0;
                                        // Stores the tapped code in pNType for the started screen,
                                        // after pCIndex has been reset.
                                        allproc.pNType=((TextView) view.findViewById(R.id.hidden)).getText().toString();

                                        if (allproc.pNType.equals("C")) {
                                            scrn.putExtra("TYPE", 10);
                                        }

                                        startActivity(scrn);

                                    }catch (Throwable te) {
                                        showMessage(getResources().getString(R.string.internalError));
                                    }


                                }
                            } else {
                                showMessage(getResources().getString(R.string.internetError));
                            }
                        }
                    });
                } else {
                    // Shown when loadData found no rows or did not get far enough to build an
                    // adapter.
                    TextView txtMsg = (TextView) findViewById(R.id.txtMsg);
                    txtMsg.setVisibility(View.VISIBLE);
                    txtMsg.setText("No Data Present");
                }
            } catch (Throwable te) {
                showMessage(getResources().getString(R.string.internalError));
            }
            // The progress bar is hidden on every path, including after an error.
            linlaHeaderProgress.setVisibility(View.GONE);
        }
    }
}
