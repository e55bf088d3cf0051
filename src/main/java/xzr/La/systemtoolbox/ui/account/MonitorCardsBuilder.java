/*
 * Builds the monitor page's views in code and wires each control to shared preferences, helper
 * classes and services. The current-monitor switch keeps its on/off state under the
 * "current_monitor" key in BaseActivity's static preferences, and it starts BackgroundService and
 * CurrentmonistorService when it changes. The lock-screen buttons hand off to LockScreenShortcut.
 * The performance button starts PerfmonService once overlay drawing is allowed. Every listener
 * captures the passed Activity, which they use for dialogs, toasts and service starts.
 */
package xzr.La.systemtoolbox.ui.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.LockScreenShortcut;
import xzr.La.systemtoolbox.helpers.OverlayPermission;
import xzr.La.systemtoolbox.helpers.StringResources;
import xzr.La.systemtoolbox.helpers.ToastHelper;
import xzr.La.systemtoolbox.modules.java.ModuleRegistry;
import xzr.La.systemtoolbox.services.BackgroundService;
import xzr.La.systemtoolbox.services.CurrentmonistorService;
import xzr.La.systemtoolbox.services.PerfmonService;
import xzr.La.systemtoolbox.ui.StandardCard;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;
import xzr.La.systemtoolbox.ui.activities.MainActivity;

public class MonitorCardsBuilder {

