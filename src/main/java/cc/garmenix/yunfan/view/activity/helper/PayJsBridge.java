/*
 * Takes payment requests from a web page and turns each one into a native payment flow, based on
 * settings the page sent earlier. getPayConfig stores the page's '&'-separated settings in
 * SessionUtils. paymentOrder parses a comma-separated order into the shared mOrder, keeping the
 * page's WebView and Context in static fields. It then posts a code to mHandler, either directly
 * or through a method-picker dialog. mHandler switches on that code: it checks registration,
 * installed apps and network, may turn the VPN off, and then starts a payment activity or hands
 * the order to a PayRouter. initGooglePay prepares the shared Google payment object that code 24
 * relies on.
 */
package cc.garmenix.yunfan.view.activity.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.pay.AlipayPayment;
import cc.garmenix.yunfan.pay.GooglePayment;
import cc.garmenix.yunfan.pay.PayPalPaymentProvider;
import cc.garmenix.yunfan.pay.WeChatPaymentProvider;
import cc.garmenix.yunfan.pay.AliPayHandler;
import cc.garmenix.yunfan.pay.ShoppingPayHandler;
import cc.garmenix.yunfan.pay.WeChatPayHandler;
import cc.garmenix.yunfan.payment.model.OrderInfo;
import cc.garmenix.yunfan.payment.PayRouter;
import cc.garmenix.yunfan.view.activity.JDPayActivity;
import cc.garmenix.yunfan.view.activity.OtherPayActivity;
import cc.garmenix.yunfan.view.activity.QQPayActivity;
import cc.garmenix.yunfan.view.activity.RoyalAliPayActivity;
import cc.garmenix.yunfan.view.activity.UnionPayActivity;
import cc.garmenix.yunfan.view.activity.YohntlPayActivity;
import cc.garmenix.yunfan.view.connect.ConnectFragment;
import cc.garmenix.yunfan.view.connect.RechargeFragment2;
import cc.garmenix.yunfan.view.dialog.VpnDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * All state is static, so one order, one page and one Context are live at a time, and each new
 * page call overwrites the previous ones.
 */
public class PayJsBridge {

    private static final String TAG = "HostJsScope";
    /**
     * Set by paymentOrder and initGooglePay; every mHandler branch reads it to reach resources,
     * preferences, dialogs and startActivity.
     */
    private static Context mContext;
    /**
     * Set only by paymentOrder; code 3 reposts to this view's current URL and skips the repost
     * while it is still null.
     */
    private static WebView mWebView;
    /**
     * The order from the most recent paymentOrder call; every payment branch of mHandler reads its
     * fields when the message is handled.
     */
    private static OrderInfo mOrder = null;
    /**
     * Created at most once, by initGooglePay, and only when the page's Context is an Activity;
     * while it stays null, code 24 shows the not-supported dialog instead of paying.
     */
    public static GooglePayment googlePayment = null;

