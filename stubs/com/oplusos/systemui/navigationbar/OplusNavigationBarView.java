/*
 * Stand-in for the OnePlus SystemUI's navigation bar view, whose presence marks the OnePlus build.
 */
package com.oplusos.systemui.navigationbar;

import android.content.Context;

import com.android.systemui.navigationbar.views.NavigationBar;
import com.android.systemui.navigationbar.views.NavigationBarView;

public class OplusNavigationBarView extends NavigationBarView {
    public OplusNavigationBarView(Context context, NavigationBar bar) {
        super(context, bar);
    }
}
