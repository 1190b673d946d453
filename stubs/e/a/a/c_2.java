/*
 * Stand-in for an outside popup-menu library that is known here only by its obfuscated names:
 * a popup list of items (a) anchored to a view. Touching an item closes the popup and hands its
 * id to the listener. Written from its callers in ActivityChess.
 */
package e.a.a;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class c_2 {

    /** Called with the touched row, its position in the list and the item's id. */
    public interface b {
        void a(View view, int position, int itemId);
    }

    private final Context context;
    private final int orientation;
    private final List<a> items = new ArrayList<>();
    private b listener;
    private int animation;
    private PopupWindow window;

    public c_2(Context context, int orientation) {
        this.context = context;
        this.orientation = orientation;
    }

    public void a(a item) {
        items.add(item);
    }

    public void a(b listener) {
        this.listener = listener;
    }

    /** Picks the popup's animation; 0 shows it without one. */
    public void b(int animation) {
        this.animation = animation;
        if (window != null) window.setAnimationStyle(animation == 0 ? 0 : android.R.style.Animation_Dialog);
    }

    /** Shows the list below the anchor view. */
    public void b(View anchor) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(orientation == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        for (int i = 0; i < items.size(); i++) {
            final a item = items.get(i);
            final int position = i;
            TextView row = new TextView(context);
            row.setText(item.title);
            row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
            row.setCompoundDrawablePadding(16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(24, 16, 24, 16);
            row.setOnClickListener(v -> {
                window.dismiss();
                if (listener != null) listener.a(v, position, item.id);
            });
            list.addView(row);
        }
        window.setBackgroundDrawable(new ColorDrawable(0xFF3E2723));
        window.setAnimationStyle(animation == 0 ? 0 : android.R.style.Animation_Dialog);
        window.showAsDropDown(anchor);
    }
}
