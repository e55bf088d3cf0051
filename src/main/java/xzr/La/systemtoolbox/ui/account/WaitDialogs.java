/*
 * Returns an unshown, non-cancelable dialog with a spinner and the please-wait title; the caller
 * shows it and must also dismiss it.
 */
package xzr.La.systemtoolbox.ui.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import xzr.La.systemtoolbox.R;

public class WaitDialogs {
	public static AlertDialog createWaitDialog(Context context) {
		AlertDialog.Builder b = new AlertDialog.Builder(context)
			.setTitle(R.string.please_wait)
			.setCancelable(false);
		View view = LayoutInflater.from(context).inflate(R.layout.circle, null);
		b.setView(view);
		return b.create();
	}
}
