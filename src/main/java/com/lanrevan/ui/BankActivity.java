/*
 * Shows a bank payment page for the PayEntry passed in the launching Intent under "entry", loading
 * the vnbank or idbank base URL from Client.m_BankChargeInfo plus a query built from the entry.
 * The page reports its outcome through a JavaScript object named "entry". JsCallback forwards that
 * status to BlueManager.mExecuteCallback.notifyResult with code 14, but only while the displayed
 * page has the same scheme, host and port as the starting URL, which the WebViewClient keeps
 * current. timeoutChecker polls each second until onPageFinished sets pageLoaded or 30 seconds
 * pass, then shows an error state. Leaving while the back button still reads "Cancel" reports 603;
 * after a page callback the button reads "Back" and leaving reports nothing more.
 */
package com.lanrevan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrevan.support.Logger;
import com.lanrevan.helper.BlueUtils;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.Billing;
import com.lanrevan.data.PayEntry;
import com.lanrevan.data.MessageTable;
import com.lanrevan.pay.LanreVan;
import com.lanrevan.pay.Client;

import org.json.JSONException;
import org.json.JSONObject;

public class BankActivity extends Activity {
	WebView webView;
	private Button backButton;
	private Button completeButton;
	private PayEntry payEntry;
	private long lastBackPressTime;// 上次按下Back键时间
	static final int RESULT_ERROR_CODE = -1000;
	/**
	 * Poll period in milliseconds for timeoutChecker.
	 */
	private int tickInterval = 1000;
	/**
	 * Load budget in milliseconds, counted down by tickInterval; 30000 / 1000 gives 30 polls
	 * before a timeout.
	 */
	private int remainingTime = 30000;
	private boolean pageLoaded = false;
	private String bankUrl;
	/**
	 * Written by the WebViewClient callbacks and read in JsCallback.callback, which WebView runs
	 * on its own background thread, hence volatile.
	 */
	private volatile String currentPageUrl;
	Handler handler = new Handler();
	TextView errorText;
	/**
	 * Each run either spends one tick and reschedules itself or stops. With pageLoaded true the
	 * else branch does nothing and the chain ends. After 30 ticks without a load it hides the
	 * loading view, shows a toast, hides the WebView and shows the complete button with "Server
	 * time out". Only a timeout resets the budget to 30000, so after a successful load a later
	 * refresh polls with whatever time remained.
	 */
	Runnable timeoutChecker = new Runnable() {
		@Override
		public void run() {
			try {
				if (remainingTime != 0 && !pageLoaded) {
					remainingTime -= tickInterval;
					handler.postDelayed(this, tickInterval);
				} else {
					if (!pageLoaded) {
						remainingTime = 30000;
						BlueUtils.hideLoading();
						BlueUtils.showToast(BankActivity.this,
								MessageTable.getMessage((byte) 9));
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								completeButton.setVisibility(View.VISIBLE);
								webView.setVisibility(View.GONE);
								errorText.setText("Server time out");
							}
						});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// With no "entry" extra, getSerializable gives null and the activity closes before any
		// view is built.
		payEntry = (PayEntry) getIntent().getExtras().getSerializable("entry");
		if (payEntry == null) {
			finish();
			return;
		}
		getIntent().getExtras().clear();
		setContentView(
				BlueUtils.getResourceId(this, "layout", "bluep_activity_pay_bank"));
		initViews();
		// Paired with setShowCardLoading(false) in onDestroy.
		LanreVan.setShowCardLoading(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Reports a user cancel (status 603, desc "User cancel") only while the button still reads
	 * "Cancel". If the price does not parse as an int, the result is still sent with the price the
	 * Billing constructor set. The activity finishes either way.
	 */
	public void backto(View v) {
		if (((Button) v).getText().toString().equals("Cancel")) {
			Billing billingInfo = new Billing(this, payEntry.getCurrency(), 0,
					payEntry.getTransactionId());
			billingInfo.desc = "User cancel";
			billingInfo.setCPPayType(payEntry.getPublisher());
			try {
				billingInfo.setPrice(Integer.parseInt(payEntry.getPrice()));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			BlueManager.mExecuteCallback.notifyResult(14, 603, 0, billingInfo);
		}
		finish();
	}

	public void refresh(View v) {
		// Shows the page again and restarts the timeout poll for the reload, whether or not a page
		// had loaded before.
		pageLoaded = false;
		webView.setVisibility(View.VISIBLE);
		webView.reload();
		BlueUtils.showLoading(this, "", "");
		handler.postDelayed(timeoutChecker, tickInterval);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.info("onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled",
			"ClickableViewAccessibility" })
	private void initViews() {
		webView = findViewById(
				BlueUtils.getResourceId(this, "id", "wb_content"));
		errorText = findViewById(
				BlueUtils.getResourceId(this, "id", "tv_error"));
		webView.setBackgroundColor(Color.WHITE);
		backButton = findViewById(
				BlueUtils.getResourceId(this, "id", "btn_back"));
		completeButton = findViewById(
				BlueUtils.getResourceId(this, "id", "btn_complete"));
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// The page calls entry.callback(json) to report a result.
		webView.addJavascriptInterface(new JsCallback(), "entry");
		String query = buildQueryParams();
		// A publisher other than vnbank or idbank leaves the URL empty.
		String url = "";
		if (payEntry.getPublisher().equalsIgnoreCase("vnbank")) {
			url = Client.m_BankChargeInfo.vnBankUrl + "?" + query;
		} else if (payEntry.getPublisher().equalsIgnoreCase("idbank")) {
			url = Client.m_BankChargeInfo.idBankUrl + "?" + query;
		}
		Log.i("LanreVan", "url :" + url);
		// bankUrl stays fixed as the origin reference, while currentPageUrl follows navigation.
		bankUrl = url;
		currentPageUrl = url;

		// The loading view and timeout poll start before loadUrl, so the 30-second budget covers
		// the first load.
		BlueUtils.showLoading(this, "", "");
		handler.postDelayed(timeoutChecker, tickInterval);
		webView.loadUrl(url);
		webView.setWebChromeClient(new BlueWebChromeClient());
		webView.setWebViewClient(new BlueWebViewClient());
		// Only recolours the label while pressed; returning false leaves the click to the button's
		// normal handling.
		backButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					backButton.setTextColor(Color.GRAY);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					backButton.setTextColor(Color.WHITE);
				}
				return false;
			}
		});
	}

