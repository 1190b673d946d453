/*
 * Stand-in for an outside popup-menu library that is known here only by its obfuscated names:
 * one item of a popup list (c_2). Written from its callers in ActivityChess.
 */
package e.a.a;

import android.graphics.drawable.Drawable;

public class a {
    final int id;
    final String title;
    final Drawable icon;

    public a(int id, String title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }
}
