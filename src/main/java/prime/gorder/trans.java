/*
 * Shows one order or dispatch document, picked by the bill key in the "extra1" intent extra and by
 * allproc.pNType ("O" for order, any other value for dispatch). LoadList checks network, database
 * and user through allproc and starts LoadData. LoadData's worker thread calls loadData, which
 * queries allproc.cDb, fills the adapter field with one row per product and returns the header
 * strings. onPostExecute then binds the adapter on the main thread and writes the headers into the
 * title and text views. The slot layout of the header array is the contract between loadData and
 * onPostExecute. Failures show an indefinite snackbar whose Retry action runs LoadList again.
 */
package prime.gorder;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class trans extends AppCompatActivity {

    /**
     * Key of the document, read once in onCreate. The query compares it with compcode, type, ay,
     * billno and suffix joined by slashes.
     */
    String tBillno;
    ListView lst;
    /**
     * Replaced by loadData only when rows are found; onPostExecute sets it on the list even when
     * it is still null.
     */
    SimpleAdapter adapter;
    public Snackbar snackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trans);

        // getExtras must return non-null here, so the starting intent has to carry extras.
        tBillno = getIntent().getExtras().getString("extra1");

        // This title shows only while loading; onPostExecute replaces it with the party name from
        // the first row.
        if (allproc.pNType.equals("O")) setTitle("Order Details");
        else                            setTitle("Dispatch Details");

        LoadList();

        FloatingActionButton homebutton= (FloatingActionButton) findViewById(R.id.homebutton);
        homebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // allproc.pData is cleared before returning to the home activity, with the
                // activities above home cleared.
                allproc.pData = null;
                Intent pIntent = new Intent(getApplicationContext(), home.class);
                pIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(pIntent);
            }
        });

    }

    /**
     * Checks network, database, then user, in that order. Only a user code of 1 loads the data;
     * any other code opens the message activity with that code as TYPE and finishes this screen.
     * The snackbar's Retry action calls this method again.
     */
    public void LoadList() {
        if (new allproc().checkInternet(this) == true) {

            if (snackbar != null) snackbar.dismiss();

            if (new allproc().checkDb() == false)
                showMessage(getResources().getString(R.string.connectError));
            else {
                byte lOk = new allproc().chkUser();
                // The task is executed straight from the calling thread.
                if (lOk == 1)
                    new LoadData().execute();
                else {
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
        // A visible snackbar is replaced. The indefinite length keeps the Retry action on screen
        // until the next message or a dismissal.
        if (snackbar != null && snackbar.isShown()) snackbar.dismiss();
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
     * Returns seven header strings, index 0 to 6: party name, date line, an always empty line,
     * transport, two detail lines, and remarks. If no rows match, it returns a seven-slot array
     * where only 0 and 1 are not empty. If the checks or the query fail before the array is replaced, it
     * returns a one-slot array with a null entry.
     */
    public String [] loadData(){
        // The one-slot array with its null entry is what onPostExecute takes as a failed load. It
        // is replaced only once the query has run.
        String [] data1 = new String[1];
        // lst is fetched here and used later by onPostExecute.
        lst = (ListView) findViewById(R.id.list);

        List< Map<String,String> > data = new ArrayList< Map<String,String> >();
        if (new allproc().checkInternet(getBaseContext()) == true) {
            if (new allproc().checkDb() == true) {
                try {
                    //'O' for order, else dispatch
                    String lOrdGen = "";
                    // The two queries differ only in the source table and in header5 and header6.
                    // For orders, header5 labels of2 as the parcel count and header6 is of3
                    // without a label. For dispatches, header5 labels of2 as the LR number and
                    // header6 labels of3 as the parcel count. isnull or case turns a null value
                    // into an empty string.
                    if (allproc.pNType.equals("O")) {
                        // quantity and box come back as text, right-aligned by space padding to 12
                        // and 5 characters; str first rounds each to a whole number.
                        lOrdGen = "select ser_no,a.compcode,ltrim(str(billno)) + suffix as header1," +
                                "convert(varchar(10),billdate,103) as header2,b.par_name as header3, " +
                                "isnull('Transport : '+ of1,'') as header4," +
                                "case when isnull(of2,'')<>'' then 'No of Parcels : ' + of2 else '' end as header5, " +
                                "isnull(of3,'') as header6," +
                                "case when isnull(remarks,'')='' then '' else isnull('Remarks : ' + remarks,'') end as header7," +
                                "prd_code,prd_name as prd_name," +
                                "right(space(12)+ltrim(str(quantity)),12) as quantity," +
                                "right(space(5)+ltrim(str(isnull(box,''))),5) as box, " +
                                "isnull(prd_unit,'') as prd_unit from app_order a " +
                                "left join app_sal_part b on (a.par_code=b.par_code) " +
                                " where b.imeino=? and a.compcode+'/'+a.type+'/'+a.ay+'/'+ltrim(str(a.billno)) + '/'+ a.suffix=? " +
                                " order by ser_no";
                    } else {
                        lOrdGen = "select ser_no,a.compcode,ltrim(str(billno)) + suffix as header1," +
                                "convert(varchar(10),billdate,103) as header2,b.par_name as header3, " +
                                "isnull('Transport : '+ of1,'') as header4," +
                                "isnull('LR No. : ' + of2,'') as header5," +
                                "case when isnull(of3,'')<>'' then 'No of Parcels : ' + of3 else '' end as header6, " +
                                "case when isnull(remarks,'')='' then '' else isnull('Remarks : ' + remarks,'') end as header7," +
                                "prd_code,prd_name as prd_name," +
                                "right(space(12)+ltrim(str(quantity)),12) as quantity," +
                                "right(space(5)+ltrim(str(isnull(box,''))),5) as box, " +
                                "isnull(prd_unit,'') as prd_unit from app_dispatch a " +
                                "left join app_sal_part b on (a.par_code=b.par_code) " +
                                " where b.imeino=? and a.compcode+'/'+a.type+'/'+a.ay+'/'+ltrim(str(a.billno)) + '/'+ a.suffix=? " +
                                " order by ser_no";
                    }
                    PreparedStatement stmt = allproc.cDb.prepareStatement(lOrdGen);
                    stmt.setString(1, allproc.pImeino);
                    // tBillno must equal compcode + "/" + type + "/" + ay + "/" + billno + "/" +
                    // suffix, with billno unpadded: for billno 15 the fourth part is "15".
                    stmt.setString(2, tBillno);
                    ResultSet rsDetail = stmt.executeQuery();

                    // After this point, a failure still returns seven slots, and any slot not yet
                    // filled is left null.
                    data1 = new String[7];

                    if (rsDetail.next() == false) {
                        // Slots 2 to 6 are empty, so onPostExecute shows only "No Data Present".
                        data1[0] = "";
                        data1[1] ="No Data Present";
                        data1[2] = data1[3] = data1[4] = data1[5] = data1[6] = "";
                    } else {

                        // Header fields are taken from the first row only.
                        data1[0] = rsDetail.getString("header3");
                        // The label runs straight into the date with no space, followed by the
                        // dd/mm/yyyy text that convert style 103 produces.
                        if (allproc.pNType.equals("O"))
                            data1[1] = "Order Date." + rsDetail.getString("header2");
                        else
                            data1[1] = "Dispatch Date." + rsDetail.getString("header2");

                        data1[2] = "";

                        data1[3]=rsDetail.getString("header4");
                        data1[4]=rsDetail.getString("header5");
                        data1[5]=rsDetail.getString("header6");
                        data1[6]=rsDetail.getString("header7");

                        do {
                            Map<String, String> map = new HashMap<String, String>(2);
                            map.put("item1", rsDetail.getString("prd_name"));
                            // parseDouble ignores the leading padding, and DecimalFormat("#")
                            // prints no fraction digits, so "          25" with unit "PCS" becomes
                            // "25 PCS". Text that does not parse throws and ends in the
                            // internal-error snackbar.
                            map.put("item2", new DecimalFormat("#").format(Double.parseDouble(rsDetail.getString("quantity")))
                                    + " " + rsDetail.getString("prd_unit"));
                            // An empty box text leaves the third column blank; otherwise the box
                            // count is formatted like the quantity.
                            if (rsDetail.getString("box").equals(""))
                                map.put("item3", "");
                            else
                                map.put("item3", new DecimalFormat("#").format(Double.parseDouble(rsDetail.getString("box"))));
                            data.add(map);
                        } while (rsDetail.next());

                        if (data1[6].length() != 0) {
                            //add an empty row after the items when there are remarks
                            Map<String, String> map = new HashMap<String, String>(2);
                            // getView looks for an empty first column to give this row the
                            // block_shadow background.
                            map.put("item1", "");
                            map.put("item2", "");
                            map.put("item3", "");
                            data.add(map);
                        }


                        // Columns item1 to item3 hold the product name, the quantity with unit,
                        // and the box count.
                        adapter = new SimpleAdapter(getBaseContext(), data, R.layout.list_trans_details,
                                //the String[] following is the list of columns that I want to display
                                new String[]{"item1", "item2", "item3"},
                                //the int[] following is the list of ids corresponding to the columns in the layout
                                new int[]{R.id.item1, R.id.item2, R.id.item3}) {

                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                TextView lItem = (TextView) view.findViewById(R.id.item1);
                                // The test is on the first column's text being empty, so any
                                // product row with an empty name is drawn the same way as the
                                // added blank row.
                                if (lItem.getText().equals("")) {
                                    //No selector for the last line that we created above
                                    view.setBackgroundResource(R.drawable.block_shadow);
                                } else {
                                    view.setBackgroundResource(R.drawable.trans_selector);
                                }
                                return view;
                            }
                        };

                        rsDetail.close();
                    }
                    // Closing the statement also closes the result set of the no-rows path.
                    stmt.close();

                } catch(Throwable e) {
                    // showMessage posts to the main thread because this runs on the worker thread;
                    // data1 is returned as it stands.
                    showMessage(getResources().getString(R.string.internalError));
                }
            } else {
                showMessage(getResources().getString(R.string.connectError));
            }
        } else {
            showMessage(getResources().getString(R.string.internetError));
        }

        return data1;
    }

    /**
     * Builds a centred, wrap-content TextView for a TableRow holding msg, with 16sp text and
     * 5-pixel padding on every side.
     */
    public TextView LoadDetail(String msg) {
        TextView tvT = new TextView(getApplicationContext());
        tvT.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT));
        tvT.setGravity(Gravity.CENTER);
        tvT.setTextSize(16);
        tvT.setPadding(5, 5, 5, 5);
        tvT.setText(msg);
        return tvT;
    }

    //---------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_trans, menu);
        return true;
    }

    /**
     * Both handled items fall through to the superclass handler, whose result is returned.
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

        if (id == R.id.contact) {
            // Opens message with TYPE 0 and NTYPE "C", without clearing the back stack.
            Intent pIntent = new Intent(this, message.class);
            pIntent.putExtra("TYPE", 0);
            pIntent.putExtra("NTYPE", "C");
            startActivity(pIntent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs loadData on a worker thread and hands its header array to onPostExecute on the main
     * thread; the progress view is shown in between.
     */
    public class LoadData extends AsyncTask<Void, Void, String[]> {

        /**
         * Looked up when the task is constructed, which needs setContentView to have run first.
         */
        LinearLayout linlaHeaderProgress = (LinearLayout) trans.this.findViewById(R.id.linlaHeaderProgress);

        @Override
        protected void onPreExecute() {
            linlaHeaderProgress.setVisibility(View.VISIBLE);
        }

        protected String[] doInBackground(final Void... unused) {
            return loadData();
        }

        protected void onPostExecute(final String[] background) {
            // A failed load returns one slot and has shown its own message.
            if (background.length == 1) {
                linlaHeaderProgress.setVisibility(View.GONE);
                return;
            }

            try {
                // On the no-rows path the adapter may still be null, which leaves the list empty.
                lst.setAdapter(adapter);

                // Slot 0, the party name, replaces the title set in onCreate. Slot 1 is the date
                // line or "No Data Present".
                setTitle(background[0]);
                ((TextView) findViewById(R.id.title1)).setText(background[1]);

                if (background[2].length() != 0) {
                    ((TextView) findViewById(R.id.title2)).setText(background[2]);
                    findViewById(R.id.title2).setVisibility(View.GONE);
                }

                // Slots 3 to 5 are joined with newlines and empty ones are skipped. "Transport :
                // X", "" and "No of Parcels : 3" give "Transport : X\nNo of Parcels : 3". When all
                // three are empty, title3 is hidden.
                String lFull = "";

                if (background[3].length() != 0) {
                    lFull=background[3];
                }

                if (background[4].length() != 0) {
                    if (lFull.length()!=0) lFull = lFull + "\n";
                    lFull = lFull + background[4];
                }

                if (background[5].length() != 0) {
                    if (lFull.length()!=0) lFull = lFull + "\n";
                    lFull = lFull + background[5];
                }

                // Remarks in slot 6 already carry their "Remarks : " label, and the remarks view
                // is hidden when the slot is empty.
                if (lFull.length() != 0)
                    ((TextView) findViewById(R.id.title3)).setText(lFull);
                else
                    findViewById(R.id.title3).setVisibility(View.GONE);

                //remarks
                if (background[6].length() != 0)
                    ((TextView) findViewById(R.id.remarks)).setText(background[6]);
                    else
                    findViewById(R.id.remarks).setVisibility(View.GONE);


            } catch(Throwable e) {
                // Errors here, such as a null slot from a partly filled array, end in the
                // internal-error snackbar; the progress view is still hidden below.
                showMessage(getResources().getString(R.string.internalError));
            }

            linlaHeaderProgress.setVisibility(View.GONE);
        }

    }

}
