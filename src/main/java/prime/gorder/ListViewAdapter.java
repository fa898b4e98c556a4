/*
 * Adapts a list of ListPrdData rows to row views. cData is the list being shown, and orig keeps
 * every row for the filter. getView inflates the layout (GridViewAdapter swaps in its own), sets
 * both text lines, tags item1 with the row's product code, and asks its own ImageLoader for a
 * thumbnail. The filter builds a new list from orig and, once published, replaces cData and
 * refreshes the list.
 */
package prime.gorder;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Product rows of prdlist: the thumbnail and the two lines, with the product code as the tag of
 * item1. The filter keeps the rows whose name holds the typed text.
 */
public class ListViewAdapter extends BaseAdapter implements Filterable {
    private Activity activity;
    /**
     * Static, so all instances share it; every constructor replaces it.
     */
    private static LayoutInflater inflater=null;
    ArrayList<ListPrdData> cData = new ArrayList<ListPrdData>();
    ArrayList<ListPrdData> orig = new ArrayList<ListPrdData>();
    /**
     * Package-visible so a subclass can replace it before the first getView; GridViewAdapter sets
     * grid_prd.
     */
    int layout = R.layout.list_prd;
    public ImageLoader imageLoader;

    public ListViewAdapter(Activity a, ArrayList<ListPrdData> d) {
        activity = a;
        this.cData=d;
        // Both fields start as the same list. The filter replaces only cData with new lists, so
        // orig always holds every row and an empty search brings them all back.
        this.orig=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        return cData.size();
    }

    public Object getItem(int position) {
        return cData.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions in the current filtered list, so a row's id changes after filtering.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(convertView==null){
            // A row is inflated only when there is no recycled view; a recycled one has every
            // field overwritten below.
            vi = inflater.inflate(layout, null);
        }
        TextView item1 = (TextView)vi.findViewById(R.id.item1);
        TextView item2 = (TextView)vi.findViewById(R.id.item2);
        ImageView design = (ImageView)vi.findViewById(R.id.imgDesign);
        item1.setText(cData.get(position).getItem1());
        item1.setTag(cData.get(position).getTag());
        item2.setText(cData.get(position).getItem2());
        // small is true, so the picture is sampled down to a thumbnail. The empty folder gives
        // pImgPath + image + ".png".
        imageLoader.displayImage(cData.get(position).getImage(),design,cData.get(position).getImgyesno(),true,"");
        return vi;
    }

    public ArrayList<ListPrdData> getcData(){
        return cData;
    }

    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<ListPrdData> found = new ArrayList<ListPrdData>();
                // A null constraint becomes "", which every name contains, so all rows are kept.
                // Both sides are lowercased, so "kundan" matches "Kundan Set".
                String text = constraint == null ? "" : constraint.toString().toLowerCase();
                for (ListPrdData row : orig) {
                    if (row.getData2().toLowerCase().contains(text)) {
                        found.add(row);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // publishResults runs on the main thread; positions in getView now refer to the
                // filtered list.
                cData = (ArrayList<ListPrdData>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
