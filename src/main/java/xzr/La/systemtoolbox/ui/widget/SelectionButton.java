/*
 * A button that shows one label from a list and lets the user pick another. Clicking builds a
 * dialog listing the items, and picking a row runs the ItemPicker hook, closes the dialog and
 * calls setSelection, which sets both the text and the stored index. Code on other threads uses
 * selectOnUiThread, which posts the same setSelection to the UI thread. The click handler fills
 * the picker's dialog and owner fields after showing the dialog, so one picker object is reused by
 * every dialog its button opens.
 */
package xzr.La.systemtoolbox.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import java.util.ArrayList;
import java.util.List;

public class SelectionButton extends AppCompatButton {


    /**
     * Never null after construction, because a null list becomes an empty one. The list is kept by
     * reference, so the adapter built on each click shows its current contents.
     */
    List<String> items;
    ItemPicker pickerListener = new ItemPicker();
    /**
     * Starts at 0 with no text set, so getSelectedLabel on an empty list throws.
     */
    int selectedIndex;

    public SelectionButton(final Context context,List<String> items)
    {
        // The third argument gives the theme's button-bar button style.
        super(context, null, android.R.attr.buttonBarButtonStyle);
        this.items = items == null ? new ArrayList<>() : items;
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog;
                ListView list = new ListView(context);
                list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, SelectionButton.this.items));
                // Uses whichever listener is current at click time, so setOnItemClickListener only
                // affects later clicks.
                list.setOnItemClickListener(pickerListener);
                dialog = new AlertDialog.Builder(context)
                        .setView(list).create();
                dialog.show();
                ((ItemPicker)list.getOnItemClickListener()).dialog = dialog;
                ((ItemPicker)list.getOnItemClickListener()).owner = SelectionButton.this;
            }
        });
    }

    public void selectOnUiThread(final int index,Activity activity)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSelection(index);
            }
        });
    }

    public String getSelectedLabel()
    {
        return items.get(selectedIndex);
    }
    public int getSelection(){return selectedIndex;}

    public void setOnItemClickListener(ItemPicker listener)
    {
        // A null listener is replaced by a plain ItemPicker, so a click never hands null to the
        // list.
        if(listener == null)
            listener = new ItemPicker();
        pickerListener = listener;
    }

    public void setSelection(int index)
    {
        // An index outside items, such as -1, throws here before selectedIndex changes, so the
        // text and the index stay in step.
        setText(items.get(index));
        selectedIndex = index;
    }

    public static class ItemPicker implements AdapterView.OnItemClickListener{

        /* Called with the picked position before the dialog closes; override to react to a choice */
        public void onItemPicked(int position)
        {

        }
        /**
         * Set by the button's click handler after show(); onItemClick needs both, so a picker
         * attached to a list some other way must have them set first.
         */
        AlertDialog dialog;
        SelectionButton owner;
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The hook runs before the dialog closes; then label and selectedIndex follow the pick.
            onItemPicked(position);
            dialog.dismiss();
            owner.setSelection(position);
        }
    }
}
