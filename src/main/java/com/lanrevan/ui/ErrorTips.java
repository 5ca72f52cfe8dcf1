/*
 * Shows an error message in a 200dp-wide popup inflated from bluep_error_tips, placed above an
 * anchor view with its right edge lined up on the anchor's right edge. showTips toggles: it shows
 * the popup with the given text, or dismisses it if already showing. Being focusable and
 * outside-touchable with a transparent background, the popup also closes on a tap outside it.
 */
package com.lanrevan.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanrevan.helper.BlueUtils;

public class ErrorTips extends PopupWindow {
	private Context context;
	private View contentView;
	private TextView messageView;
	public ErrorTips(Activity context) {
		this.context = context;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = layoutInflater.inflate(BlueUtils.getResourceId(context, "layout", "bluep_error_tips"), null);
		setContentView(contentView);
		// 200dp converted to pixels for the device density.
		setWidth(BlueUtils.dpToPx(context, 200f));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		update();
		// 实例化一个透明的ColorDrawable
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		bindViews();
	}

	private void bindViews() {
		messageView = contentView.findViewById(BlueUtils.getResourceId(context, "id", "tv_error_msg"));
	}

	/**
	 * When the popup is already showing, msg is ignored and the popup closes.
	 */
	public void showTips(View view,String msg) {
		if (!isShowing()) {
		messageView.setText(msg);
		// The text wraps within the popup's width less the padding around it.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(getWidth() - contentView.getPaddingLeft()
				- contentView.getPaddingRight(), View.MeasureSpec.AT_MOST);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		messageView.measure(widthMeasureSpec, heightMeasureSpec);
		// Popup height is estimated as the wrapped text height plus 35dp for the surrounding
		// layout.
		int height = messageView.getMeasuredHeight()+BlueUtils.dpToPx(context, 35f);
		// Offsets are measured from the anchor's bottom-left corner. x = anchor width - popup
		// width aligns the right edges, for example 300 - 400 = -100 px. y lifts the popup by the
		// anchor's height plus its own, so it sits just above the anchor.
		showAsDropDown(view, view.getMeasuredWidth() - getWidth(), - view.getMeasuredHeight() -height);
		}else {
			dismiss();
		}
	}
}
