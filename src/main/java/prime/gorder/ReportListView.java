/*
 * Adapter that turns a list of ReportItem into rows inflated from list_details, each showing the
 * item's text with its bill number as tag and an image fetched by its own ImageLoader.
 */
package prime.gorder;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ReportListView extends BaseAdapter {
    private Activity activity;
    /**
     * Static, so each new adapter replaces the inflater shared by all instances.
     */
    private static LayoutInflater inflater=null;
    ArrayList<ReportItem> cData = new ArrayList<ReportItem>();
    ArrayList<ReportItem> orig = new ArrayList<ReportItem>();
    public ImageLoader imageLoader;
    public ReportListView(Activity a, ArrayList<ReportItem> d) {
        activity = a;
        // Keeps the caller's list itself, so later changes to it show once the adapter is
        // notified.
        this.cData=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        return cData.size();
    }

    public Object getItem(int position) {
        return cData.get(position);
    }

    /**
     * The position doubles as the row id.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // A recycled row is reused and only its contents are rebound.
        if(convertView==null){
            vi = inflater.inflate(R.layout.list_details, null);
        }
        TextView item1 = (TextView)vi.findViewById(R.id.item1);
        ImageView design = (ImageView)vi.findViewById(R.id.imgDesign);
        item1.setText(cData.get(position).getItem1());
        item1.setTag(cData.get(position).getBillno());
        imageLoader.displayImage(cData.get(position).getImage_name(),design,"1",true,cData.get(position).getFtp_folder());
        return vi;
    }

    public ArrayList<ReportItem> getcData(){
        return cData;
    }

    public ReportItem getcDataItem(int position){
        return cData.get(position);
    }

}
