/*
 * Holds a LinearLayout together with the SuspendedWindowData it was built for; this class stores
 * that reference and never reads it.
 */
package cn.cylatra.floatweb.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.LinearLayout;

import cn.cylatra.floatweb.plugindata.SuspendedWindowData;

@SuppressLint("ViewConstructor")
public class CustomLinearLayout extends LinearLayout {
    private SuspendedWindowData windowData;

    public CustomLinearLayout(Context context, SuspendedWindowData windowData) {
        super(context);
        this.windowData = windowData;
    }
}
