/*
 * Lets the user pick a payment channel from a centred popup list built from bluep_pay_list; each
 * row shows a channel icon, a display name and a check on the current choice. The constructor
 * binds views, caps the list at two thirds of the screen height, and preselects selectedChannel
 * or, failing that, the first row. A tap marks the row, passes its channel string to the
 * OnSelectItemListener if one is set, and dismisses. showPopupWindow dims the host activity to
 * half opacity, and the dismiss listener restores full opacity on any dismissal.
 */
package com.lanrevan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanrevan.helper.BlueUtils;
import com.lanrevan.data.MessageTable;

import java.util.List;
import java.util.Locale;

public class SelectChannelPop extends PopupWindow {
	/**
	 * Receives the channel string exactly as it appears in the channels list.
	 */
	interface OnSelectItemListener{
		void onSelectItem(String channelName);
	}
	private Context context;
	private View contentView;
	private TextView titleView;
	private ImageView closeButton;
	private ListView listView;
    private String selectedChannel;
    private ChannelAdapter adapter;
    private OnSelectItemListener selectListener;
	private List<String> channels;
	/**
	 * channels is kept by reference and must be non-null. showPopupWindow relies on context being
	 * the Activity passed here.
	 */
	public SelectChannelPop(final Activity context,String selectedChannel,List<String> channels){
		this.context = context;
        this.selectedChannel = selectedChannel;
        this.channels = channels;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = layoutInflater.inflate(BlueUtils.getResourceId(context, "layout", "bluep_pay_list"), null);
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		update();
		// 实例化一个透明的ColorDrawable
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The host window is dimmed to half opacity while shown (showPopupWindow) and restored to 1
		// on dismiss.
		setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(context, 1f);
			}
		});
		bindViews(context);
	}

	/**
	 * 设置添加屏幕的背景透明度
	 *
	 * @param bgAlpha
	 *            屏幕透明度0.0-1.0 1表示完全不透明
	 */
	public void backgroundAlpha(Activity context, float bgAlpha) {
		WindowManager.LayoutParams lp = context.getWindow().getAttributes();
		lp.alpha = bgAlpha;
		// Changes the activity window's own alpha and adds FLAG_DIM_BEHIND; showPopupWindow passes
		// 0.5 and the dismiss listener passes 1.
		context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		context.getWindow().setAttributes(lp);
	}
	private void bindViews(final Activity context) {
		titleView = contentView.findViewById(BlueUtils.getResourceId(context, "id", "tv_title"));
		closeButton = contentView.findViewById(BlueUtils.getResourceId(context, "id", "btn_close"));
		listView = contentView.findViewById(BlueUtils.getResourceId(context, "id", "listview"));
		// For example, a 1920 px screen gives 1920*2/3 = 1280 px.
		int maxListHeight = BlueUtils.getScreenHeight(context)*2/3; 
		
		titleView.setText(MessageTable.getMessage((byte) 42));
		adapter=new ChannelAdapter(channels, context);
		listView.setAdapter(adapter);
		// Measures the first item and assumes all rows share its height; an empty channel list has
		// no row to measure and wraps.
		int listItemHeight = 0;
		if (!channels.isEmpty()) {
			View listItemView = adapter.getView(0, null, listView);
			// measure(0, 0) is an UNSPECIFIED spec in both directions, so the row takes its
			// natural size.
			listItemView.measure(0, 0);
			listItemHeight = listItemView.getMeasuredHeight();
		}
		// With 120 px rows and a 1280 px cap, 12 channels (1440 px) fix the list at 1280 px and it
		// scrolls, while 8 channels (960 px) wrap their content.
		if(listItemHeight*channels.size()>maxListHeight){
			ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = maxListHeight;
			listView.setLayoutParams(layoutParams);
		}else{
			ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			listView.setLayoutParams(layoutParams);
		}
		// A selectedChannel not in the list marks the first row; with an empty list that position
		// matches no row.
		if(channels.contains(selectedChannel)){
			adapter.setSelectItem(channels.indexOf(selectedChannel));
			adapter.notifyDataSetInvalidated();
		}else{
			adapter.setSelectItem(0);
			adapter.notifyDataSetInvalidated();
		}
		//listview设置监听事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener receives the string before dismiss runs, and the dismissal then
				// restores the window alpha.
				adapter.setSelectItem(position);
				adapter.notifyDataSetInvalidated();
				if(selectListener!=null){
					selectListener.onSelectItem((String)adapter.getItem(position));
				}
				dismiss();
			}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	/**
	 * Toggles: a call while the popup is showing dismisses it instead of showing it again.
	 */
	public void showPopupWindow(View parent) {
		if (!this.isShowing()) {
			backgroundAlpha((Activity) context, 0.5f);// 0.0-1.0
			showAtLocation(parent, Gravity.CENTER, 0, 0);
		} else {
			dismiss();
		}
	}
	
	/**
	 * Without a listener, a tap still marks the row and closes the popup.
	 */
	public void setOnSelectItemListener(OnSelectItemListener listener){
		selectListener=listener;
	}
	/**
	 * Holds the same list the popup received and a single selected index, where -1 means none
	 * until setSelectItem is called.
	 */
	class ChannelAdapter extends BaseAdapter {

		private List<String> channels;

		private Context context;

		private int selectedPosition = -1;

		public ChannelAdapter(List<String> channels, Context context) {
			this.channels = channels;
			this.context = context;
		}

		@Override
		public int getCount() {
			return channels.size();
		}

		@Override
		public Object getItem(int position) {
			return channels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@SuppressLint("DefaultLocale")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						BlueUtils.getResourceId(context, "layout", "bluep_item_channel2"), null);
				holder.iv_channel_icon = convertView
						.findViewById(BlueUtils.getResourceId(context, "id", "iv_channel_icon"));
				holder.tv_channel_name = convertView
						.findViewById(BlueUtils.getResourceId(context, "id", "tv_channel_name"));
				holder.iv_selected = convertView.findViewById(BlueUtils.getResourceId(context, "id", "iv_selected"));
				holder.divider=convertView.findViewById(BlueUtils.getResourceId(context, "id", "divider"));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The icon is looked up as "bluep_icon_" plus the lower-cased channel, for example
			// "VnBank" gives bluep_icon_vnbank. Locale.ROOT keeps the lowercasing independent of
			// the device language.
			String channel = channels.get(position);
			// 根据item的位置获取不同的图片
			holder.iv_channel_icon.setImageResource(BlueUtils.getResourceId(context, "drawable", "bluep_icon_"+channel.toLowerCase(Locale.ROOT)));
			// 根据item的位置获取不同的文字
			holder.tv_channel_name.setText(BlueUtils.getPayTypeDisplayName(channel));
			
			// 当位置等于当前选择的position的时候，显示选中标记
			if (position == selectedPosition) {
				holder.iv_selected.setVisibility(View.VISIBLE);
			} else {
				holder.iv_selected.setVisibility(View.GONE);
			}
			// The last row hides its divider.
			if (position == channels.size()-1) {
				holder.divider.setVisibility(View.GONE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		class ViewHolder {
			public ImageView iv_channel_icon;
			public TextView tv_channel_name;
			public ImageView iv_selected;
			public View divider;
		}

		/**
		 * 改变选中的位置
		 */
		public void setSelectItem(int i) {
			// Callers refresh the list themselves with notifyDataSetInvalidated.
			this.selectedPosition = i;
		}
	}
}
