/*
 * Builds the account page as a vertical stack of cards and picks one of two layouts by whether
 * AVUser has a current user. When logged out it offers login, password-reset and sign-up cards.
 * When logged in it shows an account summary card plus hidden change-password, change-email and
 * change-username cards. Every card is added to the page at build time, and buttons move between
 * them by switching visibility. Each server call shows MainActivity.loadingDialog and dismisses it
 * in its callback, and successful changes end in MainActivity.restart so the page is rebuilt in
 * the new state.
 */
package xzr.La.systemtoolbox.ui.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.RequestPasswordResetCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.SignUpCallback;
import com.avos.avoscloud.UpdatePasswordCallback;

import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import xzr.La.systemtoolbox.R;
import xzr.La.systemtoolbox.helpers.DeviceUtil;
import xzr.La.systemtoolbox.helpers.ErrorMessages;
import xzr.La.systemtoolbox.helpers.KeyChecker;
import xzr.La.systemtoolbox.helpers.ResourceHelper;
import xzr.La.systemtoolbox.helpers.SessionManager;
import xzr.La.systemtoolbox.helpers.StringResources;
import xzr.La.systemtoolbox.helpers.ThemeHelper;
import xzr.La.systemtoolbox.helpers.ToastHelper;
import xzr.La.systemtoolbox.helpers.UserStateManager;
import xzr.La.systemtoolbox.ui.StandardCard;
import xzr.La.systemtoolbox.ui.activities.BaseActivity;
import xzr.La.systemtoolbox.ui.activities.MainActivity;
import xzr.La.systemtoolbox.ui.donate.DonateDialog;

/**
 * Holds only static members and keeps no state of its own; shared state lives in BaseActivity's
 * preferences, MainActivity's static fields and the AVUser current-user session.
 */
public class AccountView {

