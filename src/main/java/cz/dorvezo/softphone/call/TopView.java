/*
 * A call-screen header that inflates top_view and holds the contact photo, a CallActionsView and a
 * CallInfoView. Most public methods forward straight to one of them. The view switches between two
 * heights computed once in the constructor: a compact one fitting the actions row plus call info,
 * and a large one filling most of the screen for incoming calls. PerformTransition animates large
 * to compact over 500 ms while the call info shrinks. The shared mAnimationListener fades the
 * actions in once the resize starts.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.MenuPopup;
import cz.dorvezo.util.Units;

import java.util.Set;

public class TopView extends FrameLayout {

	/**
	 * Ids passed with each camera item to CallActionsView.addMenuItem.
	 */
	public static final int MENU_NO_VIDEO = 0;
	public static final int MENU_FRONT_CAMERA = 1;
	public static final int MENU_REAR_CAMERA = 2;
	public static final int MENU_STOP_VIDEO = 3;

	public static final int CALL_ACTION_ALPHA = 204; // 204/255 => 80% alpha

	private ImageView mUserPhotoView;
	private CallActionsView mCallActionsView;
	private CallInfoView mCallInfoView;
	private LinearLayout mTopControlLayout;

	public CallInfoView getCallInfoView() {
		return mCallInfoView;
	}


	/**
	 * Chooses in adjustViewHeight between setting compact or large height at once and animating
	 * from large to compact.
	 */
	public enum TransitionType {
		OutgoingNoTransition,
		IncomingNoTransition,
		PerformTransition
	}

	/**
	 * Compact height of this view; mCallInfoHeight is the call info's share of it,
	 * mViewHeightLarge the expanded height used by both.
	 */
	private int mViewHeight;
	private int mCallInfoHeight;
	private int mViewHeightLarge;
	private Resources mRes;

	public TopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.top_view, this);
		mUserPhotoView = findViewById(R.id.user_photo);
		mCallActionsView = findViewById(R.id.call_actions);
		mCallInfoView = findViewById(R.id.callInfo);
		mTopControlLayout = findViewById(R.id.topControlLayout);
		mRes = getResources();
		// E.g. margin 8, action item 48 and call info 100 px give 2*8+48+100 = 164 px: a margin
		// above and below the actions row plus the info area.
		mViewHeight = 2 * mRes.getDimensionPixelOffset(R.dimen.call_action_margin) +
				mRes.getDimensionPixelOffset(R.dimen.call_action_item_height) + mRes.getDimensionPixelSize(R.dimen.call_info_height);
		mCallInfoHeight = mRes.getDimensionPixelSize(R.dimen.call_info_height);
        int statusBarHeight = Utils.getStatusBarHeight(getResources());
        // E.g. on a 1920 px tall screen where Units.dp(290) is 870 and the status bar 72 px,
        // 1920-870-72 = 978 px.
        mViewHeightLarge = mRes.getDisplayMetrics().heightPixels -
                Units.dp(290.0F) - statusBarHeight;
	}

	public void adjustViewHeight(TransitionType transitionType) {
		switch (transitionType) {
			// Setting a LayoutParams height has no effect until requestLayout(), so both heights
			// are changed first and a single layout pass applies them.
			case OutgoingNoTransition:
				this.getLayoutParams().height = mViewHeight;
				mCallInfoView.getLayoutParams().height = mCallInfoHeight;
				requestLayout();
				mCallActionsView.setVisibility(VISIBLE);
				break;
			// Call info gets the same large height as this view so it fills it, and the actions
			// take no space.
			case IncomingNoTransition:
				this.getLayoutParams().height = mViewHeightLarge;
				mCallInfoView.getLayoutParams().height = mViewHeightLarge;
				requestLayout();
				mCallActionsView.setVisibility(GONE);
				break;
			// Always starts from mViewHeightLarge whatever the current height, so it assumes the
			// view was last set by IncomingNoTransition. Only the outer resize carries the
			// listener that starts the actions fade-in.
			case PerformTransition:
				ResizeViewAnimation resizeAnim = new ResizeViewAnimation(this, mViewHeightLarge, mViewHeight);
				resizeAnim.setAnimationListener(mAnimationListener);
				this.startAnimation(resizeAnim);
				ResizeViewAnimation callInfoAnim = new ResizeViewAnimation(mCallInfoView, mViewHeightLarge, mCallInfoHeight);
				mCallInfoView.startAnimation(callInfoAnim);
				break;
		}
	}

	/**
	 * Rebuilds the camera menu from scratch: "no camera" is always first, then front and rear only
	 * when the set of supported positions contains them.
	 */
	public void adjustMenu(@NonNull Set<CameraInfo.Position> supportedPositions) {
		mCallActionsView.clearMenu();
		mCallActionsView.addMenuItem(MENU_NO_VIDEO, mRes.getString(R.string.lbl_no_camera),
				AndroidUtil.getDrawable(R.drawable.ic_videocam_off_black_24dp));
		if (supportedPositions.contains(CameraInfo.Position.Front)) {
			mCallActionsView.addMenuItem(MENU_FRONT_CAMERA, mRes.getString(R.string.lbl_front_camera),
					AndroidUtil.getDrawable(R.drawable.ic_camera_front_black_24dp));
		}
		if (supportedPositions.contains(CameraInfo.Position.Back)) {
			mCallActionsView.addMenuItem(MENU_REAR_CAMERA, mRes.getString(R.string.lbl_rear_camera),
					AndroidUtil.getDrawable(R.drawable.ic_camera_rear_black_24dp));
		}

	}

	/**
	 * INVISIBLE rather than GONE keeps the children's space, so the header height stays unchanged
	 * in full screen.
	 */
	public void setViewVisibility(boolean isFullScreen) {
		mCallActionsView.setVisibility(isFullScreen ? INVISIBLE : VISIBLE);
		mCallInfoView.setVisibility(isFullScreen ? INVISIBLE : VISIBLE);
		mTopControlLayout.setVisibility(isFullScreen ? INVISIBLE : VISIBLE);
	}

	public void changeMuteState(boolean isMuted) {
		mCallActionsView.changeMuteState(isMuted);
	}

	public void setCallAudioRouteIcon(@Nullable AudioRoute audioRoute) {
		mCallActionsView.setAudioRouteIcon(audioRoute);
	}

	public void updateCallActions(CallStates callState) {
		mCallActionsView.updateControls(callState);
	}

	public void startCallElapsedTime(long elapsedTime) {
		mCallInfoView.startEventElapsedTime(elapsedTime);
	}

	public void stopCallElapsedTime() {
		mCallInfoView.stopEventElapsedTime();
	}

	public void setCallUsername(String username) {
		mCallInfoView.setUsername(username);
	}

	public void setCallNumber(String number) {
		mCallInfoView.setUserNumber(number);
	}

	public void setIncomingAccountTitle(String title) {
		mCallInfoView.setIncomingAccountTitle(title);
	}

	public void setUserImageBitmap(Bitmap userPhoto) {
		mUserPhotoView.setImageBitmap(userPhoto);
	}

	public void setUserImageDrawable(Drawable drawable) {
		mUserPhotoView.setImageDrawable(drawable);
	}

	/**
	 * The alpha of 204 is applied to the layout's buttons after the background colour is set.
	 */
	public void setTopViewBackgroundColor(int color) {
		mTopControlLayout.setBackgroundColor(color);
		DrawableUtil.setButtonAlpha(mTopControlLayout, CALL_ACTION_ALPHA);
	}

	public void setVideoActionDrawable(Drawable drawable) {
		mCallActionsView.setVideoActionDrawable(drawable);
	}

	public void onIncomingVideoFlowChanged(boolean isStopped) {
		mCallActionsView.onIncomingVideoFlowChanged(isStopped);
	}

	public void setFragmentManager(FragmentManager fragmentManager) {
		mCallActionsView.setFragmentManager(fragmentManager);
	}

	public void setOnMenuItemClickListener(MenuPopup.OnMenuItemClickListener menuItemClickListener) {
		mCallActionsView.setOnMenuItemClickListener(menuItemClickListener);
	}

	public void setOnFullScreenClickListener(CallActionsView.CallActionsListener callActionsListener) {
		mCallActionsView.setCallActionsListener(callActionsListener);
	}

	public enum AnimationListenerType {
		CallActions,
		CallInfo,
		PhotoView
	}

	/**
	 * Chains the two animations: when the resize of this view starts the type is CallInfo, which
	 * starts the fade; when the fade starts the type is CallActions, which makes the actions
	 * visible.
	 */
	Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
		@Override public void onAnimationStart(Animation animation) {
			if (mListenerType == AnimationListenerType.CallInfo) {
				animateCallActionsView();
			} else if (mListenerType == AnimationListenerType.CallActions) {
				mCallActionsView.setVisibility(View.VISIBLE);
			}
		}

		@Override public void onAnimationEnd(Animation animation) {

		}

		@Override public void onAnimationRepeat(Animation animation) {

		}
	};

	/**
	 * Starts as CallInfo and is switched to CallActions by animateCallActionsView; after the first
	 * fade it stays CallActions, so a later PerformTransition only shows the actions without
	 * fading.
	 */
	AnimationListenerType mListenerType = AnimationListenerType.CallInfo;

	/**
	 * The type is switched before starting the fade so the listener's start callback for it takes
	 * the VISIBLE branch instead of starting another fade.
	 */
	private void animateCallActionsView() {
		mListenerType = AnimationListenerType.CallActions;
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500);
		anim.setAnimationListener(mAnimationListener);
		mCallActionsView.startAnimation(anim);
	}

	/**
	 * Reads the LayoutParams height, so during a resize it returns the value the animation last
	 * applied.
	 */
	public int getViewHeight() {
		return getLayoutParams().height;
	}


	/**
	 * Animates by rewriting the target's LayoutParams height on every frame rather than scaling
	 * it, so the layout around it reflows as it resizes.
	 */
	public class ResizeViewAnimation extends Animation {

		View mView;
		int mFromHeight;
		int mToHeight;

		public ResizeViewAnimation(View view, int fromHeight, int toHeight) {
			setDuration(500);
			mView = view;
			mFromHeight = fromHeight;
			mToHeight = toHeight;
		}

		@Override protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear between the two heights, truncated to int: from 978 to 164 at time 0.5 gives
			// (164-978)*0.5+978 = 571.
			int height = (int) ((mToHeight - mFromHeight) * interpolatedTime + mFromHeight);

			mView.getLayoutParams().height = height;
			mView.requestLayout();
		}
	}

	public void displayIfCallHd(boolean isHd) {
		mCallInfoView.displayIfCallHd(isHd);
	}

	public void changeHoldState(Call.HoldStates holdState) {
		mCallInfoView.changeHoldState(holdState);
	}

	public void setOnCallInfoClickListener(OnClickListener listener) {
		mCallInfoView.setOnCallInfoClickListener(listener);
	}

	public void setConferenceMode(boolean isConferenceMode) {
		mCallInfoView.setConferenceMode(isConferenceMode);
	}
}
