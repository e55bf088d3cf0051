/*
 * Thread that loads the update notice into UpdateCard's static fields and then redraws the info
 * list. Once a fetch succeeds, message is non-null and later runs skip the network. Any failure
 * hides the card and resets message to null, so the next run tries again. The list is redrawn on
 * the UI thread only when MainActivity.currentPage equals "null": the update card first, if not
 * hidden, then the info card.
 */
package xzr.La.systemtoolbox.ui.activities.tasks;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import xzr.La.systemtoolbox.ui.account.InfoCards;
import xzr.La.systemtoolbox.ui.account.UpdateCard;
import xzr.La.systemtoolbox.ui.activities.MainActivity;

public class InfoLoaderTask extends Thread {
	// The info server; a run may point it at another machine.
	public static String infoUrl = "https://toolbox-info.example:665/info_new.htm";
	Activity activity;
	LinearLayout infoList;
	public InfoLoaderTask(Activity activity, LinearLayout listappinfo) {
		this.activity = activity;
		infoList = listappinfo;
	}
	@Override
	public void run() {
		if(UpdateCard.message == null) {
			UpdateCard.hidden = false;
			try {
				//read info from network.
				URL url = new URL(infoUrl);
				BufferedReader br  = new BufferedReader(new InputStreamReader(url.openStream()));
				UpdateCard.title = br.readLine();
				UpdateCard.message = br.readLine();
				UpdateCard.extra = br.readLine();
				// The fourth line must parse as an int and the sixth as a long; a short response
				// gives null here and parseInt throws NumberFormatException, which hides the card.
				UpdateCard.ggid =Integer.parseInt(br.readLine());
				UpdateCard.placeholder = br.readLine();
				UpdateCard.latestVersionCode = Long.parseLong(br.readLine());
				UpdateCard.downloadUrl = br.readLine();
				UpdateCard.spare = br.readLine();
				br.close();
			} catch (Exception e) {
				UpdateCard.hidden = true;
				UpdateCard.message = null;
				Log.e("logger", e.toString());
			}
		}
		// Other pages leave infoList alone, though the fetched fields stay set.
		if(MainActivity.currentPage.equals("null")) {
			activity.runOnUiThread(new Runnable() {
					public void run() {
						infoList.removeAllViews();
						if(!UpdateCard.hidden) {

							infoList.addView(UpdateCard.buildUpdateCard(activity));
						}
						infoList.addView(InfoCards.buildInfoCard(activity));
					}
				});
		}
	}
}