    // Prefs key "pwd" keeps this salted hash of the password, never the password: the change-password
    // and change-email checks compare hashes. The salt is the logged-in user's id.
    static String pwdHash(String password) {
        try {
            // Runs PBKDF2 with HmacSHA1 over 10000 iterations for a 256-bit key, then reads the
            // key bytes as a positive BigInteger and prints it in lowercase hex. toString(16)
            // drops leading zeros, so the result can be shorter than 64 characters; a key whose
            // first byte is 0x0a gives a string that starts with "a". The same password and user
            // id always give the same string, which the equality checks depend on. A current user
            // must exist, so every caller here runs only when someone is logged in or has just
            // logged in or signed up.
            return new BigInteger(1, SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(
                    password.toCharArray(), AVUser.getCurrentUser().getObjectId().getBytes(), 10000, 256)).getEncoded()).toString(16);
        } catch (GeneralSecurityException e) {
            // Rethrows unchecked so that click handlers and SDK callbacks can call this without a
            // throws clause. The checked exception comes only from algorithm lookup or key
            // generation.
            throw new RuntimeException(e);
        }
    }

    /**
     * Ends the session through SessionManager, then drops the stored hash. Callers restart
     * MainActivity afterwards so the page is rebuilt from the logged-out state.
     */
    public static void logout(Activity activity){
        SessionManager.logOutUser(false, activity);
        // Removing "pwd" means a later session can never be checked against this account's hash,
        // because the hash is salted with this user's id and would not match anyway.
        BaseActivity.prefsEditor.remove("pwd");
        // Committed at once so the removal is written before the caller restarts the activity.
        BaseActivity.prefsEditor.commit();
    }

    /**
     * Returns a new layout on each call. The branch is chosen once, here; later login or logout
     * does not change this view in place, which is why the success paths restart MainActivity to
     * build a fresh one.
     */
    public static LinearLayout buildAccountView(final Activity activity){

        final LinearLayout pageLayout = new LinearLayout(activity);
        // Cards stack top to bottom, and a card set to GONE takes no room, so only the visible
        // card fills the page.
        pageLayout.setOrientation(LinearLayout.VERTICAL);

        // With no current user, the logged-out cards are built; otherwise the else branch builds
        // the account management cards.
        if (AVUser.getCurrentUser() == null) {

            final CardView loginCard = StandardCard.cardView(activity);

            LinearLayout loginLayout = StandardCard.layout(activity);

            TextView loginTitle = new TextView(activity); loginTitle.setTextSize(25f);
            loginTitle.setText(ResourceHelper.getStringResource(activity, R.string.login));
            loginLayout.addView(loginTitle);
            TextView loginDep = new TextView(activity); loginDep.setTextSize(15f);
            loginDep.setText(ResourceHelper.getStringResource(activity, R.string.login_dep));
            loginLayout.addView(loginDep);

            final EditText un = new EditText(activity);
            un.setHint(ResourceHelper.getStringResource(activity, R.string.username_login));
            loginLayout.addView(un);

            final EditText pwd = new EditText(activity);
            // The password variation only applies together with TYPE_CLASS_TEXT; combined, they
            // mask the typed characters.
            pwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            pwd.setHint(ResourceHelper.getStringResource(activity, R.string.password));
            loginLayout.addView(pwd);

            Button loginBtn = new Button(activity);
            loginBtn.setText(R.string.login);
            loginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String userName = un.getText().toString(), password = pwd.getText().toString();
                    // Both fields must be non-empty; otherwise a toast with ErrorMessages code 205
                    // appears and no request is sent.
                    if (userName.equals("") || password.equals("")) {
                        ToastHelper.showToast(activity, ErrorMessages.getErrorMessage(activity, 205));
                    } else {

                        // Shown before the request and dismissed first thing in the callback, so
                        // it closes on both success and failure.
                        MainActivity.loadingDialog.show();

                        AVUser.logInInBackground(userName, password, new LogInCallback<AVUser>() {
                            public void done(AVUser user, AVException e) {

                                MainActivity.loadingDialog.dismiss();

                                if (e == null) {
                                    ToastHelper.showToast(activity, ResourceHelper.getStringResource(activity, R.string.suceed_in_login));
                                    // Hashed only after login succeeds, because pwdHash salts with
                                    // the current user's object id and that user exists only from
                                    // this point. The captured local password is used rather than
                                    // the field, so later edits to the field do not matter.
                                    BaseActivity.prefsEditor.putString("pwd", pwdHash(password));
                                    BaseActivity.prefsEditor.commit();

                                    // Stores DeviceUtil.getAndroidId under the user's "id" field
                                    // and saves it. Only a successful save leads to the restart
                                    // and user-state sync. On failure the login and stored hash
                                    // remain, but the page is not rebuilt and only an error toast
                                    // appears.
                                    AVUser.getCurrentUser().put("id", DeviceUtil.getAndroidId(activity));
                                    AVUser.getCurrentUser().saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            if (e == null) {
                                                MainActivity.restart(activity);
                                                UserStateManager.syncUserState();
                                            }else {
                                                ToastHelper.showToast(
                                                        activity, ErrorMessages.getErrorMessage(activity, e.getCode()));
                                            }
                                        }
                                    });

                                } else {

                                    // The AVException code is turned into a message by
                                    // ErrorMessages, so this toast's wording depends on the code
                                    // the server returns.
                                    ToastHelper.showToast(activity, ErrorMessages.getErrorMessage(activity, e.getCode()));
                                }
                            }
                        });
                    }
                }
            });

            loginLayout.addView(loginBtn);

            // Holds the register and forgot-password buttons side by side. The cant_login text is
            // added to the card before this row, so it sits above the two buttons.
            LinearLayout doubleBtnLayout = new LinearLayout(activity);
            doubleBtnLayout.setOrientation(LinearLayout.HORIZONTAL);
            TextView cantLogin = new TextView(activity);
            cantLogin.setText(R.string.cant_login);
            loginLayout.addView(cantLogin);

            Button registerBtn = new Button(activity);
            registerBtn.setText(R.string.register);
            doubleBtnLayout.addView(registerBtn);

            Button retrieveBtn = new Button(activity);
            retrieveBtn.setText(R.string.forgot_pwd);
            doubleBtnLayout.addView(retrieveBtn);

            loginLayout.addView(doubleBtnLayout);

            loginCard.addView(loginLayout);
            pageLayout.addView(loginCard);

            final CardView retCard = StandardCard.cardView(activity);

            pageLayout.addView(retCard);
            // Starts as GONE so only the login card shows at first; the forgot-password button
            // reveals it and its back button restores the login card.
            retCard.setVisibility(View.GONE);

            retrieveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the login card, which also hides the register button, so the reset and
                    // register cards can never be visible together.
                    loginCard.setVisibility(View.GONE);
                    retCard.setVisibility(View.VISIBLE);
                }
            });

            LinearLayout retCardLayout = StandardCard.layout(activity);
            retCard.addView(retCardLayout);

            LinearLayout topLayout2 = new LinearLayout(activity);
            ImageButton backBtn2 = new ImageButton(activity);
            // A white arrow is used on dark themes and a black one on light themes, so the back
            // button stays visible; the same choice repeats for every back button below.
            if (!ThemeHelper.isLightTheme()) {
                backBtn2.setImageResource(R.drawable.ic_arrow_back_white_24dp);
            } else {
                backBtn2.setImageResource(R.drawable.ic_arrow_back_black_24dp);
            }
            topLayout2.addView(backBtn2);
            retCardLayout.addView(topLayout2);

            backBtn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginCard.setVisibility(View.VISIBLE);
                    retCard.setVisibility(View.GONE);
                }
            });

            TextView fp = StandardCard.title(activity);
            fp.setText(ResourceHelper.getStringResource(activity, R.string.forgot_pwd));
            TextView fpd = StandardCard.subtitle(activity);
            fpd.setText(ResourceHelper.getStringResource(activity, R.string.reset_pwd_message));
            retCardLayout.addView(fp); retCardLayout.addView(fpd);

            final EditText fpd_email = new EditText(activity);
            fpd_email.setHint(ResourceHelper.getStringResource(activity, R.string.email));
            retCardLayout.addView(fpd_email);

            Button reset = new Button(activity);
            reset.setText(ResourceHelper.getStringResource(activity, R.string.reset_pwd));
            reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The email is sent exactly as typed; the outcome appears as a success toast
                    // or as the message for the returned error code.
                    String email = fpd_email.getText().toString();
                    MainActivity.loadingDialog.show();
                    AVUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
                        public void done(AVException e) {
                            MainActivity.loadingDialog.dismiss();
                            if (e == null) {
                                ToastHelper.showToast(activity,
                                        ResourceHelper.getStringResource(activity, R.string.succeed_in_reset));
                            } else {
                                ToastHelper.showToast(activity,
                                        ErrorMessages.getErrorMessage(activity, e.getCode()));

                            }
                        }
                    });
                }
            });
            retCardLayout.addView(reset);

            final CardView registerCard = StandardCard.cardView(activity);
            pageLayout.addView(registerCard);

            registerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginCard.setVisibility(View.GONE);
                    registerCard.setVisibility(View.VISIBLE);
                }
            });

            registerCard.setVisibility(View.GONE);

            LinearLayout registerLayout = StandardCard.layout(activity);
            registerCard.addView(registerLayout);

            LinearLayout topLayout = new LinearLayout(activity);
            ImageButton backBtn = new ImageButton(activity);
            if (!ThemeHelper.isLightTheme()) {
                backBtn.setImageResource(R.drawable.ic_arrow_back_white_24dp);
            } else {
                backBtn.setImageResource(R.drawable.ic_arrow_back_black_24dp);
            }
            topLayout.addView(backBtn);
            registerLayout.addView(topLayout);

            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reverses the register button's switch and brings the login card back.
                    registerCard.setVisibility(View.GONE);
                    loginCard.setVisibility(View.VISIBLE);
                }
            });

            TextView regTitle = StandardCard.title(activity);
            regTitle.setText(ResourceHelper.getStringResource(activity, R.string.register));
            registerLayout.addView(regTitle);

            final EditText emailReg = new EditText(activity);
            emailReg.setHint(ResourceHelper.getStringResource(activity, R.string.email));

            final EditText unReg = new EditText(activity);
            unReg.setHint(ResourceHelper.getStringResource(activity, R.string.username));

            final EditText passwordReg = new EditText(activity);
            passwordReg.setHint(ResourceHelper.getStringResource(activity, R.string.password));

            final EditText passwordReg2 = new EditText(activity);
            passwordReg2.setHint(ResourceHelper.getStringResource(activity, R.string.repeat_pwd));

            // Both password fields are masked; the visible email and username fields keep their
            // default input type.
            passwordReg.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            passwordReg2.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

            registerLayout.addView(emailReg);
            registerLayout.addView(unReg);
            registerLayout.addView(passwordReg);
            registerLayout.addView(passwordReg2);

            Button registerBtn2 = new Button(activity);
            registerBtn2.setText(ResourceHelper.getStringResource(activity, R.string.register));
            registerLayout.addView(registerBtn2);

            registerBtn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Shown before validation, so each rejecting branch below has to dismiss it
                    // before showing its toast, just as the sign-up callback does.
                    MainActivity.loadingDialog.show();

                    // All four fields must hold text; for example, a blank email gives the
                    // invalid_input toast and sends nothing.
                    if(!emailReg.getText().toString().equals("") &
                        !unReg.getText().toString().equals("") &&
                            !passwordReg.getText().toString().equals("") &&
                            !passwordReg2.getText().toString().equals("")) {

                        // The user object is filled with email and username before the passwords
                        // are compared, but it is sent only when they match.
                        AVUser user = new AVUser();
                        user.setEmail(emailReg.getText().toString());
                        user.setUsername(unReg.getText().toString());

                        // Both entries must match exactly; "abc" and "abd" lead to the pwd_tw
                        // toast without a sign-up request.
                        if (passwordReg.getText().toString()
                                .equals(passwordReg2.getText().toString())) {
                            user.setPassword(passwordReg.getText().toString());
                            user.signUpInBackground(new SignUpCallback() {
                                public void done(AVException e) {
                                    MainActivity.loadingDialog.dismiss();
                                    if (e == null) {
                                        ToastHelper.showToast(activity,
                                                ResourceHelper.getStringResource(activity, R.string.suceed_in_register));
                                        // Reads the field again inside the callback to build the
                                        // stored hash. At this point the new user is current,
                                        // which pwdHash needs for its salt.
                                        BaseActivity.prefsEditor.putString("pwd", pwdHash(passwordReg.getText().toString()));
                                        BaseActivity.prefsEditor.commit();
                                        // Mirrors the login path. The device id is saved to the
                                        // new account, and the restart and sync run only when that
                                        // save succeeds.
                                        AVUser.getCurrentUser().put("id", DeviceUtil.getAndroidId(activity));
                                        AVUser.getCurrentUser().saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(AVException e) {
                                                if (e == null) {
                                                    MainActivity.restart(activity);
                                                    UserStateManager.syncUserState();
                                                }else {
                                                    ToastHelper.showToast(
                                                            activity, ErrorMessages.getErrorMessage(activity, e.getCode()));
                                                }
                                            }
                                        });
                                    } else {
                                        ToastHelper.showToast(activity,
                                                ErrorMessages.getErrorMessage(activity, e.getCode()));
                                    }
                                }
                            });
                        } else {

                            MainActivity.loadingDialog.dismiss();

                            ToastHelper.showToast(activity, ResourceHelper.getStringResource(activity, R.string.pwd_tw));
                        }
                    } else {
                        MainActivity.loadingDialog.dismiss();
                        ToastHelper.showToast(activity, ResourceHelper.getStringResource(activity, R.string.invalid_input));
                    }
                }
            });
        }else {

            // The logged-in summary card. It is the one card visible at first; the change cards
            // below start as GONE and are swapped in by the buttons in the rows added later.
            final CardView accountCard = StandardCard.cardView(activity);

            LinearLayout stupidLayout2 = StandardCard.layout(activity);

            accountCard.addView(stupidLayout2);
            pageLayout.addView(accountCard);

            TextView greeting = StandardCard.title(activity);
            stupidLayout2.addView(greeting);

            // The username is appended straight after the hello string, with no separator added
            // here.
            greeting.setText(ResourceHelper.getStringResource(activity, R.string.hello)
                    + AVUser.getCurrentUser().getUsername());
            TextView empty = StandardCard.subtitle(activity);
            stupidLayout2.addView(empty);
            // Empty subtitles act as vertical spacers around the email and version lines.
            empty.setText("");

            TextView emailText = StandardCard.subtitle(activity);
            stupidLayout2.addView(emailText);
            emailText.setText(ResourceHelper.getStringResource(activity, R.string.email) + ":" + AVUser.getCurrentUser().getEmail());

            TextView essu1 = StandardCard.subtitle(activity);
            stupidLayout2.addView(essu1);
            // The version line passes the user's boolean under SessionManager.fullVersionKey to
            // SessionManager.getVersionLabel, which picks the label text.
            essu1.setText(StringResources.getString(R.string.version_lx, activity)
                    + SessionManager.getVersionLabel(AVUser.getCurrentUser().getBoolean(SessionManager.fullVersionKey), activity));

            TextView empty2 = StandardCard.subtitle(activity);
            stupidLayout2.addView(empty2);
            empty2.setText("");

            final CardView changePwdCard = StandardCard.cardView(activity);
            changePwdCard.setVisibility(View.GONE);
            pageLayout.addView(changePwdCard);

            LinearLayout changePwdLayout = StandardCard.layout(activity);
            changePwdCard.addView(changePwdLayout);

            LinearLayout topLayout2 = new LinearLayout(activity);
            changePwdLayout.addView(topLayout2);

            ImageButton backBtn2 = new ImageButton(activity);
            if (!ThemeHelper.isLightTheme()) {
                backBtn2.setImageResource(R.drawable.ic_arrow_back_white_24dp);
            } else {
                backBtn2.setImageResource(R.drawable.ic_arrow_back_black_24dp);
            }
            topLayout2.addView(backBtn2);

            backBtn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restores the summary card; each change card has its own back button that
                    // does the same.
                    changePwdCard.setVisibility(View.GONE);
                    accountCard.setVisibility(View.VISIBLE);
                }
            });

            final EditText oldPwd = new EditText(activity);
            changePwdLayout.addView(oldPwd);
            oldPwd.setHint(R.string.old_pwd);
            oldPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

            final EditText newPwd = new EditText(activity);
            changePwdLayout.addView(newPwd);
            newPwd.setHint(R.string.new_pwd);
            newPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

            final EditText newPwdRepeat = new EditText(activity);
            changePwdLayout.addView(newPwdRepeat);
            newPwdRepeat.setHint(R.string.r_new_pwd);
            newPwdRepeat.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

            Button ok = new Button(activity); changePwdLayout.addView(ok);
            ok.setText(R.string.ok);

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // First gate: the hash of the typed old password must equal the stored "pwd"
                    // hash. This check happens locally, before any request; a mismatch gives the
                    // wrong_pwd toast.
                    if(pwdHash(oldPwd.getText().toString()).equals(BaseActivity.sharedPrefs.getString("pwd", ""))) {
                        // Second gate: both new entries must match exactly; otherwise the pwd_tw
                        // toast appears and no request is sent.
                        if (newPwd.getText().toString().equals(newPwdRepeat.getText().toString())) {

                            MainActivity.loadingDialog.show();

                            // The server also receives the old password, so the update depends on
                            // the server accepting it, not only on the local check.
                            AVUser.getCurrentUser().updatePasswordInBackground(
                                    oldPwd.getText().toString(), newPwd.getText().toString(),
                                    new UpdatePasswordCallback() {
                                        @Override
                                        public void done(AVException e) {

                                            MainActivity.loadingDialog.dismiss();

                                            if(e != null) {
                                                ToastHelper.showToast(activity,
                                                        ErrorMessages.getErrorMessage(activity, e.getCode()));
                                            } else {
                                                ToastHelper.showToast(activity,
                                                        StringResources.getString(R.string.change_pwd_success, activity));
                                                // After a successful change it logs out, which also
                                                // drops the stored hash, clears the lifetime flag
                                                // through UserStateManager, and restarts. The page
                                                // is therefore rebuilt only after the session has
                                                // ended.
                                                logout(activity);
                                                UserStateManager.clearLifetimeFlag();
                                                MainActivity.restart(activity);
                                            }
                                        }
                                    });
                        }else {
                            ToastHelper.showToast(activity, StringResources.getString(R.string.pwd_tw, activity));
                        }
                    }else {
                        ToastHelper.showToast(activity, StringResources.getString(R.string.wrong_pwd, activity));
                    }
                }
            });

            final CardView changeEmailCard = StandardCard.cardView(activity);
            changeEmailCard.setVisibility(View.GONE);
            pageLayout.addView(changeEmailCard);

            LinearLayout changeEmailLayout = StandardCard.layout(activity);
            changeEmailCard.addView(changeEmailLayout);

            LinearLayout topLayout3 = new LinearLayout(activity);
            changeEmailLayout.addView(topLayout3);

            ImageButton backBtn3 = new ImageButton(activity);
            if (!ThemeHelper.isLightTheme()) {
                backBtn3.setImageResource(R.drawable.ic_arrow_back_white_24dp);
            } else {
                backBtn3.setImageResource(R.drawable.ic_arrow_back_black_24dp);
            }
            topLayout3.addView(backBtn3);

            backBtn3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeEmailCard.setVisibility(View.GONE);
                    accountCard.setVisibility(View.VISIBLE);
                }
            });

            final EditText curPwd = new EditText(activity); changeEmailLayout.addView(curPwd); curPwd.setHint(R.string.cur_pwd);
            curPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            final EditText newEmail = new EditText(activity); newEmail.setHint(R.string.new_email); changeEmailLayout.addView(newEmail);
            final Button ok2 = new Button(activity); changeEmailLayout.addView(ok2); ok2.setText(R.string.ok);
            ok2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same local hash comparison as the password change. Here no password
                    // is sent to the server; only the new email is saved.
                    if (pwdHash(curPwd.getText().toString()).equals(BaseActivity.sharedPrefs.getString("pwd", ""))) {

                        MainActivity.loadingDialog.show();

                        // The new email is set on the current user object and then saved. On
                        // success, a restart rebuilds the summary with the updated address.
                        AVUser.getCurrentUser().setEmail(newEmail.getText().toString());
                        AVUser.getCurrentUser().saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                MainActivity.loadingDialog.dismiss();
                                if (e == null) {
                                    ToastHelper.showToast(activity, StringResources.getString(R.string.done, activity));
                                    MainActivity.restart(activity);
                                } else {
                                    ToastHelper.showToast(activity,
                                            ErrorMessages.getErrorMessage(activity, e.getCode()));
                                }
                            }
                        });
                    }
                    else
                        ToastHelper.showToast(activity, StringResources.getString(R.string.wrong_pwd, activity));
                }
            });

            final CardView changeUnCard = StandardCard.cardView(activity);
            changeUnCard.setVisibility(View.GONE); pageLayout.addView(changeUnCard);
            LinearLayout changeUnLayout = StandardCard.layout(activity); changeUnCard.addView(changeUnLayout);

            LinearLayout topLayout4 = new LinearLayout(activity); changeUnLayout.addView(topLayout4);
            ImageButton backBtn4 = new ImageButton(activity);
            if (!ThemeHelper.isLightTheme()) {
                backBtn4.setImageResource(R.drawable.ic_arrow_back_white_24dp);
            } else {
                backBtn4.setImageResource(R.drawable.ic_arrow_back_black_24dp);
            }
            topLayout4.addView(backBtn4);
            backBtn4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeUnCard.setVisibility(View.GONE);
                    accountCard.setVisibility(View.VISIBLE);
                }
            });

            final EditText newUn = new EditText(activity); newUn.setHint(R.string.new_un); changeUnLayout.addView(newUn);
            Button ok3 = new Button(activity); changeUnLayout.addView(ok3); ok3.setText(R.string.ok);
            ok3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a completely empty entry is refused, with the non_null toast; any other
                    // text is sent as the new username.
                    if (newUn.getText().toString().equals("")) {
                        ToastHelper.showToast(activity, StringResources.getString(R.string.non_null, activity));
                    } else {

                        MainActivity.loadingDialog.show();

                        // Like the email change, this sets the value on the current user and saves
                        // it. A successful save restarts the activity so the greeting shows the
                        // new name.
                        AVUser.getCurrentUser().setUsername(newUn.getText().toString());
                        AVUser.getCurrentUser().saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                MainActivity.loadingDialog.dismiss();
                                if (e == null) {
                                    ToastHelper.showToast(activity, StringResources.getString(R.string.done, activity));
                                    MainActivity.restart(activity);
                                } else {
                                    ToastHelper.showToast(activity,
                                            ErrorMessages.getErrorMessage(activity, e.getCode()));
                                }
                            }
                        });
                    }
                }
            });

            // A horizontally scrolling row on the summary card holding the logout button and, when
            // shown, the donate-version button, so wide labels can scroll rather than be cut off.
            HorizontalScrollView hs5 = new HorizontalScrollView(activity);
            LinearLayout hl5 = new LinearLayout(activity);
            stupidLayout2.addView(hs5);
            hs5.addView(hl5);

            Button lo = new Button(activity); hl5.addView(lo); lo.setText(R.string.logout);

            lo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs out first so the session and stored hash are gone before the restart
                    // builds the logged-out page.
                    logout(activity);
                    MainActivity.restart(activity);
                }
            });

            // The donate-version button is added only when MainActivity.readyFlag is false;
            // otherwise the row holds just the logout button.
            if (!MainActivity.readyFlag) {
                final Button donateVer = new Button(activity);
                donateVer.setText(R.string.jh_donate_ver);
                hl5.addView(donateVer);
                donateVer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final EditText akm = new EditText(activity);
                        akm.setHint(R.string.jhm);

                        // The dialog holds a text field for the key. Cancel has no listener and
                        // only closes the dialog. Confirm shows the loading dialog and starts a
                        // KeyChecker with the typed text. The neutral button opens the donate
                        // dialog.
                        AlertDialog ad = new AlertDialog.Builder(activity).
                                setTitle(R.string.jh_donate_ver).setMessage(R.string.jh_dot_ver_msg).
                                setView(akm).setNegativeButton(R.string.cancel, null).
                                setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MainActivity.loadingDialog.show();
                                        new KeyChecker(akm.getText().toString(), activity).start();
                                    }
                                }).setNeutralButton(R.string.get_key, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DonateDialog.createDonateDialog(activity).show();
                                    }
                                }).create();
                        ad.show();
                    }
                });
            }

            // A second scrolling row on the summary card, holding the change-password,
            // change-email and change-username buttons.
            HorizontalScrollView hs = new HorizontalScrollView(activity);
            LinearLayout haa = new LinearLayout(activity);
            stupidLayout2.addView(hs);
            hs.addView(haa);

            Button cp = new Button(activity);
            cp.setText(R.string.change_pwd); haa.addView(cp);
            cp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each of these three buttons hides the summary card and shows its own change
                    // card; the matching back button reverses the swap.
                    changePwdCard.setVisibility(View.VISIBLE);
                    accountCard.setVisibility(View.GONE);
                }
            });

            Button ce = new Button(activity);
            ce.setText(R.string.change_email); haa.addView(ce);
            ce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeEmailCard.setVisibility(View.VISIBLE);
                    accountCard.setVisibility(View.GONE);
                }
            });

            Button cu = new Button(activity);
            cu.setText(R.string.change_un); haa.addView(cu);
            cu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeUnCard.setVisibility(View.VISIBLE);
                    accountCard.setVisibility(View.GONE);
                }
            });
        }
        // The caller gets the whole page, with the cards already in their starting visibility.
        return pageLayout;
    }

}
