package xzr.La.systemtoolbox.ui.activities.tasks;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

// One text row per entry; the list is kept by reference, so entries added later show too.
public class ModuleAdapter extends ArrayAdapter<String> {
    public ModuleAdapter(Activity activity, ArrayList<String> items) {
        super(activity, android.R.layout.simple_list_item_1, items);
    }
}
