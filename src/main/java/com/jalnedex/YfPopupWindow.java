/*
 * A PopupWindow that ignores its first dismiss unless closeFlag is set.
 */
package com.jalnedex;

import android.view.View;
import android.widget.PopupWindow;

public class YfPopupWindow extends PopupWindow  {
	private boolean closeFlag = false;
	/**
	 * Counts dismiss calls; once the first is ignored it becomes 2 and every later dismiss closes
	 * the window.
	 */
	private int closeCnt=1;
	public YfPopupWindow(View contentView,int width,int height,boolean focusable){
		super(contentView,width,height,focusable);
	}
	
	public void setCloseFlag(boolean flag){
		closeFlag = flag;
	}
	
	// The first dismiss is ignored unless closeFlag is set
	public void dismiss(){
		if(closeFlag  || closeCnt > 1){
			super.dismiss();
		}
		else{
			closeCnt += 1;
		}
	}
}
