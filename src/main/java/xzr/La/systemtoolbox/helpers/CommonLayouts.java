package xzr.La.systemtoolbox.helpers;

import android.widget.LinearLayout;

/**
 * Layout parameters shared by views built in code.
 */
public class CommonLayouts {
    public static LinearLayout.LayoutParams matchWidthWrapHeight = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
}
