/*
 * Stand-in for the outside QuickAction popup-menu library (net.londatiga.android), which no
 * registry here serves: a popup list of action items anchored to a view. Touching an item closes
 * the popup and hands its action id to the listener. Written from its callers in ActivityChess.
 */
package net.londatiga.android;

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

public class QuickAction {

    /** Called with the popup, the touched item's position in the list and its action id. */
    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final int orientation;
    private final List<ActionItem> items = new ArrayList<>();
    private OnActionItemClickListener listener;
    private int animation;
    private PopupWindow window;

    public QuickAction(Context context, int orientation) {
        this.context = context;
        this.orientation = orientation;
    }

    public void addActionItem(ActionItem item) {
        items.add(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    /** Picks the popup's animation; 0 shows it without one. */
    public void setAnimStyle(int animation) {
        this.animation = animation;
        if (window != null) window.setAnimationStyle(animation == 0 ? 0 : android.R.style.Animation_Dialog);
    }

    /** Shows the list below the anchor view. */
    public void show(View anchor) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(orientation == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        for (int i = 0; i < items.size(); i++) {
            final ActionItem item = items.get(i);
            final int position = i;
            TextView row = new TextView(context);
            row.setText(item.title);
            row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
            row.setCompoundDrawablePadding(16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(24, 16, 24, 16);
            row.setOnClickListener(v -> {
                window.dismiss();
                if (listener != null) listener.onItemClick(this, position, item.actionId);
            });
            list.addView(row);
        }
        window.setBackgroundDrawable(new ColorDrawable(0xFF3E2723));
        window.setAnimationStyle(animation == 0 ? 0 : android.R.style.Animation_Dialog);
        window.showAsDropDown(anchor);
    }
}
