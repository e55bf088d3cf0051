/*
 * Saves the arguments typed in the settings dialog to the profile's "=settings" sidecar file when
 * confirm is pressed.
 */
package xzr.La.systemtoolbox.ui.account;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;
import java.io.FileWriter;

class SaveSettingsListener implements DialogInterface.OnClickListener{
    final ProfileOptionClickListener optionListener;
    final EditText text;
    SaveSettingsListener(ProfileOptionClickListener listener, EditText text){
        this.optionListener = listener;
        this.text = text;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        File settings = new File(optionListener.itemListener.paths.get(optionListener.itemListener.index) + "=settings");
        try {
            settings.createNewFile();
            // FileWriter truncates the file, so the new text replaces the old settings. A trailing
            // newline is added, and readSettings later returns this content through cat.
            FileWriter writer = new FileWriter(settings);
            writer.write(text.getText().toString() + "\n");
            writer.close();
        } catch (Exception ex) {
        }
    }
}
