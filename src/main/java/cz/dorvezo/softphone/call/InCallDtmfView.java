/*
 * Hosts a fixed-height, horizontally centered grid of the action buttons from
 * InCallDtmfGridAdapter. A tapped button's command goes through mCommandsListener to
 * executeCommand, which sends it to the GUI context for the call selected in the hosting
 * CallActivity.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

public class InCallDtmfView extends FrameLayout {

    private RecyclerView mDtmfRecyclerView;
    private InCallDtmfGridAdapter mAdapter;
    private int mMaxHeight = AndroidUtil.getDimension(R.dimen.in_call_dtmf_panel_height);

    public InCallDtmfView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Assigned before the adapter is built, since the adapter keeps the listener it receives;
        // assigned later, the adapter would keep null.
        mCommandsListener = command -> {
            executeCommand(command);
        };

        mDtmfRecyclerView = new RecyclerView(context);

        addView(mDtmfRecyclerView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

        mDtmfRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), getColumnCount(),
                RecyclerView.VERTICAL, false));

        mAdapter = new InCallDtmfGridAdapter(mCommandsListener);
        mDtmfRecyclerView.setAdapter(mAdapter);
    }

    private int getColumnCount() {
        // The icon size is truncated to whole pixels, multiplied by 1.33, increased by one and
        // truncated again: a 48 px icon gives 64 px, so a 1080 px screen gets 16 columns.
        int itemWidth = (int) ((int) AndroidUtil.getResources().getDimension(R.dimen.dimen_ab_icon) * 1.33f + 1);
        return AndroidUtil.getScreenWidth() / itemWidth;
    }

    InCallDtmfGridAdapter.OnCommandClickListener mCommandsListener;

    private void executeCommand(String command) {
        Context context = getContext();
        // Clicks do nothing when the view's context is not a CallActivity or the command is null
        // or empty.
        if (context instanceof CallActivity && !TextUtils.isEmpty(command)) {
            CallEvent activeCall = ((CallActivity) context).getSelectedCall();
            SoftphoneGuiContext.instance().executeDtmfCommand(activeCall, command);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keep the panel at its fixed height
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.EXACTLY));
    }
}
