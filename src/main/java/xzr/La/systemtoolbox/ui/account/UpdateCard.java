/*
 * Builds a column with up to two cards, filled from the public static fields, which must be set
 * before buildUpdateCard runs. The first is an announcement card showing title and message; the
 * second is an update card shown when the installed version code is below latestVersionCode. The
 * announcement is keyed by ggid: dismissing it stores ggid under the preference key ggid, and the
 * card shows only while the stored value differs. title and message must not be null, since equals
 * is called on them.
 */
package xzr.La.systemtoolbox.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.AppVersion;
import xzr.La.systemtoolbox.helpers.StringResources;
import xzr.La.systemtoolbox.ui.StandardCard;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;

public class UpdateCard {
	
	public static int ggid;
	public static boolean hidden;
	public static String title;
	public static String message;
	public static String extra;
	public static String placeholder;
	public static String spare;
	public static long latestVersionCode;
	public static String downloadUrl;
	public static LinearLayout buildUpdateCard(final Activity content) {
		LinearLayout rootLyt = new LinearLayout(content);
		rootLyt.setOrientation(LinearLayout.VERTICAL);
		// A message whose id was dismissed before is not shown again
		boolean shouldShowGgMessage = BaseActivity.sharedPrefs.getInt("ggid", 0) != ggid;
		// Both texts must be non-empty. For example, a stored value of 3 with ggid 4 shows the
		// card; after dismissal the stored value is 4 and the card stays hidden until ggid
		// changes. With ggid 0 and nothing stored, getInt returns 0 and the card is not shown.
		if(!title.equals("")&&!message.equals("") && shouldShowGgMessage){
			final CardView ggMsgCard = StandardCard.cardView(content);
			rootLyt.addView(ggMsgCard);
			LinearLayout ggMsgLyt = StandardCard.layout(content);
			ggMsgCard.addView(ggMsgLyt);
			TextView ggMsgTitle = StandardCard.title(content);
			ggMsgLyt.addView(ggMsgTitle);
			ggMsgTitle.setText(title);
			TextView ggMsgText = StandardCard.subtitle(content);
			ggMsgLyt.addView(ggMsgText);
			ggMsgText.setText(message);
			TextView dismiss = new TextView(content);
			dismiss.setText("\n" + StringResources.getString(R.string.dismiss, content));
			dismiss.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// GONE rather than INVISIBLE, so the card stops taking space in the column.
						ggMsgCard.setVisibility(View.GONE);
						BaseActivity.prefsEditor.putInt("ggid", ggid);
						BaseActivity.prefsEditor.commit();
					}
					
				});
			ggMsgLyt.addView(dismiss);
		}
		// For example, installed code 12 with latest 13 shows the card; equal codes do not.
		if(AppVersion.getVersionCode(content)<latestVersionCode) {
			FrameLayout updateCard = StandardCard.cardView(content);
			rootLyt.addView(updateCard);
			LinearLayout updateCardLyt = StandardCard.layout(content);
			updateCard.addView(updateCardLyt);
			// Inside this block, title names this local TextView and not the static field.
			TextView title = StandardCard.title(content);
			updateCardLyt.addView(title);
			title.setText(R.string.find_new_version);
			TextView subtitle = StandardCard.subtitle(content);
			updateCardLyt.addView(subtitle);
			subtitle.setText(R.string.new_version_msg);
			// The whole card is the click target. It opens downloadUrl with ACTION_VIEW, and the
			// system chooses the app that handles it.
			updateCard.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						Intent homepage = new Intent();
						homepage.setAction("android.intent.action.VIEW");
						homepage.setData(Uri.parse(downloadUrl));
						content.startActivity(homepage);
					}
				});
		}
		return rootLyt;
	}
	
	
}
