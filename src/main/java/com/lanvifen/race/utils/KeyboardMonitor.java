/*
 * Detects soft-keyboard show and hide from global layout passes on an activity's content view and
 * reports changes to one listener. Layout monitoring starts only when setKeyboardListener
 * registers the instance as an observer. Each pass records root height and keyboard height, which
 * scrollViewAboveKeyboard and the getters then read. A callback fires only when the hidden height
 * differs from the previous pass.
 */
package com.lanvifen.race.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 监听输入键盘
 */
public class KeyboardMonitor implements ViewTreeObserver.OnGlobalLayoutListener {
	private KeyboardListener listener;
	private View contentView;
	private boolean keyboardVisible;
	/**
	 * Starts at 0, so a first layout with no keyboard (hidden height 0) produces no callback.
	 */
	private int lastInvisibleHeight;
	private int keyboardHeight;
	private int rootHeight;

	public KeyboardMonitor(Activity activity){
		this.contentView = activity.findViewById(android.R.id.content);
	}

	/**
	 * Registration happens here rather than in the constructor, so no callback can reach a null
	 * listener.
	 */
	public void setKeyboardListener(KeyboardListener keyboardListener){
		this.listener = keyboardListener;
		registerLayoutListener();
	}

    @Override
    public void onGlobalLayout() {
        try {
			Rect r = new Rect();
			// Hidden height is the root view height minus the bottom of the visible display frame,
			// which shrinks when the keyboard covers the window.
			contentView.getWindowVisibleDisplayFrame( r );
			this.rootHeight = contentView.getRootView().getHeight();
			int invisibleHeight = contentView.getRootView().getHeight()
					- r.bottom;
			this.keyboardHeight = invisibleHeight;
			LogUtils2.logInfo("KeyboardMonitor" ,"onGlobalLayout===> invisible = " + invisibleHeight );
			if (lastInvisibleHeight == invisibleHeight){
				return;
			}
			lastInvisibleHeight = invisibleHeight;
			// A raw 150-pixel threshold, not density-scaled, separates the keyboard from smaller
			// insets such as a navigation bar.
			if (invisibleHeight > 150) { //键盘已打开
				listener.onKeyboardStateChanged(true);
				keyboardVisible = true;
			}else{  //键盘已关闭
				listener.onKeyboardStateChanged(false);
				keyboardVisible = false;
			}
		}catch (Exception e){
				e.printStackTrace();
			}
    }

	private void registerLayoutListener(){
		try {
			if (this.contentView != null)
				this.contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 *将整个scrollview向上滚动, 当某个textview在键盘上方时，输入框区域才显示出来，
	 * 避免被键盘挡住
	 * @param context
	 * @param anchorView	 位于键盘上方的控件
	 * @param mainView	 整个页面
	 */
	public void scrollViewAboveKeyboard(Context context, View anchorView, View mainView){
		// Uses heights cached by the last layout pass. Example: root 2000, anchor top 1500 and
		// height 100 give 400 px free below it. An 800 px keyboard then scrolls mainView to 400 px
		// plus 5 dp. scrollTo is absolute, so repeated calls do not accumulate.
		int[] location = new int[ 2 ];
		anchorView.getLocationOnScreen( location );
		int y = rootHeight - location[ 1 ] - anchorView.getHeight();
		if ( this.keyboardHeight > y ) {

            int dy = ( this.keyboardHeight - y ) + DensityUtils.dpToPx( context , 5.0F );
			mainView.scrollTo(0 , dy );
		}
	}

	public int getKeyboardHeight(){
		return this.keyboardHeight;
	}

	public boolean isKeyboardVisible(){
		return this.keyboardVisible;
	}

	/**
	 * 软键盘监听接口
	 */
	public interface KeyboardListener {
		/**
		 * 键盘打开关闭变化回调
		 * @param isVisible 当前键盘可见状态, true可见, false不可见
		 */
		void onKeyboardStateChanged(boolean isVisible);
	}
}
