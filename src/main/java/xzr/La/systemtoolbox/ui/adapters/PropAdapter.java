/*
 * Lists system properties: the constructor runs getprop through ShellUtil, splits the output into
 * lines and parses each into a name and a value held in two public parallel lists, which getView
 * shows as title and detail in govlist rows. Property writes go through resetprop with both
 * arguments escaped and double-quoted. PropListAdapter shows name and value lists given by the
 * caller in the same row layout.
 */
package xzr.La.systemtoolbox.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.parsers.LineSplitter;
import xzr.La.systemtoolbox.utils.process.ShellUtil;

public class PropAdapter extends BaseAdapter {

    public ArrayList<String> names;

    public ArrayList<String> values;

    Activity activity;
    public PropAdapter(Activity activity){
        this.activity = activity;
        names = new ArrayList<>();
        values = new ArrayList<>();
        ArrayList<String> lines = LineSplitter.splitLines(ShellUtil.run("getprop",true));
        parseProps(lines);
    }
    // Splits getprop lines of the form [name]: [value]
    private void parseProps(List<String> lines){
        // Example: [ro.build.type]: [user] gives name ro.build.type and value user; text in the
        // first brackets goes to name, text in later brackets to value, and text outside brackets
        // such as ": " is dropped.
        int i = 0;
        while(i < lines.size()){
            String name = "",value = "",line = lines.get(i);
            int x = 0;
            boolean inID = false, idEnd = false;
            while(x < line.length()){
                int y = x + 1;
                String t = line.substring(x,y);
                // Bracket characters are never kept, so a value with a closing bracket inside
                // stops there: [k]: [a]b] gives value a.
                if(t.equals("[")){
                    inID = true;
                    x = y;
                    continue;
                }else if(t.equals("]")){
                    inID = false;idEnd = true;
                    x = y;
                    continue;
                }
                if(inID == true){
                    if(idEnd == false){
                        name = name + t;
                    }else{
                        value = value + t;
                    }
                }
                x = y;
            }
            // Every line adds one entry, even a line with no brackets, which gives an empty name
            // and value, so both lists keep the same length.
            names.add(name);
            values.add(value);
            i = i + 1;
        }
    }
    // Escapes characters that are special inside a double-quoted shell string
    public static String escapeShell(String s){
        // Backslashes are doubled first so the backslashes added before quote, dollar and backtick
        // are not doubled again; a$b becomes a\$b, and a null argument becomes the text null.
        return String.valueOf(s).replace("\\","\\\\").replace("\"","\\\"").replace("$","\\$").replace("`","\\`");
    }
    /**
     * Takes the name at position i but leaves values unchanged, so the list shows the old value
     * until a new adapter reads getprop again.
     */
    public void setPropAt(int i,String s){
        ShellUtil.run("resetprop " + "\"" + escapeShell(names.get(i)) + "\"" + " \"" + escapeShell(s) + "\"",true);
    }
    public void setPropByName(String name,String s){
        ShellUtil.run("resetprop " + "\"" + escapeShell(name) + "\"" + " \"" + escapeShell(s) + "\"",true);
    }

    @Override
    public int getCount() {
        return names.size();
    }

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
        TextView title = v.findViewById(R.id.gov_name);
        TextView arg = v.findViewById(R.id.gov_arg);
        title.setText(names.get(i));
        arg.setText(values.get(i));
        return v;
    }


    /**
     * Keeps the caller's lists rather than copies; values needs at least as many entries as names,
     * since each row reads both at the same index.
     */
    public static class PropListAdapter extends BaseAdapter {

        List<String> names,values;
        Activity activity;
        public PropListAdapter(ArrayList<String> names,ArrayList<String> values,Activity activity){
            this.names = names;
            this.values = values;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return names.size();
        }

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
            TextView title = v.findViewById(R.id.gov_name);
            TextView arg = v.findViewById(R.id.gov_arg);
            title.setText(names.get(i));
            arg.setText(values.get(i));
            return v;
        }
    }
}
