/*
 * Shows the purchasable plans in a grid and starts the payment the user picks for one of them. A
 * network fetch is given the fragment's handler, and the handler's codes 17 and 34 show either the
 * parsed plans or an error hint with a retry icon. Parsing also refreshes the SessionUtils payment
 * flags and texts that later decide which payment route runs. A tap on a plan's price fills the
 * shared order and opens a method dialog, or posts code 4 or 16 directly. Each payment code then
 * checks registration, network or an installed app, disconnects an active VPN, and hands the order
 * to a PayRouter or a dedicated activity.
 */
package cc.garmenix.yunfan.view.connect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.DialogHelper;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.payment.PayRouter;
import cc.garmenix.yunfan.payment.model.OrderInfo;
import cc.garmenix.yunfan.pay.AliPayHandler;
import cc.garmenix.yunfan.pay.AlipayPayment;
import cc.garmenix.yunfan.pay.GooglePayment;
import cc.garmenix.yunfan.pay.PayPalPaymentProvider;
import cc.garmenix.yunfan.pay.ShoppingPayHandler;
import cc.garmenix.yunfan.pay.WeChatPayHandler;
import cc.garmenix.yunfan.pay.WeChatPaymentProvider;
import cc.garmenix.yunfan.server.ServerClient;
import cc.garmenix.yunfan.view.activity.JDPayActivity;
import cc.garmenix.yunfan.view.activity.OtherPayActivity;
import cc.garmenix.yunfan.view.activity.QQPayActivity;
import cc.garmenix.yunfan.view.activity.RoyalAliPayActivity;
import cc.garmenix.yunfan.view.activity.UnionPayActivity;
import cc.garmenix.yunfan.view.activity.YohntlPayActivity;
import cc.garmenix.yunfan.view.dialog.VpnDialog;
import cc.garmenix.yunfan.view.views.BadgeRadioButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several statics are shared across instances: instance is set in onCreateView, activity follows
 * attach and detach, and billing survives between fragment instances.
 */
public class RechargeFragment extends Fragment {
	private BadgeRadioButton rechargeTab;
	private PlanAdapter planAdapter;
	private GridView planGrid;
	private LinearLayout planLayout;
	private TextView errorHint;
	/**
	 * Message code the handler treats as a successful plan list response; msg.obj must be the
	 * response JSONObject.
	 */
	private final int loadPlansWhat = 17;
	/**
	 * Set on every onCreateView, so it refers to the instance whose view was most recently
	 * created.
	 */
	public static RechargeFragment instance = null;
	/**
	 * Read by the handler for the account preferences; attachContext sets it and onDetach sets it
	 * back to null.
	 */
	public static Activity activity;
	/**
	 * Created lazily in onCreateView or initBilling and reused afterwards; code 24 routes payments
	 * through it and reports no support while it is null.
	 */
	public static GooglePayment billing = null;
	/**
	 * Mirrors the last setUserVisibleHint call; showRechargeBadge only adds a badge while this is
	 * false.
	 */
	public static boolean visibleToUser = false;
	/**
	 * When non-null, it is shown again each time the fragment becomes visible to the user.
	 */
	public static Dialog hintDialog = null;
	/**
	 * One-shot request to refetch plans the next time the fragment becomes visible;
	 * setUserVisibleHint clears it after using it.
	 */
	private static boolean resumeFlag = false;
	/**
	 * Message code the handler treats as a failed plan list load.
	 */
	private final int loadFailedWhat = 34;
	/**
	 * Guards the retry tap and the resume reload against starting a second fetch while one is
	 * pending; any handler message clears it.
	 */
	private boolean loading = false;
	/**
	 * The single order shared by the price click listener, which fills it, and the payment cases
	 * of the handler, which read it; a later tap overwrites the earlier selection.
	 */
	OrderInfo order = new OrderInfo();

	/**
	 * Caches the four child views of one grid cell so getView inflates and looks them up only for
	 * new cells.
	 */
	public final class ViewHolder {
		public TextView titleView;
		public TextView priceView;
		public TextView desView;
		public ImageView iconView;
	}

