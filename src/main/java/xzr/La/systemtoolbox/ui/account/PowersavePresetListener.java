/*
 * Click handler for a preset button: replaces the whole text of the bound EditText with the word
 * "powersave" on each click.
 */
package xzr.La.systemtoolbox.ui.account;

import android.view.View;
import android.widget.EditText;

class PowersavePresetListener implements View.OnClickListener{
    final EditText text;
    PowersavePresetListener(ProfileOptionClickListener listener, EditText text){
        this.text = text;
    }
    @Override
    public void onClick(View view) {
        text.setText("powersave");
    }
}