	/**
	 * Every parameter starts with "&", so the result begins with "&" and the URL reads like
	 * "base?&productId=...&price=...". price, transactionId, propsName, msisdn and customerId are
	 * URI-encoded, while productId and promotionId are appended as Client returns them. bankType
	 * is vn or id by publisher and absent otherwise.
	 */
	private String buildQueryParams() {
		StringBuilder params = new StringBuilder();
		params.append("&productId=" + Client.getProductId());
		params.append("&price=");
		params.append(Uri.encode(payEntry.getPrice()));
		params.append("&promotionId=");
		params.append(Client.getPromotionId());
		params.append("&transactionId=" + Uri.encode(payEntry.getTransactionId()));
		params.append("&propsName=" + Uri.encode(payEntry.getPropsName()));
		params.append("&msisdn=" + Uri.encode(payEntry.getMsisdn()));
		params.append("&customerId=" + Uri.encode(payEntry.getCustomId()));
		if (payEntry.getPublisher().equalsIgnoreCase("vnbank")) {
			params.append("&bankType=vn");
		} else if (payEntry.getPublisher().equalsIgnoreCase("idbank")) {
			params.append("&bankType=id");
		}
		return params.toString();
	}

	private static boolean isSameOrigin(String first, String second) {
		if (first == null || second == null) {
			return false;
		}
		Uri a = Uri.parse(first);
		Uri b = Uri.parse(second);
		return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
				&& a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
				&& a.getPort() == b.getPort();
	}

	/**
	 * Hides the loading view on every finish path, including backto and the double back press.
	 */
	@Override
	public void finish() {
		BlueUtils.hideLoading();
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a pending timeoutChecker so it cannot touch views after destruction.
		handler.removeCallbacks(timeoutChecker);
		if (webView != null) {
			webView.clearCache(true);
		}
		LanreVan.setShowCardLoading(false);
		BlueUtils.hideLoading();
	}

