/*
 * Assembles the argument-editing screen and connects its listeners around one shared PropAdapter.
 * A horizontal row holds the add button and the search box, and the list sits below it. Every
 * listener keeps the same adapter and list view. Add, edit and delete change the adapter's names
 * and values lists and then bind the list again. The search watcher replaces the list's item
 * handlers with filtered ones, and adding an entry puts the full-list handlers back.
 */
package xzr.La.systemtoolbox.ui.account;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.ThemeHelper;
import xzr.La.systemtoolbox.ui.adapters.PropAdapter;

public class ArgumentListView {
    // Scroll state saved before an edit dialog and restored once the list is refreshed
    static int scrollPosition,scrollOffset;
    /**
     * Returns the root view. The caller decides where to attach it.
     */
    public static LinearLayout buildLayout(Activity activity){
        LinearLayout rootLinearLayout = new LinearLayout(activity);
        rootLinearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout secondLinearLayout = new LinearLayout(activity);
        secondLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLinearLayout.addView(secondLinearLayout);

        //Add argument button, left of the search box
        ImageButton addArgumentButton = new ImageButton(activity);
        // The icon is chosen to contrast with the theme: white on a dark theme, black on a light
        // one.
        if(!ThemeHelper.isLightTheme()) addArgumentButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_add_white_24dp));
        else addArgumentButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_add_black_24dp));
        secondLinearLayout.addView(addArgumentButton);

        //Search box at the top of the layout
        EditText editText = new EditText(activity);
        // The width and the list margins below are raw pixel values, not density-scaled.
        editText.setWidth(400);
        editText.setHint(R.string.search);
        secondLinearLayout.addView(editText);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(40, 20, 40, 20);
        ListView listView = new ListView(activity);
        listView.setLayoutParams(layoutParams);
        // This single adapter instance is the shared data store; the filtered views copy from it
        // and write back into it by index.
        PropAdapter propAdapter = new PropAdapter(activity);
        listView.setAdapter(propAdapter);
        rootLinearLayout.addView(listView);

        // These handlers hold while the full list is shown. The first change in the search box
        // swaps the item click and long-click handlers for filtered ones.
        listView.setOnItemClickListener(new EditArgumentClickListener(listView,activity,propAdapter));
        addArgumentButton.setOnClickListener(new AddArgumentClickListener(activity,propAdapter,listView));
        listView.setOnItemLongClickListener(new DeleteArgumentLongClickListener(activity,propAdapter,listView));
        editText.addTextChangedListener(new SearchTextWatcher(propAdapter,listView,activity));
        return rootLinearLayout;
    }
}
