/*
 * The constructor builds a white LinearLayout track inside a focusable PopupWindow that closes on
 * outside touches. addActionItem appends one row per ActionItem to both the track and the
 * actionItems list, so a row's position equals its index in the list. show drops the popup below
 * the anchor. Listeners can be set any time before a tap, since each tap and each dismissal reads
 * the current field.
 */
package util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenbeto.spst.ActionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup list shown under an anchor view; tapping an entry reports its position and action id,
 * then closes the popup.
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private Context context;
    private LinearLayout track;
    private PopupWindow window;
    /**
     * Kept in the order added, so getActionItem(pos) takes the same pos that clicks report.
     */
    private List<ActionItem> actionItems = new ArrayList<ActionItem>();
    private OnActionItemClickListener itemClickListener;
    private OnDismissListener dismissListener;

    public QuickAction(Context context, int orientation) {
        this.context = context;
        track = new LinearLayout(context);
        track.setOrientation(orientation);
        track.setBackgroundColor(Color.WHITE);
        // The final true makes the popup focusable, so it takes key input and the back key closes
        // it.
        window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set because PopupWindow handles outside touches through its
        // background on older platform versions.
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setOutsideTouchable(true);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every dismissal, whether from a row tap, an outside touch or back, reaches the
                // dismiss listener when one is set.
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
    }

    public void addActionItem(final ActionItem action) {
        // pos is taken before the add, so the first item gets 0 and the second gets 1.
        final int pos = actionItems.size();
        actionItems.add(action);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The padding and the 48 × 48 icon size are raw pixels, not dp.
        row.setPadding(24, 16, 32, 16);
        if (action.getIcon() != null) {
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(action.getIcon());
            row.addView(icon, new LinearLayout.LayoutParams(48, 48));
        }
        TextView title = new TextView(context);
        title.setText(action.getTitle());
        title.setTextColor(Color.BLACK);
        title.setPadding(16, 0, 0, 0);
        row.addView(title);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The item listener is called before dismiss, so it fires before the dismiss
                    // listener.
                    itemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
                }
                window.dismiss();
            }
        });
        track.addView(row);
    }

    public ActionItem getActionItem(int pos) {
        return actionItems.get(pos);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    public void show(View anchor) {
        window.showAsDropDown(anchor);
    }
}
