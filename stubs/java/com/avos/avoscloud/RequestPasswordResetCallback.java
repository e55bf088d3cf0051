// Stand-in for the LeanCloud SDK (com.avos.avoscloud), which no registry serves: only what the app calls.
package com.avos.avoscloud;

public abstract class RequestPasswordResetCallback {
    public abstract void done(AVException e);
}