	/**
	 * Central dispatcher: 17 and 34 are load results, 1 to 3 are payment outcomes, and the rest
	 * are payment method choices that each check preconditions before paying.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Cleared before the switch, so any message, including payment ones, lets a new fetch
			// start.
			loading = false;
			// Uses the static activity rather than getActivity, so it depends on attachContext
			// having run and onDetach not yet having cleared it.
			SharedPreferences preferences = activity.getSharedPreferences(
					"account", Context.MODE_PRIVATE);
			// Registration flag read fresh on every message; most payment cases refuse with a
			// register-first dialog when it is false.
			boolean registered = preferences.getBoolean("user_registered", false);
			switch (msg.what) {
			case loadFailedWhat:
				errorHint.setVisibility(View.VISIBLE);
				planGrid.setVisibility(View.INVISIBLE);
				planLayout.setVisibility(View.INVISIBLE);
				errorHint.setText(R.string.vpn_rechargelist_failed);
				// The offline text replaces the generic failure text, so the user sees why the
				// load failed.
				if (!SessionUtils.hasNetworkConnection(getActivity())) {
					errorHint.setText(R.string.vpn_check_network);
				}
				showRetryIcon(true);
				break;
			case loadPlansWhat:
				planGrid.setVisibility(View.VISIBLE);
				planLayout.setVisibility(View.VISIBLE);
				errorHint.setVisibility(View.GONE);
				// Parsing also overwrites the SessionUtils payment flags, so the flags change even
				// when the list comes back empty.
				List<PlanItem> plans = parsePlans((JSONObject) msg.obj);
				if (plans.size() > 0) {
					planAdapter = new PlanAdapter(plans, getActivity());
					planGrid.setAdapter(planAdapter);
					showRechargeBadge();
					// Billing is set up only when supportgooglepay is "1". statusThirteen was just
					// set by parsePlans for this response.
					if ("1".equals(SessionUtils.statusThirteen)) {
						initBilling((JSONObject) msg.obj);
					}
				} else {
					errorHint.setVisibility(View.VISIBLE);
					planGrid.setVisibility(View.INVISIBLE);
					planLayout.setVisibility(View.INVISIBLE);
					errorHint.setText(R.string.vpn_rechargelist_failed);
					if (!SessionUtils.hasNetworkConnection(getActivity())) {
						errorHint.setText(R.string.vpn_check_network);
					}
					showRetryIcon(true);
				}
				break;
			// A non-null string is shown in a titled dialog that is given the handler and code 3,
			// the code that reloads plans; a null string falls back to the payfailedtext value
			// stored by parsePlans.
			case 1:
				if (isAdded()) {
					String smsg = (String) msg.obj;
					if (smsg != null) {
						VpnDialog.createTitledMessageDialog(getActivity(),
								getActivity().getResources().getString(
										R.string.vpn_hint), smsg, handler, 3);
					} else {
						Toast.makeText(getActivity(),
								SessionUtils.pendingNotice, Toast.LENGTH_SHORT)
								.show();
					}
				}
				break;
			// Shows the paysuccesstext value and then reloads the plans so the grid reflects the
			// purchase.
			case 2:
				Toast.makeText(getActivity(), SessionUtils.successText,
						Toast.LENGTH_SHORT).show();
				if (isAdded())
					reloadPlans();
				break;
			case 3:
				if (isAdded())
					reloadPlans();
				break;
			// The app install check applies only to registered users; an unregistered user goes
			// straight on to the PayRouter.
			case 4:
				if (registered && !SessionUtils.isPackageInstalled(getActivity(),
						"com.eg.android.AlipayGphone")) {
					VpnDialog.createCustomDialog(getActivity(),
							R.string.vpn_hint, R.string.alipay_title);
				} else {
					disconnectVpn();
					PayRouter payRouter = new PayRouter(new AlipayPayment(
							getActivity()));
					payRouter.pay(order, handler);
				}
				break;
			case 5:
				if (registered && !SessionUtils.isPackageInstalled(getActivity(),
						"com.tencent.mm")) {
					VpnDialog.createCustomDialog(getActivity(),
							R.string.vpn_hint, R.string.weixin_title);
				} else {
					disconnectVpn();
					PayRouter payRouter = new PayRouter(
							new WeChatPayHandler(getActivity()));
					payRouter.pay(order, handler);
				}
				break;
			// The provider receives the fragment itself, and its result comes back through
			// onActivityResult with request code 1.
			case 6:
				PayRouter payRouter = new PayRouter(
						new PayPalPaymentProvider(RechargeFragment.this));
				payRouter.pay(order, handler);
				break;
			case 7:
				Intent intentUnionPay = new Intent(getActivity(),
						UnionPayActivity.class);
				intentUnionPay.putExtra("price", order.price);
				// Takes the text after the first comma of the unionpaytitle value, for example
				// "title,9.5" gives "9.5"; with no comma indexOf returns -1, so the whole string
				// is passed.
				String titleUnionPayDiscount = SessionUtils.pendingUserId;
				String addedDiscount = titleUnionPayDiscount
						.substring(titleUnionPayDiscount.indexOf(",") + 1);
				intentUnionPay.putExtra("discount", addedDiscount);
				startActivity(intentUnionPay);
				break;
			// Checks run in order: registration, then the app install, then network; the VPN is
			// disconnected before the network check.
			case 8:
				if (registered) {
					if (SessionUtils.isPackageInstalled(getActivity(),
							"com.tencent.mm")) {
						disconnectVpn();
						if (SessionUtils.hasNetworkConnection(getActivity())) {
							Intent intent = new Intent(getActivity(),
									YohntlPayActivity.class);
							// The key "plantpe" is spelled the same way in every activity launch
							// here, so the receiving activities must read that exact key.
							intent.putExtra("plantpe", order.planType);
							intent.putExtra("id", order.id);
							intent.putExtra("name", order.name);
							intent.putExtra("price", order.price);
							intent.putExtra("adjust", order.adjust);
							intent.putExtra("adjustedprice", order.adjustedPrice);
							startActivity(intent);
						} else {
							VpnDialog.createCustomDialog(getActivity(),
									R.string.vpn_hint,
									R.string.vpn_check_network);
						}
					} else {
						VpnDialog.createCustomDialog(getActivity(),
								R.string.vpn_hint, R.string.weixin_title);
					}
				} else {
					VpnDialog.createCustomDialog(getActivity(),
							R.string.vpn_hint, R.string.vpn_register_first);
				}
				break;
			case 9:
				// Unlike case 8, this disconnects before checking the network, so an offline user
				// loses the VPN and still gets only the network dialog.
				if (registered) {
					disconnectVpn();
					if (SessionUtils.hasNetworkConnection(getActivity())) {
						PayRouter shoppingPayRouter = new PayRouter(
								new ShoppingPayHandler(getActivity()));
						shoppingPayRouter.pay(order, handler);
					} else {
						VpnDialog.createCustomDialog(getActivity(),
								R.string.vpn_hint, R.string.vpn_check_network);
					}
				} else {
					VpnDialog.createCustomDialog(getActivity(),
							R.string.vpn_hint, R.string.vpn_register_first);
				}
				break;
			// Shown when every method flag is "0" and supportalipay is not "1"; the
			// nopaymethodalert text is rendered as HTML.
			case 16:
				VpnDialog.createCustomHtmlDialog(getActivity(), R.string.vpn_hint,
						SessionUtils.failureText);
				break;
			case 18:
				// Here network is checked before disconnecting, so the VPN stays up when the user
				// is offline.
				if (registered) {
					if (SessionUtils.hasNetworkConnection(getActivity())) {
						disconnectVpn();
						Intent intent = new Intent(getActivity(),
								JDPayActivity.class);
						intent.putExtra("plantpe", order.planType);
						intent.putExtra("id", order.id);
						intent.putExtra("name", order.name);
						intent.putExtra("price", order.price);
						intent.putExtra("adjust", order.adjust);
						intent.putExtra("adjustedprice", order.adjustedPrice);
						startActivity(intent);
					} else {
						VpnDialog.createCustomDialog(getActivity(),
								R.string.vpn_hint, R.string.vpn_check_network);
					}
				} else {
					VpnDialog.createCustomDialog(getActivity(),
							R.string.vpn_hint, R.string.vpn_register_first);
				}
				break;
			case 19:
				if (registered) {
					if (SessionUtils.isPackageInstalled(getActivity(),
							"com.tencent.mobileqq")) {
						disconnectVpn();
						if (SessionUtils.hasNetworkConnection(getActivity())) {
							Intent intent = new Intent(getActivity(),
									QQPayActivity.class);
							intent.putExtra("plantpe", order.planType);
							intent.putExtra("id", order.id);
							intent.putExtra("name", order.name);
							intent.putExtra("price", order.price);
							intent.putExtra("adjust", order.adjust);
							intent.putExtra("adjustedprice", order.adjustedPrice);
							startActivity(intent);
						} else {
							VpnDialog.createCustomDialog(getActivity(),
									R.string.vpn_hint,
									R.string.vpn_check_network);
						}
					} else {
						VpnDialog.createCustomDialog(getActivity(),
								R.string.vpn_hint, R.string.qq_title);
					}
				} else {
					VpnDialog.createCustomDialog(getActivity(),
							R.string.vpn_hint, R.string.vpn_register_first);
				}
				break;
			case 20:
				if (registered) {
					if (SessionUtils.hasNetworkConnection(getActivity())) {
						disconnectVpn();
						Intent intent = new Intent(getActivity(),
								OtherPayActivity.class);
						intent.putExtra("plantpe", order.planType);
						intent.putExtra("id", order.id);
						intent.putExtra("name", order.name);
						intent.putExtra("price", order.price);
						intent.putExtra("adjust", order.adjust);
						intent.putExtra("adjustedprice", order.adjustedPrice);
						startActivity(intent);
					} else {
						VpnDialog.createCustomDialog(getActivity(),
								R.string.vpn_hint, R.string.vpn_check_network);
					}
				} else {
					VpnDialog.createCustomDialog(getActivity(),
							R.string.vpn_hint, R.string.vpn_register_first);
				}
				break;
			// Network is checked before the app install; this case and cases 22 and 23 use
			// showHintDialog, which builds the same dialog as the direct VpnDialog calls.
			case 21:
				if (registered) {
					if (SessionUtils.hasNetworkConnection(getActivity())) {
						if (!SessionUtils.isPackageInstalled(getActivity(),
								"com.eg.android.AlipayGphone")) {
							VpnDialog.createCustomDialog(getActivity(),
									R.string.vpn_hint, R.string.alipay_title);
						} else {
							disconnectVpn();
							Intent intent = new Intent(getActivity(),
									RoyalAliPayActivity.class);
							intent.putExtra("plantpe", order.planType);
							intent.putExtra("id", order.id);
							intent.putExtra("name", order.name);
							intent.putExtra("price", order.price);
							intent.putExtra("adjust", order.adjust);
							intent.putExtra("adjustedprice", order.adjustedPrice);
							startActivity(intent);
						}
					} else {
						showHintDialog(R.string.vpn_check_network);
					}
				} else {
					showHintDialog(R.string.vpn_register_first);
				}
				break;
			case 22:
				if (registered) {
					if (!SessionUtils.isPackageInstalled(getActivity(),
							"com.tencent.mm")) {
						VpnDialog.createCustomDialog(getActivity(),
								R.string.vpn_hint, R.string.weixin_title);
					} else {
						disconnectVpn();
						PayRouter wxPayRouter = new PayRouter(
								new WeChatPaymentProvider(getActivity()));
						wxPayRouter.pay(order, handler);
					}
				} else {
					showHintDialog(R.string.vpn_register_first);
				}
				break;
			case 23:
				if (registered) {
					if (!SessionUtils.isPackageInstalled(getActivity(),
							"com.eg.android.AlipayGphone")) {
						VpnDialog.createCustomDialog(getActivity(),
								R.string.vpn_hint, R.string.alipay_title);
					} else {
						disconnectVpn();
						PayRouter aliPayRouter = new PayRouter(new AliPayHandler(
								getActivity()));
						aliPayRouter.pay(order, handler);
					}
				} else {
					showHintDialog(R.string.vpn_register_first);
				}
				break;
			// When offline, nothing is shown and no payment starts; when billing is null, the
			// unsupported dialog appears instead of a payment.
			case 24:
				if (registered) {
					if (SessionUtils.hasNetworkConnection(getActivity())) {
						if (billing != null) {
							PayRouter googlePayRouter = new PayRouter(billing);
							googlePayRouter.pay(order, handler);
						} else {
							VpnDialog
									.createCustomDialog(
											getActivity(),
											R.string.vpn_hint,
											R.string.vpn_recharge_no_support_googlepay);
						}
					}
				} else {
					VpnDialog.createCustomDialog(getActivity(),
							R.string.vpn_hint, R.string.vpn_register_first);
				}
				break;
			default:
				break;
			}
		}
	};

	// 对话框显示
	private Dialog showHintDialog(int messageId) {
		return VpnDialog.createCustomDialog(getActivity(), R.string.vpn_hint,
				messageId);
	}

	/**
	 * Binds PlanItem rows to grid cells and attaches the price click that starts a purchase for
	 * that row.
	 */
	private class PlanAdapter extends BaseAdapter {
		private List<PlanItem> plans;
		private Context context;

