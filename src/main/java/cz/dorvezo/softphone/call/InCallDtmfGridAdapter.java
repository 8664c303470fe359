/*
 * Shows the action buttons kept in the GUI context's action-button storage as a grid, one button
 * per item, titled with its display name. Count and items are read from the storage on each call,
 * with no copy held. The adapter registers itself for storage changes, so any change rebinds the
 * whole grid. A tapped button hands its item's URI to the listener given at construction.
 */
package cz.dorvezo.softphone.call;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.actionbutton.ActionButtonItem;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.quickdial.QuickDialStorage;

public class InCallDtmfGridAdapter extends RecyclerView.Adapter<InCallDtmfGridAdapter.DtmfViewHolder> implements QuickDialStorage.ChangeCallback {
    private SoftphoneGuiContext mGuiContext;
    private OnCommandClickListener mOnCommandClickListener;

    public InCallDtmfGridAdapter(OnCommandClickListener dtmfClickListener) {
        mOnCommandClickListener = dtmfClickListener;
        mGuiContext = SoftphoneGuiContext.instance();
        // Registered here for the adapter's whole life, so onStorageChanged is called for each
        // storage change.
        mGuiContext.getActionButtonStorage().addChangeCallback(this);
    }

    @NonNull
    @Override
    public DtmfViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(AndroidUtil.getContext());
        // The layout's root must be a CallControlButton or this cast throws; attachToRoot is false
        // because RecyclerView adds the view itself.
        CallControlButton view = (CallControlButton) inflater.inflate(R.layout.in_call_dtmf_item, parent, false);
        return new DtmfViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DtmfViewHolder holder, int position) {
        ActionButtonItem item = getItem(position);
        holder.mDtmfItemView.setActionTitle(item.getDisplayName());
    }

    @Override
    public int getItemCount() {
        return mGuiContext.getActionButtonStorage().getItemCount();
    }

    public ActionButtonItem getItem(int position) {
        return mGuiContext.getActionButtonStorage().getItem(position);
    }

    @Override
    public void onStorageChanged() {
        // The callback does not say which item changed, so every bound item is rebound.
        notifyDataSetChanged();
    }

    public interface OnCommandClickListener {
        void onCommandClicked(String command);
    }

    public class DtmfViewHolder extends RecyclerView.ViewHolder {
        public CallControlButton mDtmfItemView;

        public DtmfViewHolder(CallControlButton dtmfItemView) {
            super(dtmfItemView);
            mDtmfItemView = dtmfItemView;
            // The position is read when the click happens, not at bind time, so the item and URI
            // match the current storage. The item's URI is passed on as the command. Until the
            // next layout after a storage change the position is unknown, and the click is ignored.
            mDtmfItemView.setOnClickListener(view -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    getOuter().mOnCommandClickListener.onCommandClicked(getOuter().getItem(getAdapterPosition()).getUri());
            });
        }

        /**
         * Gives the click lambda in the constructor the enclosing adapter, whose listener and
         * storage are read at click time.
         */
        private InCallDtmfGridAdapter getOuter() {
            return InCallDtmfGridAdapter.this;
        }
    }
}
