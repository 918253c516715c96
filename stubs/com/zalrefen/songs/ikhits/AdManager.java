// Stand-in for the ad service, which is not rebuilt: it loads no ad and hides the ad area.
package com.zalrefen.songs.ikhits;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
