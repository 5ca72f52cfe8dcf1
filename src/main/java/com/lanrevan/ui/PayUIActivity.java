/*
 * Shows a payment screen for one purchase passed in as a serialized entry, lets the user pick a
 * payment channel, and hands the chosen channel's data to the LanreVan payment calls. onCreate
 * picks a landscape or portrait layout and binds shared views in initViews. loadChannels then
 * fills the channel list from the server on a worker thread, or from per-country defaults, and
 * calls back so the UI thread can build the channel picker. Every channel switch goes through
 * updateChannel, which reloads prices, resets inputs and shows one input panel. The submit
 * listener pays on a new thread, and PayCallback forwards results to the host callback and re-arms
 * the debounced button.
 */
package com.lanrevan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrevan.sdk.exception.LanreVanException;
import com.lanrevan.sdk.http.HttpClient;
import com.lanrevan.helper.BlueUtils;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.MessageTable;
import com.lanrevan.data.PayEntry;
import com.lanrevan.interfaceClass.DebouncedClickListener;
import com.lanrevan.pay.BlueMessage;
import com.lanrevan.pay.LanreVan;
import com.lanrevan.pay.Client;
import com.lanrevan.pay.IPayCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayUIActivity extends Activity {

    private LinearLayout cancelLayout;
    private TextView cancelText;
    private LinearLayout priceLayout;
    private TextView propsNameText;
    private TextView priceText;

    /**
     * Input panels of the form; updateChannel makes exactly one of smsLayout, walletLayout,
     * cashcardLayout and dtacLayout visible for each channel, while exchangeLayout is toggled
     * separately.
     */
    private LinearLayout smsLayout, walletLayout, cashcardLayout, dtacLayout, exchangeLayout;
    private LinearLayout cardNo1Layout, cardNoLayout;
    private TextView tipsText, cardTipsText;
    private TextView cardNo1LabelText, cardNoLabelText,
            serialNoLabelText, exchangeLabelText;
    /**
     * cardNo1Edit is read for the channels that show walletLayout, cardNoEdit and serialNoEdit for
     * those that show cashcardLayout, and the two happy* fields for the channel that shows
     * dtacLayout.
     */
    private EditText cardNo1Edit, cardNoEdit, serialNoEdit, happySerialEdit, happyCardNoEdit;
    private Button submitButton;

    /**
     * Purchase read from the "entry" extra; its price, currency, name and ids feed the price label
     * and every payment call.
     */
    private PayEntry payEntry;
    /**
     * Shared, mutable list: getDefaultChannels and the loader thread clear and refill it in place,
     * so any adapter holding this same reference sees its contents change.
     */
    private List<String> channels;
    /**
     * Channel used by the next submit; starts as "SMS" and is overwritten as soon as a channel
     * list is shown.
     */
    private String selectedChannel = "SMS";
    /**
     * Price maps of the selected channel, replaced on every updateChannel; when empty, the
     * exchange entry stays hidden.
     */
    private List<Map<String, String>> prices;
    private LanreVan lanreVan;
    /**
     * Written on the submit worker thread from the host callback's onPrepared; stays null if no
     * host callback was registered.
     */
    private String preparedToken;
    private ErrorTips errorTips;

    // 竖向显示临时界面
    private ImageView channelIcon;
    /**
     * Portrait-only views bound in initPortraitViews, together with channelIcon above; they stay
     * null in landscape, which is why updateChannel null-checks them.
     */
    private TextView paymentLabel;
    private RelativeLayout selectChannelLayout;

    // 横向显示临时界面
    private ListView channelListView;
    /**
     * Landscape-only views bound in initLandscapeViews; null in portrait, so updateChannel checks
     * exchangeAdapter and scrollView before use.
     */
    private ChannelAdapter channelAdapter;
    private ExchangeAdapter exchangeAdapter;
    private WrapListView exchangeListView;
    private ScrollView scrollView;

    private SelectChannelPop selectChannelPop;  // 渠道选择界面
    private IPayCallback payCallbackSource;     // 接口回调

    /**
     * Order matters: the title feature has to be requested before setContentView, payEntry has to
     * be present before initViews reads its price, and in landscape the list is built from default
     * channels before the network list arrives, so the screen has content while loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        // getSerializable returns null when the extra is absent, which the check below turns into
        // an immediate finish.
        payEntry = (PayEntry) intent.getExtras()
                .getSerializable("entry");
        lanreVan = LanreVan.getInstance();
        payCallbackSource = BlueManager.getPayCallback();

        if (payEntry == null) {
            finish();
            return;
        }

        // 判断是否横向显示
        if (LanreVan.getLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(BlueUtils.getResourceId(this, "layout", "bluep_activity_pay_ui_landscape"));
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(BlueUtils.getResourceId(this, "layout", "bluep_activity_pay_ui_portrait"));
        }
        initViews();

        // 横向初始化界面
        if (LanreVan.getLandscape()) {
            initLandscapeViews();
        }

        // The loading indicator stays up until loadChannels calls complete, which may happen on
        // the loader thread; the callback therefore switches to the UI thread before touching any
        // view.
        BlueUtils.showLoading(this, "", "");
        loadChannels(new DataCallback() {
            @Override
            public void complete() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BlueUtils.hideLoading();
                        // Landscape swaps its adapter from the default copy to the loaded list;
                        // portrait binds its picker only now, so its first selection comes from
                        // the loaded list.
                        if (LanreVan.getLandscape()) {
                            initLandscapeChannels();
                        } else {
                            initPortraitViews();
                        }
                    }
                });
            }
        });
    }

    /******************** 初始化公用界面 **************************/

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        // Binds the views both layouts share by resolving id names through BlueUtils, fills labels
        // and hints from MessageTable and wires listeners; it runs before any channel is known,
        // and updateChannel later decides which panels show.
        cancelLayout = findViewById(BlueUtils.getResourceId(this, "id", "ll_cancel"));
        cancelText = findViewById(BlueUtils.getResourceId(this, "id", "tv_cancel"));

        priceLayout = findViewById(BlueUtils.getResourceId(this, "id", "ll_price"));
        propsNameText = findViewById(BlueUtils.getResourceId(this, "id", "tv_propsname"));
        priceText = findViewById(BlueUtils.getResourceId(this, "id", "tv_price"));

        smsLayout = findViewById(BlueUtils.getResourceId(this, "id", "view1"));
        walletLayout = findViewById(BlueUtils.getResourceId(this, "id", "view2"));
        cashcardLayout = findViewById(BlueUtils.getResourceId(this, "id", "view3"));
        dtacLayout = findViewById(BlueUtils.getResourceId(this, "id", "view4"));
        cardNo1Layout = findViewById(BlueUtils.getResourceId(this, "id", "ll_card_no1"));
        cardNoLayout = findViewById(BlueUtils.getResourceId(this, "id", "ll_card_no"));
        tipsText = findViewById(BlueUtils.getResourceId(this, "id", "tv_tips"));
        cardNo1LabelText = findViewById(BlueUtils.getResourceId(this, "id", "label_card_no1"));
        cardNoLabelText = findViewById(BlueUtils.getResourceId(this, "id", "label_card_no"));
        serialNoLabelText = findViewById(BlueUtils.getResourceId(this, "id", "label_serial_no"));

        cardNo1Edit = findViewById(BlueUtils.getResourceId(this, "id", "et_card_no1"));
        cardNoEdit = findViewById(BlueUtils.getResourceId(this, "id", "et_card_no"));
        serialNoEdit = findViewById(BlueUtils.getResourceId(this, "id", "et_serial_no"));
        happySerialEdit = findViewById(BlueUtils.getResourceId(this, "id", "happy_serial"));
        happyCardNoEdit = findViewById(BlueUtils.getResourceId(this, "id", "happy_cardno"));
        cardTipsText = findViewById(BlueUtils.getResourceId(this, "id", "tv_card_tips"));
        submitButton = findViewById(BlueUtils.getResourceId(this, "id", "btn_submit"));
        exchangeLayout = findViewById(BlueUtils.getResourceId(this, "id", "view_exchange"));
        exchangeLabelText = findViewById(BlueUtils.getResourceId(this, "id", "tv_label_exchange"));

        // clickListener is a field initialized at declaration, so it already exists when onCreate
        // reaches this line.
        submitButton.setText(MessageTable.getMessage((byte) 37));
        submitButton.setOnClickListener(clickListener);

        propsNameText.setText(payEntry.getPropsName());
        // For THB the price string is parsed as an integer and divided by 100 with integer
        // division, e.g. "4999" becomes 49 and the label reads "49THB"; other currencies show the
        // raw string, e.g. "20000" with "VND" reads "20000VND". A non-numeric THB price makes
        // parseInt throw here.
        priceText.setText(payEntry.getCurrency().equalsIgnoreCase("THB") ? Integer.parseInt(payEntry.getPrice()) / 100 + payEntry.getCurrency() : payEntry.getPrice() + payEntry.getCurrency());
        cardNo1LabelText.setText(MessageTable.getMessage((byte) 38));
        cardNoLabelText.setText(MessageTable.getMessage((byte) 38));
        serialNoLabelText.setText(MessageTable.getMessage((byte) 39));
        cardNo1Edit.setHint(MessageTable.getMessage((byte) 40));
        cardNoEdit.setHint(MessageTable.getMessage((byte) 40));
        serialNoEdit.setHint(MessageTable.getMessage((byte) 41));
        happySerialEdit.setHint(MessageTable.getMessage((byte) 39));
        happyCardNoEdit.setHint(MessageTable.getMessage((byte) 38));
        exchangeLabelText.setText(MessageTable.getMessage((byte) 53));
        cardTipsText.setText(MessageTable.getMessage((byte) 52));

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only tints the cancel label on press and release; returning false lets the click
        // listener above still receive the tap and finish the screen.
        cancelLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cancelText.setTextColor(Color.GRAY);
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    cancelText.setTextColor(Color.WHITE);
                }
                return false;
            }
        });

        // Debounced, so a quick double tap opens the wallet once.
        cardTipsText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                BlueUtils.openWallet(PayUIActivity.this);
            }
        });

        // Touching an input restores the normal background after a validation error painted the
        // error one; returning false keeps the usual focus and keyboard handling.
        cardNo1Edit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                cardNo1Layout.setBackgroundResource(BlueUtils.getResourceId(
                        PayUIActivity.this, "drawable", "bluep_ui_input_bg"));
                return false;
            }
        });

        cardNoEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                cardNoLayout.setBackgroundResource(BlueUtils.getResourceId(
                        PayUIActivity.this, "drawable", "bluep_ui_input_bg"));
                return false;
            }
        });

        // The serial field resets cardNoLayout because that is the container the submit handler
        // paints when the serial is missing.
        serialNoEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                cardNoLayout.setBackgroundResource(BlueUtils.getResourceId(
                        PayUIActivity.this, "drawable", "bluep_ui_input_bg"));
                return false;
            }
        });


        // The two dtac-panel fields reset their own backgrounds, matching where the submit handler
        // and PayCallback paint their errors.
        happySerialEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                happySerialEdit.setBackgroundResource(BlueUtils.getResourceId(
                        PayUIActivity.this, "drawable", "bluep_ui_input_bg"));
                return false;
            }
        });

        happyCardNoEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                happyCardNoEdit.setBackgroundResource(BlueUtils.getResourceId(
                        PayUIActivity.this, "drawable", "bluep_ui_input_bg"));
                return false;
            }
        });
    }

    /******************** 横向显示界面需要初始化的元素 **************************/

    private void initLandscapeViews() {
        // Builds the landscape channel list from the per-country defaults before the network
        // request starts; initLandscapeChannels later replaces this adapter. Selecting row 0 and
        // running updateChannel also loads prices, which the exchange adapter below is built from.
        channelListView = findViewById(BlueUtils.getResourceId(this, "id", "listview"));
        scrollView = findViewById(BlueUtils.getResourceId(this, "id", "scrollview"));
        exchangeListView = findViewById(BlueUtils.getResourceId(this, "id", "list_exchange"));

        // The adapter shows a copy of the defaults: the channel request's thread refills the
        // channels field while this list is on screen.
        channelAdapter = new ChannelAdapter(new ArrayList<String>(getDefaultChannels()));
        channelListView.setAdapter(channelAdapter);
        channelAdapter.setSelectItem(0);
        channelAdapter.notifyDataSetInvalidated();
        // channels was just refilled by getDefaultChannels and the loader thread has not started
        // yet, so its first entry matches row 0 of the copied list.
        selectedChannel = channels.get(0);
        updateChannel(selectedChannel);

        // 设置该列表无法点击
        exchangeListView.setClickable(false);

        // Mode 1 hides every row divider in this inline list; updateChannel pushes a new price
        // list into it on each switch.
        exchangeAdapter = new ExchangeAdapter(prices, BlueUtils.getCurrencyCode(Client.CONTRY_CODE), 1);
        exchangeListView.setAdapter(exchangeAdapter);

        channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap highlights the row and then routes the chosen name through updateChannel,
                // just as the initial selection did.
                channelAdapter.setSelectItem(position);
                channelAdapter.notifyDataSetInvalidated();
                String channel = (String) channelAdapter.getItem(position);
                selectedChannel = channel;
                updateChannel(channel);
            }
        });
    }

    /**
     * Runs on the UI thread after loading; the new adapter wraps the live channels list and the
     * selection resets to the first channel, dropping any row tapped during loading. loadChannels
     * leaves the list non-empty, so get(0) has an entry.
     */
    private void initLandscapeChannels() {
        channelAdapter = new ChannelAdapter(channels);
        channelListView.setAdapter(channelAdapter);
        channelAdapter.setSelectItem(0);
        channelAdapter.notifyDataSetInvalidated();
        selectedChannel = channels.get(0);
        updateChannel(selectedChannel);
    }

    /******************** 竖向显示界面需要初始化的元素 **************************/

    private void initPortraitViews() {
        // Runs only after channels are loaded. Each tap on the selector builds a new
        // SelectChannelPop from the current choice and list, and the picked name flows back
        // through updateChannel.
        paymentLabel = findViewById(BlueUtils.getResourceId(this, "id", "tv_label_payment"));
        channelIcon = findViewById(BlueUtils.getResourceId(this, "id", "iv_channel_icon"));
        selectChannelLayout = findViewById(BlueUtils.getResourceId(this, "id", "rl_select_channel"));

        paymentLabel.setText(MessageTable.getMessage((byte) 42));
        selectedChannel = channels.get(0);
        updateChannel(selectedChannel);
        selectChannelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectChannelPop = new SelectChannelPop(PayUIActivity.this, selectedChannel, channels);
                selectChannelPop.showPopupWindow(selectChannelLayout);
                selectChannelPop.setOnSelectItemListener(new SelectChannelPop.OnSelectItemListener() {
                    @Override
                    public void onSelectItem(String channel) {
                        selectedChannel = channel;
                        updateChannel(channel);
                    }
                });
            }
        });

        exchangeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens only when the current channel has prices, which also keeps
                // showExchangeDialog's row-0 measurement valid.
                if (prices != null && !prices.isEmpty()) {
                    showExchangeDialog();
                }
            }
        });
    }

    /***************** 显示兑换比例对话框 ****************/
    private void showExchangeDialog() {
        // Precondition: prices is non-empty, since row 0 is inflated to measure the list. The
        // dialog is shown first and then given the inflated view through setContentView, which
        // replaces the standard AlertDialog content.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        View view = LayoutInflater.from(this).inflate(BlueUtils.getResourceId(
                PayUIActivity.this, "layout", "bluep_pay_list"), null);

        TextView titleText = view.findViewById(BlueUtils.getResourceId(
                PayUIActivity.this, "id", "tv_title"));
        ImageView closeImageView = view.findViewById(BlueUtils.getResourceId(
                PayUIActivity.this, "id", "btn_close"));
        ListView listView = view.findViewById(BlueUtils.getResourceId(
                PayUIActivity.this, "id", "listview"));

        titleText.setText(MessageTable.getMessage((byte) 53));
        // Mode 2 draws a divider under every row except the last.
        ExchangeAdapter adapter = new ExchangeAdapter(prices, BlueUtils.getCurrencyCode(Client.CONTRY_CODE), 2);
        // The list is capped at two thirds of the screen height. measure(0, 0) measures one row
        // without constraints, and row height times row count is compared to the cap: a 120 px
        // row, 10 prices and a 1600 px screen give 1200 > 1066, so the list is fixed at 1066 px
        // and scrolls; with 5 prices, 600 px, it wraps its content.
        int maxHeight = BlueUtils.getScreenHeight(this) * 2 / 3;
        View itemView = adapter.getView(0, null, listView);
        itemView.measure(0, 0);

        // 判断是否超出2/3界面则固定高度
        if (itemView.getMeasuredHeight() * prices.size() > maxHeight) {
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = maxHeight;
            listView.setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            listView.setLayoutParams(params);
        }
        listView.setClickable(false);
        listView.setAdapter(adapter);
        dialog.setContentView(view);

        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Touches outside the dialog do not dismiss it; the close icon does.
        dialog.setCanceledOnTouchOutside(false);
    }

    /*************** 切换支付通道时，更新界面  *******************/

    @SuppressLint("DefaultLocale")
    private void updateChannel(String channel) {
        // 获取兑换比例
        prices = getPrices4cashcard(channel.toLowerCase(Locale.ROOT));
        // Resets the screen for the given channel. Prices are loaded for its lower-case name, e.g.
        // "VNBank" looks up "vnbank", and the inline exchange list is refreshed when it exists.
        // Inputs and error backgrounds are then cleared, and one branch picks the panel, tip text
        // and exchange entry. Names are compared ignoring case, so server and default lists may
        // differ in case.
        if (exchangeAdapter != null) {
            exchangeAdapter.update(prices);
        }

        if (clickListener != null) {
            // Zeroing lastClickTime re-arms the debounced submit, so the first tap after a switch
            // is not swallowed.
            clickListener.lastClickTime = 0;
        }

        // Submit is re-enabled with its normal background on every switch; only the final
        // unmatched branch disables it again.
        submitButton.setBackgroundResource(BlueUtils.getResourceId(
                PayUIActivity.this, "drawable", "bluep_ui_confirm_bg_selector"));
        submitButton.setEnabled(true);
        exchangeLayout.setVisibility(View.GONE);
        priceLayout.setVisibility(View.VISIBLE);
        cardTipsText.setVisibility(View.GONE);

        if (channelIcon != null) {
            channelIcon.setImageResource(BlueUtils.getResourceId(
                    PayUIActivity.this, "drawable", "bluep_icon_" + channel.toLowerCase(Locale.ROOT)));
        }

        if (scrollView != null) {
            scrollView.fullScroll(ScrollView.FOCUS_UP);
        }

        if (paymentLabel != null) {
            paymentLabel.setText(BlueUtils.getPayTypeDisplayName(channel));
        }

        // 重置输入框的背景
        cardNoLayout.setBackgroundResource(BlueUtils.getResourceId(
                PayUIActivity.this, "drawable", "bluep_ui_input_bg"));
        cardNo1Layout.setBackgroundResource(BlueUtils.getResourceId(
                PayUIActivity.this, "drawable", "bluep_ui_input_bg"));
        happySerialEdit.setBackgroundResource(BlueUtils.getResourceId(
                PayUIActivity.this, "drawable", "bluep_ui_input_bg"));
        happyCardNoEdit.setBackgroundResource(BlueUtils.getResourceId(
                PayUIActivity.this, "drawable", "bluep_ui_input_bg"));
        // Only the wallet and card-and-serial inputs are emptied; the two dtac-panel fields keep
        // their text across switches and only get their backgrounds reset.
        cardNo1Edit.getEditableText().clear();
        cardNoEdit.getEditableText().clear();
        serialNoEdit.getEditableText().clear();

        // The first six branches all show smsLayout with the price and differ only in the tip
        // message; submit reads no input for these channels.
        if ("SMS".equalsIgnoreCase(channel)) {
            smsLayout.setVisibility(View.VISIBLE);
            walletLayout.setVisibility(View.GONE);
            cashcardLayout.setVisibility(View.GONE);
            dtacLayout.setVisibility(View.GONE);
            tipsText.setText(MessageTable.getMessage((byte) 45));
        } else if ("line".equalsIgnoreCase(channel)) {
            smsLayout.setVisibility(View.VISIBLE);
            walletLayout.setVisibility(View.GONE);
            cashcardLayout.setVisibility(View.GONE);
            dtacLayout.setVisibility(View.GONE);
            tipsText.setText(MessageTable.getMessage((byte) 46));
        } else if ("vnbank".equalsIgnoreCase(channel)) {
            smsLayout.setVisibility(View.VISIBLE);
            walletLayout.setVisibility(View.GONE);
            cashcardLayout.setVisibility(View.GONE);
            dtacLayout.setVisibility(View.GONE);
            tipsText.setText(MessageTable.getMessage((byte) 47));
        } else if ("idbank".equalsIgnoreCase(channel)) {
            smsLayout.setVisibility(View.VISIBLE);
            walletLayout.setVisibility(View.GONE);
            cashcardLayout.setVisibility(View.GONE);
            dtacLayout.setVisibility(View.GONE);
            tipsText.setText(MessageTable.getMessage((byte) 50));
        } else if ("atm".equalsIgnoreCase(channel)) {
            smsLayout.setVisibility(View.VISIBLE);
            walletLayout.setVisibility(View.GONE);
            cashcardLayout.setVisibility(View.GONE);
            dtacLayout.setVisibility(View.GONE);
            tipsText.setText(MessageTable.getMessage((byte) 48));
        } else if ("otc".equalsIgnoreCase(channel)) {
            smsLayout.setVisibility(View.VISIBLE);
            walletLayout.setVisibility(View.GONE);
            cashcardLayout.setVisibility(View.GONE);
            dtacLayout.setVisibility(View.GONE);
            tipsText.setText(MessageTable.getMessage((byte) 49));
        } else if ("bluecoins".equalsIgnoreCase(channel) || "12call".equalsIgnoreCase(channel)
                || "truemoney".equalsIgnoreCase(channel) || "indomog".equalsIgnoreCase(channel)
                || "lytocard".equalsIgnoreCase(channel)) {
            // These five channels pay with one card number: the price is hidden, walletLayout is
            // shown, the exchange entry appears when prices exist, and one of them also shows the
            // cardTipsText link.
            priceLayout.setVisibility(View.GONE);
            smsLayout.setVisibility(View.GONE);
            walletLayout.setVisibility(View.VISIBLE);
            cashcardLayout.setVisibility(View.GONE);
            dtacLayout.setVisibility(View.GONE);
            if (prices != null && !prices.isEmpty()) {
                exchangeLayout.setVisibility(View.VISIBLE);
            }

            if ("bluecoins".equalsIgnoreCase(channel)) {
                cardTipsText.setVisibility(View.VISIBLE);
            }
        } else if ("mobifone".equalsIgnoreCase(channel) || "vinaphone".equalsIgnoreCase(channel)
                || "viettel".equalsIgnoreCase(channel) || "vtc".equalsIgnoreCase(channel)) {
            // These four channels pay with a card number plus a serial, so cashcardLayout replaces
            // the price.
            priceLayout.setVisibility(View.GONE);
            smsLayout.setVisibility(View.GONE);
            walletLayout.setVisibility(View.GONE);
            cashcardLayout.setVisibility(View.VISIBLE);
            dtacLayout.setVisibility(View.GONE);
            if (prices != null && !prices.isEmpty()) {
                exchangeLayout.setVisibility(View.VISIBLE);
            }
        } else if ("dtac".equalsIgnoreCase(channel)) {
            // The one channel that shows dtacLayout, whose two fields are joined into a single
            // card string on submit.
            priceLayout.setVisibility(View.GONE);
            smsLayout.setVisibility(View.GONE);
            walletLayout.setVisibility(View.GONE);
            cashcardLayout.setVisibility(View.GONE);
            dtacLayout.setVisibility(View.VISIBLE);
            if (prices != null && !prices.isEmpty()) {
                exchangeLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Any name not matched above, such as one sent by the server that is not in these
            // lists, ends here: the tip reads "Not support" and submit is disabled with its
            // disabled background.
            smsLayout.setVisibility(View.VISIBLE);
            walletLayout.setVisibility(View.GONE);
            cashcardLayout.setVisibility(View.GONE);
            dtacLayout.setVisibility(View.GONE);
            tipsText.setText("Not support");
            submitButton.setBackgroundResource(BlueUtils.getResourceId(
                    PayUIActivity.this, "drawable", "bluep_ui_confirm_bg_enable"));
            submitButton.setEnabled(false);
        }
    }

    /**
     * Delegates to BlueUtils.loadPriceMaps with the name as given; updateChannel passes it
     * lower-cased. ExchangeAdapter reads each map's first entry, key as the amount and value as
     * the label.
     */
    public List<Map<String, String>> getPrices4cashcard(String channel) {
        return BlueUtils.loadPriceMaps(this, channel);
    }

    /**************** 界面点击事件 ***************/

    @SuppressLint("DefaultLocale")
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        // Each accepted tap starts a new thread that fetches a token from the host callback and
        // then calls the payment method for the selected channel. lastClickTime is zeroed on
        // validation failure, in updateChannel and in PayCallback.onFinished, so the button
        // responds again once an attempt ends.
        @Override
        public void onNoDoubleClick(View v) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The lower-case name is what the payment calls receive; the comparisons below
                    // ignore case either way.
                    String channel = selectedChannel.toLowerCase(Locale.ROOT);

                    // 在交易之前，查询业务ID
                    if (payCallbackSource != null) {
                        // onPrepared runs on this worker thread before every payment and its
                        // result becomes the token; without a host callback the token keeps its
                        // last value, initially null.
                        preparedToken = payCallbackSource.onPrepared();
                    }

                    if ("SMS".equalsIgnoreCase(channel)) {
                        // SMS is the only call that passes the entry's smsId; it reads the entry
                        // through getters where the other calls read its fields directly.
                        lanreVan.payBySMSV2(PayUIActivity.this, preparedToken,
                                payEntry.getCurrency(), payEntry.getPrice(),
                                payEntry.getSmsId(), payEntry.getPropsName(), "",
                                true, callback);

                    } else if ("line".equalsIgnoreCase(channel)) {
                        // Three channels go through payByWallet with the entry's scheme; the two
                        // after them use payByOffline, whose argument order puts the token before
                        // customId.
                        lanreVan.payByWallet(PayUIActivity.this, payEntry.customId,
                                preparedToken,
                                payEntry.currency,
                                payEntry.price, payEntry.propsName,
                                channel, payEntry.scheme, true, callback);

                    } else if ("vnbank".equalsIgnoreCase(channel)) {
                        lanreVan.payByWallet(PayUIActivity.this, payEntry.customId,
                                preparedToken,
                                payEntry.currency,
                                payEntry.price, payEntry.propsName,
                                channel, payEntry.scheme, true, callback);

                    } else if ("idbank".equalsIgnoreCase(channel)) {
                        lanreVan.payByWallet(PayUIActivity.this, payEntry.customId,
                                preparedToken,
                                payEntry.currency,
                                payEntry.price, payEntry.propsName,
                                channel, payEntry.scheme, true, callback);
                    } else if ("atm".equalsIgnoreCase(channel)) {
                        lanreVan.payByOffline(PayUIActivity.this, preparedToken,
                                payEntry.customId, payEntry.currency,
                                payEntry.price, payEntry.propsName,
                                channel, true, callback);

                    } else if ("otc".equalsIgnoreCase(channel)) {
                        lanreVan.payByOffline(PayUIActivity.this, preparedToken,
                                payEntry.customId, payEntry.currency,
                                payEntry.price, payEntry.propsName,
                                channel, true, callback);

                    } else if ("bluecoins".equalsIgnoreCase(channel)
                            || "12call".equalsIgnoreCase(channel)
                            || "truemoney".equalsIgnoreCase(channel)
                            || "indomog".equalsIgnoreCase(channel)
                            || "lytocard".equalsIgnoreCase(channel)) {
                        // Text is read on this worker thread; an empty field posts the error tip
                        // and error background to the UI thread, re-arms the button and returns
                        // without paying.
                        String cardNo1 = cardNo1Edit.getText().toString();
                        if (TextUtils.isEmpty(cardNo1)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    errorTips = new ErrorTips(PayUIActivity.this);
                                    errorTips.showTips(cardNo1Edit, MessageTable.getMessage((byte) 43));
                                    cardNo1Layout.setBackgroundResource(BlueUtils.getResourceId(
                                            PayUIActivity.this, "drawable", "bluep_ui_input_error_bg"));
                                }
                            });
                            clickListener.lastClickTime = 0;
                            return;
                        }

                        // Card payments pass no currency or price, only card data; single-field
                        // cards send an empty serial.
                        lanreVan.payByCashcard(PayUIActivity.this, payEntry.getCustomId(),
                                preparedToken,
                                payEntry.getPropsName(),
                                channel, cardNo1, "", callback);

                    } else if ("mobifone".equalsIgnoreCase(channel)
                            || "vinaphone".equalsIgnoreCase(channel)
                            || "viettel".equalsIgnoreCase(channel)
                            || "vtc".equalsIgnoreCase(channel)) {

                        // The card number is checked before the serial, so each tap shows a tip
                        // for only the first empty field.
                        String cardNo = cardNoEdit.getText().toString();
                        if (TextUtils.isEmpty(cardNo)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    errorTips = new ErrorTips(PayUIActivity.this);
                                    errorTips.showTips(cardNoEdit, MessageTable.getMessage((byte) 43));
                                    cardNoLayout.setBackgroundResource(BlueUtils.getResourceId(
                                            PayUIActivity.this, "drawable", "bluep_ui_input_error_bg"));
                                }
                            });
                            clickListener.lastClickTime = 0;
                            return;
                        }

                        String serialNo = serialNoEdit.getText().toString();
                        if (TextUtils.isEmpty(serialNo)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    errorTips = new ErrorTips(PayUIActivity.this);
                                    errorTips.showTips(serialNoEdit, MessageTable.getMessage((byte) 44));
                                    cardNoLayout.setBackgroundResource(BlueUtils.getResourceId(
                                            PayUIActivity.this, "drawable", "bluep_ui_input_error_bg"));
                                }
                            });
                            clickListener.lastClickTime = 0;
                            return;
                        }

                        lanreVan.payByCashcard(PayUIActivity.this, payEntry.getCustomId(),
                                preparedToken,
                                payEntry.getPropsName(),
                                channel, cardNo, serialNo, callback);

                    } else if ("dtac".equalsIgnoreCase(channel)) {
                        // Here the serial field is checked before the card number.
                        String serialNo = happySerialEdit.getText().toString();
                        if (TextUtils.isEmpty(serialNo)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    errorTips = new ErrorTips(PayUIActivity.this);
                                    errorTips.showTips(happySerialEdit, MessageTable.getMessage((byte) 44));
                                    happySerialEdit.setBackgroundResource(BlueUtils.getResourceId(
                                            PayUIActivity.this, "drawable", "bluep_ui_input_error_bg"));
                                }
                            });
                            clickListener.lastClickTime = 0;
                            return;
                        }

                        String cardNo = happyCardNoEdit.getText().toString();
                        if (TextUtils.isEmpty(cardNo)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    errorTips = new ErrorTips(PayUIActivity.this);
                                    errorTips.showTips(happyCardNoEdit, MessageTable.getMessage((byte) 43));
                                    happyCardNoEdit.setBackgroundResource(BlueUtils.getResourceId(
                                            PayUIActivity.this, "drawable", "bluep_ui_input_error_bg"));
                                }
                            });
                            clickListener.lastClickTime = 0;
                            return;
                        }

                        // The two fields are joined serial first into one card argument, e.g.
                        // serial "1234" and card "5678" give "12345678", with an empty serial
                        // argument.
                        lanreVan.payByCashcard(PayUIActivity.this, payEntry.getCustomId(),
                                preparedToken,
                                payEntry.getPropsName(),
                                channel, serialNo + cardNo, "", callback);
                    }
                }
            }).start();
        }
    };

    /***************** 加载支付通道  **********************/

    private void loadChannels(final DataCallback dataCallback) {
        // Fills channels from the server or the defaults and ends each path by calling
        // dataCallback.complete once: synchronously on the calling thread when the network type is
        // "unknow", otherwise on a new worker thread.
        if (channels == null) {
            channels = new ArrayList<String>();
        }

        String type = BlueUtils.getNetworkType(this);
        if ("unknow".equals(type)) {
            getDefaultChannels();
            dataCallback.complete();
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String lang = BlueUtils.getLanguage(PayUIActivity.this);
                String url = ApiUrls.getUrl(lang);
                // The query asks for the channel list with the country code, language and product
                // id, e.g. "fwflag=channel&countryCode=84&lan=vn&productId=" followed by the id.
                String params = "fwflag=channel&countryCode=" + Client.CONTRY_CODE
                        + "&lan=" + lang + "&productId=" + Client.getProductId();

                // A failed request leaves body null; the parse step below then throws, and the
                // catch keeps channels as they were.
                String body = null;
                try {
                    body = HttpClient.request(PayUIActivity.this, url,
                            params, null).getBody();
                } catch (LanreVanException e) {
                    e.printStackTrace();
                }

                try {
                    Log.i("LanreVan", body);
                    JSONObject json = new JSONObject(body);
                    // The list is cleared only when the response has a "channels" key, so a
                    // response without it keeps the earlier contents; an empty array clears it and
                    // triggers the fallback below.
                    if (json.has("channels")) {
                        channels.clear();
                        JSONArray jsonArray = json.getJSONArray("channels");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            channels.add(jsonArray.getString(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 判断服务器还是返回空，则使用默认
                if (channels.isEmpty()) {
                    // After this fallback the list is never empty, since every branch of
                    // getDefaultChannels adds a non-empty list; both channel pickers rely on
                    // get(0).
                    getDefaultChannels();
                }
                dataCallback.complete();
            }
        }).start();
    }

    /**
     * One-shot signal from loadChannels; it may arrive off the UI thread.
     */
    interface DataCallback {
        void complete();
    }

    /**
     * Receives the result of every payment started by the submit handler. Codes other than 200,
     * 201 and 603 are examined, and of those only 508 and 509 get an inline tip on the input group
     * of the reporting channel. Every result is then forwarded to the host callback, and code 200
     * closes the screen.
     */
    class PayCallback extends IPayCallback {
        private static final long serialVersionUID = 1L;

        @Override
        public void onFinished(BlueMessage message) {
            clickListener.lastClickTime = 0;// 点击之后支付结束后，需要继续点击

            if (message.getCode() != 200
                    && message.getCode() != 201
                    && message.getCode() != 603) {
                // The channel group is taken from the message's publisher, not from
                // selectedChannel, and compared ignoring case; publishers outside the three groups
                // get no inline tip.
                String channel = message.getPublisher();
                if (message.getCode() == 509
                        || message.getCode() == 508) {

                    // 更改错误提示
                    if ("bluecoins".equalsIgnoreCase(channel)
                            || "12call".equalsIgnoreCase(channel)
                            || "truemoney".equalsIgnoreCase(channel)
                            || "indomog".equalsIgnoreCase(channel)
                            || "lytocard".equalsIgnoreCase(channel)) {
                        errorTips = new ErrorTips(PayUIActivity.this);
                        errorTips.showTips(cardNo1Layout, message.getDesc());
                        cardNo1Layout.setBackgroundResource(BlueUtils.getResourceId(
                                PayUIActivity.this, "drawable", "bluep_ui_input_error_bg"));
                    } else if ("mobifone".equalsIgnoreCase(channel)
                            || "vinaphone".equalsIgnoreCase(channel)
                            || "viettel".equalsIgnoreCase(channel)
                            || "vtc".equalsIgnoreCase(channel)) {

                        errorTips = new ErrorTips(PayUIActivity.this);
                        errorTips.showTips(cardNoLayout, message.getDesc());
                        cardNoLayout.setBackgroundResource(BlueUtils.getResourceId(
                                PayUIActivity.this, "drawable", "bluep_ui_input_error_bg"));
                    } else if ("dtac".equalsIgnoreCase(channel)) {
                        errorTips = new ErrorTips(PayUIActivity.this);
                        errorTips.showTips(happySerialEdit, message.getDesc());
                        happySerialEdit.setBackgroundResource(BlueUtils.getResourceId(
                                PayUIActivity.this, "drawable", "bluep_ui_input_error_bg"));
                    }
                }
            }

            // The host callback sees every result, including those that already produced an inline
            // tip.
            if (payCallbackSource != null) {
                payCallbackSource.onFinished(message);
            }
            if (message.getCode() == 200) {
                PayUIActivity.this.finish();
            }
        }

        /**
         * Returns null; tokens for this screen come from payCallbackSource, not from this
         * callback.
         */
        @Override
        public String onPrepared() {
            return null;
        }
    }

    /**
     * One shared instance passed to every payment call; built by the field initializer, so it
     * exists before any tap.
     */
    PayCallback callback = new PayCallback();

    /*************************** 各个国家默认通道  *******************************/

    private List<String> thChannels = new ArrayList<String>() {
        // Per-country default lists built as ArrayList subclasses with instance initializers;
        // getDefaultChannels copies from them and never hands them out, so their contents stay as
        // listed.
        private static final long serialVersionUID = 1L;

        {
            add("SMS");
            add("BlueCoins");
            add("12call");
            add("TrueMoney");
            add("dtac");
            add("Line");
        }
    };

    private List<String> vnChannels = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;

        {
            add("SMS");
            add("VNBank");
            add("Viettel");
            add("Mobifone");
            add("Vinaphone");
            add("VTC");
        }
    };

    private List<String> idChannels = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;

        {
            add("SMS");
            add("ATM");
            add("OTC");
            add("IDBank");
            add("Indomog");
            add("LytoCard");
        }
    };

    // 全国家的通道
    private List<String> allChannels = new ArrayList<String>() {
        // Union of the three country lists in their order; used for code 86 and for any language
        // not matched.
        private static final long serialVersionUID = 1L;

        {
            add("SMS");
            add("BlueCoins");
            add("12call");
            add("TrueMoney");
            add("dtac");
            add("Line");
            add("VNBank");
            add("Viettel");
            add("Mobifone");
            add("Vinaphone");
            add("VTC");
            add("ATM");
            add("OTC");
            add("IDBank");
            add("Indomog");
            add("LytoCard");
        }
    };

    /**
     * Clears the shared channels list in place and refills it by Client.CONTRY_CODE, falling back
     * to the device language for other codes; returns that same list, not a copy. It is called on
     * the UI thread and, from loadChannels, on the loader thread.
     */
    private List<String> getDefaultChannels() {
        if (channels == null) {
            channels = new ArrayList<String>();
        }
        channels.clear();
        switch (Client.CONTRY_CODE) {
            case 66: // thailand
                channels.addAll(thChannels);
                break;
            case 86: // China
                channels.addAll(allChannels);
                break;
            case 84: // Vietnam
                channels.addAll(vnChannels);
                break;
            case 62: // Indonesia
                channels.addAll(idChannels);
                break;
            default: // others
                // Languages match exactly: "th-TH" picks the Thai list, while "vi" or "en" reach
                // the last branch; the "zh" branch and the final else both add allChannels.
                String lang = BlueUtils.getLanguage(this);
                if (lang.equals("th") || lang.equals("th-TH")) {
                    channels.addAll(thChannels);
                } else if (lang.equals("vn")) {
                    channels.addAll(vnChannels);
                } else if (lang.equals("id")) {
                    channels.addAll(idChannels);
                } else if (lang.equals("zh") || lang.equals("zh-HK")) {
                    channels.addAll(allChannels);
                } else {
                    channels.addAll(allChannels);
                }
                break;
        }
        return channels;
    }

    /************************* 显示适配器 ****************************/

    class ChannelAdapter extends BaseAdapter {
        /**
         * Adapter for the landscape channel list; selectedIndex starts at -1, so no row is
         * highlighted until setSelectItem runs. Its own list reference shadows the activity's
         * channels field, so it follows later changes only when given that same list.
         */
        private int selectedIndex = -1;
        private List<String> channels;

        public ChannelAdapter(List<String> channels) {
            this.channels = channels;
        }

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public Object getItem(int position) {
            return this.channels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = null;

            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(PayUIActivity.this).inflate(
                        BlueUtils.getResourceId(PayUIActivity.this, "layout",
                                "bluep_item_channel1"), null);
                holder.iv_channel_icon = view.findViewById(BlueUtils.getResourceId(
                        PayUIActivity.this, "id", "iv_channel_icon"));
                holder.tv_channel_name = view.findViewById(BlueUtils.getResourceId(
                        PayUIActivity.this, "id", "tv_channel_name"));
                holder.divider = view.findViewById(BlueUtils.getResourceId(
                        PayUIActivity.this, "id", "divider"));

                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            // The icon resource name is "bluep_icon_" plus the lower-cased channel, e.g. "IDBank"
            // resolves "bluep_icon_idbank".
            String channel = channels.get(position);
            holder.iv_channel_icon.setImageResource(BlueUtils.getResourceId(
                    PayUIActivity.this, "drawable", "bluep_icon_" + channel.toLowerCase(Locale.ROOT)));
            holder.tv_channel_name.setText(BlueUtils.getPayTypeDisplayName(channel));

            // The highlighted row gets the pressed background and no divider; the other rows get a
            // divider except the last, e.g. with 6 channels and row 2 selected, rows 0, 1, 3 and 4
            // show one.
            if (position == selectedIndex) {
                view.setBackgroundResource(BlueUtils.getResourceId(
                        PayUIActivity.this, "drawable", "bluep_channel1_pressed"));
                holder.divider.setVisibility(View.GONE);
            } else {
                view.setBackgroundResource(BlueUtils.getResourceId(
                        PayUIActivity.this, "drawable", "bluep_channel1_normal"));
                holder.divider.setVisibility(View.VISIBLE);
                if (position == channels.size() - 1) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            }
            return view;
        }

        class ViewHolder {
            public ImageView iv_channel_icon;
            public TextView tv_channel_name;
            public View divider;
        }


        /**
         * Only stores the index; callers follow it with notifyDataSetInvalidated so the rows
         * redraw.
         */
        public void setSelectItem(int index) {
            this.selectedIndex = index;
        }
    }

    /**
     * Lists a channel's price maps as "label = amount currency" rows. Mode 1, used for the inline
     * landscape list, hides every divider; any other mode hides only the last row's divider.
     * isEnabled returns false, so rows never react to taps.
     */
    class ExchangeAdapter extends BaseAdapter {

        private List<Map<String, String>> prices;
        private String currency;
        private int mode;

        public ExchangeAdapter(List<Map<String, String>> prices, String currency, int mode) {
            this.prices = prices;
            this.currency = currency;
            this.mode = mode;
        }

        @Override
        public int getCount() {
            return this.prices.size();
        }

        @Override
        public Object getItem(int position) {
            return this.prices.get(position);
        }

        /**
         * Swaps in the list from updateChannel and redraws the rows.
         */
        public void update(List<Map<String, String>> prices) {
            this.prices = prices;
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            public TextView tv_name;
            public View divider;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = null;

            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(PayUIActivity.this).inflate(
                        BlueUtils.getResourceId(PayUIActivity.this, "layout",
                                "bluep_item_price"), null);
                holder.tv_name = view.findViewById(BlueUtils.getResourceId(
                        PayUIActivity.this, "id", "tv_name"));
                holder.divider = view.findViewById(BlueUtils.getResourceId(
                        PayUIActivity.this, "id", "divider"));
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            // Only the first entry that entrySet yields is shown, since the loop breaks after one.
            // For THB the key is divided by 100 with integer division, e.g. key "2500" with value
            // "50" shows "50 = 25THB"; other currencies show the key as it is.
            Map<String, String> map = prices.get(position);
            for (Map.Entry<String, String> set : map.entrySet()) {
                holder.tv_name.setText(set.getValue() + " = "
                        + (currency.equals("THB") ? "" + Integer.parseInt(set.getKey()) / 100 : set.getKey()) + currency);
                break;
            }

            if (mode == 1) {
                holder.divider.setVisibility(View.GONE);
            } else if (position == prices.size() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

}
