/*
 * Builds the vertical column of cards for the device-information page. The column holds a
 * device-information card, then an error card with the remount log unless hideSysErr is set, then
 * up to five tip cards. Each tip is shown while its shared-preferences flag tip1 to tip5 is true,
 * which is the default when the flag is absent. Its dismiss line writes false and commits, so the
 * tip stays out of every later build. BaseActivity.sharedPrefs and prefsEditor are used directly,
 * so both must be set before buildInfoCard is called.
 */
package xzr.La.systemtoolbox.ui.account;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.DeviceInfoBuilder;
import xzr.La.systemtoolbox.helpers.StringResources;
import xzr.La.systemtoolbox.helpers.SystemRemounter;
import xzr.La.systemtoolbox.ui.StandardCard;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;

public class InfoCards {
	
	/**
	 * Static flag read on every build. When it is true the system error card is left out; at its
	 * default of false the card is shown.
	 */
	public static boolean hideSysErr;

	/**
	 * Returns a new layout on each call. Cards appear in the order they are added: info, error,
	 * then tip1 to tip5.
	 */
	public static LinearLayout buildInfoCard(Activity content) {
		LinearLayout rootLyt = new LinearLayout(content);
		rootLyt.setOrientation(LinearLayout.VERTICAL);
		FrameLayout infoCard = StandardCard.cardView(content);
		rootLyt.addView(infoCard);
		LinearLayout infoLyt = StandardCard.layout(content);
		infoCard.addView(infoLyt);
		TextView title = StandardCard.title(content);
		infoLyt.addView(title);
		title.setText(R.string.device_info);
		TextView subtitle = StandardCard.subtitle(content);
		infoLyt.addView(subtitle);
		// The body text comes from DeviceInfoBuilder, which is given this activity.
		subtitle.setText(DeviceInfoBuilder.buildDeviceInfo(content));
		if (!hideSysErr) {
			FrameLayout errCard = StandardCard.cardView(content);
			rootLyt.addView(errCard);
			LinearLayout errLyt = StandardCard.layout(content);
			errCard.addView(errLyt);
			TextView errTitle = StandardCard.title(content);
			errLyt.addView(errTitle);
			errTitle.setText(R.string.sys_err_1);
			TextView errText = StandardCard.subtitle(content);
			errLyt.addView(errText);
			// The remount output log comes first, then the localized explanation on the next line.
			errText.setText(SystemRemounter.outputLog + "\n" + StringResources.getString(R.string.sys_err_1_msg, content));
		}
		// Because the default is true, a tip with no stored flag, as on a first run, is shown.
		if(BaseActivity.sharedPrefs.getBoolean("tip1",true)){
			CardView tipCard = StandardCard.cardView(content);
			rootLyt.addView(tipCard);
			LinearLayout tipLyt = StandardCard.layout(content);
			tipCard.addView(tipLyt);
			TextView tipTitle = StandardCard.title(content);
			tipLyt.addView(tipTitle);
			// The heading is a literal string rather than a string resource.
			tipTitle.setText("Tip");
			TextView tipMsg = StandardCard.subtitle(content);
			tipLyt.addView(tipMsg);
			tipMsg.setText(R.string.tip1);
			// A plain TextView serves as the dismiss control. The leading newline puts a blank
			// line between it and the tip text.
			TextView dismiss = new TextView(content);
			dismiss.setText("\n" + StringResources.getString(R.string.dismiss, content));
			tipLyt.addView(dismiss);
			dismiss.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						// commit writes synchronously, so the flag is stored before the card is
						// hidden.
						BaseActivity.prefsEditor.putBoolean("tip1", false);
						BaseActivity.prefsEditor.commit();
						// The card hides at once without rebuilding the layout.
						tipCard.setVisibility(View.GONE);
					}
					
				});
		}
		// The blocks for tip2 to tip5 repeat the tip1 block, each with its own preference key and
		// text. A change to one block's pattern has to be made in all five.
		if(BaseActivity.sharedPrefs.getBoolean("tip2",true)){
			CardView tipCard = StandardCard.cardView(content);
			rootLyt.addView(tipCard);
			LinearLayout tipLyt = StandardCard.layout(content);
			tipCard.addView(tipLyt);
			TextView tipTitle = StandardCard.title(content);
			tipLyt.addView(tipTitle);
			tipTitle.setText("Tip");
			TextView tipMsg = StandardCard.subtitle(content);
			tipLyt.addView(tipMsg);
			tipMsg.setText(R.string.tip2);
			TextView dismiss = new TextView(content);
			dismiss.setText("\n" + StringResources.getString(R.string.dismiss, content));
			tipLyt.addView(dismiss);
			dismiss.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						BaseActivity.prefsEditor.putBoolean("tip2", false);
						BaseActivity.prefsEditor.commit();
						tipCard.setVisibility(View.GONE);
					}
					
				});
		}
		if(BaseActivity.sharedPrefs.getBoolean("tip3",true)){
			CardView tipCard = StandardCard.cardView(content);
			rootLyt.addView(tipCard);
			LinearLayout tipLyt = StandardCard.layout(content);
			tipCard.addView(tipLyt);
			TextView tipTitle = StandardCard.title(content);
			tipLyt.addView(tipTitle);
			tipTitle.setText("Tip");
			TextView tipMsg = StandardCard.subtitle(content);
			tipLyt.addView(tipMsg);
			tipMsg.setText(R.string.tip3);
			TextView dismiss = new TextView(content);
			dismiss.setText("\n" + StringResources.getString(R.string.dismiss, content));
			tipLyt.addView(dismiss);
			dismiss.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						BaseActivity.prefsEditor.putBoolean("tip3", false);
						BaseActivity.prefsEditor.commit();
						tipCard.setVisibility(View.GONE);
					}
					
				});
		}
		if(BaseActivity.sharedPrefs.getBoolean("tip4",true)){
			CardView tipCard = StandardCard.cardView(content);
			rootLyt.addView(tipCard);
			LinearLayout tipLyt = StandardCard.layout(content);
			tipCard.addView(tipLyt);
			TextView tipTitle = StandardCard.title(content);
			tipLyt.addView(tipTitle);
			tipTitle.setText("Tip");
			TextView tipMsg = StandardCard.subtitle(content);
			tipLyt.addView(tipMsg);
			tipMsg.setText(R.string.tip4);
			TextView dismiss = new TextView(content);
			dismiss.setText("\n" + StringResources.getString(R.string.dismiss, content));
			tipLyt.addView(dismiss);
			dismiss.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						BaseActivity.prefsEditor.putBoolean("tip4", false);
						BaseActivity.prefsEditor.commit();
						tipCard.setVisibility(View.GONE);
					}
					
				});
		}
		if(BaseActivity.sharedPrefs.getBoolean("tip5",true)){
			CardView tipCard = StandardCard.cardView(content);
			rootLyt.addView(tipCard);
			LinearLayout tipLyt = StandardCard.layout(content);
			tipCard.addView(tipLyt);
			TextView tipTitle = StandardCard.title(content);
			tipLyt.addView(tipTitle);
			tipTitle.setText("Tip");
			TextView tipMsg = StandardCard.subtitle(content);
			tipLyt.addView(tipMsg);
			tipMsg.setText(R.string.tip5);
			TextView dismiss = new TextView(content);
			dismiss.setText("\n" + StringResources.getString(R.string.dismiss, content));
			tipLyt.addView(dismiss);
			dismiss.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						BaseActivity.prefsEditor.putBoolean("tip5", false);
						BaseActivity.prefsEditor.commit();
						tipCard.setVisibility(View.GONE);
					}
					
				});
		}
		return rootLyt;
	}
}
