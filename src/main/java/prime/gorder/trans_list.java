/*
 * Shows this device's orders or dispatches as a list, picking the table by allproc.pNType ("O" for
 * orders, anything else for dispatches). onCreate sets the title and calls LoadList, which checks
 * the network, the database and the user status before starting LoadData. LoadData shows a
 * progress bar and runs loadData on a worker thread to query rows matched on allproc.pImeino into
 * the adapter field. It then binds that adapter and the party name on the main thread. Failures
 * appear through showMessage as an indefinite Snackbar whose Retry action calls LoadList again,
 * and tapping a row opens trans with that row's full key.
 */
package prime.gorder;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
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

public class trans_list extends AppCompatActivity {
    /**
     * Built by loadData and attached to lst in onPostExecute; it is assigned only when a query
     * returns at least one row, so an empty result leaves the previous value, which is null on the
     * first load.
     */
    SimpleAdapter adapter;
    ListView lst;
    /**
     * Shared state: showMessage replaces it, and LoadList dismisses it once a retry finds the
     * network available.
     */
    public Snackbar snackbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trans_list);
        if (allproc.pNType.equals("O"))
            setTitle("Order Summary");
        else
            setTitle("Dispatch Summary");
        LoadList();

        FloatingActionButton fabhome = (FloatingActionButton) findViewById(R.id.homebutton);

        fabhome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the shared allproc.pData before leaving; when home is already in the
                // task, CLEAR_TOP also closes the screens above it, this one included.
                allproc.pData=null;
                Intent intent = new Intent(getApplicationContext(), home.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

    }

    public void LoadList(){
        // Checks run in the order network, database, user; each failed check shows a Snackbar
        // whose Retry comes back here.
        if (new allproc().checkInternet(this)) {
            if (snackbar != null){
                snackbar.dismiss();
            }
            if (new allproc().checkDb()){
                // Only status 1 loads the list; any other value is forwarded unchanged as the TYPE
                // extra to message, and this screen finishes so that Back does not return to it.
                byte userStatus = new allproc().chkUser();
                if (userStatus==1) {
                    new LoadData().execute();
                } else {
                    Intent intent = new Intent(this, message.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TYPE", userStatus);
                    startActivity(intent);
                    finish();
                }
            } else {
                showMessage(getResources().getString(R.string.connectError));
            }
        } else {
            showMessage(getResources().getString(R.string.internetError));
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
        // Only a previous snackbar that is still showing is dismissed before the field is
        // overwritten.
        if (snackbar != null) {
            if (snackbar.isShown()) {
                snackbar.dismiss();
            }
        }
        // LENGTH_INDEFINITE keeps the message up until Retry or a later dismiss.
        snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout),msg,Snackbar.LENGTH_INDEFINITE);
        new allproc().setSnackbar(snackbar);

        snackbar.setAction("Retry", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadList();
            }
        });
        snackbar.show();

    }

    public String loadData() {
        // Returned to onPostExecute for txtpar_name: the party name from the first row only, "No
        // Data Present" when the query yields no rows, or empty when a check fails before the
        // query runs.
        String par_name="";
        lst=(ListView) findViewById(R.id.list);
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        ResultSet rs;
        if (new allproc().checkInternet(getBaseContext())) {
            if (new allproc().checkDb()){
                try
                {
                    String sql;
                    // The two queries differ only in the table, app_order or app_dispatch, and
                    // group rows per bill. item1 is the trimmed bill number plus suffix (billno 42
                    // with suffix A gives 42A), item2 is the bill date in style 103
                    // (day/month/year), and item3 is the slash-joined
                    // compcode/type/ay/billno/suffix key.
                    if (allproc.pNType.equals("O"))
                        sql = "select a.compcode,ltrim(str(billno)) + suffix as item1,a.compcode +'/'+type+'/'+ay+'/'+ltrim(str(billno)) + '/'+suffix as item3,convert(varchar(10),billdate,103) as item2,b.par_name as par_name, sum(quantity) as qty from app_order a left join app_sal_part b on (a.par_code=b.par_code)  where b.imeino=?  group by a.compcode,ltrim(str(billno))+suffix,a.compcode +'/'+type+'/'+ay+'/'+ltrim(str(billno)) + '/'+suffix,convert(varchar(10),billdate,103),b.par_name,billno,suffix,billdate   order by billdate,billno,suffix";
                    else
                        sql = "select a.compcode,ltrim(str(billno)) + suffix as item1,a.compcode +'/'+type+'/'+ay+'/'+ltrim(str(billno)) + '/'+suffix as item3,convert(varchar(10),billdate,103) as item2,b.par_name as par_name, sum(quantity) as qty from app_dispatch a left join app_sal_part b on (a.par_code=b.par_code)  where b.imeino=?  group by a.compcode,ltrim(str(billno))+suffix,a.compcode +'/'+type+'/'+ay+'/'+ltrim(str(billno)) + '/'+suffix,convert(varchar(10),billdate,103),b.par_name,billno,suffix,billdate  order by billdate,billno,suffix";
                    PreparedStatement stmt = allproc.cDb.prepareStatement(sql);
                    stmt.setString(1, allproc.pImeino);
                    rs = stmt.executeQuery();
                    // rs.next already moves onto the first row here, which is why the do-while
                    // reads that row before it advances.
                    if (!rs.next())
                        par_name="No Data Present";
                    else
                    {
                        par_name = rs.getString("par_name");
                        do{
                            Map<String, String> datum = new HashMap<String, String>(2);
                            datum.put("item1", rs.getString("item1"));
                            datum.put("item2", rs.getString("item2"));
                            datum.put("item3", rs.getString("item3"));
                            data.add(datum);

                        }while (rs.next());
                        // The keys item1 to item3 map in order onto the three TextViews of
                        // list_details, and getView then reshapes each bound row.
                        adapter = new SimpleAdapter(this.getBaseContext(), data,R.layout.list_details,
                                new String[] {"item1","item2","item3"}, new int[] {R.id.item1,R.id.item2, R.id.item3}) {
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View v= super.getView(position, convertView, parent);
                                TextView item1 = (TextView) v.findViewById(R.id.item1);
                                TextView item2 = (TextView) v.findViewById(R.id.item2);
                                TextView item3 = (TextView) v.findViewById(R.id.item3);
                                // The hidden item3 key, the full compcode/type/ay/billno/suffix, is kept as
                                // the tag of item1 for the click handler
                                item1.setTag(item3.getText());
                                // item3 is cleared, and both item1 and item3 are hidden, so only
                                // item2, the date, stays visible; item1 still gets its prefixed
                                // text while GONE.
                                item3.setText("");
                                item1.setVisibility(View.GONE);
                                item3.setVisibility(View.GONE);
                                // Prefixes follow the same pNType test as the title and the query,
                                // e.g. bill 42A shows as "Order No.42A".
                                if (allproc.pNType.equals("O")){
                                    item1.setText("Order No." + item1.getText());
                                    item2.setText("Order Date." + item2.getText());
                                }else{
                                    item1.setText("Dispatch No." + item1.getText());
                                    item2.setText("Dispatch Date." + item2.getText());
                                }
                                return v;
                            }
                        };
                        rs.close();
                    }
                    // Closing the statement also closes the result set of the no-rows path.
                    stmt.close();
                }
                catch(Throwable t){
                    // Any error while preparing, executing or reading the query ends here, leaving
                    // adapter as it was and par_name at whatever it held when the error occurred.
                    showMessage(getResources().getString(R.string.internalError));
                }
            } else {
                showMessage(getResources().getString(R.string.connectError));
            }
        } else {
            showMessage(getResources().getString(R.string.internetError));
        }
        return par_name;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_trans_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.home) {
            // The two menu ids are tested independently, and every path still passes the item on
            // to super.
            this.onBackPressed();
        }
        if (id == R.id.contact) {
            Intent intent = new Intent(this, message.class);
            // Unlike the status redirect in LoadList, this keeps the current screen open and sends
            // the fixed pair TYPE 0 and NTYPE "C".
            intent.putExtra("TYPE", 0);
            intent.putExtra("NTYPE","C");
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    public class LoadData extends AsyncTask<Void, Void, String> {

        /**
         * Looked up when LoadList constructs the task on the main thread, so the progress view is
         * resolved before doInBackground starts.
         */
        LinearLayout linlaHeaderProgress = (LinearLayout) findViewById(R.id.linlaHeaderProgress);

        @Override
        protected void onPreExecute() {
            linlaHeaderProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {


            // loadData runs on the worker thread; on failure its showMessage hands the Snackbar
            // to the main thread.
            return loadData();
        }

        @Override
        protected void onPostExecute(String result) {
            try{
                // If no row was ever loaded, adapter is null and the list shows nothing, while
                // txtpar_name still receives the result.
                lst.setAdapter(adapter);
                TextView txtpar_name = (TextView)findViewById(R.id.txtpar_name);
                txtpar_name.setText(result);

                lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int position, long id) {
                        view.setSelected(true);
                        Intent intent = new Intent(getApplicationContext(), trans.class);
                        // Started from the application context, which has no activity task of its
                        // own, hence NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Reads the item3 key that getView stored as the tag of item1, for example
                        // compcode/type/ay/42/A.
                        intent.putExtra("extra1", view.findViewById(R.id.item1).getTag().toString());
                        startActivity(intent);
                    }
                });
            } catch (Throwable e) {
                showMessage(getResources().getString(R.string.internalError));
            }
            // Reached after the catch as well, so the progress bar is hidden whether or not
            // binding succeeded.
            linlaHeaderProgress.setVisibility(View.GONE);
        }
    }
}
