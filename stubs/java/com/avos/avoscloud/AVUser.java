// Stand-in for the LeanCloud SDK (com.avos.avoscloud), which no registry serves: only what the app calls.
// Each user is a properties file named after its object id; "current" names the logged-in one.
// Callbacks run at once on the caller's thread.
package com.avos.avoscloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

public class AVUser {
    private Properties fields = new Properties();
    private String password;
    // The logged-in user, one instance as in the SDK, so a change made through one
    // getCurrentUser() call is saved by the next one.
    static AVUser currentUser;

    public static AVUser getCurrentUser() {
        if (currentUser != null) {
            return currentUser;
        }
        Properties current = load(new File(AVOSCloud.storeDir, "current"));
        String id = current.getProperty("objectId");
        if (id == null || !new File(AVOSCloud.storeDir, id).exists()) {
            return null;
        }
        currentUser = new AVUser();
        currentUser.fields = load(new File(AVOSCloud.storeDir, id));
        return currentUser;
    }

    public static void logOut() {
        currentUser = null;
        new File(AVOSCloud.storeDir, "current").delete();
    }

    public static void logInInBackground(String username, String password, LogInCallback<AVUser> callback) {
        AVUser user = find("username", username);
        if (user == null) {
            callback.done(null, new AVException(AVException.USER_DOESNOT_EXIST, "Could not find user"));
        } else if (!user.fields.getProperty("password", "").equals(password)) {
            callback.done(null, new AVException(AVException.USERNAME_PASSWORD_MISMATCH, "The username and password mismatch"));
        } else {
            user.makeCurrent();
            callback.done(user, null);
        }
    }

    public static void requestPasswordResetInBackground(String email, RequestPasswordResetCallback callback) {
        // This machine sends no mail: a known email is accepted as the service accepts it.
        callback.done(find("email", email) == null
                ? new AVException(AVException.EMAIL_NOT_FOUND, "Could not find user by email") : null);
    }

    public void setUsername(String username) {
        fields.setProperty("username", username);
    }

    public void setEmail(String email) {
        fields.setProperty("email", email);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return fields.getProperty("username");
    }

    public String getEmail() {
        return fields.getProperty("email");
    }

    public String getObjectId() {
        return fields.getProperty("objectId");
    }

    public void put(String key, Object value) {
        fields.setProperty(key, String.valueOf(value));
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(fields.getProperty(key));
    }

    public void signUpInBackground(SignUpCallback callback) {
        AVException error = null;
        if (getUsername() == null || getUsername().isEmpty()) {
            error = new AVException(AVException.USERNAME_MISSING, "Username is missing or empty");
        } else if (password == null || password.isEmpty()) {
            error = new AVException(AVException.PASSWORD_MISSING, "Password is missing or empty");
        } else if (find("username", getUsername()) != null) {
            error = new AVException(AVException.USERNAME_TAKEN, "Username has already been taken");
        } else if (getEmail() != null && !getEmail().isEmpty() && find("email", getEmail()) != null) {
            error = new AVException(AVException.EMAIL_TAKEN, "Email has already been taken");
        } else {
            fields.setProperty("objectId", UUID.randomUUID().toString());
            // The password is kept in the user's file on this machine beside its other fields, and
            // logInInBackground and updatePasswordInBackground compare against that copy; the
            // LeanCloud SDK instead sends the password to the service, which checks it there.
            fields.setProperty("password", password);
            store(new File(AVOSCloud.storeDir, getObjectId()), fields);
            makeCurrent();
        }
        callback.done(error);
    }

    public void saveInBackground(SaveCallback callback) {
        for (String key : new String[]{"username", "email"}) {
            AVUser other = find(key, fields.getProperty(key));
            if (other != null && !other.getObjectId().equals(getObjectId())) {
                callback.done(new AVException(key.equals("email") ? AVException.EMAIL_TAKEN : AVException.USERNAME_TAKEN,
                        key + " has already been taken"));
                return;
            }
        }
        store(new File(AVOSCloud.storeDir, getObjectId()), fields);
        callback.done(null);
    }

    public void updatePasswordInBackground(String oldPassword, String newPassword, UpdatePasswordCallback callback) {
        if (!fields.getProperty("password", "").equals(oldPassword)) {
            callback.done(new AVException(AVException.USERNAME_PASSWORD_MISMATCH, "The old password is wrong"));
            return;
        }
        fields.setProperty("password", newPassword);
        store(new File(AVOSCloud.storeDir, getObjectId()), fields);
        callback.done(null);
    }

    private void makeCurrent() {
        currentUser = this;
        Properties current = new Properties();
        current.setProperty("objectId", getObjectId());
        store(new File(AVOSCloud.storeDir, "current"), current);
    }

    private static AVUser find(String key, String value) {
        File[] files = AVOSCloud.storeDir.listFiles();
        for (int i = 0; value != null && files != null && i < files.length; i++) {
            Properties p = load(files[i]);
            if (!files[i].getName().equals("current") && value.equals(p.getProperty(key))) {
                AVUser user = new AVUser();
                user.fields = p;
                return user;
            }
        }
        return null;
    }

    private static Properties load(File file) {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException ignored) {
        }
        return p;
    }

    private static void store(File file, Properties p) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            p.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