	/**
	 * The first press, or any press more than 2000 ms after the previous one, steps back in web
	 * history when possible and shows the hint. A second press within 2000 ms reports a cancel
	 * while the button reads "Cancel", then closes. lastBackPressTime starts at 0, so the first
	 * press always takes the hint branch, and every press updates it.
	 */
	@Override
	public void onBackPressed() {
		if (System.currentTimeMillis() - lastBackPressTime <= 2000) {
			if (backButton.getText().toString().equals("Cancel")) {
				Billing billingInfo = new Billing(this, payEntry.getCurrency(), 0,
						payEntry.getTransactionId());
				billingInfo.desc = "User cancel";
				billingInfo.setCPPayType(payEntry.getPublisher());
				try {
					billingInfo.setPrice(Integer.parseInt(payEntry.getPrice()));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				BlueManager.mExecuteCallback.notifyResult(14, 603, 0, billingInfo);
			}
			finish();
			super.onBackPressed();
		} else {
			if (webView.canGoBack()) {
				// Going back prefers cached pages; shouldOverrideUrlLoading restores LOAD_DEFAULT
				// on the next navigation.
				webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				webView.goBack();
			}
			Toast.makeText(this, "back press again quit this page in 2 seconds. ",
					Toast.LENGTH_SHORT).show();
		}
		lastBackPressTime = System.currentTimeMillis();
	}

	/**
	 * Exposed to page script as "entry".
	 */
	class JsCallback {

		@JavascriptInterface
		public void callback(String json) {
			// Rejects calls while the displayed page is on a different origin than bankUrl, for
			// example after the bank page navigates to another host.
			if (!isSameOrigin(currentPageUrl, bankUrl)) {
				Logger.info("ignore callback from page:" + currentPageUrl);
				return;
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Once a result arrives the button reads "Back", so backto and onBackPressed
					// no longer report a cancel.
					backButton.setText("Back");
				}
			});
			Billing billingInfo = new Billing(BankActivity.this,
					payEntry.getCurrency(), 0, payEntry.getTransactionId());

			billingInfo.setCPPayType(payEntry.getPublisher());

			try {
				billingInfo.setPrice(Integer.parseInt(payEntry.getPrice()));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			JSONObject obj = null;
			int status;
			try {
				obj = new JSONObject(json);
				// A JSON object without "status" reports 405; for example "{}" becomes 405 with no
				// error desc.
				if (obj.has("status")) {
					status = obj.getInt("status");
				} else
					status = 405;
			} catch (JSONException e) {
				e.printStackTrace();
				try {
					// Reached only when parsing or getInt failed; invalid JSON (obj still null) or a
					// status that is not a number falls through to 405.
					status = Integer.parseInt(obj.getString("status"));
				} catch (JSONException | RuntimeException e1) {
					e1.printStackTrace();
					status = 405;
				}
				// desc is set only on the parse-error path; a successful parse leaves it as the
				// Billing constructor set it.
				billingInfo.desc = "parse result status error";
			}
			BlueManager.mExecuteCallback.notifyResult(14, status, 0, billingInfo);
		}
	}

	/**
	 * Each override only delegates to the default WebChromeClient handling.
	 */
	class BlueWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
			return super.onJsBeforeUnload(view, url, message, result);
		}
	}

	class BlueWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			WebView.HitTestResult hit = view.getHitTestResult();
			if (TextUtils.isEmpty(url) || hit != null) {
				return super.shouldOverrideUrlLoading(view, url);
			}
			webView.addJavascriptInterface(new JsCallback(), "entry");
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Recording the URL at page start, history update and page finish keeps currentPageUrl
			// on the page now shown, which the origin check in JsCallback relies on.
			currentPageUrl = url;
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			currentPageUrl = url;
			super.doUpdateVisitedHistory(view, url, isReload);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			currentPageUrl = url;
			Logger.info("page load finished:" + url);
			BlueUtils.hideLoading();
			// Ends the timeoutChecker chain on its next run.
			pageLoaded = true;
			super.onPageFinished(view, url);
		}
	}
}
