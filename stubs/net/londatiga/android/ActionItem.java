/*
 * Stand-in for the outside QuickAction popup-menu library (net.londatiga.android), which no
 * registry here serves: one item of a popup list. Written from its callers in ActivityChess.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {
    final int actionId;
    final String title;
    final Drawable icon;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }
}
