/*
 * Builds and shows the app's pop-up dialogs: permission and notification prompts, a blocking
 * loading box, plain and HTML message boxes, a payment-method picker, update prompts and dialogs
 * described by a JSON object. Nearly every builder wraps the context in a themed
 * ContextThemeWrapper, creates an AlertDialog, and shows and fills it only when SessionUtils
 * reports the app in the foreground (and, for most, no splash showing); otherwise the empty dialog
 * is still returned to the caller. Button presses dismiss the dialog, move the main view pager,
 * start activities, or post a Message to a caller's Handler whose what code tells the caller which
 * choice was made. JSON dialogs and runDialogAction both send their button presses through
 * handleDialogAction, which reads shared static state such as ConnectFragment.currentFragment,
 * RechargeFragment.instance and the TunnelFlags checks.
 */
package cc.garmenix.yunfan.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.PermissionHelper;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.config.TunnelFlags;
import cc.garmenix.yunfan.payment.model.OrderInfo;
import cc.garmenix.yunfan.server.ApkDownloader;
import cc.garmenix.yunfan.view.activity.ConnectActivity;
import cc.garmenix.yunfan.view.activity.QuestionActivity;
import cc.garmenix.yunfan.view.activity.RechargeActivitiesActivity;
import cc.garmenix.yunfan.view.activity.SplashActivity;
import cc.garmenix.yunfan.view.activity.VipInfoActivity;
import cc.garmenix.yunfan.view.activity.adapter.MainViewPager;
import cc.garmenix.yunfan.view.connect.ConnectFragment;
import cc.garmenix.yunfan.view.connect.RechargeFragment;
import cc.garmenix.yunfan.view.connect.RechargeFragment2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.c.a.g;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class VpnDialog {
    private Context context = null;

    /**
     * Shows a one-button prompt built from fixed string resources. Its button dismisses the
     * dialog, resets PermissionHelper.storageDialog, calls g.a with the context and sets
     * SplashActivity.needsPermissionRecheck. When the app is in the background, the dialog is
     * returned unshown, without layout and without listeners.
     */
    public static Dialog createPermissionDialog(Context context) {
        // The ContextThemeWrapper applies R.style.Dialog to this dialog only, so the caller's own
        // theme is not changed.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.Dialog));
        final AlertDialog dialog = builder.create();

        // Unlike most builders here, this one does not also check isSplashShowing, so it can
        // appear while the splash screen is up.
        if (SessionUtils.isAppForeground(context)) {
            dialog.show();
            Window window = dialog.getWindow();
            // Only touches outside the dialog are ignored. setCancelable keeps its default, so the
            // back key can still close the dialog, and then the listener below never runs.
            dialog.setCanceledOnTouchOutside(false);
            window.setContentView(R.layout.updatedialog_one);
            TextView contentText = (TextView) window.findViewById(R.id.updatedialog_one_content);
            TextView titleText = (TextView) window.findViewById(R.id.updatedialog_one_title);
            ImageView icon = (ImageView) window.findViewById(R.id.updatedialog_one_image);
            icon.setImageResource(R.drawable.dialog_nomore_icon);

            titleText.setText(R.string.vpn_dialog_permissions_title);
            // The second setMovementMethod call replaces this one. LinkMovementMethod extends
            // ScrollingMovementMethod, so the text still scrolls, and links in the string become
            // tappable.
            contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
            contentText.setText(R.string.vpn_dialog_permissions_content);
            contentText.setMovementMethod(LinkMovementMethod.getInstance());
            final TextView okBtn = (TextView) window.findViewById(R.id.updatedialog_one_btn);
            okBtn.setText(R.string.vpn_dialog_permissions_setting);
            okBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (dialog != null) {
                        dialog.dismiss();
                        // Resets the shared static field only on this button path. Closing the
                        // dialog another way leaves the field untouched.
                        PermissionHelper.storageDialog = null;
                    }
                    g.a(context);
                    // Static flag set on every press of the button, after the dialog is dismissed
                    // and g.a has been called.
                    SplashActivity.needsPermissionRecheck = true;
                    return;
                }
            });
        }

        return dialog;
    }

    // creat waiting dialog
    public static Dialog createLoadingDialog(Context context, int title) {
        // Shows a loading layout at once, with no foreground or splash check. setCancelable(false)
        // blocks both the back key and outside touches, so the caller must keep the returned
        // dialog and dismiss it itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.Dialog));
        final AlertDialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        dialog.setCancelable(false);
        window.setContentView(R.layout.loading_dialog);

        return dialog;
    }

    /**
     * One-button message box whose title and body are string resource ids; the button only
     * dismisses. The dialog is shown only when the app is in the foreground and no splash is
     * showing, and is returned unshown otherwise.
     */
    public static Dialog createCustomDialog(Context context, int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.Dialog));
        final AlertDialog dialog = builder.create();

        if (SessionUtils.isAppForeground(context) && !SessionUtils.isSplashShowing()) {
            dialog.show();
            Window window = dialog.getWindow();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(title);
            window.setContentView(R.layout.customdialog);
            TextView contentText = (TextView) window.findViewById(R.id.customdialog_content);
            // message is an int, so setText(int) resolves it as a string resource.
            // LinkMovementMethod then makes any link spans in that text clickable.
            contentText.setText(message);
            contentText.setMovementMethod(LinkMovementMethod.getInstance());
            final TextView okBtn = (TextView) window.findViewById(R.id.customdialog_btn);
            okBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    return;
                }
            });
        }
        return dialog;
    }

    /**
     * Same as createCustomDialog, except the body is HTML markup rendered through Html.fromHtml.
     * When the markup contains the fixed marker text checked in the button handler, pressing OK
     * also switches the main tab pager to page 1 after refreshing the recharge fragment that the
     * tunnel flags select.
     */
    public static Dialog createCustomHtmlDialog(Context context, int title, final String html) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.Dialog));
        final AlertDialog dialog = builder.create();

        if (SessionUtils.isAppForeground(context) && !SessionUtils.isSplashShowing()) {
            dialog.show();
            Window window = dialog.getWindow();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(title);
            window.setContentView(R.layout.customdialog);
            TextView contentText = (TextView) window.findViewById(R.id.customdialog_content);
            // Html.fromHtml turns tags into spans. Anchor tags become link spans that the movement
            // method on the next line makes tappable.
            contentText.setText(Html.fromHtml(html));
            contentText.setMovementMethod(LinkMovementMethod.getInstance());
            final TextView okBtn = (TextView) window.findViewById(R.id.customdialog_btn);
            okBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // html is final and captured by the listener, so the same string that was
                    // rendered decides the jump. When the marker is present,
                    // ConnectFragment.currentFragment must be attached to an activity that holds
                    // R.id.maintab_viewpager, because the lookup has no null checks.
                    if (html != null && html.contains("请充值")) {
                        MainViewPager viewPager = (MainViewPager) ConnectFragment.currentFragment.getActivity().findViewById(R.id.maintab_viewpager);
                        // Flag 4 is tested first and takes priority over flag 2. With flag 4, the
                        // RechargeFragment2 list is reloaded; with only flag 2, RechargeFragment
                        // gets its resume flag set. In both cases page 1 is selected with no
                        // smooth scroll, and with neither flag the pager is left alone.
                        if(TunnelFlags.isFlag4Set()) {
                            if (RechargeFragment2.instance != null) {
                                RechargeFragment2 fragment = RechargeFragment2.instance;
                                fragment.loadRechargeList();
                            }
                            viewPager.setCurrentItem(1, false);
                        } else if(TunnelFlags.isFlag2Set()) {
                            if (RechargeFragment.instance != null) {
                                RechargeFragment fragment = RechargeFragment.instance;
                                fragment.setResumeFlag(true);
                            }
                            viewPager.setCurrentItem(1, false);
                        }
                    }
                    return;
                }
            });
        }
        return dialog;
    }

    /**
     * Shows a picker of payment methods for orderInfo and reports the choice to handler. Each
     * method is a LinearLayout row holding a RadioButton. A row whose SessionUtils status string
     * is "0" is hidden together with its divider and removed from the buttons map. The map that
     * remains drives the default selection, icon sizing and the single-choice behaviour, and the
     * confirm button posts one Message whose what code identifies the checked radio.
     */
    public static Dialog createPayMethodDialog(Context context, final Handler handler, final OrderInfo orderInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.Dialog));
        final AlertDialog dialog = builder.create();

        if (SessionUtils.isAppForeground(context) && !SessionUtils.isSplashShowing()) {
            dialog.show();
            Window window = dialog.getWindow();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(R.string.vpn_choose_pay_method);
            window.setContentView(R.layout.choosepaydialog);
            final Button yesBtn = (Button) window.findViewById(R.id.choosepaydialog_ok);

            // LinkedHashMap keeps insertion order, and that order is the priority for the default
            // choice: the first key still present after hiding is checked. The string keys are
            // labels local to this method.
            final Map<String, RadioButton> buttons = new LinkedHashMap<String, RadioButton>();
            // Each radio is kept in its own final variable as well as in the map, because the
            // confirm listener tests them directly rather than through the map.
            final RadioButton aliRadio = (RadioButton) window.findViewById(R.id.paymethod_alipay_selected);
            buttons.put("aliradio", aliRadio);
            final RadioButton wxRadio = (RadioButton) window.findViewById(R.id.paymethod_wx_selected);
            buttons.put("wxradio", wxRadio);
            final RadioButton roypayaliRadio = (RadioButton) window.findViewById(R.id.roypay_paymethod_alipay_selected);
            buttons.put("roypayaliradio", roypayaliRadio);
            final RadioButton roypaywxRadio = (RadioButton) window.findViewById(R.id.roypay_paymethod_wx_selected);
            buttons.put("roypaywxradio", roypaywxRadio);
            final RadioButton roypayalisdkRadio = (RadioButton) window.findViewById(R.id.roypay_paymethod_alipaysdk_selected);
            buttons.put("roypayalisdkradio", roypayalisdkRadio);
            final RadioButton paypalRadio = (RadioButton) window.findViewById(R.id.paymethod_paypal_selected);
            buttons.put("paypalradio", paypalRadio);
            final RadioButton unionpayRadio = (RadioButton) window.findViewById(R.id.paymethod_unionpay_selected);
            buttons.put("unionpayradio", unionpayRadio);
            final RadioButton yohntlpayRadio = (RadioButton) window.findViewById(R.id.paymethod_yohntlpay_selected);
            buttons.put("yohntlpayradio", yohntlpayRadio);
            final RadioButton shoppingpayRadio = (RadioButton) window.findViewById(R.id.paymethod_shoppingpay_selected);
            buttons.put("shoppingpayradio", shoppingpayRadio);
            final RadioButton jdpayRadio = (RadioButton) window.findViewById(R.id.paymethod_jdpay_selected);
            buttons.put("jdpayradio", jdpayRadio);
            final RadioButton qqpayRadio = (RadioButton) window.findViewById(R.id.paymethod_qqpay_selected);
            buttons.put("qqpayradio", qqpayRadio);
            final RadioButton otherpayRadio = (RadioButton) window.findViewById(R.id.paymethod_otherpay_selected);
            buttons.put("otherpayradio", otherpayRadio);
            final RadioButton gppayRadio = (RadioButton) window.findViewById(R.id.paymethod_gppay_selected);
            buttons.put("gppayradio", gppayRadio);

            // Rows are looked up separately from the radios; the row is what receives taps and
            // what gets hidden.
            final LinearLayout aliLayout = (LinearLayout) window.findViewById(R.id.paymethod_alipay);
            final LinearLayout wxLayout = (LinearLayout) window.findViewById(R.id.paymethod_wx);
            final LinearLayout paypalLayout = (LinearLayout) window.findViewById(R.id.paymethod_paypal);
            final LinearLayout unionpayLayout = (LinearLayout) window.findViewById(R.id.paymethod_unionpay);
            final LinearLayout yohntlpayLayout = (LinearLayout) window.findViewById(R.id.paymethod_yohntlpay);
            final LinearLayout shoppingpayLayout = (LinearLayout) window.findViewById(R.id.paymethod_shoppingpay);
            final LinearLayout jdpayLayout = (LinearLayout) window.findViewById(R.id.paymethod_jdpay);
            final LinearLayout qqpayLayout = (LinearLayout) window.findViewById(R.id.paymethod_qqpay);
            final LinearLayout otherpayLayout = (LinearLayout) window.findViewById(R.id.paymethod_otherpay);
            final LinearLayout gppayLayout = (LinearLayout) window.findViewById(R.id.paymethod_gppay);
            final LinearLayout roypayaliLayout = (LinearLayout) window.findViewById(R.id.roypay_paymethod_alipay);
            final LinearLayout roypaywxLayout = (LinearLayout) window.findViewById(R.id.roypay_paymethod_wx);
            final LinearLayout roypayalisdkLayout = (LinearLayout) window.findViewById(R.id.roypay_paymethod_alipaysdk);


            // The discount label is the part of SessionUtils.pendingUserId before the first comma:
            // "X,Y" gives "X", and a string with no comma is used whole. The field must be
            // non-null here.
            TextView unionpayText = (TextView) window.findViewById(R.id.paymethod_unionpaydiscount_text);
            String unionTitle = SessionUtils.pendingUserId.split(",")[0];
            unionpayText.setText(unionTitle);

            // A status field hides its row only when it equals "0" exactly; null or any other
            // value keeps the row. Removing the key too keeps the hidden radio out of the default
            // pick and out of the uncheck loops.
            if("0".equals(SessionUtils.statusOne)) {
                aliLayout.setVisibility(View.GONE);
                window.findViewById(R.id.ali_divider).setVisibility(View.GONE);
                buttons.remove("aliradio");
            }

            if("0".equals(SessionUtils.statusTwo)) {
                wxLayout.setVisibility(View.GONE);
                window.findViewById(R.id.weixin_divider).setVisibility(View.GONE);
                buttons.remove("wxradio");
            }

            if("0".equals(SessionUtils.statusThree)) {
                paypalLayout.setVisibility(View.GONE);
                window.findViewById(R.id.paypal_divider).setVisibility(View.GONE);
                buttons.remove("paypalradio");
            }

            if("0".equals(SessionUtils.statusFour)) {
                unionpayLayout.setVisibility(View.GONE);
                window.findViewById(R.id.unino_divider).setVisibility(View.GONE);
                buttons.remove("unionpayradio");
            }

            if("0".equals(SessionUtils.statusFive)) {
                yohntlpayLayout.setVisibility(View.GONE);
                window.findViewById(R.id.yohntl_divider).setVisibility(View.GONE);
                buttons.remove("yohntlpayradio");
            }

            if("0".equals(SessionUtils.statusSix)) {
                shoppingpayLayout.setVisibility(View.GONE);
                window.findViewById(R.id.shopping_divider).setVisibility(View.GONE);
                buttons.remove("shoppingpayradio");
            }

            if("0".equals(SessionUtils.statusSeven)) {
                jdpayLayout.setVisibility(View.GONE);
                window.findViewById(R.id.jd_divider).setVisibility(View.GONE);
                buttons.remove("jdpayradio");
            }

            if("0".equals(SessionUtils.statusEight)) {
                qqpayLayout.setVisibility(View.GONE);
                window.findViewById(R.id.qq_divider).setVisibility(View.GONE);
                buttons.remove("qqpayradio");
            }

            if("0".equals(SessionUtils.statusNine)) {
                otherpayLayout.setVisibility(View.GONE);
                window.findViewById(R.id.other_divider).setVisibility(View.GONE);
                buttons.remove("otherpayradio");
            }

            // The three rows from statusTen to statusTwelve follow the same pattern as the earlier
            // ones, each with its own divider id.
            if("0".equals(SessionUtils.statusTen)) {
                roypayaliLayout.setVisibility(View.GONE);
                window.findViewById(R.id.roypay_ali_divider).setVisibility(View.GONE);
                buttons.remove("roypayaliradio");
            }

            if("0".equals(SessionUtils.statusEleven)) {
                roypaywxLayout.setVisibility(View.GONE);
                window.findViewById(R.id.roypay_weixin_divider).setVisibility(View.GONE);
                buttons.remove("roypaywxradio");
            }

            if("0".equals(SessionUtils.statusTwelve)) {
                roypayalisdkLayout.setVisibility(View.GONE);
                window.findViewById(R.id.roypay_alisdk_divider).setVisibility(View.GONE);
                buttons.remove("roypayalisdkradio");
            }

            Log.d("VpnDialog", "VpnUtils.supportgooglepay:" + SessionUtils.statusThirteen + " plan:" + orderInfo.googleSku);
            // This row needs both a status other than "0" and a non-empty orderInfo.googleSku. For
            // example, status "1" with an empty SKU still hides it. orderInfo must be non-null,
            // because it is read without a check both here and in the log line above.
            if("0".equals(SessionUtils.statusThirteen) || orderInfo.googleSku == null || orderInfo.googleSku.length() <= 0) {
                gppayLayout.setVisibility(View.GONE);
                window.findViewById(R.id.gp_divider).setVisibility(View.GONE);
                buttons.remove("gppayradio");
            }

            // keys is a live view of the map, already reflecting the removals above, and every row
            // listener below captures it.
            final Set<String> keys = buttons.keySet();
            // Checks only the first remaining entry, since the loop breaks after one step; if
            // every row was hidden the map is empty and nothing is checked. Example: with
            // statusOne and statusTwo both "0", aliradio and wxradio are gone, so roypayaliradio
            // becomes the default.
            Iterator<String> first = keys.iterator();
            while (first.hasNext()) {
                String firstId = first.next();
                RadioButton firstRadio = buttons.get(firstId);
                firstRadio.setChecked(true);
                break;
            }
            // getDimension returns a float in pixels; the int cast truncates it, so 24.75 becomes
            // 24, and that value is used as both height and width.
            int iconSize = (int) context.getResources().getDimension(R.dimen.vpn_pay_method_icon);
            for (String id : keys) {
                RadioButton button = buttons.get(id);

                // Only radios still in the map are resized; hidden ones keep the drawable size
                // from the layout.
                styleRadioIcon(button, iconSize, iconSize);
            }

            // Each row listener keeps a single choice by hand: it unchecks every radio still in
            // the map, then checks its own. Listeners are attached to hidden rows too, but a GONE
            // view receives no taps.
            aliLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (String id : keys) {
                        RadioButton button = buttons.get(id);
                        button.setChecked(false);
                    }
                    // Relies on this row being hidden whenever its key was removed, because get
                    // would return null for a removed key.
                    buttons.get("aliradio").setChecked(true);
                }
            });

            wxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (String id : keys) {
                        RadioButton button = buttons.get(id);
                        button.setChecked(false);
                    }
                    buttons.get("wxradio").setChecked(true);
                }
            });
            paypalLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (String id : keys) {
                        RadioButton button = buttons.get(id);
                        button.setChecked(false);
                    }
                    buttons.get("paypalradio").setChecked(true);
                }
            });
            unionpayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (String id : keys) {
                        RadioButton button = buttons.get(id);
                        button.setChecked(false);
                    }
                    buttons.get("unionpayradio").setChecked(true);
                }
            });
            yohntlpayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (String id : keys) {
                        RadioButton button = buttons.get(id);
                        button.setChecked(false);
                    }
                    buttons.get("yohntlpayradio").setChecked(true);
                }
            });
            shoppingpayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (String id : keys) {
                        RadioButton button = buttons.get(id);
                        button.setChecked(false);
                    }
                    buttons.get("shoppingpayradio").setChecked(true);
                }
            });
            jdpayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (String id : keys) {
                        RadioButton button = buttons.get(id);
                        button.setChecked(false);
                    }
                    buttons.get("jdpayradio").setChecked(true);
                }
            });
            qqpayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (String id : keys) {
                        RadioButton button = buttons.get(id);
                        button.setChecked(false);
                    }
                    buttons.get("qqpayradio").setChecked(true);
                }
            });
            otherpayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (String id : keys) {
                        RadioButton button = buttons.get(id);
                        button.setChecked(false);
                    }
                    buttons.get("otherpayradio").setChecked(true);
                }
            });
            roypayaliLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (String id : keys) {
                        RadioButton button = buttons.get(id);
                        button.setChecked(false);
                    }
                    buttons.get("roypayaliradio").setChecked(true);
                }
            });
            roypaywxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (String id : keys) {
                        RadioButton button = buttons.get(id);
                        button.setChecked(false);
                    }
                    buttons.get("roypaywxradio").setChecked(true);
                }
            });
            roypayalisdkLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (String id : keys) {
                        RadioButton button = buttons.get(id);
                        button.setChecked(false);
                    }
                    buttons.get("roypayalisdkradio").setChecked(true);
                }
            });
            gppayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (String id : keys) {
                        RadioButton button = buttons.get(id);
                        button.setChecked(false);
                    }
                    buttons.get("gppayradio").setChecked(true);
                }
            });


            // The first checked radio in this fixed if-chain sets the code, whatever the map
            // order. Codes: 4 aliradio, 5 wxradio, 6 paypalradio, 7 unionpayradio, 8
            // yohntlpayradio, 9 shoppingpayradio, 18 jdpayradio, 19 qqpayradio, 20 otherpayradio,
            // 21 to 23 the three roypay radios, 24 gppayradio. If no radio is checked, what keeps
            // the value the message was obtained with.
            yesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // obtainMessage sets handler as the target, so sendMessage delivers the
                    // message there. handler must be non-null.
                    Message msgs = handler.obtainMessage();
                    if (aliRadio.isChecked()) {
                        msgs.what = 4;
                    } else if (wxRadio.isChecked()) {
                        msgs.what = 5;
                    } else if (paypalRadio.isChecked()) {
                        msgs.what = 6;
                    } else if (unionpayRadio.isChecked()) {
                        msgs.what = 7;
                    } else if (yohntlpayRadio.isChecked()) {
                        msgs.what = 8;
                    } else if (shoppingpayRadio.isChecked()) {
                        msgs.what = 9;
                    } else if (jdpayRadio.isChecked()) {
                        msgs.what = 18;
                    } else if (qqpayRadio.isChecked()) {
                        msgs.what = 19;
                    } else if (otherpayRadio.isChecked()) {
                        msgs.what = 20;
                    } else if (roypayaliRadio.isChecked()) {
                        msgs.what = 21;
                    } else if (roypaywxRadio.isChecked()) {
                        msgs.what = 22;
                    } else if (roypayalisdkRadio.isChecked()) {
                        msgs.what = 23;
                    } else if (gppayRadio.isChecked()) {
                        msgs.what = 24;
                    }
                    // The message is queued before the dialog closes, so the handler runs after
                    // this click returns, on the handler's own thread.
                    handler.sendMessage(msgs);
                    dialog.dismiss();
                }
            });
        }
        return dialog;
    }


    /**
     * Unlike the builders that take an int title, this one writes the title string into the
     * layout's customdialog_title view instead of the dialog title, and renders the body as HTML.
     */
    public static Dialog createHtmlDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.Dialog));
        final AlertDialog dialog = builder.create();

        if (SessionUtils.isAppForeground(context) && !SessionUtils.isSplashShowing()) {
            dialog.show();
            Window window = dialog.getWindow();
            dialog.setCanceledOnTouchOutside(false);
            window.setContentView(R.layout.customdialog);
            TextView titleText = (TextView) window.findViewById(R.id.customdialog_title);
            titleText.setText(title);
            TextView contentText = (TextView) window.findViewById(R.id.customdialog_content);
            contentText.setText(Html.fromHtml(message));
            contentText.setMovementMethod(LinkMovementMethod.getInstance());
            final TextView okBtn = (TextView) window.findViewById(R.id.customdialog_btn);
            okBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    return;
                }
            });
        }
        return dialog;
    }


    /**
     * HTML message box whose OK button dismisses and, when handler is non-null, posts a Message
     * with what set to msgId so the caller learns of the acknowledgement. A null handler makes the
     * button a plain dismiss.
     */
    public static Dialog createTitledMessageDialog(Context context, String title,
                                                   String message, final Handler handler, final int msgId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.Dialog));
        final AlertDialog dialog = builder.create();

        if (SessionUtils.isAppForeground(context) && !SessionUtils.isSplashShowing()) {
            dialog.show();
            Window window = dialog.getWindow();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(title);

            window.setContentView(R.layout.customdialog);

            TextView contentText = (TextView) window.findViewById(R.id.customdialog_content);
            contentText.setText(Html.fromHtml(message));
            contentText.setMovementMethod(LinkMovementMethod.getInstance());
            final TextView okBtn = (TextView) window.findViewById(R.id.customdialog_btn);
            okBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (handler != null) {
                        Message msgs = handler.obtainMessage();
                        msgs.what = msgId;
                        handler.sendMessage(msgs);
                    }
                }
            });
        }
        return dialog;
    }


    /**
     * Carries out the action code of a JSON dialog button, then dismisses dialog if one was given.
     * The pager lookup and the Activity cast run before the switch for every code, so context must
     * be an Activity and ConnectFragment.currentFragment must be attached even for codes that do
     * not use them. Codes 0, 1 and any unknown value only dismiss.
     */
    private void handleDialogAction(final Context context, final Dialog dialog, final int action, final String buttonUrl, final String leftButtonUrl, final String rightButtonUrl, final Handler handler, final int msgid) {
        MainViewPager viewPager = (MainViewPager) ConnectFragment.currentFragment.getActivity().findViewById(R.id.maintab_viewpager);
        SessionUtils.getChannel(context);
        Activity activity = (Activity) context;

        switch (action) {
            case 0:
                break;
            case 1:
                break;
            // With no handler, this does the same page-1 jump as createCustomHtmlDialog (flag 4
            // first, then flag 2). With a handler, the caller receives what 2 instead and the
            // pager is not touched.
            case 2:
                if (handler == null) {
                    if(TunnelFlags.isFlag4Set()) {
                        if (RechargeFragment2.instance != null) {
                            RechargeFragment2 fragment = RechargeFragment2.instance;
                            fragment.loadRechargeList();
                        }
                        viewPager.setCurrentItem(1, false);
                    } else if(TunnelFlags.isFlag2Set()) {
                        if (RechargeFragment.instance != null) {
                            RechargeFragment fragment = RechargeFragment.instance;
                            fragment.setResumeFlag(true);
                        }
                        viewPager.setCurrentItem(1, false);
                    }
                } else {
                    Message msgs = handler.obtainMessage();
                    msgs.what = 2;
                    handler.sendMessage(msgs);
                }
                break;
            case 3:
                // Selects page 2 of the main pager with no smooth scroll.
                viewPager.setCurrentItem(2, false);
                break;
            case 4:
                // Opens every URL argument that is non-null and is not the literal "no" with
                // ACTION_VIEW. Callers fill only one of the three slots, so one page opens. A URL
                // that no installed app can handle makes startActivity throw
                // ActivityNotFoundException out of this method before the dismissal below.
                String flag = "no";
                if (buttonUrl != null && !flag.equals(buttonUrl)) {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(buttonUrl);
                    intent.setData(content_url);
                    context.startActivity(intent);
                }
                if (leftButtonUrl != null && !flag.equals(leftButtonUrl)) {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(leftButtonUrl);
                    intent.setData(content_url);
                    context.startActivity(intent);
                }
                if (rightButtonUrl != null && !flag.equals(rightButtonUrl)) {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(rightButtonUrl);
                    intent.setData(content_url);
                    context.startActivity(intent);
                }
                break;
            case 5:
                // Started for a result with request code 1, so the outcome comes back to the
                // activity's onActivityResult.
                Intent vipintent = new Intent(activity, VipInfoActivity.class);
                activity.startActivityForResult(vipintent, 1);
                break;
            case 6:
                // Starts ConnectActivity with the extra page set to 1 only when SessionUtils
                // reports a network connection. When offline, nothing starts, but the dialog still
                // closes.
                Intent connectIntent = new Intent(context, ConnectActivity.class);
                if (SessionUtils.hasNetworkConnection(context)) {
                    connectIntent.putExtra("page", 1);
                    activity.startActivity(connectIntent);
                }
                break;
            case 7:
                Intent intentRechargeAct = new Intent(context, RechargeActivitiesActivity.class);
                context.startActivity(intentRechargeAct);
                break;
            case 8:
                if (handler != null) {
                    Message msgs = handler.obtainMessage();
                    msgs.what = msgid;
                    handler.sendMessage(msgs);
                }
                break;
            case 9:
                // Takes the first non-null of buttonUrl, leftButtonUrl and rightButtonUrl; unlike
                // case 4, it does not skip "no". For example, a left-button press passes (null,
                // leftUrl, null), so url becomes leftUrl.
                String url = null;
                if(buttonUrl != null) {
                    url = buttonUrl;
                } else {
                    if(leftButtonUrl != null) {
                        url = leftButtonUrl;
                    } else {
                        if(rightButtonUrl != null) {
                            url = rightButtonUrl;
                        }
                    }
                }
                if (url != null) {
                    Uri marketUri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                    // setPackage limits resolution to com.android.vending. If that package cannot
                    // handle the URI, the exception is caught and printed, and the dialog still
                    // closes.
                    intent.setPackage("com.android.vending");
                    try {
                        context.startActivity(intent);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                break;
            case 10://提交问题跳转
                Intent questionIntent = new Intent(context, QuestionActivity.class);
                context.startActivity(questionIntent);
                break;
            case 11:
                // Needs a non-null RechargeFragment.billing and a non-empty recommend_google_sku
                // in the "account" preferences. A missing key reads as "", which skips the
                // purchase flow, and a null billing object only logs; both cases still dismiss.
                if(RechargeFragment.billing != null) {
                    SharedPreferences mSharedPreferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
                    String sku = mSharedPreferences.getString("recommend_google_sku", "");
                    Log.i("Dialog", "recommend_google_sku:" + sku);
                    if(sku.length() > 0) {
                        RechargeFragment.billing.launchBillingFlow(sku);
                    }
                } else {
                    Log.i("Dialog", "RechargeFragment.billing is null");
                }
                break;
            default:
                break;
        }
        // Dismissal comes after the action, so any activity is started before the dialog closes.
        // runDialogAction passes null, which skips this step.
        if(dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Sets the bounds of the button's left compound drawable to width by height and re-applies it,
     * dropping any top, right or bottom drawable. setCompoundDrawables uses the bounds as given,
     * which is why they are set first. The radio must have a left drawable, because a null at
     * index 0 would throw.
     */
    private static void styleRadioIcon(RadioButton button, int height, int width) {
        Drawable[] drawables = button.getCompoundDrawables();
        drawables[0].setBounds(0, 0, width, height);
        button.setCompoundDrawables(drawables[0], null, null, null);
    }

    /**
     * Two-button notification prompt. The right button dismisses, resets
     * PermissionHelper.notificationDialog and opens the notification settings. The left button
     * dismisses, resets the same field and calls PermissionHelper.invokeCallback, so only the
     * cancel path runs the callback. In the background, the dialog is returned unshown.
     */
    public static Dialog createNoticeDialog(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.Dialog));
        final AlertDialog dialog = builder.create();

        if (SessionUtils.isAppForeground(context)) {
            dialog.show();
            Window window = dialog.getWindow();
            dialog.setCanceledOnTouchOutside(false);
            window.setContentView(R.layout.updatedialog_two);
            TextView contentText = (TextView) window.findViewById(R.id.updatedialog_two_content);
            TextView titleText = (TextView) window.findViewById(R.id.updatedialog_two_title);
            ImageView icon = (ImageView) window.findViewById(R.id.updatedialog_two_image);
            icon.setImageResource(R.drawable.dialog_nomore_icon);

            titleText.setText(R.string.vpn_dialog_permissions_title);
            contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
            contentText.setText(R.string.vpn_dialog_permissions_notification);
            contentText.setMovementMethod(LinkMovementMethod.getInstance());
            final TextView cancelBtn = (TextView) window.findViewById(R.id.updatedialog_two_left_btn);
            cancelBtn.setText(R.string.vpn_cancel);
            final TextView okBtn = (TextView) window.findViewById(R.id.updatedialog_two_right_btn);
            okBtn.setText(R.string.vpn_dialog_permissions_setting);
            okBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (dialog != null) {
                        dialog.dismiss();
                        PermissionHelper.notificationDialog = null;
                    }
                    PermissionHelper.openNotificationSettings(context);
                }
            });

            cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // No null check here, unlike the right button; dialog is final and always set
                    // by create(), so both listeners dismiss the same instance.
                    dialog.dismiss();
                    PermissionHelper.notificationDialog = null;
                    PermissionHelper.invokeCallback();

                }
            });

        }

        return dialog;
    }

    // creat waiting dialog
    private static Dialog createProgressDialog(Context context) {
        // Builds the download progress box that the update buttons hand to ApkDownloader. If the
        // app is in the background, it is returned unshown and without layout, and is still passed
        // on.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.Dialog));
        final AlertDialog dialog = builder.create();
        if (SessionUtils.isAppForeground(context)) {
            dialog.show();
            Window window = dialog.getWindow();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(R.string.update_downloading);
            window.setContentView(R.layout.progressdialog);
        }
        return dialog;
    }

    /**
     * Shows an update or notice prompt whose layout and buttons depend on the numeric style
     * string. A null style counts as 0 and falls to the default branch, which leaves the dialog
     * shown with only its title. style must parse as an int, or Integer.parseInt throws
     * NumberFormatException. handler is needed by styles 3, 4 and 7, which post what 9 with other
     * as obj.
     */
    public Dialog createUpdateDialog(final Context context, String title, String message,
                                     String style, final String url, final Handler handler, final String other) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.Dialog));
        final AlertDialog dialog = builder.create();

        if (SessionUtils.isAppForeground(context)) {
            dialog.show();
            Window window = dialog.getWindow();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(title);
            int styleTmp = 0;
            if (style != null) {
                styleTmp = Integer.parseInt(style);
            }
            switch (styleTmp) {
                case 1:
                    window.setContentView(R.layout.updatedialog_one);
                    TextView contentTxt = (TextView) window.findViewById(R.id.updatedialog_one_content);
                    TextView titleTxt = (TextView) window.findViewById(R.id.updatedialog_one_title);
                    ImageView icon = (ImageView) window.findViewById(R.id.updatedialog_one_image);
                    // Glide loads the bundled icon with disk and memory caching off and a
                    // transparent placeholder. dontAnimate drops the fade-in when the image
                    // arrives.
                    Glide.with(context).load(Integer.valueOf(R.drawable.dialog_update_icon)).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(icon);
                    titleTxt.setText(title);
                    contentTxt.setMovementMethod(ScrollingMovementMethod.getInstance());
                    contentTxt.setText(Html.fromHtml(message));
                    contentTxt.setMovementMethod(LinkMovementMethod.getInstance());
                    final TextView btn = (TextView) window.findViewById(R.id.updatedialog_one_btn);
                    btn.setText(R.string.vpn_update_iknow);
                    btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            dialog.dismiss();
                            return;
                        }
                    });
                    break;
                // The single button starts a download. Its text is not set here, so the layout's
                // own label is kept. The press creates a progress dialog and hands it, with url,
                // to a new ApkDownloader before closing this prompt.
                case 2:
                    // update style 1
                    window.setContentView(R.layout.updatedialog_one);
                    TextView contentTxt2 = (TextView) window.findViewById(R.id.updatedialog_one_content);
                    TextView titleTxt2 = (TextView) window.findViewById(R.id.updatedialog_one_title);
                    ImageView icon2 = (ImageView) window.findViewById(R.id.updatedialog_one_image);
                    Glide.with(context).load(Integer.valueOf(R.drawable.dialog_update_icon)).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(icon2);
                    titleTxt2.setText(title);
                    contentTxt2.setMovementMethod(ScrollingMovementMethod.getInstance());
                    contentTxt2.setText(Html.fromHtml(message));
                    contentTxt2.setMovementMethod(LinkMovementMethod.getInstance());
                    final TextView updateBtn = (TextView) window.findViewById(R.id.updatedialog_one_btn);

                    updateBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // The progress dialog is created before this prompt is dismissed, so
                            // the foreground check inside it still sees the app in front.
                            Dialog progressDialog = createProgressDialog(context);
                            new ApkDownloader(progressDialog, url, context);
                            dialog.dismiss();
                            return;
                        }
                    });

                    break;
                // Info prompt that reports back: OK posts what 9 with other as obj.
                // Message.obtain() has no target, and sendMessage sets handler as the target.
                case 3:
                    // update style 1
                    window.setContentView(R.layout.updatedialog_one);
                    TextView contentTxt3 = (TextView) window.findViewById(R.id.updatedialog_one_content);
                    TextView titleTxt3 = (TextView) window.findViewById(R.id.updatedialog_one_title);
                    ImageView icon3 = (ImageView) window.findViewById(R.id.updatedialog_one_image);
                    Glide.with(context).load(Integer.valueOf(R.drawable.dialog_update_icon)).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(icon3);
                    titleTxt3.setText(title);
                    contentTxt3.setMovementMethod(ScrollingMovementMethod.getInstance());
                    contentTxt3.setText(Html.fromHtml(message));
                    contentTxt3.setMovementMethod(LinkMovementMethod.getInstance());
                    final TextView okBtnA = (TextView) window.findViewById(R.id.updatedialog_one_btn);
                    okBtnA.setText(R.string.vpn_update_iknow);
                    okBtnA.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            Message msgs = Message.obtain();
                            msgs.what = 9;
                            msgs.obj = other;
                            handler.sendMessage(msgs);
                            dialog.dismiss();
                            return;
                        }
                    });

                    break;
                // Two buttons: the right one downloads as in style 2, and the left one reports
                // back as in style 3 instead of only closing.
                case 4:
                    // update style 2
                    window.setContentView(R.layout.updatedialog_two);
                    TextView contentTxt4 = (TextView) window.findViewById(R.id.updatedialog_two_content);
                    TextView titleTxt4 = (TextView) window.findViewById(R.id.updatedialog_two_title);
                    ImageView icon4 = (ImageView) window.findViewById(R.id.updatedialog_two_image);
                    Glide.with(context).load(Integer.valueOf(R.drawable.dialog_update_icon)).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(icon4);
                    titleTxt4.setText(title);
                    contentTxt4.setMovementMethod(ScrollingMovementMethod.getInstance());
                    contentTxt4.setText(Html.fromHtml(message));
                    contentTxt4.setMovementMethod(LinkMovementMethod.getInstance());
                    final TextView okBtn = (TextView) window.findViewById(R.id.updatedialog_two_right_btn);
                    final TextView cancelBtn = (TextView) window.findViewById(R.id.updatedialog_two_left_btn);
                    okBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            Dialog progressDialog = createProgressDialog(context);
                            new ApkDownloader(progressDialog, url, context);
                            dialog.dismiss();
                            return;
                        }
                    });
                    cancelBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            Message msgs = Message.obtain();
                            msgs.what = 9;
                            msgs.obj = other;
                            handler.sendMessage(msgs);
                            dialog.dismiss();
                            return;
                        }
                    });

                    break;
                // The right button branches on the url prefix. A url beginning with "http" (which
                // also matches "https") downloads through ApkDownloader. One beginning with
                // "market" opens the store through com.android.vending, with any launch error
                // ignored. Anything else, or null, only closes. The left button only closes and
                // posts no message.
                case 5:
                    // update style 2
                    window.setContentView(R.layout.updatedialog_two);
                    TextView contentTxt5 = (TextView) window.findViewById(R.id.updatedialog_two_content);
                    TextView titleTxt5 = (TextView) window.findViewById(R.id.updatedialog_two_title);
                    ImageView icon5 = (ImageView) window.findViewById(R.id.updatedialog_two_image);
                    Glide.with(context).load(Integer.valueOf(R.drawable.dialog_update_icon)).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(icon5);
                    titleTxt5.setText(title);
                    contentTxt5.setMovementMethod(ScrollingMovementMethod.getInstance());
                    contentTxt5.setText(Html.fromHtml(message));
                    contentTxt5.setMovementMethod(LinkMovementMethod.getInstance());
                    final TextView okBtn5 = (TextView) window.findViewById(R.id.updatedialog_two_right_btn);
                    final TextView cancelBtn5 = (TextView) window.findViewById(R.id.updatedialog_two_left_btn);
                    okBtn5.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            if (url != null && url.startsWith("http")) {
                                Dialog progressDialog = createProgressDialog(context);
                                new ApkDownloader(progressDialog, url, context);
                            } else {
                                if (url != null && url.startsWith("market")) {
                                    Uri marketUri = Uri.parse(url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                                    intent.setPackage("com.android.vending");
                                    try {
                                        context.startActivity(intent);
                                    } catch (Exception e1) {
                                    }
                                }
                            }
                            dialog.dismiss();
                            return;
                        }
                    });
                    cancelBtn5.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            dialog.dismiss();
                            return;
                        }
                    });

                    break;
                // The single button opens url with a plain ACTION_VIEW, letting the system choose
                // the app. A null url only closes. A URL with no handling app throws out of the
                // click, before the dismissal.
                case 6:
                    window.setContentView(R.layout.updatedialog_one);
                    TextView contentText = (TextView) window.findViewById(R.id.updatedialog_one_content);
                    TextView titleText = (TextView) window.findViewById(R.id.updatedialog_one_title);
                    ImageView icon6 = (ImageView) window.findViewById(R.id.updatedialog_one_image);
                    Glide.with(context).load(Integer.valueOf(R.drawable.dialog_update_icon)).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(icon6);

                    titleText.setText(title);
                    contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
                    contentText.setText(Html.fromHtml(message));
                    contentText.setMovementMethod(LinkMovementMethod.getInstance());
                    final TextView okBtn6 = (TextView) window.findViewById(R.id.updatedialog_one_btn);
                    okBtn6.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (url != null) {
                                Uri uri = Uri.parse(url);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(intent);
                            }
                            dialog.dismiss();
                        }
                    });
                    break;
                // Same as style 6 on the right button and the same as style 3 on the left.
                case 7:
                    window.setContentView(R.layout.updatedialog_two);
                    TextView contentText7 = (TextView) window.findViewById(R.id.updatedialog_two_content);
                    TextView titleText7 = (TextView) window.findViewById(R.id.updatedialog_two_title);
                    ImageView icon7 = (ImageView) window.findViewById(R.id.updatedialog_two_image);
                    Glide.with(context).load(Integer.valueOf(R.drawable.dialog_update_icon)).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(icon7);
                    titleText7.setText(title);
                    contentText7.setMovementMethod(ScrollingMovementMethod.getInstance());
                    contentText7.setText(Html.fromHtml(message));
                    contentText7.setMovementMethod(LinkMovementMethod.getInstance());
                    final TextView okBtn7 = (TextView) window.findViewById(R.id.updatedialog_two_right_btn);
                    final TextView cancelBtn7 = (TextView) window.findViewById(R.id.updatedialog_two_left_btn);
                    okBtn7.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (url != null) {
                                Uri uri = Uri.parse(url);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(intent);
                            }
                            dialog.dismiss();
                        }
                    });
                    cancelBtn7.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Message msgs = Message.obtain();
                            msgs.what = 9;
                            msgs.obj = other;
                            handler.sendMessage(msgs);
                            dialog.dismiss();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
        return dialog;
    }

    /**
     * Builds a dialog described by jsonObject, using the AlertRichDialog theme. Every key read
     * below is required: a missing key or wrong type throws JSONException, which is caught,
     * leaving the already shown dialog with whatever was set so far plus a working close icon.
     * Button presses go to handleDialogAction with that button's action code and URL, so this is
     * an instance method.
     */
    public Dialog createRichDialog(Context context, JSONObject jsonObject, final Handler handler, final int msgid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.AlertRichDialog));
        final AlertDialog dialog = builder.create();

        // A null JSON object, a background app or a visible splash returns the dialog unshown;
        // callers always receive a non-null Dialog.
        if (null == jsonObject || !SessionUtils.isAppForeground(context) || SessionUtils.isSplashShowing()) {
            return dialog;
        }

        dialog.show();

        Window window = dialog.getWindow();
        dialog.setCanceledOnTouchOutside(false);
        window.setContentView(R.layout.alertrichdialog);

        TextView title = (TextView) window.findViewById(R.id.alertrichdialog_title);
        ImageView image = (ImageView) window.findViewById(R.id.alertrichdialog_image);
        TextView content = (TextView) window.findViewById(R.id.alertrichdialog_content);
        TextView btnOne = (TextView) window.findViewById(R.id.alertrichdialog_one_btn);
        LinearLayout btnTwo = (LinearLayout) window.findViewById(R.id.alertrichdialog_two_btn);
        TextView leftBtn = (TextView) window.findViewById(R.id.alertrichdialog_left_btn);
        TextView rightBtn = (TextView) window.findViewById(R.id.alertrichdialog_right_btn);
        ImageView close = (ImageView) window.findViewById(R.id.alertrichdialog_close);

        // Wired before any parsing, so the dialog can be closed even when the JSON is incomplete.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        try {
            String titleStr = jsonObject.getString("dialog_title");
            String imageUrlStr = jsonObject.getString("dialog_pic_url");
            String imageResStr = jsonObject.getString("dialog_pic_name");
            String contentStr = jsonObject.getString("dialog_content");
            int buttonType = jsonObject.getInt("dialog_button_type");
            String buttonStr = jsonObject.getString("dialog_button_text");
            String leftButtonStr = jsonObject.getString("dialog_left_button_text");
            String rightButtonStr = jsonObject.getString("dialog_right_button_text");
            String buttonUrl = jsonObject.getString("dialog_button_url");
            String leftButtonUrl = jsonObject.getString("dialog_left_button_url");
            String rightButtonUrl = jsonObject.getString("dialog_right_button_url");
            final int action = jsonObject.getInt("dialog_button_action");
            final int leftAction = jsonObject.getInt("dialog_left_button_action");
            final int rightAction = jsonObject.getInt("dialog_right_button_action");
            jsonObject.getInt("dialog_backgroud_type");

            title.setText(titleStr);
            // Path under the app's private files directory: a name of banner.png gives the files
            // directory followed by /banner.png. It is used when the image is neither a remote URL
            // nor a bundled drawable.
            String filePath = context.getFilesDir() + "/" + imageResStr;

            // "no" as the URL means no remote image. A name containing a dot is then cut at the
            // first dot and looked up as a drawable, so promo.png becomes promo. A found id loads
            // the bundled resource, and id 0 falls back to the file. A name without a dot goes
            // straight to the file, and a.b.png is looked up as a.
            if (!("no".equals(imageUrlStr))) {
                Glide.with(context).load(imageUrlStr).diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(image);
            } else if (imageResStr != null && imageResStr.contains(".")) {
                String imageName = imageResStr.substring(0, imageResStr.indexOf("."));
                int resId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
                if (resId != 0) {
                    Glide.with(context).load(Integer.valueOf(resId)).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(image);
                } else {
                    Glide.with(context).load(Uri.fromFile(new File(filePath))).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(image);
                }
            } else {
                Glide.with(context).load(Uri.fromFile(new File(filePath))).diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(image);
            }

            // The literal "no" hides the content view entirely instead of rendering empty text.
            if (!("no".equals(contentStr))) {
                content.setText(Html.fromHtml(contentStr));
                content.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                content.setVisibility(View.GONE);
            }

            // Type 1 shows the single button and type 2 the left and right pair. Any other value
            // changes no visibility and attaches no button listeners, so only the close icon acts.
            if (buttonType == 1) {
                btnOne.setVisibility(View.VISIBLE);
                btnTwo.setVisibility(View.GONE);
                btnOne.setText(buttonStr);
                btnOne.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The single button passes its URL in the first slot, while the left and
                        // right buttons use the second and third slots; handleDialogAction's cases
                        // 4 and 9 read whichever slot is filled.
                        handleDialogAction(context, dialog, action, buttonUrl, null, null, handler, msgid);
                    }
                });
            } else if (buttonType == 2) {
                btnOne.setVisibility(View.GONE);
                btnTwo.setVisibility(View.VISIBLE);
                leftBtn.setText(leftButtonStr);
                rightBtn.setText(rightButtonStr);
                leftBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleDialogAction(context, dialog, leftAction, null, leftButtonUrl, null, handler, msgid);
                    }
                });
                rightBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleDialogAction(context, dialog, rightAction, null, null, rightButtonUrl, handler, msgid);
                    }
                });
            }
            dialog.show();
        } catch (JSONException e) {
        }

        return dialog;
    }

    /**
     * Runs the single-button action from the same JSON format without showing any dialog. Only
     * dialog_button_type 1 acts, and other types do nothing. A null dialog is passed, so
     * handleDialogAction skips the dismissal. A missing key ends the call through the caught
     * JSONException, and jsonObject must be non-null.
     */
    public void runDialogAction(final Context context, JSONObject jsonObject, final Handler handler, final int msgid) {
        try {
            int buttonType = jsonObject.getInt("dialog_button_type");
            String buttonUrl = jsonObject.getString("dialog_button_url");
            int action = jsonObject.getInt("dialog_button_action");
            if (buttonType == 1) {
                handleDialogAction(context, null, action, buttonUrl, null, null, handler, msgid);
            }
        } catch (JSONException e) {
        }
    }
}
