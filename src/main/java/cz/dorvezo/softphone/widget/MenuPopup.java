/*
 * A focusable popup window whose content is a vertical list of text rows, each with an icon at its
 * start, added one by one by addItem. Every row captures its own id. A tap dismisses the popup and
 * then passes that id to the listener set at that moment, so the listener may be set after the
 * items. clear empties the list for reuse, and show opens it below an anchor.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small popup list of menu items, each with an id, a title and an icon. Picking an item closes
 * the popup and tells the listener the item's id.
 */
public class MenuPopup extends PopupWindow {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int itemId);
    }

    private final LinearLayout mItems;
    private OnMenuItemClickListener mListener;

    public MenuPopup(Context context) {
        // Passing true makes the popup focusable, so it takes key events and back closes it.
        super(new LinearLayout(context), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mItems = (LinearLayout) getContentView();
        mItems.setOrientation(LinearLayout.VERTICAL);
        // Opaque white, since the plain LinearLayout content has no background of its own.
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        setOutsideTouchable(true);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mListener = listener;
    }

    public void addItem(int id, String title, Drawable icon) {
        TextView item = new TextView(mItems.getContext());
        // 12 dp in pixels: at density 2 that is 24 px, with 48 px on the end side.
        int pad = (int) (12 * item.getResources().getDisplayMetrics().density);
        item.setPadding(pad, pad, pad * 2, pad);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setCompoundDrawablePadding(pad);
        item.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        item.setText(title);
        item.setOnClickListener(v -> {
            // Dismissed first, so the listener is free to open another popup.
            dismiss();
            if (mListener != null) mListener.onMenuItemClick(id);
        });
        mItems.addView(item);
    }

    public void clear() {
        mItems.removeAllViews();
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
