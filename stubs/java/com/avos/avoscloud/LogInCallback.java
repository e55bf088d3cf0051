// Stand-in for the LeanCloud SDK (com.avos.avoscloud), which no registry serves: only what the app calls.
package com.avos.avoscloud;

public abstract class LogInCallback<T extends AVUser> {
    public abstract void done(T user, AVException e);
}
