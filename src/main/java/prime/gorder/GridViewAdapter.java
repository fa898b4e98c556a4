package prime.gorder;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Product cells of PrdGrid: the rows of ListViewAdapter in a cell layout, with a larger picture
 * on a tablet.
 */
public class GridViewAdapter extends ListViewAdapter {
    int imgSize;

    public GridViewAdapter(Activity a, ArrayList<ListPrdData> d, boolean isTab) {
        super(a, d);
        layout = R.layout.grid_prd;
        // imgSize is in pixels: 200 dp on a tablet and 140 dp otherwise. For example, at density
        // 2.0 a tablet cell picture is 400 px high.
        imgSize = (int) ((isTab ? 200 : 140) * a.getResources().getDisplayMetrics().density);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = super.getView(position, convertView, parent);
        // Set on every call, so a recycled cell also gets this adapter's picture height.
        vi.findViewById(R.id.imgDesign).getLayoutParams().height = imgSize;
        return vi;
    }
}