    /**
     * Created with no Looper argument, so it binds to the looper of the thread that first
     * initializes this class. mHandler is also passed to the dialogs and PayRouter calls below, so
     * codes they post come back into this switch.
     */
    @SuppressLint("HandlerLeak")
    public static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            // Registration is read fresh from the "account" preferences for every message, so a
            // user who registers mid-session gets the registered branches on the next code.
            SharedPreferences sp = mContext.getSharedPreferences("account", 0);
            boolean ifReg = sp.getBoolean("user_registered", false);
            switch (msg.what) {
                // A non-null text in msg.obj gets a titled dialog, which is handed mHandler and
                // the code 3; a null obj falls back to a toast of the stored pending notice.
                case 1:
                    String pendingNotice = (String) msg.obj;
                    if (pendingNotice != null)
                        VpnDialog.createTitledMessageDialog(mContext, mContext.getResources().getString(R.string.vpn_hint), pendingNotice, mHandler, 3);
                    else
                        Toast.makeText(mContext, SessionUtils.pendingNotice, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(mContext, SessionUtils.successText, Toast.LENGTH_SHORT).show();
                    break;
                // Reposts the page's current URL with the device info as a UTF-8 body. This
                // reloads the page with that data as long as a page has been captured.
                case 3:
                    if (mWebView != null) {
                        String url = mWebView.getUrl();
                        String deviceInfo = SessionUtils.buildDeviceInfo(mContext).toString();
                        try {
                            mWebView.postUrl(url, deviceInfo.getBytes("utf-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 4:
                    // the installed-app check only applies to registered users
                    if (ifReg && !SessionUtils.isPackageInstalled(mContext, "com.eg.android.AlipayGphone")) {
                        VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.alipay_title);
                    } else {
                        disconnectVpn();
                        // The VPN is switched off before the PayRouter call, so the payment runs
                        // outside the tunnel.
                        new PayRouter(new AlipayPayment(mContext)).pay(mOrder, mHandler);
                    }
                    break;
                case 5:
                    if (ifReg && !SessionUtils.isPackageInstalled(mContext, "com.tencent.mm")) {
                        VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.weixin_title);
                    } else {
                        disconnectVpn();
                        new PayRouter(new WeChatPayHandler(mContext)).pay(mOrder, mHandler);
                    }
                    break;
                case 6:
                    // The result comes back to the page's host: the recharge tab's fragment in the
                    // main screen, or the hosting activity.
                    boolean inTab = RechargeFragment2.instance != null && RechargeFragment2.instance.getActivity() == mContext;
                    new PayRouter(new PayPalPaymentProvider(inTab ? RechargeFragment2.instance : mContext)).pay(mOrder, mHandler);
                    break;
                // Union pay needs no registration, app or network check. It opens its activity
                // with only the price and the part of pendingUserId after the first comma: "5,0.8"
                // gives "0.8", and a value with no comma gives the whole string, since indexOf
                // returns -1.
                case 7:
                    Intent intent = new Intent(mContext, UnionPayActivity.class);
                    intent.putExtra("price", mOrder.price);
                    String discount = SessionUtils.pendingUserId;
                    discount = discount.substring(discount.indexOf(",") + 1);
                    intent.putExtra("discount", discount);
                    mContext.startActivity(intent);
                    break;
                // Checks run in a fixed order: registration, then the installed app, then network.
                // Note that the VPN is switched off before the network is tested, so the network
                // check sees the state without the VPN.
                case 8:
                    if (!ifReg) {
                        VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.vpn_register_first);
                    } else if (!SessionUtils.isPackageInstalled(mContext, "com.tencent.mm")) {
                        VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.weixin_title);
                    } else {
                        disconnectVpn();
                        if (SessionUtils.hasNetworkConnection(mContext)) {
                            // The activity gets the whole order as extras under fixed keys,
                            // including "plantpe" for the plan type; the JD, QQ, other and royal
                            // Alipay branches reuse the same key set.
                            Intent yohntlPayIntent = new Intent(mContext, YohntlPayActivity.class);
                            yohntlPayIntent.putExtra("plantpe", mOrder.planType);
                            yohntlPayIntent.putExtra("id", mOrder.id);
                            yohntlPayIntent.putExtra("name", mOrder.name);
                            yohntlPayIntent.putExtra("price", mOrder.price);
                            yohntlPayIntent.putExtra("adjust", mOrder.adjust);
                            yohntlPayIntent.putExtra("adjustedprice", mOrder.adjustedPrice);
                            mContext.startActivity(yohntlPayIntent);
                        } else {
                            VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.vpn_check_network);
                        }
                    }
                    break;
                case 9:
                    if (!ifReg) {
                        VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.vpn_register_first);
                    } else {
                        disconnectVpn();
                        if (SessionUtils.hasNetworkConnection(mContext)) {
                            new PayRouter(new ShoppingPayHandler(mContext)).pay(mOrder, mHandler);
                        } else {
                            VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.vpn_check_network);
                        }
                    }
                    break;
                // Unlike code 8, the network is tested before disconnectVpn, so with no network
                // the VPN stays up and only the hint dialog appears.
                case 18:
                    if (!ifReg) {
                        VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.vpn_register_first);
                    } else {
                        if (SessionUtils.hasNetworkConnection(mContext)) {
                            disconnectVpn();
                            Intent jdPayIntent = new Intent(mContext, JDPayActivity.class);
                            jdPayIntent.putExtra("plantpe", mOrder.planType);
                            jdPayIntent.putExtra("id", mOrder.id);
                            jdPayIntent.putExtra("name", mOrder.name);
                            jdPayIntent.putExtra("price", mOrder.price);
                            jdPayIntent.putExtra("adjust", mOrder.adjust);
                            jdPayIntent.putExtra("adjustedprice", mOrder.adjustedPrice);
                            mContext.startActivity(jdPayIntent);
                        } else {
                            VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.vpn_check_network);
                        }
                    }
                    break;
                // Same order as code 8: registration, the QQ app check, VPN off, then network.
                case 19:
                    if (!ifReg) {
                        VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.vpn_register_first);
                    } else if (!SessionUtils.isPackageInstalled(mContext, "com.tencent.mobileqq")) {
                        VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.qq_title);
                    } else {
                        disconnectVpn();
                        if (SessionUtils.hasNetworkConnection(mContext)) {
                            Intent qqPayIntent = new Intent(mContext, QQPayActivity.class);
                            qqPayIntent.putExtra("plantpe", mOrder.planType);
                            qqPayIntent.putExtra("id", mOrder.id);
                            qqPayIntent.putExtra("name", mOrder.name);
                            qqPayIntent.putExtra("price", mOrder.price);
                            qqPayIntent.putExtra("adjust", mOrder.adjust);
                            qqPayIntent.putExtra("adjustedprice", mOrder.adjustedPrice);
                            mContext.startActivity(qqPayIntent);
                        } else {
                            VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.vpn_check_network);
                        }
                    }
                    break;
                // No installed-app check here; only registration and network decide whether the
                // activity opens.
                case 20:
                    if (!ifReg) {
                        VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.vpn_register_first);
                    } else {
                        if (SessionUtils.hasNetworkConnection(mContext)) {
                            disconnectVpn();
                            Intent otherPayIntent = new Intent(mContext, OtherPayActivity.class);
                            otherPayIntent.putExtra("plantpe", mOrder.planType);
                            otherPayIntent.putExtra("id", mOrder.id);
                            otherPayIntent.putExtra("name", mOrder.name);
                            otherPayIntent.putExtra("price", mOrder.price);
                            otherPayIntent.putExtra("adjust", mOrder.adjust);
                            otherPayIntent.putExtra("adjustedprice", mOrder.adjustedPrice);
                            mContext.startActivity(otherPayIntent);
                        } else {
                            VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.vpn_check_network);
                        }
                    }
                    break;
                // The network is checked before the Alipay app check, and the VPN goes down only
                // once both pass.
                case 21:
                    if (!ifReg) {
                        VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.vpn_register_first);
                    } else {
                        if (SessionUtils.hasNetworkConnection(mContext)) {
                            if (!SessionUtils.isPackageInstalled(mContext, "com.eg.android.AlipayGphone")) {
                                VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.alipay_title);
                            } else {
                                disconnectVpn();
                                Intent royalAliPayIntent = new Intent(mContext, RoyalAliPayActivity.class);
                                royalAliPayIntent.putExtra("plantpe", mOrder.planType);
                                royalAliPayIntent.putExtra("id", mOrder.id);
                                royalAliPayIntent.putExtra("name", mOrder.name);
                                royalAliPayIntent.putExtra("price", mOrder.price);
                                royalAliPayIntent.putExtra("adjust", mOrder.adjust);
                                royalAliPayIntent.putExtra("adjustedprice", mOrder.adjustedPrice);
                                mContext.startActivity(royalAliPayIntent);
                            }
                        } else {
                            VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.vpn_check_network);
                        }
                    }
                    break;
                // Unlike code 5, this WeChat route always requires registration and uses a
                // different provider class, with no network check.
                case 22:
                    if (!ifReg) {
                        VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.vpn_register_first);
                    } else {
                        if (!SessionUtils.isPackageInstalled(mContext, "com.tencent.mm")) {
                            VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.weixin_title);
                        } else {
                            disconnectVpn();
                            new PayRouter(new WeChatPaymentProvider(mContext)).pay(mOrder, mHandler);
                        }
                    }
                    break;
                case 23:
                    if (!ifReg) {
                        VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.vpn_register_first);
                    } else {
                        if (!SessionUtils.isPackageInstalled(mContext, "com.eg.android.AlipayGphone")) {
                            VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.alipay_title);
                        } else {
                            disconnectVpn();
                            new PayRouter(new AliPayHandler(mContext)).pay(mOrder, mHandler);
                        }
                    }
                    break;
                // Google payment never calls disconnectVpn. When registered but offline, this case
                // does nothing visible.
                case 24:
                    if (!ifReg)
                        VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.vpn_register_first);
                    else if (SessionUtils.hasNetworkConnection(mContext)) {
                        if (googlePayment != null) {
                            new PayRouter(googlePayment).pay(mOrder, mHandler);
                        } else {
                            VpnDialog.createCustomDialog(mContext, R.string.vpn_hint, R.string.vpn_recharge_no_support_googlepay);
                        }
                    }
                    break;
                // Sent by paymentOrder when every method flag is "0" and statusOne is not "1".
                case 16:
                    VpnDialog.createCustomHtmlDialog(mContext, R.string.vpn_hint, "很抱歉，暂时不能充值！");
            }
        }
    };

    /**
     * Shows a modal, non-cancelable message dialog on the WebView's own Context; only the OK
     * button closes it.
     */
    public static void alert(WebView webView, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
        builder.setTitle(webView.getContext().getString(R.string.dialog_title_system_msg));
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Turns the VPN off by performing a click on the connect screen's disconnected-state image. It
     * does nothing unless a VPN is connected and a ConnectFragment is current, and it returns
     * without waiting for the disconnect to finish.
     */
    private static void disconnectVpn() {
        if (SessionUtils.isVpnConnected()) {
            if (ConnectFragment.currentFragment != null)
                ((ImageView) ConnectFragment.currentFragment.getView().findViewById(R.id.connect_state_disconnected_default)).performClick();
        }
    }

    /**
     * Stores the page's settings in SessionUtils by position in an '&'-separated string, so the
     * field order is fixed by the page. For example, "okText&pendingText&..." sets successText to
     * "okText" and pendingNotice to "pendingText".
     */
    public static void getPayConfig(WebView webView, String result) {
        Log.d(TAG, "getPayConfig result:" + result);
        // A null value, or one with no '&', is ignored, and all earlier settings are kept.
        if (result != null && result.contains("&")) {
            String[] splitResult = result.split("&");
            // With fewer than 22 fields, indexing past the end throws and is swallowed. Fields
            // before the missing index are assigned and the rest keep their old values, so a
            // 10-field string updates indices 0 to 9 only.
            try {
                SessionUtils.successText = splitResult[0];
                SessionUtils.pendingNotice = splitResult[1];
                if (splitResult[2] != null) {
                    SessionUtils.statusTwo = splitResult[2];
                }
                if (splitResult[3] != null) {
                    SessionUtils.statusThree = splitResult[3];
                }
                if (splitResult[4] != null) {
                    SessionUtils.statusFour = splitResult[4];
                }
                SessionUtils.pendingSessionId = splitResult[5];
                SessionUtils.pendingUserId = splitResult[6];
                if (splitResult[7] != null) {
                    SessionUtils.statusOne = splitResult[7];
                }
                SessionUtils.fallbackHost = splitResult[8];
                SessionUtils.sessionKey = splitResult[9];
                SessionUtils.hostKey = splitResult[10];
                SessionUtils.failureText = splitResult[11];
                SessionUtils.statusFive = splitResult[12];
                SessionUtils.statusSix = splitResult[13];
                SessionUtils.statusSeven = splitResult[14];
                SessionUtils.statusEight = splitResult[15];
                SessionUtils.statusNine = splitResult[16];
                SessionUtils.pendingCode = splitResult[17];
                SessionUtils.statusTen = splitResult[18];
                SessionUtils.statusTwelve = splitResult[19];
                SessionUtils.statusEleven = splitResult[20];
                SessionUtils.statusThirteen = splitResult[21];
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Closes the hosting screen when the WebView sits in an Activity, and does nothing for any
     * other Context.
     */
    public static void goBack(WebView webView) {
        if (webView.getContext() instanceof Activity) {
            ((Activity) webView.getContext()).finish();
        }
    }

    /**
     * Updates mContext and, on the first call with an Activity Context, creates the shared
     * GooglePayment. It then passes the comma-separated SKU list from the page to initSkuDetails;
     * "a,b" becomes ["a", "b"].
     */
    public static void initGooglePay(WebView webView, String pkgParam) {
        try {
            Log.d(TAG, "initGooglePay pkgParam:" + pkgParam);
            mContext = webView.getContext();
            // Later calls reuse the existing GooglePayment even if the page's Activity has
            // changed.
            if (googlePayment == null && mContext instanceof Activity) {
                googlePayment = new GooglePayment(((Activity) mContext));
            }
            if (googlePayment != null) {
                String[] split = pkgParam.split(",");
                List<String> skuList = new ArrayList<>();
                for (int i = 0; i < split.length; i++) {
                    skuList.add(split[i]);
                }
                Log.d(TAG, "initGooglePay skuList" + skuList.toString());
                googlePayment.initSkuDetails(null, skuList);
            }
        } catch (Exception e) {
            Log.e(TAG, "initGooglePay Exception", e);
        }
    }

    /**
     * Records the page, its Context and a fresh order, then chooses the payment path from the
     * flags stored by getPayConfig.
     */
    public static void paymentOrder(WebView webView, String payParam) {
        mContext = webView.getContext();
        mWebView = webView;
        // A new OrderInfo is made even when payParam does not parse, so the old order is always
        // dropped.
        mOrder = new OrderInfo();
        // Expects "name,id,price,planType[,googleSku]". For example, "Month,3,9.90,2,sku_m" gives
        // id 3, price "9.90", planType 2 and googleSku "sku_m"; with only four fields googleSku is
        // left unset. A non-numeric id or planType throws NumberFormatException out of this
        // method.
        if (payParam != null && payParam.contains(",")) {
            String[] splitResult = payParam.split(",");
            mOrder.name = splitResult[0];
            mOrder.id = Integer.parseInt(splitResult[1]);
            mOrder.price = splitResult[2];
            mOrder.planType = Integer.parseInt(splitResult[3]);
            if (splitResult.length > 4) {
                mOrder.googleSku = splitResult[4];
            }
        }
        // Twelve status flags are compared; statusOne is not among them and is tested separately
        // below. A flag that was never set is null, does not equal "0", and so leads to the picker
        // dialog.
        if ("0".equals(SessionUtils.statusThree)
                && "0".equals(SessionUtils.statusTwo)
                && "0".equals(SessionUtils.statusFour)
                && "0".equals(SessionUtils.statusFive)
                && "0".equals(SessionUtils.statusSix)
                && "0".equals(SessionUtils.statusSeven)
                && "0".equals(SessionUtils.statusEight)
                && "0".equals(SessionUtils.statusTen)
                && "0".equals(SessionUtils.statusEleven)
                && "0".equals(SessionUtils.statusTwelve)
                && "0".equals(SessionUtils.statusThirteen)
                && "0".equals(SessionUtils.statusNine)) {
            // With every compared flag at "0", the only path is code 4, the Alipay route, when
            // statusOne is "1"; otherwise code 16 shows the message that recharge is unavailable.
            if ("1".equals(SessionUtils.statusOne)) {
                Message msgLogin = mHandler.obtainMessage();
                msgLogin.what = 4;
                mHandler.sendMessage(msgLogin);
            } else {
                Message msgFailed = mHandler.obtainMessage();
                msgFailed.what = 16;
                mHandler.sendMessage(msgFailed);
            }
        } else {
            // The dialog receives mHandler and the parsed order, so whatever code it posts is
            // handled by the switch above using this mOrder.
            VpnDialog vpnDialog = new VpnDialog();
            vpnDialog.createPayMethodDialog(mContext, mHandler, mOrder);
        }
    }

    /**
     * Short toast of the page's text on the WebView's Context.
     */
    public static void toast(WebView webView, String message) {
        Toast.makeText(webView.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same as the short toast but with the caller's duration, passed straight to Toast.makeText.
     */
    public static void toast(WebView webView, String message, int duration) {
        Toast.makeText(webView.getContext(), message, duration).show();
    }
}
