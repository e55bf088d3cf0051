/*
 * Adapts a list of string maps to rows built from the govlist layout, one row per map, showing the
 * map's title and, below it, the author label followed by the author and the subtitle.
 */
package xzr.La.systemtoolbox.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.StringResources;

public class GovListAdapter extends BaseAdapter {

    List<HashMap<String,String>> items;
    Activity activity;

    public GovListAdapter(List<HashMap<String,String>> items, Activity activity){
        this.items = items;
        this.activity = activity;
    }
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns null, so a click handler must read the map by position from its own list.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = LayoutInflater.from(activity).inflate(R.layout.govlist,null);
        HashMap<String,String> item = items.get(i);
        TextView titleView = v.findViewById(R.id.gov_name);
        titleView.setText(item.get("title"));
        TextView detailView = v.findViewById(R.id.gov_arg);
        detailView.setText(StringResources.getString(R.string.author,activity) + item.get("author") + "\n" + item.get("subtitle"));
        return v;
    }
}
