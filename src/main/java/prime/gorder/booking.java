/*
 * Shows the booked items of type B for the company and device values held as statics on allproc,
 * in a list inside a fragment. onCreateView reads the option argument and calls LoadList. LoadList
 * checks the network, the database and the user status before it starts LoadData. LoadData shows a
 * progress bar and runs loadData on a worker thread to fill data and the adapter. Back on the main
 * thread it attaches the adapter, shows any header text and passes tapped rows to the hosting
 * TabReports activity. Problems appear as an indefinite snackbar whose Retry action runs LoadList
 * again.
 */
package prime.gorder;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class booking extends Fragment{

    /**
     * Holds the last snackbar made by showMessage, so LoadList can dismiss it once the network
     * check passes and showMessage can replace a visible one.
     */
    public Snackbar snackbar;
    View view;
    Context mContext;
    ListView lst;
    /**
     * Rows behind the adapter, in list order, so the item click handler reads the tapped row with
     * data.get(position).
     */
    ArrayList<ReportItem> data;
    ReportListView adapter;
    /**
     * The "option" argument; the value "prddesc" limits the query to today's bookings, and any
     * other value lists all of them.
     */
    String rOption;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rOption = getArguments().getString("option");
        view = inflater.inflate(R.layout.booking, container, false);
        lst = (ListView) view.findViewById(R.id.listbooking);
        mContext = getActivity().getApplicationContext();
        // Loading starts whenever the view is created, so a recreated view reloads the list.
        LoadList();
        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    public void LoadList(){
    /* Check Internet Connection */
        if (new allproc().checkInternet(mContext)) {
            if (snackbar != null) {
                snackbar.dismiss();
            }
        /* Check Sql Connection*/
            if (!new allproc().checkDb()) {
                showMessage(getResources().getString(R.string.connectError));
            } else {
                // Only status 1 loads the list; the byte is passed on unchanged as the TYPE extra,
                // so a status of 2 opens the message screen with TYPE 2.
                byte userStatus = new allproc().chkUser();
                if (userStatus == 1) {
                    new LoadData().execute();
                } else {
                    /* Any other status is shown on the message screen */
                    Intent intent = new Intent(mContext, message.class);
                    // With CLEAR_TOP, a message screen already in the task is brought forward and
                    // the activities above it are closed.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TYPE", userStatus);
                    startActivity(intent);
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
            view.post(new Runnable() {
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
        // LENGTH_INDEFINITE keeps the bar until it is dismissed or replaced, so the Retry action
        // stays available.
        snackbar = Snackbar.make(view.findViewById(R.id.coordinatorLayout), strErrorMsg, Snackbar.LENGTH_INDEFINITE);
        new allproc().setSnackbar(snackbar);
        snackbar.setAction("Retry", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoadList();
            }
        });

        snackbar.show();
    }

    public class LoadData extends AsyncTask<Void, Void, String> {

        /**
         * The field is looked up when the task is constructed, so a LoadData must only be created
         * after onCreateView has assigned view.
         */
        LinearLayout linlaHeaderProgress = (LinearLayout)view.findViewById(R.id.linlaHeaderProgress);

        @Override
        protected void onPreExecute() {
            linlaHeaderProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {

            return loadData();
        }

        @Override
        protected void onPostExecute(String strmsg) {
            try {
                lst.setAdapter(adapter);
                // loadData returns a non-empty string only as "No Data Present", which is shown as
                // a header above the list.
                if (strmsg.length() != 0) {
                    TextView txtHead = (TextView) view.findViewById(R.id.txtHead);
                    txtHead.setText(strmsg);
                    txtHead.setVisibility(View.VISIBLE);
                }
                lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes data directly, since the adapter was built from the
                        // same list in the same order.
                        view.setSelected(true);
                        ((TabReports)getActivity()).NewOrder("B", data.get(position));
                    }
                });
            } catch (Throwable te) {
                showMessage(getResources().getString(R.string.internalError));
            }
            // The progress bar is hidden whether or not attaching the list succeeded.
            linlaHeaderProgress.setVisibility(View.GONE);
        }

    }

    /**
     * This runs on the background thread. It returns "" on success or when a check or the query
     * fails, and "No Data Present" when the query has no rows; a failed query shows the internal
     * error. The data list is rebuilt on every call.
     */
    public String loadData() {

        String str="";
        data = new ArrayList<ReportItem>();
        if (new allproc().checkInternet(mContext)) {
      /* Check Sql Connection*/
            if (new allproc().checkDb()) {

                try {
                    ResultSet resultSet;
                    String nquery;
                    // The qty column joins the non-zero parts: quantity 5 and rate 12.5 give "Qty
                    // : 5.00 @ 12.50", and a zero rate gives just "Qty   : 5.00". Rows with an
                    // empty prd_code get ftp "orders" and an image name of "O" plus the bill
                    // number, so bill 42 gives "O42"; other rows get an empty ftp and prd_code
                    // plus "_T".
                    nquery="SELECT billno,prd_code,prd_name as prd_name," +
                            "convert(varchar,billdate,106) as billdate," +
                            "isnull(paR_name,'') as par_name,"+
                            " case when isnull(quantity,0)=0 then '' else 'Qty   : ' + ltrim(str(quantity,12,2)) end +  case when isnull(rate,0)=0 then '' else ' @ ' + ltrim(str(rate,12,2)) end as qty," +
                            "quantity,rate,"+
                            " case when len(prd_code)=0 then 'orders' else '' end as ftp," +
                            " case when len(prd_code)=0 then 'O'+ltrim(str(billno)) else prd_code +'_T' end as imagename" +
                            " FROM app_booking " +
                            " where btype='B' and imeino=? and compcode=? ";

                    if (rOption.equals("prddesc")){
                        // Style 110 formats a date as mm-dd-yyyy with no time, so billdate and
                        // getdate() are compared as whole days.
                        nquery=nquery+" and convert(smalldatetime,convert(varchar(10),billdate,110))=convert(smalldatetime,convert(varchar(10),getdate(),110))";
                    }
                    nquery=nquery+" order by billdate desc,billno desc";


                    PreparedStatement statement = allproc.cDb.prepareStatement(nquery);
                    statement.setString(1, allproc.pImeino);
                    statement.setString(2, allproc.pCompcode);
                    resultSet = statement.executeQuery();
                    // The first next() tells an empty result apart, and the do-while then reads
                    // rows starting from that first one.
                    if (!resultSet.next()) {
                        str = "No Data Present";
                    } else {
                        int i = 0;
                        do {
                            // The list text has four lines: product name, quantity text, bill date
                            // and party name.
                            String txtvalue =resultSet.getString("prd_name")+"\n"+resultSet.getString("qty")+"\n"+resultSet.getString("billdate")+"\n"+resultSet.getString("par_name") ;
                            ReportItem reptemp = new ReportItem();
                            reptemp.setItem1(txtvalue);
                            reptemp.setBillno(resultSet.getString("billno"));
                            reptemp.setBilldate(resultSet.getString("billdate"));
                            reptemp.setPar_name(resultSet.getString("par_name"));
                            reptemp.setPrd_code(resultSet.getString("prd_code"));
                            reptemp.setPrd_name(resultSet.getString("prd_name"));
                            reptemp.setImage_name(resultSet.getString("imagename"));
                            reptemp.setFtp_folder(resultSet.getString("ftp"));
                            reptemp.setQuantity(resultSet.getString("quantity"));
                            reptemp.setRate(resultSet.getString("rate"));
                            data.add(i, reptemp);
                            i=i+1;
                        }while (resultSet.next());

                        // The adapter is only rebuilt when rows came back.
                        adapter = new ReportListView(getActivity(),data);

                        resultSet.close();
                     }
                    statement.close();

                } catch (Throwable t) {
                    showMessage(mContext.getResources().getString(R.string.internalError));
                }

            }
        }
		return str;
    }

}
