/*
 * Contract for loaded modules: build a view, name a category, and supply a boot script.
 */
package xzr.La.systemtoolbox.modules.java;

import android.content.Context;
import android.view.View;

public interface LModule {
    public View init(Context context);
    public String classname();
    public String onbootapply();
}