		public PlanAdapter(List<PlanItem> plans, Context context) {
			this.plans = plans;
			this.context = context;
		}

		public int getCount() {
			// A null list counts as empty.
			return plans != null ? plans.size() : 0;
		}

		/**
		 * Out-of-range or negative positions and a null list give null instead of an exception
		 * from the list.
		 */
		public Object getItem(int position) {
			return plans == null || position < 0 || position > getCount() ? null
					: plans.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView and its tagged ViewHolder when the grid recycles a cell, so inflation
		 * happens only for new cells.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.vpnrecharge_list_item, parent, false);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.vpnrecharge_item_name);
				holder.priceView = (TextView) convertView
						.findViewById(R.id.vpnrecharge_item_price);
				holder.desView = (TextView) convertView
						.findViewById(R.id.vpnrecharge_item_des);
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.vpnrecharge_itme_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PlanItem plan = (PlanItem) getItem(position);
			holder.titleView.setText(plan.name);
			holder.desView.setText(plan.description);
			// The price is prefixed with the fullwidth yen sign, so "30" is shown as "￥30".
			holder.priceView.setText("\uffe5" + plan.price);
			// A non-zero plan type shows the extra icon; type 0 hides it with GONE, so it takes no
			// space.
			if (plan.type != 0) {
				holder.iconView.setVisibility(View.VISIBLE);
			} else {
				holder.iconView.setVisibility(View.GONE);
			}
			// Only the price view is clickable; the listener captures the row position and reads
			// the registration flag again when tapped.
			holder.priceView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences preferences = getActivity()
							.getSharedPreferences("account",
									Context.MODE_PRIVATE);
					boolean registered = preferences.getBoolean("user_registered",
							false);
					if (registered) {
						// The plan is looked up through the fragment's current planAdapter, not
						// this adapter instance, so it follows the latest list that was set.
						PlanItem plan = (PlanItem) planAdapter
								.getItem(position);
						order.planType = plan.planType;
						order.id = plan.id;
						// Joins the plan name and payshowname with a colon, for example "Month"
						// and "Pro" give "Month:Pro".
						order.name = plan.name + ":" + plan.payShowName;
						order.price = plan.price;
						order.adjustedPrice = plan.adjustedPrice;
						order.adjust = plan.adjust;
						order.googleSku = plan.googleSku;
						// 所有其他支付方式都关闭时，只看是否支持支付宝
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
							// supportalipay "1" goes straight to code 4; anything else posts code
							// 16, which shows the no-method alert.
							if ("1".equals(SessionUtils.statusOne)) {
								Message msg = handler.obtainMessage();
								msg.what = 4;
								handler.sendMessage(msg);
							} else {
								Message msg = handler.obtainMessage();
								msg.what = 16;
								handler.sendMessage(msg);
							}
						} else {
							startPayment(order);
						}
					} else {
						VpnDialog.createCustomDialog(getActivity(),
								R.string.vpn_hint, R.string.vpn_register_first);
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Copies every payment flag and text into SessionUtils with getString, so a missing key throws
	 * before either array is read and returns an empty list; flags read before that key are
	 * already updated.
	 */
	private List<PlanItem> parsePlans(JSONObject jsonObj) {
		PlanItem plan;
		List<PlanItem> priceList = new ArrayList<PlanItem>();

		try {
			SessionUtils.statusOne = jsonObj.getString("supportalipay");
			SessionUtils.statusTwo = jsonObj.getString("supportweixinpay");
			SessionUtils.statusThree = jsonObj.getString("supportpaypal");
			SessionUtils.successText = jsonObj.getString("paysuccesstext");
			SessionUtils.pendingNotice = jsonObj.getString("payfailedtext");
			SessionUtils.statusFour = jsonObj.getString("supportunionpay");
			SessionUtils.statusFive = jsonObj.getString("supportyohntlpay");
			SessionUtils.statusSix = jsonObj.getString("supportshoppingpay");
			SessionUtils.statusSeven = jsonObj.getString("supportjdpay");
			SessionUtils.statusEight = jsonObj.getString("supportqqpay");
			SessionUtils.statusNine = jsonObj.getString("supportotherpay");
			SessionUtils.pendingSessionId = jsonObj.getString("unionpayurl");
			SessionUtils.pendingUserId = jsonObj.getString("unionpaytitle");
			SessionUtils.fallbackHost = jsonObj.getString("paypalclientid");
			SessionUtils.sessionKey = jsonObj.getString("nogpweixinappid");
			SessionUtils.hostKey = jsonObj.getString("gpweixinappid");
			SessionUtils.failureText = jsonObj.getString("nopaymethodalert");
			SessionUtils.pendingCode = jsonObj.getString("otherpayurl");
			SessionUtils.statusTen = jsonObj
					.getString("supportroyalpayalipay");
			SessionUtils.statusEleven = jsonObj
					.getString("supportroyalpaywechat");
			SessionUtils.statusTwelve = jsonObj
					.getString("supportroyalpayalisdkpay");
			SessionUtils.statusThirteen = jsonObj.getString("supportgooglepay");

			// Discount plans are added before regular plans, so they come first in the grid.
			JSONArray discountArray = jsonObj
					.optJSONArray("planarraydiscount");
			if (discountArray != null) {
				for (int i = 0; i < discountArray.length(); i++) {
					JSONObject plantime = discountArray.getJSONObject(i);
					plan = new PlanItem();
					plan.id = plantime.getInt("id");
					plan.name = plantime.getString("name");
					plan.description = plantime.getString("des");
					plan.price = plantime.getString("price");
					plan.time = plantime.getInt("time");
					plan.planType = plantime.getInt("plantype");
					plan.groupName = plantime.getString("plangroupname");
					plan.payShowName = plantime.getString("payshowname");
					plan.type = plantime.getInt("type");
					// optString gives an empty string when the key is absent, which collectSkus
					// later skips.
					plan.googleSku = plantime.optString("googlesku");
					priceList.add(plan);
				}
			}
			// Regular plans also carry adjustedprice and adjust; discount entries leave those
			// fields at null and 0.
			JSONArray planArray = jsonObj.optJSONArray("planarray");
			if (planArray != null) {
				for (int i = 0; i < planArray.length(); i++) {
					JSONObject plantime = planArray.getJSONObject(i);
					plan = new PlanItem();
					plan.id = plantime.getInt("id");
					plan.name = plantime.getString("name");
					plan.price = plantime.getString("price");
					plan.description = plantime.getString("des");
					plan.adjustedPrice = plantime.getString("adjustedprice");
					plan.time = plantime.getInt("time");
					plan.adjust = plantime.getInt("adjust");
					plan.planType = plantime.getInt("plantype");
					plan.groupName = plantime.getString("plangroupname");
					plan.payShowName = plantime.getString("payshowname");
					plan.type = plantime.getInt("type");
					plan.googleSku = plantime.optString("googlesku");
					priceList.add(plan);
				}
			}
		} catch (JSONException e) {
			DialogHelper.showDialog(getActivity(), 153);
		} catch (Exception e) {
			Log.e("Maintab_recharge", "", e);
			DialogHelper.showDialog(getActivity(), 153);
		}
		return priceList;
	}

	/**
	 * trafficStats holds "newestId,pushFlag"; with "12,1" and a stored rechargehintid of "10", the
	 * tab badge shows when the fragment is not visible, while a stored "12" or a push flag other
	 * than "1" shows none.
	 */
	private void showRechargeBadge() {
		if (isAdded()) {
			String[] stats = SessionUtils.trafficStats.split(",");
			String maxPlanTimeId = stats[0];
			String downPush = stats[1];
			SharedPreferences rechargeHint = getActivity()
					.getSharedPreferences("account", Context.MODE_PRIVATE);
			String originalPlanTimeId = rechargeHint.getString(
					"rechargehintid", "0");
			if (Integer.parseInt(maxPlanTimeId) > Integer
					.parseInt(originalPlanTimeId) && !visibleToUser) {
				if ("1".equals(downPush)) {
					rechargeTab = (BadgeRadioButton) getActivity()
							.findViewById(R.id.maintab_recharge);
					rechargeTab.setCount(0);
					rechargeTab.setBadgeVisible(true);
				}
			}
		}
	}

	// 显示支付方式选择对话框
	private void startPayment(OrderInfo orderInfo) {
		VpnDialog vpndialog = new VpnDialog();
		vpndialog.createPayMethodDialog(getActivity(), handler, orderInfo);
	}

	/**
	 * Plan type 1 gives an in-app SKU and 0 a subscription SKU; other types and blank SKUs are
	 * ignored, and a missing plantype throws JSONException.
	 */
	private void collectSkus(JSONObject jsonObj, List<String> inAppSkus,
			List<String> subSkus) throws JSONException {
		String sku = jsonObj.optString("googlesku");
		int type = jsonObj.getInt("plantype");
		if (sku != null && sku.trim().length() > 0) {
			if (type == 1) {
				inAppSkus.add(sku);
			} else if (type == 0) {
				subSkus.add(sku);
			}
		}
	}

	/**
	 * Called from outside to request a reload on the next visibility.
	 */
	public static void setResumeFlag(boolean resume) {
		resumeFlag = resume;
	}

	/**
	 * rechargeTab is set only when showRechargeBadge showed a badge, so before that this does
	 * nothing.
	 */
	private void hideBadge() {
		if (rechargeTab != null)
			rechargeTab.setBadgeVisible(false);
	}

	/**
	 * Collects SKUs from both plan arrays in the same order parsePlans uses; if billing is still
	 * null it is only created here, and the SKU details load on a later call.
	 */
	private void initBilling(JSONObject jsonObj) {
		final List<String> inAppSkus = new ArrayList<String>();
		final List<String> subSkus = new ArrayList<String>();
		try {
			JSONArray discountArray = jsonObj
					.optJSONArray("planarraydiscount");
			if (discountArray != null) {
				for (int i = 0; i < discountArray.length(); i++) {
					JSONObject plantime = discountArray.getJSONObject(i);
					collectSkus(plantime, inAppSkus, subSkus);
				}
			}
			JSONArray planArray = jsonObj.optJSONArray("planarray");
			if (planArray != null) {
				for (int i = 0; i < planArray.length(); i++) {
					JSONObject plantime = planArray.getJSONObject(i);
					collectSkus(plantime, inAppSkus, subSkus);
				}
			}
			// Google Play 的测试商品
			inAppSkus.add("android.test.purchased");
			if (billing == null) {
				billing = new GooglePayment(getActivity());
			} else {
				Log.d("Maintab_recharge", "inapp_list:" + inAppSkus.toString()
						+ " sub_list:" + subSkus.toString());
				// 加载商品列表
				billing.initSkuDetails(inAppSkus, subSkus);
			}
		} catch (JSONException e) {
			Log.e("Maintab_recharge", "", e);
			DialogHelper.showDialog(getActivity(), 153);
		} catch (Exception e) {
			Log.e("Maintab_recharge", "", e);
			DialogHelper.showDialog(getActivity(), 153);
		}
	}

	/**
	 * Returns early when detached, because getResources needs an attached fragment.
	 */
	private void showRetryIcon(boolean show) {
		if (!isAdded()) {
			return;
		}
		if (show) {
			// The icon is set as the top compound drawable and sized to the square vpn_update_icon
			// dimension.
			Drawable retry = getResources()
					.getDrawable(R.drawable.update);
			int icon_width = (int) getResources().getDimension(
					R.dimen.vpn_update_icon);
			retry.setBounds(0, 0, icon_width, icon_width);
			errorHint.setCompoundDrawables(null, retry,
					null, null);
		} else {
			errorHint.setCompoundDrawables(null, null, null, null);
		}
	}

	private boolean isResumeFlag() {
		return resumeFlag;
	}

	/**
	 * Same steps as the initial fetch in onCreateView; when offline it shows the network hint
	 * instead of fetching.
	 */
	private void reloadPlans() {
		if (SessionUtils.hasNetworkConnection(getActivity())) {
			errorHint.setText(null);
			showRetryIcon(false);
			new ServerClient(getActivity()).fetchPlanTimeList(handler);
			loading = true;
		} else {
			errorHint.setVisibility(View.VISIBLE);
			planGrid.setVisibility(View.INVISIBLE);
			planLayout.setVisibility(View.INVISIBLE);
			errorHint.setText(R.string.vpn_check_network);
			showRetryIcon(true);
		}
	}

	/**
	 * Stops the VPN by clicking the connect page's status image, so it relies on that fragment's
	 * view being present.
	 */
	private void disconnectVpn() {
		// vpn已连接时，模拟点击连接页的状态按钮
		if (SessionUtils.isVpnConnected() && ConnectFragment.currentFragment != null) {
			View view;
			ImageView imageViewConnected;
			view = ConnectFragment.currentFragment.getView();
			imageViewConnected = (ImageView) view
					.findViewById(R.id.connect_state_disconnected_default);
			imageViewConnected.performClick();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so layout parameters from the container are not applied to
		// the root.
		View planTimeView = inflater.inflate(R.layout.vpnaccrecharge, null);
		planGrid = (GridView) planTimeView
				.findViewById(R.id.vpnrecharge_listview);
		errorHint = (TextView) planTimeView
				.findViewById(R.id.vpnrecharge_error_hint);
		planLayout = (LinearLayout) planTimeView
				.findViewById(R.id.vpnrecharge_layout);
		// Index 1 is the top compound drawable, so the layout must give errorHint a top drawable
		// or this line fails.
		Drawable[] dRetry = errorHint.getCompoundDrawables();
		int icon_width = (int) getResources().getDimension(
				R.dimen.vpn_update_icon);
		dRetry[1].setBounds(0, 0, icon_width, icon_width);
		errorHint.setCompoundDrawables(null, dRetry[1],
				null, null);
		errorHint.setCompoundDrawablePadding(40);
		if (SessionUtils.hasNetworkConnection(getActivity())) {
			errorHint.setText(null);
			showRetryIcon(false);
			new ServerClient(getActivity()).fetchPlanTimeList(handler);
			loading = true;
			// Billing is created early only when online; initBilling then loads SKU details
			// because billing already exists.
			if (billing == null) {
				billing = new GooglePayment(getActivity());
			}
		} else {
			errorHint.setVisibility(View.VISIBLE);
			planGrid.setVisibility(View.INVISIBLE);
			planLayout.setVisibility(View.INVISIBLE);
			errorHint.setText(R.string.vpn_check_network);
			showRetryIcon(true);
		}
		errorHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skips the fetch when one is already running; the offline toast below is checked
				// separately, so an offline tap always shows it.
				if (!loading && SessionUtils.hasNetworkConnection(getActivity())) {
					loading = true;
					errorHint.setText(null);
					showRetryIcon(false);
					new ServerClient(getActivity())
							.fetchPlanTimeList(handler);
				}
				if (!SessionUtils.hasNetworkConnection(getActivity())) {
					Toast.makeText(getActivity(), R.string.vpn_check_network,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		instance = this;
		return planTimeView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			visibleToUser = true;
			if (hintDialog != null) {
				hintDialog.show();
			}
			SharedPreferences rechargeHint = getActivity()
					.getSharedPreferences("account", Context.MODE_PRIVATE);
			String latestId = SessionUtils.trafficStats.split(",")[0];
			SharedPreferences.Editor editor = rechargeHint.edit();
			editor.putString("rechargehintid", latestId);
			editor.apply();

			hideBadge();
			// The flag is cleared before the fetch check, so a request made while a load is
			// running or while offline is dropped.
			if (isResumeFlag()) {
				setResumeFlag(false);
				if (!loading && SessionUtils.hasNetworkConnection(getActivity())) {
					loading = true;
					errorHint.setText(null);
					showRetryIcon(false);
					new ServerClient(getActivity()).fetchPlanTimeList(
							handler);
				}
			}
		} else {
			visibleToUser = false;
		}
	}

	// android23(6.0)之前，onAttach(Context context)方法不会被调用
	public void attachContext(Context context) {
		activity = (Activity) context;
	}

	// for < 6.0
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity ctx) {
		super.onAttach(ctx);
		if (Build.VERSION.SDK_INT < 23) {
			attachContext(ctx);
		}
	}

	// for >= 6.0
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		attachContext(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 carries the PayPal result.
		if (requestCode == 1) {
			PayPalPaymentProvider.onResult(RechargeFragment.this, resultCode, data, handler);
		}
	}

	/**
	 * Holds one plan parsed from either array; adjustedPrice and adjust are set only for regular
	 * plans, and googleSku is empty when the response has none.
	 */
	private class PlanItem {
		public int id;
		public String name;
		public String price;
		public String adjustedPrice;
		public int time;
		public int adjust;
		public int planType;
		public String groupName;
		public String payShowName;
		public String description;
		public int type;
		public String googleSku;
	}
}