	/**
	 * Builds the monitor page as a vertical stack: current-monitor card, lock-screen shortcut
	 * card, performance monitor card, then the "tools" modules.
	 */
	public static LinearLayout buildMonitorPage(final Activity context) {
		LinearLayout base = new LinearLayout(context);

		base.setOrientation(LinearLayout.VERTICAL);

		FrameLayout card = StandardCard.cardView(context);
		LinearLayout cardBase = StandardCard.layout(context);
		base.addView(card);
		card.addView(cardBase);

		TextView cardTitle = StandardCard.title(context);
		cardTitle.setText(R.string.current_monitor);
		cardBase.addView(cardTitle);

		TextView cardDescription = StandardCard.subtitle(context);
		cardDescription.setText(R.string.current_monitor_dep);
		cardBase.addView(cardDescription);

		final Switch toggle = new Switch(context);
		cardBase.addView(toggle);
		toggle.setText(R.string.show_current_msg);
		// The key may be absent, and then getBoolean falls back to false, so the switch starts
		// unchecked.
		if (BaseActivity.sharedPrefs.getBoolean("current_monitor", false)) {
			toggle.setChecked(true);
		}
		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				// When readyFlag is false, the click is undone: the switch is unchecked, the
				// preference is removed and a toast is shown.
				if (MainActivity.readyFlag) {
					if (toggle.isChecked()) {
						// By the time onClick runs, the Switch has already flipped itself, so it
						// is reset to off here. It shows on again only after the dialog is
						// confirmed; if the permission check fails or the dialog is cancelled, it
						// stays off.
						toggle.setChecked(false);
						if (OverlayPermission.checkOverlayPermission(context,
                                StringResources.getString(R.string.back_alive_msg, context))) {
							final EditText input = new EditText(context);
							input.setInputType(InputType.TYPE_CLASS_NUMBER);
							input.setHint("(mV)");
							new AlertDialog.Builder(context)
							.setTitle(R.string.charger_voltage)
							.setMessage(R.string.charger_voltage_msg)
							.setCancelable(false)
							.setView(input)
							.setPositiveButton(StringResources.getString(R.string.confirm, context),
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface p1, int p2) {
									// Empty or unparsable input falls to the catch and stores 0.
									// For example, "" or a digit string above Integer.MAX_VALUE
									// throws NumberFormatException.
									try {
										BaseActivity.prefsEditor.putInt("vol", Integer.parseInt(input.getText().toString()));
										BaseActivity.prefsEditor.commit();
									} catch (Exception e) {
										BaseActivity.prefsEditor.putInt("vol", 0);
										BaseActivity.prefsEditor.commit();
									}
									// The flag is committed before either service start request,
									// so it is already written when the services are started.
									BaseActivity.prefsEditor.putBoolean("current_monitor", true);
									BaseActivity.prefsEditor.commit();
									context.startService(new Intent(context, BackgroundService.class));
									CurrentmonistorService.stopped = true;
									context.startService(new Intent(context, CurrentmonistorService.class));
									toggle.setChecked(true);
								}
							})
							.setNegativeButton(R.string.cancel, null)
							.create()
							.show();
						}
					} else {
						// The key is removed rather than set to false, which reads the same
						// through getBoolean's false default.
						BaseActivity.prefsEditor.remove("current_monitor");
						BaseActivity.prefsEditor.commit();
						// Both branches set the static stopped flag to true before asking for
						// CurrentmonistorService.
						CurrentmonistorService.stopped = true;
						context.startService(new Intent(context, BackgroundService.class));
						context.startService(new Intent(context, CurrentmonistorService.class));
					}
				} else {
					ToastHelper.showToast(context,
							StringResources.getString(R.string.need_donate, context));
					toggle.setChecked(false);
					BaseActivity.prefsEditor.remove("current_monitor");
					BaseActivity.prefsEditor.commit();
				}
			}
		});

		// The card, layout and title variables are reused for each card, so every card must be
		// attached to base before its variables are reassigned.
		card = StandardCard.cardView(context);
		cardBase = StandardCard.layout(context);
		base.addView(card);
		card.addView(cardBase);

		cardTitle = StandardCard.title(context);
		cardTitle.setText(R.string.one_key_lockscreen);
		cardBase.addView(cardTitle);

		cardDescription = StandardCard.subtitle(context);
		cardDescription.setText(R.string.bypass_android_secure);
		cardBase.addView(cardDescription);

		// A LinearLayout is horizontal by default, so the two shortcut buttons sit side by side.
		LinearLayout buttons = new LinearLayout(context);
		cardBase.addView(buttons);

		Button button = new Button(context);
		buttons.addView(button);
		button.setText(R.string.add_white_sc);
		button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View p1) {
				// The two shortcut buttons differ only in the boolean passed to addLockShortcut.
				LockScreenShortcut.addLockShortcut(context, true);
			}
		});

		button = new Button(context);
		buttons.addView(button);
		button.setText(R.string.add_black_sc);
		button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View p1) {
				LockScreenShortcut.addLockShortcut(context, false);
			}
		});

		// Performance monitor card
		card = StandardCard.cardView(context);
		cardBase = StandardCard.layout(context);
		base.addView(card);
		card.addView(cardBase);

		cardTitle = StandardCard.title(context);
		cardTitle.setText(R.string.perf_monitor);
		cardBase.addView(cardTitle);

		cardDescription = StandardCard.subtitle(context);
		cardDescription.setText(R.string.perf_monitor_dep);
		cardBase.addView(cardDescription);

		button = new Button(context);
		button.setText(R.string.start);
		cardBase.addView(button);
		button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View p1) {
				// Settings.canDrawOverlays exists only from API 23 (M). Below that, the service is
				// started without a check.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!Settings.canDrawOverlays(context)) {
						// Prompt user to go set drawing over other apps permission
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
						// The "package:" URI opens the permission screen for this app only. This
						// click does not start the service, so the user must press start again
						// after granting.
						intent.setData(Uri.parse("package:" + context.getPackageName()));
						context.startActivity(intent);
					} else {
						context.startService(new Intent(context, PerfmonService.class));
					}
				} else {
					context.startService(new Intent(context, PerfmonService.class));
				}
			}
		});

		// The "tools" modules are laid out by ModuleRegistry and appended after the three cards.
		base.addView(ModuleRegistry.buildLayout(ModuleRegistry.modulesByType.get("tools"), context));

		// The returned layout is not attached to any parent; the caller must add it to a view
		// hierarchy.
		return base;
	}
}
