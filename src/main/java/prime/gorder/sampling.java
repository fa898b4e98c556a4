/*
 * Lists sample bookings (btype 'S') for this device and the current company, limited to today's
 * bookings when the "option" argument is "prddesc". LoadList checks connectivity, the database and
 * allproc.chkUser; status 1 starts the LoadData task, and any other status opens message with that
 * status as "TYPE". loadData runs on the task's worker thread and fills the data and adapter
 * fields, which onPostExecute then binds to the list on the main thread. A tapped row is passed to
 * TabReports.NewOrder with "S", so the hosting activity must be a TabReports.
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

public class sampling extends Fragment {
    ReportListView adapter;
    ArrayList<ReportItem> data;
    public Snackbar snackbar;
    ListView lst;
    View view;
    Context mContext;
    /**
     * Read from the fragment arguments; the value "prddesc" limits the query to today's bookings.
     */
    String rOption;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing "option" leaves rOption null, and the check in loadData then fails into the
        // internal-error message.
        rOption = getArguments().getString("option");
        view = inflater.inflate(R.layout.sampling, container, false);
        lst=(ListView)view.findViewById(R.id.listSampling);
        // Application context used for the connectivity checks and for resources in loadData,
        // which runs off the main thread.
        mContext=getActivity().getApplicationContext();
        LoadList();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void LoadList(){
        if (new allproc().checkInternet(mContext)) {
            if (snackbar != null) {
                snackbar.dismiss();
            }
            if (!new allproc().checkDb())
                showMessage(getResources().getString(R.string.connectError));
            else {
                // Only status 1 loads the list; any other status is handed on unchanged to the
                // message screen.
                byte userStatus=new allproc().chkUser();
                if(userStatus==1) {
                    new LoadData().execute();
                }
                else{
                    Intent intent=new Intent(mContext,message.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TYPE", userStatus);
                    startActivity(intent);
                }
            }
        }
        else{
            showMessage(getResources().getString(R.string.internetError));
        }
    }
    public void showMessage(String msg) {
        // loadData calls this on LoadData's worker thread: the snackbar is then made on the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Posting to the fragment's view runs the same call on the main thread; the return
            // stops the snackbar from being built on the worker thread.
            view.post(new Runnable() {
                @Override
                public void run() {
                    showMessage(msg);
                }
            });
            return;
        }
        if (snackbar != null) {
            if (snackbar.isShown())
                snackbar.dismiss();
        }
        snackbar = Snackbar
                .make(view.findViewById(R.id.coordinatorLayout), msg, Snackbar.LENGTH_INDEFINITE);
        new allproc().setSnackbar(snackbar);
        // Retry calls LoadList again, which repeats the connectivity, database and user checks
        // before loading.
        snackbar.setAction("Retry", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadList();
            }
        });
        snackbar.show();
    }

    public String loadData() {
        // The returned text becomes the list header: "No Data Present" when there are no rows or
        // when offline or the database check fails, and "" when rows loaded or an error occurred.
        String result = "No Data Present";
        // A new list on every load; the item click listener reads this field, so positions match
        // the latest load.
        data = new ArrayList<ReportItem>();
        if (new allproc().checkInternet(mContext)) {
            if (new allproc().checkDb()) {
                try {
                    // Quantity 5 and rate 12.5 give "Qty   : 5.00 @ 12.50", and a zero part is
                    // left out; when prd_code is empty, billno 42 gives image "O42" in folder
                    // "orders", otherwise the image is prd_code plus "_T".
                    String str = "SELECT billno,prd_code,prd_name as prd_name,convert(varchar,billdate,106) as billdate,isnull(paR_name,'') as par_name, case when isnull(quantity,0)=0 then '' else 'Qty   : ' + ltrim(str(quantity,12,2)) end +  case when isnull(rate,0)=0 then '' else ' @ ' + ltrim(str(rate,12,2)) end as qty,quantity,rate, case when len(prd_code)=0 then 'orders' else '' end as ftp, case when len(prd_code)=0 then 'O'+ltrim(str(billno)) else prd_code +'_T' end as imagename FROM app_booking  where btype='S' and imeino=? and compcode=? ";
                    if (rOption.equals("prddesc")) {
                        // Converting to mm-dd-yyyy text and back drops the time of day, so only
                        // bookings dated today match.
                        str = str + " and convert(smalldatetime,convert(varchar(10),billdate,110))=convert(smalldatetime,convert(varchar(10),getdate(),110)) ";
                    }
                    str+=" order by billdate desc,billno desc";
                    PreparedStatement stmt = allproc.cDb.prepareStatement(str);
                    stmt.setString(1, allproc.pImeino);
                    stmt.setString(2, allproc.pCompcode);
                    ResultSet rs = stmt.executeQuery();
                    // This first next() already moves to the first row, so a do-while reads it
                    // before calling next() again.
                    if (!rs.next()) {
                        result = "No Data Present";
                    } else {
                        result = "";
                        int i = 0;
                        do {
                            String strData = rs.getString("prd_name") + "\n" + rs.getString("qty") + "\n" + rs.getString("billdate") + "\n" + rs.getString("par_name");
                            ReportItem reportItem = new ReportItem();
                            reportItem.setItem1(strData);
                            reportItem.setBillno(rs.getString("billno"));
                            reportItem.setBilldate(rs.getString("billdate"));
                            reportItem.setPar_name(rs.getString("par_name"));
                            reportItem.setPrd_code(rs.getString("prd_code"));
                            reportItem.setPrd_name(rs.getString("prd_name"));
                            reportItem.setImage_name(rs.getString("imagename"));
                            reportItem.setFtp_folder(rs.getString("ftp"));
                            reportItem.setQuantity(rs.getString("quantity"));
                            reportItem.setRate(rs.getString("rate"));
                            data.add(i, reportItem);
                            i++;
                        } while (rs.next());
                        // With no rows the adapter is not rebuilt and keeps its previous value,
                        // which is null on the first load.
                        adapter = new ReportListView(getActivity(), data);
                        rs.close();
                    }
                    stmt.close();
                } catch (Throwable e) {
                    result = "";
                    showMessage(mContext.getResources().getString(R.string.internalError));
                }
            }
        }
        return result;
    }

    public class LoadData extends AsyncTask<Void, Void, String> {
        /**
         * Initialised when LoadData is constructed, which happens on the main thread inside
         * LoadList.
         */
        LinearLayout linlaHeaderProgress = (LinearLayout) view.findViewById(R.id.linlaHeaderProgress);

        @Override
        protected void onPreExecute() {
            // Show the progress indicator while the list loads
            linlaHeaderProgress.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(Void... arg) {
            return loadData();
        }

        /**
         * Runs on the main thread after loadData; the header text is shown only when the result is
         * not empty.
         */
        protected void onPostExecute(String result) {
            try{
                lst.setAdapter(adapter);
                if (result.length()!=0) {
                    TextView txt=(TextView)view.findViewById(R.id.txtHead);
                    txt.setText(result);
                    txt.setVisibility(View.VISIBLE);
                }
                lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v,  int position, long id) {
                        // The click position indexes data, which is in the same order as the
                        // adapter's rows.
                        v.setSelected(true);
                        ((TabReports)getActivity()).NewOrder("S",data.get(position));
                    }
                });
            }catch(Throwable e){
                showMessage(getResources().getString(R.string.internalError));
            }
            // Outside the try, so the progress indicator is hidden even when binding fails.
            linlaHeaderProgress.setVisibility(View.GONE);
        }
    }

}
