/*
 * Runs the main connect screen: it keeps a state button, a progress bar and the server, duration
 * and sign rows in step with the VPN, and it drives the connect flow. A tap in the disconnected
 * state asks for VPN consent and then calls refreshConnection. That method registers the account,
 * waits on the bound PingService, or calls startConnect, which posts device info, the selected
 * group and stored ping results to the "preauth3" endpoint. The response goes through
 * applyServerConfig and parseConfig into currentProfile, and launchVpn then picks a free local
 * port, may choose a reachable bridge, asks the bound tunnel service to open the relay and starts
 * LaunchVPN. VPN state and log callbacks, ping callbacks and HTTP results all become uiHandler
 * messages; these update the views and the static connectState that decides what the next tap
 * does.
 */
package cc.garmenix.yunfan.view.connect;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.DialogHelper;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.core.ConfigParser;
import cc.garmenix.yunfan.core.CryptoUtil;
import cc.garmenix.yunfan.core.OpenVPNService;
import cc.garmenix.yunfan.core.OpenVpnUtil;
import cc.garmenix.yunfan.core.ProfileManager;
import cc.garmenix.yunfan.core.ProxyConfig;
import cc.garmenix.yunfan.core.VpnProfile;
import cc.garmenix.yunfan.core.VpnStatus;
import cc.garmenix.yunfan.db.PingDao;
import cc.garmenix.yunfan.db.PingRecord;
import cc.garmenix.yunfan.tunnel.ITunnelService;
import cc.garmenix.yunfan.server.FeedbackService;
import cc.garmenix.yunfan.server.NoticeRequester;
import cc.garmenix.yunfan.server.ServerClient;
import cc.garmenix.yunfan.service.PingService;
import cc.garmenix.yunfan.service.TunnelService;
import cc.garmenix.yunfan.view.activity.ConnectActivity;
import cc.garmenix.yunfan.view.activity.LaunchVPN;
import cc.garmenix.yunfan.view.activity.adapter.MainViewPager;
import cc.garmenix.yunfan.view.dialog.VpnDialog;
import cc.garmenix.yunfan.view.views.CommonItem;
import cc.garmenix.yunfan.view.views.MarqueeTextView;

import com.d.a.a.JsonHttpResponseHandler;

import listener.VpnStateListener;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own death recipient for the tunnel binder and its own VpnStatus state and
 * log listener. onCreateView registers the VpnStatus listeners and onDestroyView removes them, so
 * callbacks only reach a fragment whose views exist.
 */
public class ConnectFragment extends Fragment implements IBinder.DeathRecipient, View.OnClickListener,
        ServerClient.ExpiredTimeListener, VpnStatus.LogListener, VpnStatus.StateListener, VpnStateListener,
        ServerListFragment.ServerSelectListener {
    /**
     * Connect Fragment
     */
    private static int connectState = 0;
    private static ObjectAnimator rotateAnimator = null;
    /*notice relative*/
    private static int dialogShowTime = 0;
    /**
     * dialogShowTime and dialogShowType control the rich dialog pushed through updateDialogConfig.
     * Time 0 with type 0 shows it at once. Time 1 with type 0 defers it to the next msgConnected,
     * which then sets the time to -1 so it appears once.
     */
    private static int dialogShowType = 0;

    /**
     * Holds the dialog config kept by updateDialogConfig so that the deferred dialog in the
     * msgConnected case can still be built after the push has returned.
     */
    static JSONObject dialogJson = null;
    /**
     * The notice views are static so the static showNotice can reach them. onCreateView reassigns
     * them each time a view is inflated, so they belong to the most recently created view.
     */
    private static RelativeLayout noticeLayout;
    private static MarqueeTextView noticeText;
    private static ImageView noticeClose;
    private static TextView connectTitle;

    /**
     * noticeShowTime and noticeShowType mirror the dialog pair for the scrolling notice. Type 1
     * builds the notice. Time 0 shows it at once, and time 1 waits for the next msgConnected,
     * which sets the time to -1.
     */
    private static int noticeShowTime = 0;
    private static int noticeShowType = 0;
    static JSONObject noticeJson = null;


    LinearLayout startLayout;
    CommonItem serverItem, durationItem;
    CommonItem signItem;
    ImageView stateButton;
    ImageView connectBg, wavyLines, rotateImage;

    /**
     * Set only by applyServerConfig when a server config parses. A failed parse keeps the previous
     * value, so a later launch can use a profile from an earlier response.
     */
    private VpnProfile currentProfile;
    /**
     * The group whose id, name, type and default flag startConnect sends as "openvpninfo".
     * onCreateView resets it to null, and msgDefaultServers, a switch hint or a backup config
     * replace it.
     */
    private ProxyConfig currentGroup;
    /**
     * Static reference to the last instance that ran onCreateView. The static dialog and notice
     * methods use it to reach an Activity, and it is cast to ExpiredTimeListener when ServerClient
     * is given a listener.
     */
    public static Fragment currentFragment = null;
    /**
     * Local Constants
     */
    private final int msgConnected = 1;
    /**
     * msgSetup has the same value as msgConnected (1). onStateChanged sends msgSetup on
     * LEVEL_CONNECTED, so that message is handled by the msgConnected case, and the connectState
     * == msgSetup checks succeed after a connect.
     */
    private final int msgSetup = 1;
    private final int msgDisconnected = 2;
    private final int msgConnecting = 3;
    private final int msgPingStopped = 4;
    private final int msgStopVpn = 5;
    private final int msgTunOpenError = 6;
    private final int msgNoNetwork = 7;
    /**
     * uiHandler is handed to SessionUtils.registerAccount, PingService.setCallbackHandler,
     * ServerClient and VpnDialog, so these values act as a shared message protocol. Any
     * renumbering has to stay in step with what those receivers post back.
     */
    private final int msgRegistered = 8;
    private final int msgUpdateClosed = 9;
    private final int msgServerDialog = 10;
    private final int msgDefaultServers = 11;
    private final int msgBridge = 12;
    private final int msgRechargeRecords = 13;
    private final int msgRechargeRecordsFailed = 14;
    private final int msgReset = 15;
    private final int msgPingDone = 16;
    private final int msgSignSuccess = 17;
    private final int msgSignAlready = 18;
    private final int msgSignFailed = 19;
    private final int msgSignTimeout = 20;

    /**
     * True from onPingStopped until a TCP_CONNECT state, disconnectVpn or onDestroyView. While it
     * is set, the disconnected and no-network messages change nothing, onStateChanged posts no
     * disconnect, and the stop branch of the state button is skipped.
     */
    public static boolean connectBusy = false;
    /**
     * Local Variables
     */
    private static boolean tunOpenError = false;
    private View noneView = null;
    /**
     * Its visibility also acts as a flag. onClick treats INVISIBLE as "no connect in progress"
     * before it shows the connecting look, which is why hideProgress uses INVISIBLE and not GONE.
     */
    private ProgressBar connectProgress = null;
    /**
     * Used as the request code for the VpnService consent activity, matched in onActivityResult.
     * Request code 1 belongs to ConnectActivity.
     */
    private final int vpnConsentRequest = 96;
    /**
     * Read only in debuggable builds, where parseConfig adds it as an extra "/32" excluded route
     * once it has been set.
     */
    static private String excludePrefix = null;
    /**
     * Filled from each preauth response. With needUpdate "1", an updateAction of "5" defers the
     * update dialog until the VPN is connected, and any other action shows it at once and abandons
     * the connect.
     */
    static private String needUpdate = null, updateUrl = null, updateDescription = null, updateTitle = null;
    static private String updateAction = "0";

    /**
     * Dialog info passed to onExpiredTime. When it is present and today's sign is already
     * recorded, a tap on the sign label shows this dialog instead of submitting a sign.
     */
    private JSONObject expiryDialog = null;
    /**
     * The "backupconfig" object from the last preauth response. launchVpn falls back to it when no
     * bridge in multiGroup is reachable.
     */
    private JSONObject backupConfig = null;
    /**
     * A non-empty value means the server moved the user to another group. launchVpn then saves
     * switchGroup as the current group and toasts this text. Each successful preauth response
     * resets it, and it becomes "" when the key is absent.
     */
    private String switchGroupHint = "";
    private ProxyConfig switchGroup = new ProxyConfig();
    /**
     * Taken from "bridge_use_obfs". When it is false and a bridge is reachable, the tunnel request
     * goes straight to the bridge's remote ip and port with an empty password.
     */
    private boolean bridgeUseObfs = true;

    /**
     * The "multigroup" object from the last preauth response. pickBridgeGroup reads its
     * "multigroup" array of candidate bridges.
     */
    private JSONObject multiGroup = null;
    /**
     * Null until pingConnection binds. refreshConnection, onActivityResult and the server row tap
     * check for null before using it.
     */
    private PingService pingService = null;
    /**
     * Local Objects
     */
    private ServiceConnection pingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PingService.PingBinder binder = (PingService.PingBinder) service;
            pingService = binder.getService();
            pingService.setCallbackHandler(null);
            if (!pingService.isRunning()) {
                // start ping
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // VpnService.prepare returns null once the user has already granted VPN
                        // consent. Without consent no ping starts here; onActivityResult starts it
                        // after the consent activity returns RESULT_OK.
                        Intent intent = VpnService.prepare(getActivity());
                        if (intent == null)
                            pingService.startPing();
                    }
                }).start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Created on the thread that constructs the fragment and bound to its looper. All view changes
     * driven by callbacks and background threads go through this handler as "what" codes, and the
     * handler also updates the static connectState.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // msg.obj is a JSONArray of groups. Each entry whose "defaultserver" is 1 becomes
                // the current group, is saved, and starts a connect. For example, with [{id 3,
                // defaultserver 0}, {id 5, defaultserver 1}] group 5 is chosen and startConnect
                // runs once. A malformed entry shows the error dialog and the loop moves on.
                case msgDefaultServers:
                    final JSONArray servers = (JSONArray) msg.obj;
                    for (int i = 0; i < servers.length(); i++) {
                        JSONObject object = null;
                        try {
                            object = servers.getJSONObject(i);
                            int defaultServer = object.getInt("defaultserver");
                            if (defaultServer == 1) {
                                currentGroup = new ProxyConfig();
                                currentGroup.id = object.getInt("id");
                                currentGroup.name = object.getString("name");

                                currentGroup.type = object.getInt("type");

                                ProfileManager.getInstance(getActivity());
                                ProfileManager.setCurrentGroup(currentGroup);
                                ProfileManager.saveGroup(getActivity(), currentGroup);
                                if (getActivity() != null)
                                    startConnect(getActivity());
                            }
                        } catch (JSONException e) {
                            DialogHelper.showDialog(getActivity(), 153);
                        }
                    }
                    break;
                // After registration the handler connects directly unless pings are already
                // running. In that case it only attaches uiHandler, so the later msgPingDone calls
                // startConnect. Feedback is fetched either way.
                case msgRegistered:
                    if (getActivity() != null) {
                        if (!pingService.isRunning()) {
                            startConnect(getActivity());
                        } else
                            pingService.setCallbackHandler(uiHandler);
                    }
                    new FeedbackService(getActivity()).fetchFeedbacks();
                    break;
                // Relaunches the tunnel and VPN with whatever profile ProfileManager currently
                // holds, skipping the preauth step.
                case msgBridge:
                    VpnProfile profile = ProfileManager.getInstance(getActivity()).getCurrentProfile();
                    if (profile != null) {
                        launchVpn(getActivity(), profile);
                    }
                    break;
                // Also handles msgSetup. The flag comes from the integer "country" in the
                // profile's extraInfo JSON, and a missing key gives 0. For example, extraInfo
                // {"country":3} gives the drawable "img_flag_3" and the name SessionUtils returns
                // for 3.
                case msgConnected:
                    if (isAdded()) {
                        ProfileManager profileManager = ProfileManager.getInstance(getActivity());
                        profileManager.loadProfiles(getActivity());
                        VpnProfile vpnProfile = profileManager.getCurrentProfile();
                        int country = 0;
                        try {
                            JSONObject profileJson = new JSONObject(vpnProfile.extraInfo);
                            country = profileJson.optInt("country");
                        } catch (JSONException e) {
                            DialogHelper.showDialog(getActivity(), 153);
                        }
                        String drawableName = "img_flag_" + country;
                        setDetailIcon(serverItem, drawableName);

                        stateButton.setClickable(true);

                        stateButton.setImageResource(R.drawable.icon_state_connected_default);
                        rotateImage.setVisibility(View.GONE);
                        connectBg.setVisibility(View.VISIBLE);

                        hideProgress();
                        serverItem.setDetailText(SessionUtils.getCountryName(country));

                        NoticeRequester noticeRequester = new NoticeRequester(getActivity());
                        noticeRequester.requestPostNotice();
                    }

                    // put auth
                    postAuth();
                    // A connectState of 1, the value msgSetup shares, is what lets the state
                    // button and onServerSelected stop the VPN.
                    connectState = msgConnected;
                    // This is the deferred update from a preauth response with action "5".
                    // needUpdate becomes "0" so the dialog appears once per response and not on
                    // every reconnect.
                    if ("1".equals(needUpdate) && "5".equals(updateAction)) {
                        if (isAdded()) {
                            VpnDialog dialog = new VpnDialog();
                            dialog.createUpdateDialog(getActivity(), updateTitle, updateDescription, updateAction, updateUrl, uiHandler, null);
                            needUpdate = "0";
                        }
                    }
                    // This is the dialog deferred by updateDialogConfig. Setting the time to -1
                    // keeps later connects from showing it again. It is built on currentFragment's
                    // activity.
                    if (dialogShowTime == 1 && isAdded() && dialogShowType == 0) {

                        VpnDialog dialog = new VpnDialog();
                        dialog.createRichDialog(currentFragment.getActivity(), dialogJson, null, 0);

                        dialogShowTime = -1;
                    }
                    // Shows the notice that showNotice prepared with time 1. The title is hidden
                    // while the notice is up, and the close button brings it back.
                    if (noticeShowTime == 1 && isAdded() && noticeShowType == 1) {
                        noticeLayout.setVisibility(View.VISIBLE);
                        connectTitle.setVisibility(View.GONE);
                        noticeShowTime = -1;
                    }
                    break;
                // Ignored entirely while connectBusy is set, so a disconnect reported during ping
                // or relay setup does not reset the screen. The first view block also requires a
                // registered account.
                case msgDisconnected:
                    if (!connectBusy) {
                        if (isAdded()) {
                            SharedPreferences accounts = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
                            boolean isRegistered = accounts.getBoolean("user_registered", false);
                            if (isRegistered) {
                                stateButton.setClickable(true);
                                stateButton.setImageResource(R.drawable.icon_state_disconnected_default);
                                rotateImage.setVisibility(View.GONE);
                                hideProgress();
                                connectBg.setVisibility(View.VISIBLE);
                                wavyLines.setVisibility(View.VISIBLE);
                            }

                        }
                        // After a tun open error the serverItem text is left as msgTunOpenError set
                        // it. Only the flag is consumed.
                        if (tunOpenError) {
                            tunOpenError = false;
                        } else {
                            if (isAdded()) {
                                clearDetailIcon(serverItem);
                                serverItem.setDetailText(R.string.vpn_state_disconnected);
                            }
                        }
                        stateButton.setClickable(true);
                        stateButton.setImageResource(R.drawable.icon_state_disconnected_default);
                        rotateImage.setVisibility(View.GONE);
                        connectBg.setVisibility(View.VISIBLE);
                        wavyLines.setVisibility(View.VISIBLE);

                        hideProgress();
                        // Makes the next tap on the state button start a new connect after a
                        // network check.
                        connectState = msgDisconnected;
                    }
                    break;
                // Disables the state button and shows the spinner while OpenVPN reports progress.
                // connectState is set even when the fragment is detached.
                case msgConnecting:
                    if (isAdded()) {
                        ProfileManager profileManager = ProfileManager.getInstance(getActivity());
                        profileManager.loadProfiles(getActivity());
                        stateButton.setClickable(false);
                        connectBg.setVisibility(View.GONE);
                        rotateImage.setVisibility(View.GONE);
                        wavyLines.setVisibility(View.GONE);

                        stateButton.setImageResource(R.drawable.icon_state_disconnected);
                        clearDetailIcon(serverItem);
                        serverItem.setDetailText(getResources().getString(R.string.vpn_state_connection));
                        showProgress();

                    }
                    connectState = msgConnecting;
                    break;
                // Stops the tunnel relay and the VPN service. disconnectVpn clears connectBusy
                // before it posts msgDisconnected, so that follow-up message is handled and not
                // dropped. OpenVpnUtil is reset afterwards.
                case msgPingStopped:
                case msgStopVpn:
                    if (isAdded() && getActivity().getSharedPreferences("account", Context.MODE_PRIVATE)
                            .getBoolean("user_registered", false)) {
                        stateButton.setClickable(true);
                        stateButton.setImageResource(R.drawable.icon_state_disconnected_default);
                        rotateImage.setVisibility(View.GONE);
                        hideProgress();
                        connectBg.setVisibility(View.VISIBLE);
                        wavyLines.setVisibility(View.VISIBLE);
                        serverItem.setDetailText(R.string.vpn_state_disconnected);
                    }
                    stopRemoteVpn();
                    disconnectVpn(getActivity());
                    OpenVpnUtil.reset();
                    connectState = msgDisconnected;
                    break;
                // Only sets the text. onLogItem also sets tunOpenError, and the next
                // msgDisconnected or msgNoNetwork consumes that flag instead of overwriting this
                // text.
                case msgTunOpenError:
                    serverItem.setDetailText(R.string.vpn_state_disconnected);
                    break;
                // connectState becomes msgNoNetwork. A tap in that state only checks the
                // network, and onPingStopped posts no retry.
                case msgNoNetwork:
                    // connectState becomes msgNoNetwork only when connectBusy is clear; a busy
                    // fragment keeps its earlier state.
                    if (!connectBusy) {
                        if (isAdded() && getActivity().getSharedPreferences("account", Context.MODE_PRIVATE)
                                .getBoolean("user_registered", false)) {
                            stateButton.setClickable(true);
                            stateButton.setImageResource(R.drawable.icon_state_disconnected_default);
                            rotateImage.setVisibility(View.GONE);
                            hideProgress();
                            connectBg.setVisibility(View.VISIBLE);
                            wavyLines.setVisibility(View.VISIBLE);
                        }
                        if (tunOpenError) {
                            tunOpenError = false;
                        } else if (isAdded()) {
                            serverItem.setDetailText(R.string.vpn_state_disconnected);
                        }
                        hideProgress();
                        connectState = msgNoNetwork;
                    }
                    break;
                // A failed or timed-out sign puts the sign label back to its default title, shape
                // and colour, then toasts the reason.
                case msgSignFailed:
                    if (isAdded()) {
                        signItem.setDetailText(getResources().getString(R.string.connect_sign_default_title));
                        signItem.getDetailTextView().setBackgroundResource(R.drawable.sign_default_shape);
                        signItem.getDetailTextView().setTextColor(getResources().getColor(R.color.connect_sign_default_text));
                        Toast.makeText(getActivity(), R.string.user_sign_failed, Toast.LENGTH_LONG).show();
                    }
                    break;
                case msgSignTimeout:
                    if (isAdded()) {
                        signItem.setDetailText(getResources().getString(R.string.connect_sign_default_title));
                        signItem.getDetailTextView().setBackgroundResource(R.drawable.sign_default_shape);
                        signItem.getDetailTextView().setTextColor(getResources().getColor(R.color.connect_sign_default_text));
                        Toast.makeText(getActivity(), R.string.user_sign_timeout, Toast.LENGTH_LONG).show();
                    }
                    break;
                // msg.obj must hold "expiredtime" and "now", which ServerClient.timeDifference
                // turns into the remaining-duration text. Marking today as signed makes isSignDue
                // false until the local date changes, and the label is disabled.
                case msgSignSuccess:
                    if (isAdded()) {
                        final JSONObject expiredJson = (JSONObject) msg.obj;
                        try {
                            String duration = ServerClient.timeDifference(expiredJson.getString("expiredtime"), expiredJson.getString("now"));
                            signItem.setDetailText(getResources().getString(R.string.connect_sign_already_title));
                            signItem.getDetailTextView().setBackgroundResource(R.drawable.sign_already_shape);
                            signItem.getDetailTextView().setTextColor(getResources().getColor(R.color.connect_sign_already_text));
                            durationItem.setDetailText(duration);
                            markSignedToday(getActivity());
                            signItem.getDetailTextView().setEnabled(false);

                            VpnDialog.createCustomDialog(getActivity(), R.string.vpn_hint, R.string.user_sign_success);
                        } catch (Exception e) {
                            DialogHelper.showDialog(getActivity(), 153);
                        }

                    }
                    break;
                // Posted through the handler that refreshConnection gave PingService; once pings
                // finish, the preauth request starts.
                case msgPingDone:
                    if (isAdded())
                        startConnect(getActivity());
                    break;
                // The server says today's sign is already done. The date is recorded locally so
                // onResume shows the signed state from now on.
                case msgSignAlready:
                    if (isAdded()) {
                        ServerClient client = new ServerClient(getActivity());
                        client.setExpiredTimeListener((ServerClient.ExpiredTimeListener) currentFragment);
                        signItem.setDetailText(getResources().getString(R.string.connect_sign_already_title));
                        signItem.getDetailTextView().setBackgroundResource(R.drawable.sign_already_shape);
                        signItem.getDetailTextView().setTextColor(getResources().getColor(R.color.connect_sign_already_text));
                        markSignedToday(getActivity());
                        Toast.makeText(getActivity(), R.string.user_sign_already, Toast.LENGTH_LONG).show();
                        signItem.getDetailTextView().setEnabled(false);
                    }
                    break;
                case msgReset:
                    startLayout.performClick();
                    break;
                // msg.obj is a String from the update dialog, which startConnect creates with
                // uiHandler and the preauth reply_message. "ok" shows the connecting look and
                // launches currentProfile. Any other text is shown as HTML and the VPN is stopped.
                case msgUpdateClosed:
                    if (getActivity() != null) {
                        String text = (String) msg.obj;
                        if ("ok".equals(text)) {
                            if (isAdded()) {
                                if (currentProfile != null) {
                                    stateButton.setClickable(false);
                                    connectBg.setVisibility(View.GONE);
                                    rotateImage.setVisibility(View.GONE);
                                    wavyLines.setVisibility(View.GONE);

                                    stateButton.setImageResource(R.drawable.icon_state_disconnected);
                                    clearDetailIcon(serverItem);
                                    serverItem.setDetailText(getResources().getString(R.string.vpn_state_connection));
                                    showProgress();

                                    launchVpn(getActivity(), currentProfile);
                                }
                            }
                        } else {
                            VpnDialog.createCustomHtmlDialog(getActivity(), R.string.vpn_hint, text);

                            // stop vpn
                            disconnectVpn(getActivity());
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * Remote tunnel service
     */
    private IBinder tunnelBinder = null;
    /**
     * AIDL proxy set by TunnelServiceConnection and cleared on unbind or disconnect. launchVpn
     * only proceeds while it is non-null.
     */
    private ITunnelService tunnelRemote = null;
    private TunnelServiceConnection tunnelConnection = null;

    /**
     * Ping & Connection Management
     */
    private VpnProfile parseConfig(JSONObject resultJsonObject, boolean isdirectOrBridge) {
        // Builds an OpenVPN-style config text from the preauth fields, passes it through
        // ServerClient.buildConfig and ConfigParser, then adds app packages and the name. A
        // missing required key or a parse or IO error returns null, and applyServerConfig then
        // keeps the old profile.
        VpnProfile profile;
        try {
            String mustBypassRoutes = null;

            try {
                // "mustbypassrouts" is optional. Without it nothing extra is appended to the
                // excluded routes.
                mustBypassRoutes = resultJsonObject.getString("mustbypassrouts");
            } catch (JSONException ignored) {
            }

            // Stored globally before the required fields are read, so it is updated even when the
            // parse later fails.
            SessionUtils.obfsMethodMd5 = resultJsonObject.optString("obfs_method_md5");
            // getString throws on a missing key, which makes the whole profile null. The optString
            // fields (obfs, customJsonStr) become "" instead.
            String name = resultJsonObject.getString("cfg_name");
            String socksHost = resultJsonObject.getString("proxy_socks_server_address");
            String socksPort = resultJsonObject.getString("proxy_socks_server_port");
            String remote = resultJsonObject.getString("vpn_server_address");
            String remotePort = resultJsonObject.getString("vpn_server_port");
            String caPath = resultJsonObject.getString("ca_file");
            String certPath = resultJsonObject.getString("cert_file");
            String keyPath = resultJsonObject.getString("key_file");
            String routes = resultJsonObject.getString("routes");
            String bypass = resultJsonObject.getString("bypass");
            String serverType = resultJsonObject.getString("servertype");
            String disallowedApp = resultJsonObject.getString("disallowedapp");
            String obfs = resultJsonObject.optString("obfs");
            String method = resultJsonObject.getString("method");
            String customJsonStr = resultJsonObject.optString("customJsonStr");

            String configuration = "";
            configuration = configuration + "bypass " + bypass + "\n";
            configuration = configuration + "servertype " + serverType + "\n";
            configuration = configuration + "socks-proxy " + "127.0.0.1" + " " + socksPort + "\n";
            configuration = configuration + "outerip " + socksHost + "\n";
            configuration = configuration + "obfs " + obfs + "\n";
            configuration = configuration + "method " + method + "\n";
            configuration = configuration + "customJsonStr " + customJsonStr + "\n";
            // "remote" carries the VPN server address and port. The socks port in the socks-proxy
            // line is rewritten later by launchVpn to a free local port.
            configuration = configuration + "remote " + remote + " ";
            configuration = configuration + remotePort + "\n";
            // The CA, cert, key and routes strings are joined with no separators, so each must
            // already carry its own line breaks for ConfigParser to split them.
            configuration = configuration + caPath;
            configuration = configuration + certPath;
            configuration = configuration + keyPath;
            configuration = configuration + routes;
            ServerClient serverClient = new ServerClient(getActivity());
            // buildConfig reworks the text before parsing. A ParseException or IOException from
            // the parser lands in the outer catch and the result is null.
            configuration = serverClient.buildConfig(configuration);

            ConfigParser configParser = new ConfigParser();
            StringReader reader = new StringReader(configuration);
            configParser.parse(reader);
            profile = configParser.buildProfile();

            try {
                String excludeRoutes;
                if (SessionUtils.isDebuggable(getActivity())) {
                    // Excluded routes form a space-separated list of "/32" host entries. Example:
                    // proxy host h gives "h/32 ". excludePrefix adds an entry only once it is set.
                    excludeRoutes = excludePrefix != null ? excludePrefix + "/32 " : "";
                } else {
                    excludeRoutes = "";
                }
                // The socks host is always excluded as a host route. For example, host "h" with no
                // debug prefix gives "h/32 ".
                excludeRoutes = excludeRoutes + socksHost + "/32 ";

                SharedPreferences accounts = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = accounts.edit();
                String sessionUrl = accounts.getString("session_id", "");
                if (!"".equals(sessionUrl)) {
                    sessionUrl = CryptoUtil.decrypt(SessionUtils.secretKey, sessionUrl);
                    sessionUrl = sessionUrl.substring(sessionUrl.lastIndexOf("//") + 2, sessionUrl.lastIndexOf(":"));
                    excludeRoutes = excludeRoutes + sessionUrl + "/32 ";
                }
                if (mustBypassRoutes != null)
                    excludeRoutes = excludeRoutes + mustBypassRoutes;
                // The full list is written encrypted under "excluderoute" with a synchronous
                // commit, so the stored value is complete before the profile is used.
                editor.putString("excluderoute", CryptoUtil.encrypt(SessionUtils.secretKey, excludeRoutes));
                editor.commit();
            } catch (Exception e) {
                DialogHelper.showDialog(getActivity(), 153);
            }
            // "disallowedapp" is a comma list, so "a,b" adds two packages. Blank input adds none,
            // and entries are not trimmed.
            if (disallowedApp.trim().length() > 0) {
                String[] split = disallowedApp.split(",");
                for (String app : split) {
                    profile.appPackages.add(app);
                }
            }
            // The user's own "AllowedApps" set is added to the same appPackages list as the
            // server's disallowed apps. An empty set adds nothing.
            SharedPreferences preferences = getActivity().getSharedPreferences("AllowedApps", Context.MODE_PRIVATE);
            Set<String> allowedApps = preferences.getStringSet("apps", new HashSet<String>());
            if (allowedApps.size() > 0) {
                for (String app : allowedApps) {
                    profile.appPackages.add(app);
                }
            }
            profile.name = name;
        } catch (JSONException | ConfigParser.ParseException | IOException e) {
            profile = null;
        }
        return profile;
    }

    /**
     * Probes every candidate bridge in parallel, one thread each, and waits for all of them to
     * finish. Among the reachable ones it picks the lowest "s_priority" and writes that bridge's
     * "o_ip" into the profile's first connection. It returns an empty object, so "usebridge" reads
     * false, when multiGroupJson is null or nothing is reachable.
     */
    private JSONObject pickBridgeGroup(VpnProfile currentProfile, JSONObject multiGroupJson) {
        int minPriority = Integer.MAX_VALUE;
        final JSONObject bridge = new JSONObject();
        if (multiGroupJson == null)
            return bridge;
        JSONArray multiGroup = multiGroupJson.optJSONArray("multigroup");

        final List<String> matches = Collections.synchronizedList(new ArrayList<String>());
        final int groupCount = multiGroup.length();
        // One latch count and one pool thread per group, so every probe runs at once and await
        // returns only after each probe has counted down.
        final CountDownLatch latch = new CountDownLatch(groupCount);
        ExecutorService es = Executors.newFixedThreadPool(groupCount);
        for (int i = 0; i < groupCount; i++) {
            JSONObject jsonObject = multiGroup.optJSONObject(i);
            final String sIp = jsonObject.optString("s_ip");
            final String oPort = jsonObject.optString("o_port");
            final String oIp = jsonObject.optString("o_ip");
            final int priority = jsonObject.optInt("s_priority");

            es.execute(new Runnable() {
                @Override
                public void run() {
                    boolean isConnectable = false;
                    try {
                        // A reachable bridge is recorded as "sIp&oPort&oIp&priority", for example
                        // "h1&443&h2&2". countDown is in finally, so a probe that throws still
                        // releases the latch.
                        isConnectable = SessionUtils.isHostReachable(sIp, oPort);
                        if (isConnectable)
                            matches.add(sIp + "&" + oPort + "&" + oIp + "&" + priority);
                    } catch (Exception e) {
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }
        try {
            // An interrupt ends the wait early, and selection uses whatever matches were collected
            // by then.
            latch.await();
        } catch (InterruptedException ignored) {
        }
        es.shutdown();
        // pick the reachable bridge with the lowest priority value
        for (String result : matches) {
            String[] fields = result.split("&");
            String remoteIp = fields[0];
            String remotePort = fields[1];
            String localIp = fields[2];
            int order = Integer.valueOf(fields[3]);
            // Only a strictly lower value wins, so a tie keeps the match added first, and that
            // order follows probe completion. For example, reachable priorities 3, 1 and 2 select
            // 1, and serverAddress ends on that bridge's o_ip.
            if (order < minPriority) {
                try {
                    bridge.put("usebridge", true);
                    bridge.put("remoteip", remoteIp);
                    bridge.put("remoteport", remotePort);
                    currentProfile.connections[0].serverAddress = localIp;
                    minPriority = order;
                } catch (Exception ignored) {
                }
            }
        }
        return bridge;
    }

    private void stopVpnService(Context context) {
        // Marks the stop as requested before the service is told to stop; launchVpn clears the
        // flag again. The connected profile is cleared and the tunnel relay disconnected too.
        SessionUtils.vpnStopRequested = true;
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.setAction("STOP_SERVICE");
        context.startService(intent);
        ProfileManager.clearConnectedProfile(context);
        stopRemoteVpn();
    }

    /**
     * Hops to the UI thread, then does the port scan and network work on a new thread. It needs
     * the tunnel service bound; otherwise it disconnects. checkRechargeRecords is called before
     * anything else.
     */
    private void launchVpn(final Context context, final VpnProfile profile) {
        // getActivity must be non-null when this is called, since the hop to the UI thread goes
        // through it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SessionUtils.vpnStopRequested = false;
                checkRechargeRecords();
                // With the tunnel service not bound yet, the connect is abandoned through
                // disconnectVpn and the UI returns to disconnected.
                if (tunnelRemote != null) {
                    String localIp = profile.connections[0].serverAddress;
                    String proxyPort = null;
                    for (String item : profile.customConfig.split("\\r?\\n")) {
                        if (item.startsWith("socks-proxy")) {
                            String[] words = item.split("\\s+");
                            localIp = words[1];
                            proxyPort = words[2];
                            break;
                        }
                    }
                    final String remoteIp = profile.tunnelHost;
                    final String password = profile.tunnelPassword;
                    final String method = profile.tunnelMethod;
                    final String socksPort = proxyPort;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            VpnProfile launchProfile = profile;
                            boolean useRemoteParam = false;
                            int localPort = 8099;
                            int lastBusyPort = 8099;
                            // A socks port of exactly "8099" makes the remote port the server's
                            // ssserver_port and skips bridge selection entirely.
                            if ("8099".equals(socksPort)) {
                                useRemoteParam = true;
                            }
                            // find the first free local port and point socks-proxy to it
                            for (; localPort < 65536; localPort++) {
                                try {
                                    Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), localPort);
                                    socket.close();
                                    lastBusyPort = localPort;
                                } catch (UnknownHostException e) {
                                    break;
                                } catch (IOException ignored) {
                                    String profileString = launchProfile.customConfig;
                                    String[] lines = profileString.split("\\n");
                                    launchProfile.customConfig = "";
                                    StringBuffer stringBuffer = new StringBuffer();
                                    for (String line : lines) {
                                        if (line.contains("socks-proxy"))
                                            line = "socks-proxy 127.0.0.1" + " " + Integer.toString(localPort);
                                        stringBuffer.append(line).append("\n");
                                    }
                                    launchProfile.customConfig = stringBuffer.toString();
                                    break;
                                }
                            }
                            // If every port up to 65535 accepted a connection, the loop ends at
                            // 65536 and falls back to the last busy port. An UnknownHostException
                            // stops the scan on the current port without rewriting the config.
                            if (localPort >= 65536) {
                                localPort = lastBusyPort;
                            }
                            try {
                                String realPwd = password;
                                String realHost = remoteIp;
                                String remotePort = socksPort;
                                if (useRemoteParam) {
                                    remotePort = String.valueOf(SessionUtils.ssServerPort);
                                }
                                if (!useRemoteParam) {
                                    // No reachable bridge means falling back to backupConfig. A
                                    // backup with isselectopenvpn replaces currentProfile, its
                                    // tunnel host and its group hint; its socks-proxy line is
                                    // pointed at localPort as well. Without one, the backup's
                                    // excede_online_dialog is shown (when a backup exists) and the
                                    // connect is abandoned.
                                    JSONObject multiGroupObject = pickBridgeGroup(launchProfile, multiGroup);
                                    if (!multiGroupObject.optBoolean("usebridge")) {
                                        // select by backup object
                                        if (backupConfig != null && backupConfig.optBoolean("isselectopenvpn")) {
                                            // The backup config is parsed and replaces
                                            // currentProfile. realHost then comes from the new
                                            // profile's tunnel host, with the ssserver port as
                                            // remote port.
                                            applyServerConfig(backupConfig);
                                            remotePort = String.valueOf(SessionUtils.ssServerPort);
                                            realHost = currentProfile.tunnelHost;
                                            if (backupConfig.has("switchgrouphint")) {
                                                switchGroupHint = backupConfig.optString("switchgrouphint");
                                                switchGroup.id = backupConfig.optInt("groupid");
                                                switchGroup.name = backupConfig.optString("cfg_name");
                                                switchGroup.type = backupConfig.optInt("type");

                                            }
                                            launchProfile = currentProfile;
                                            launchProfile.customConfig = launchProfile.customConfig.replaceAll("(?m)^.*socks-proxy.*$", "socks-proxy 127.0.0.1 " + localPort);
                                        } else {
                                            if (backupConfig != null) {
                                                final JSONObject excedeDialog = backupConfig.optJSONObject("excede_online_dialog");
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        VpnDialog dialog = new VpnDialog();
                                                        dialog.createRichDialog(getActivity(), excedeDialog, null, 0);
                                                    }
                                                });
                                            }
                                            disconnectVpn(getActivity());
                                            return;
                                        }
                                    } else {
                                        // With obfs on, the bridge path keeps the profile's host,
                                        // password and port; only serverAddress was changed by
                                        // pickBridgeGroup. With obfs off the relay targets the
                                        // bridge directly with no password, and debuggable builds
                                        // toast the target.
                                        if (!bridgeUseObfs) {
                                            realPwd = "";
                                            realHost = multiGroupObject.optString("remoteip");
                                            remotePort = multiGroupObject.optString("remoteport");
                                            int appFlags = getActivity().getApplicationInfo().flags;
                                            boolean isAppDebug = (appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                                            if (isAppDebug) {
                                                final String finalRealHost = realHost;
                                                final String finalRemotePort = remotePort;
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(getActivity(), "local:" + finalRealHost + ",remoteport:" + finalRemotePort, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                                // A group switch from the preauth response or the backup config
                                // becomes the current group and is saved before the relay starts,
                                // and the hint is toasted.
                                if (!"".equals(switchGroupHint)) {
                                    ProfileManager.getInstance(getActivity());
                                    currentGroup = switchGroup;
                                    ProfileManager.setCurrentGroup(currentGroup);
                                    ProfileManager.saveGroup(getActivity(), currentGroup);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), switchGroupHint, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                // Asks the tunnel service to relay from localPort to
                                // realHost:remotePort using the method and password. A
                                // RemoteException is only printed, and the VPN launch below still
                                // goes ahead.
                                tunnelRemote.request(realHost, Integer.toString(localPort), remotePort, method, realPwd);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            // The VPN activity is started first; the profile is then recorded as
                            // connected and saved through ProfileManager.
                            startLaunchVpn(launchProfile, context);
                            ProfileManager.setConnectedProfile(context, launchProfile);
                            ProfileManager.saveProfile(context, launchProfile);
                        }
                    }).start();
                } else {
                    disconnectVpn(context);
                }
            }
        });
    }

    private void startLaunchVpn(VpnProfile profile, Context context) {
        // Credentials come from the "account" preferences and may be null for an account that
        // never stored them.
        SharedPreferences accounts = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        profile.username = accounts.getString("username", null);
        profile.password = accounts.getString("password", null);

        SharedPreferences.Editor editor = accounts.edit();
        // Stores whether this profile uses bypass type 1 as "vpnbypass", committed synchronously
        // before LaunchVPN starts.
        if (profile.bypassType == 1) {
            editor.putBoolean("vpnbypass", true);
        } else {
            editor.putBoolean("vpnbypass", false);
        }
        editor.commit();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    serverItem.setDetailText(getResources().getString(R.string.vpn_state_connection));
                }
            }
        });

        // Set from a background thread, so the state handler and the UI thread share this static
        // without synchronization.
        connectState = msgConnecting;
        Intent intent = new Intent(context, LaunchVPN.class);
        String profileUuid = profile.getUuid().toString();
        // LaunchVPN receives only the profile UUID, so the profile has to be one ProfileManager
        // holds; applyServerConfig added it when it was parsed.
        intent.putExtra(LaunchVPN.EXTRA_PROFILE_UUID, profileUuid);
        intent.setAction(Intent.ACTION_MAIN);
        context.startActivity(intent);
    }

    /**
     * Simple Common Tools Function
     */
    private void clearDetailIcon(CommonItem commonItem) {
        commonItem.getDetailTextView().setCompoundDrawables(null, null, null, null);
    }


    private void setDetailIcon(CommonItem commonItem, String drawableName) {
        // The drawable must exist under exactly this name. getIdentifier returns 0 for an unknown
        // name, and getDrawable then throws.
        int resId = getResources().getIdentifier(drawableName, "drawable", getActivity().getPackageName());
        Drawable image = getResources().getDrawable(resId);

        // The flag height is the text line height minus vertical padding, and its width is 3/2 of
        // that. For example, line height 40 with padding 5 and 5 gives 30, so the bounds are 45 by
        // 30.
        int width = commonItem.getDetailTextView().getLineHeight() - commonItem.getDetailTextView().getPaddingTop()
                - commonItem.getDetailTextView().getPaddingBottom();
        image.setBounds(0, 0, width * 3 / 2, width);
        commonItem.getDetailTextView().setCompoundDrawables(null, null, image, null);
        commonItem.getDetailTextView().setGravity(Gravity.CENTER);
        commonItem.getDetailTextView().setCompoundDrawablePadding(10);
    }

    /**
     * Static and called from outside the fragment. It needs a created instance because the
     * immediate dialog uses currentFragment's activity. Type 0 with time 0 shows now; type 0 with
     * time 1 waits for msgConnected.
     */
    public static void updateDialogConfig(JSONObject dialogConfig) {
        dialogShowTime = dialogConfig.optInt("dialog_show_time");
        dialogShowType = dialogConfig.optInt("dialog_show_type");
        dialogJson = dialogConfig;
        if (dialogShowType == 0 && dialogShowTime == 0) {
            VpnDialog dialog = new VpnDialog();
            dialog.createRichDialog(currentFragment.getActivity(), dialogConfig, null, 0);
        }
    }

    /**
     * Without a network it resets the UI to disconnected and toasts. Otherwise it shows the
     * connecting look and posts device info, the current group and ping results to "preauth3". The
     * response decides the profile, the bridges, the update and notice dialogs, and whether
     * launchVpn runs.
     */
    private void startConnect(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        boolean isRegistered = prefs.getBoolean("user_registered", false);
        final Context appContext = getActivity();
        currentGroup = ProfileManager.getInstance(context).getCurrentGroup();
        boolean isNetworkAvaiable = SessionUtils.hasNetworkConnection(context);
        if (!isNetworkAvaiable) {
            connectBg.setVisibility(View.VISIBLE);
            wavyLines.setVisibility(View.VISIBLE);

            stateButton.setClickable(true);
            stateButton.setImageResource(R.drawable.icon_state_disconnected_default);
            rotateImage.setVisibility(View.GONE);
            hideProgress();
            serverItem.setDetailText(R.string.vpn_state_disconnected);
            Toast.makeText(getActivity(), R.string.vpn_check_network, Toast.LENGTH_SHORT).show();
        } else {
            connectBg.setVisibility(View.GONE);
            wavyLines.setVisibility(View.GONE);

            stateButton.setClickable(false);
            serverItem.setDetailText(getResources().getString(R.string.vpn_state_connection));
            stateButton.setImageResource(R.drawable.icon_state_disconnected);
            rotateImage.setVisibility(View.GONE);
            String url = SessionUtils.sessionUrl + "preauth3";
            com.loopj.android.http.AsyncHttpClient client;
            // When SessionUtils reports the mode enabled, the client uses the scheme registry
            // SessionUtils builds from the activity; otherwise it uses the library defaults.
            if (SessionUtils.isEnabled()) {
                client = new com.loopj.android.http.AsyncHttpClient(SessionUtils.buildSchemeRegistry(appContext));
            } else {
                client = new com.loopj.android.http.AsyncHttpClient();
            }
            // Requests time out after 15 seconds, and the client is set to retry up to 3 times.
            client.setTimeout(15000);
            client.setMaxRetriesAndTimeout(3, 5000);
            JSONObject jsonObject = SessionUtils.buildDeviceInfo(appContext);
            StringEntity se = null;
            try {
                // With no group selected, as right after onCreateView, "openvpninfo" is left out
                // of the request body.
                if (currentGroup != null) {
                    // send the selected group along with the pre-auth request
                    JSONObject openvpninfoObj = new JSONObject();
                    openvpninfoObj.put("dispatch_id", currentGroup.id);
                    openvpninfoObj.put("dispatch_name", currentGroup.name);
                    openvpninfoObj.put("dispatch_type", currentGroup.type);
                    openvpninfoObj.put("dispatch_defaultserver", currentGroup.defaultServer);
                    jsonObject.put("openvpninfo", openvpninfoObj);

                }
                // Each stored ping record becomes one array entry. With no records the array is
                // sent empty.
                JSONArray pingarray = buildPingArray();
                jsonObject.put("pingarray", pingarray);
                // If building the body fails, se stays null and the post still goes out with no
                // body.
                se = new StringEntity(jsonObject.toString(), "utf-8");
            } catch (UnsupportedEncodingException | JSONException e) {
                DialogHelper.showDialog(appContext, 153);
            }

            client.post(appContext, url, se, "application/json", new JsonHttpResponseHandler() {
                String responseText = null;

                @Override
                public void onStart() {
                    super.onStart();
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, String errResponse, Throwable e) {
                    // Every failure variant refreshes the session when attached and then
                    // disconnects, which clears connectBusy and returns the UI to disconnected.
                    super.onFailure(statusCode, headers, errResponse, e);
                    if (getActivity() != null)
                        SessionUtils.refreshSession(getActivity());
                    disconnectVpn(context);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errResponse) {
                    super.onFailure(statusCode, headers, e, errResponse);
                    if (getActivity() != null)
                        SessionUtils.refreshSession(getActivity());
                    disconnectVpn(context);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errResponse) {
                    super.onFailure(statusCode, headers, e, errResponse);
                    if (getActivity() != null)
                        SessionUtils.refreshSession(getActivity());
                    disconnectVpn(context);
                }

                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
                    // Only status 200 is processed; any other success status is ignored here.
                    if (statusCode == 200) {
                        // Parsing, the preference commits and the network-derived work run on a
                        // new thread. Every dialog is posted back with runOnUiThread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // get the ssserver port
                                SessionUtils.ssServerPort = response.optInt("ssserver_port", 443);
                                JSONObject resultJsonObj = response.optJSONObject("vpnconfigdispatch");
                                // Accepts null. A parseable "vpnconfigdispatch" replaces
                                // currentProfile and the ProfileManager list.
                                applyServerConfig(resultJsonObj);
                                if (resultJsonObj != null) {
                                    // These fields are overwritten on each response, so a missing
                                    // "backupconfig" or "multigroup" becomes null and a missing
                                    // hint becomes "".
                                    backupConfig = resultJsonObj.optJSONObject("backupconfig");
                                    switchGroupHint = resultJsonObj.optString("switchgrouphint");
                                    bridgeUseObfs = resultJsonObj.optBoolean("bridge_use_obfs");
                                    multiGroup = resultJsonObj.optJSONObject("multigroup");
                                    if (!"".equals(switchGroupHint)) {
                                        switchGroup.id = resultJsonObj.optInt("groupid");
                                        switchGroup.name = resultJsonObj.optString("cfg_name");
                                        switchGroup.type = resultJsonObj.optInt("type");
                                    }
                                }

                                try {
                                    // Both "nginx0" and "nginx0_2" are required, or the error
                                    // dialog is shown. Each is stored encrypted under "user_id" or
                                    // "device_id", and only when the encrypted value differs from
                                    // the stored one.
                                    String serviceUrl = response.getString("nginx0");
                                    String fallbackUrl = response.getString("nginx0_2");
                                    String storedServiceUrl = prefs.getString("user_id", "");
                                    String storedFallbackUrl = prefs.getString("device_id", "");
                                    String encryptedServiceUrl = CryptoUtil.encrypt(SessionUtils.secretKey, serviceUrl);
                                    String encryptedFallbackUrl = CryptoUtil.encrypt(SessionUtils.secretKey, fallbackUrl);

                                    if (serviceUrl != null) {
                                        if (!encryptedServiceUrl.equals(storedServiceUrl)) {
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("user_id", encryptedServiceUrl);
                                            editor.commit();
                                        }
                                    }
                                    if (fallbackUrl != null) {
                                        if (!encryptedFallbackUrl.equals(storedFallbackUrl)) {
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("device_id", encryptedFallbackUrl);
                                            editor.commit();
                                        }
                                    }
                                } catch (JSONException e) {
                                    DialogHelper.showDialog(context, 153);
                                } catch (Exception e) {
                                    DialogHelper.showDialog(context, 153);
                                }

                                // app update info
                                try {
                                    // All five update keys are required. Any missing one sets
                                    // needUpdate to "0", though fields read before it keep their
                                    // new values.
                                    needUpdate = response.getString("needupdate");
                                    updateUrl = response.getString("updateurl");
                                    updateDescription = response.getString("description");
                                    updateTitle = response.getString("updatetitle");
                                    updateAction = response.getString("updateaction");
                                } catch (JSONException e) {
                                    needUpdate = "0";
                                }
                                // update username
                                try {
                                    // "username" is optional; when present it overwrites the
                                    // stored username.
                                    String username = response.getString("username");
                                    Activity activity = getActivity();
                                    SharedPreferences pref = activity.getSharedPreferences("account", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putString("username", username);
                                    editor.commit();
                                } catch (JSONException e) {

                                }

                                try {
                                    // All four message keys are required. A missing one reaches
                                    // the catch below, which disconnects and stops the connect.
                                    final String replyMessage = response.getString("reply_message");
                                    final String messageCode = response.getString("message_code");
                                    final String messageTitle = response.getString("message_title");
                                    final String messageContent = response.getString("message_content");
                                    final VpnDialog dialog = new VpnDialog();
                                    final String title = updateTitle;
                                    final String description = updateDescription;
                                    final String action = updateAction;
                                    final String url = updateUrl;

                                    // An update with any action other than "5" blocks the connect:
                                    // the dialog is shown with the reply message, and the VPN is
                                    // stopped.
                                    if ("1".equals(needUpdate) && !"5".equals(updateAction)) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.createUpdateDialog(context, title, description, action, url, uiHandler, replyMessage);
                                            }
                                        });
                                        disconnectVpn(context);
                                        return;
                                    }
                                    // A reply other than "ok" stops the connect. "ERROR_INVALIDE"
                                    // shows the required "invalidate_dialog" object, and any other
                                    // code shows the HTML title and content.
                                    if (!"ok".equals(replyMessage)) {
                                        if ("ERROR_INVALIDE".equals(messageCode)) {
                                            final JSONObject invalidateDialog = response.getJSONObject("invalidate_dialog");
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    VpnDialog dialog = new VpnDialog();
                                                    dialog.createRichDialog(getActivity(), invalidateDialog, null, 0);
                                                }
                                            });
                                        } else {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    VpnDialog.createHtmlDialog(appContext, messageTitle, messageContent);
                                                }
                                            });
                                        }
                                        // stop vpn
                                        disconnectVpn(context);
                                        return;
                                    }
                                    // A detached fragment returns here without disconnecting, so
                                    // the UI is not touched.
                                    if (!isAdded()) {
                                        return;
                                    }
                                } catch (JSONException e) {
                                    disconnectVpn(context);
                                    return;
                                }

                                // begin connect vpn
                                try {
                                    // The dialog is shown, and the connect carries on only when
                                    // "connectafterclick" is present and true. For example, a
                                    // response with the dialog and connectafterclick true shows it
                                    // and then launches.
                                    if (response.has("excede_online_dialog")) {
                                        final JSONObject excedeDialog = response.getJSONObject("excede_online_dialog");
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                VpnDialog dialog = new VpnDialog();
                                                dialog.createRichDialog(getActivity(), excedeDialog, null, 0);
                                            }
                                        });
                                        boolean isconnectAfterClick = response.has("connectafterclick");
                                        if (!isconnectAfterClick) {
                                            disconnectVpn(context);
                                            return;
                                        }
                                        boolean connectAfterClick = response.getBoolean("connectafterclick");
                                        if (!connectAfterClick) {
                                            disconnectVpn(context);
                                            return;
                                        }
                                    }
                                    // currentProfile may still hold a profile from an earlier
                                    // response when this response's config did not parse.
                                    if (currentProfile != null) {
                                        launchVpn(appContext, currentProfile);
                                    } else {
                                        disconnectVpn(context);
                                    }
                                } catch (JSONException ignored) {
                                }
                            }
                        }).start();
                    }
                }

                @Override
                public void onUserException(Throwable throwable) {
                    super.onUserException(throwable);
                    if (getActivity() != null) {
                        SessionUtils.refreshSession(getActivity());
                    }
                    disconnectVpn(context);
                }
            });
        }
    }

    /**
     * Static, like updateDialogConfig. Type 1 prepares the notice at once, and showNotice decides
     * from the time field whether it becomes visible now or at the next connect.
     */
    public static void updateNoticeConfig(JSONObject noticeConfig) {
        noticeShowTime = noticeConfig.optInt("dialog_show_time");
        noticeShowType = noticeConfig.optInt("dialog_show_type");
        noticeJson = noticeConfig;
        if (noticeShowType == 1) {
            showNotice(noticeConfig);
        }
    }

    /**
     * connectBusy is cleared before the message is sent because the msgDisconnected case ignores
     * messages while busy.
     */
    private void disconnectVpn(Context context) {
        stopVpnService(context);
        Message message = Message.obtain();
        connectBusy = false;
        message.what = msgDisconnected;
        uiHandler.sendMessage(message);
    }

    /**
     * Relies on the static views from the last onCreateView. Tapping the text runs the config's
     * dialog action on currentFragment's activity, and the close button hides the notice and
     * restores the title.
     */
    public static void showNotice(final JSONObject noticeJson) {
        String content = noticeJson.optString("dialog_content");
        noticeShowTime = noticeJson.optInt("dialog_show_time");
        noticeText.setText(content);
        noticeClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeLayout.setVisibility(View.GONE);
                connectTitle.setVisibility(View.VISIBLE);
            }
        });
        noticeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VpnDialog dialog = new VpnDialog();
                dialog.runDialogAction(currentFragment.getActivity(), noticeJson, null, 0);
            }
        });
        if (noticeShowTime == 0) {
            noticeLayout.setVisibility(View.VISIBLE);
            connectTitle.setVisibility(View.GONE);
        }
    }

    /**
     * A parsed profile becomes the active profile and the only one in ProfileManager.
     * "isselectopenvpn" is required, or the error dialog is shown.
     */
    private void applyServerConfig(JSONObject resultJsonObj) {
        if (resultJsonObj != null) {
            ProfileManager.getInstance(getActivity());
            VpnProfile resultProfile = parseConfig(resultJsonObj, resultJsonObj.optBoolean("isdirect"));
            if (resultProfile != null) {
                currentProfile = resultProfile;
                ProfileManager.setActiveProfile(resultProfile);
                ProfileManager.getInstance(getActivity()).clearProfiles();
                ProfileManager.getInstance(getActivity()).addProfile(currentProfile);
            }
            try {

                if (resultJsonObj != null && resultJsonObj.getBoolean("isselectopenvpn")) {
                    final ProxyConfig group = new ProxyConfig();
                    group.id = resultJsonObj.getInt("groupid");
                    group.type = resultJsonObj.getInt("grouptype");
                    // The group name is read only for real ids. For example, id 0 or -1 saves the
                    // group with no name.
                    if (group.id != -1 && group.id != 0) {
                        group.name = resultJsonObj.getString("groupname");
                    }
                    ProfileManager.setCurrentGroup(group);
                    ProfileManager.saveGroup(getActivity(), group);
                }
            } catch (JSONException e) {
                DialogHelper.showDialog(getActivity(), 153);
            }
        }
    }

    /**
     * Compares the stored "SingTime" date with today's local date in yyyy-MM-dd form. The
     * "1990-01-01" default means an account that never signed is always due.
     */
    private boolean isSignDue(Context context) {
        boolean isDue;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = new Date();
        String currentTime = format.format(currentDate);
        isDue = !context.getSharedPreferences("LastSingTime", Context.MODE_PRIVATE).getString("SingTime", "1990-01-01").equals(currentTime);
        return isDue;
    }

    private void markSignedToday(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("LastSingTime", Context.MODE_PRIVATE).edit();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = new Date();
        String currentTime = format.format(currentDate);
        editor.putString("SingTime", currentTime);
        // apply writes in the background, but later isSignDue reads on the same preferences
        // already see the new date.
        editor.apply();
    }


    /**
     * An unregistered account registers first, and the uiHandler reply then connects. A registered
     * account either waits on running pings, whose callbacks go to uiHandler, or calls
     * startConnect at once.
     */
    private void refreshConnection() {
        SharedPreferences pref = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
        boolean registered = pref.getBoolean("user_registered", false);
        if (!registered) {
            // user haven't registered,register first
            connectBg.setVisibility(View.GONE);
            wavyLines.setVisibility(View.GONE);

            stateButton.setClickable(false);
            stateButton.setImageResource(R.drawable.icon_state_disconnected);
            serverItem.setDetailText(getResources().getString(R.string.vpn_state_connection));
            rotateImage.setVisibility(View.GONE);

            SessionUtils.registerAccount(getActivity(), false, uiHandler);
        } else {
            // registered
            if (pingService != null && pingService.isRunning()) {
                connectBg.setVisibility(View.GONE);
                wavyLines.setVisibility(View.GONE);

                stateButton.setClickable(false);
                stateButton.setImageResource(R.drawable.icon_state_disconnected);
                rotateImage.setVisibility(View.GONE);
                serverItem.setDetailText(R.string.vpn_action_speeding);
                // Routes the ping results here so that msgPingDone or msgPingStopped drives the
                // next step.
                pingService.setCallbackHandler(uiHandler);
            } else {
                startConnect(getActivity());
            }
        }
    }

    private void bindPingService() {
        Intent pingIntent = new Intent(getActivity(), PingService.class);
        // Starting the service before binding keeps PingService alive after unbindPingService, so
        // pings can outlive this view.
        getActivity().startService(pingIntent);
        getActivity().bindService(pingIntent, pingConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Keeps the connection for the next view's bind. An IllegalArgumentException when the
     * connection is not bound is ignored, so a second call does nothing.
     */
    private void unbindPingService() {
        if (pingConnection != null) {
            try {
                getActivity().unbindService(pingConnection);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Other Common Tools Functions
     */
    private void showProgress() {
        connectProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        connectProgress.setVisibility(View.INVISIBLE);
    }

    private void checkRechargeRecords() {
        // Passes uiHandler so the result can come back as a handler message.
        new ServerClient(getActivity()).hasRechargeRecords(uiHandler);
    }

    private void stopRemoteVpn() {
        try {
            // Does nothing when the tunnel service is not bound, and a remote failure is
            // swallowed.
            if (tunnelRemote != null)
                tunnelRemote.disconnect();
        } catch (RemoteException ignored) {
        }
    }

    /**
     * A record whose fields fail to serialize is skipped. The others still go into the array sent
     * with preauth.
     */
    private JSONArray buildPingArray() {
        JSONArray array = new JSONArray();
        for (PingRecord record : new PingDao(getActivity()).queryAll()) {
            try {
                JSONObject item = new JSONObject();
                item.put("groupid", record.getGroupId());
                item.put("ip", record.getAddr());
                item.put("type", record.getType());
                item.put("min", record.getMin());
                item.put("avg", record.getAvg());
                item.put("max", record.getMax());
                item.put("loss", record.getLoss());
                item.put("port", record.getPort());
                item.put("dialup", record.getDialup());
                array.put(item);
            } catch (JSONException ignored) {
            }
        }
        return array;
    }

    /**
     * The response is ignored. Unlike preauth, the body is built without an explicit charset, so
     * StringEntity uses its default encoding.
     */
    private void postAuth() {
        final FragmentActivity activity = getActivity();
        String url = SessionUtils.sessionUrl + "postauth";
        com.loopj.android.http.AsyncHttpClient client;
        if (SessionUtils.isEnabled()) {
            client = new com.loopj.android.http.AsyncHttpClient(SessionUtils.buildSchemeRegistry(activity));
        } else {
            client = new com.loopj.android.http.AsyncHttpClient();
        }
        client.setTimeout(5000);
        client.setMaxRetriesAndTimeout(3, 5000);
        JSONObject jsonObject = SessionUtils.buildDeviceInfo(activity);
        StringEntity se = null;
        try {
            se = new StringEntity(jsonObject.toString());
        } catch (UnsupportedEncodingException e) {
            DialogHelper.showDialog(activity, 153);
        }

        client.post(activity, url, se, "application/json", new JsonHttpResponseHandler() {
        });
    }

    /**
     * From 'VpnStateListener' interface
     */
    @Override
    public void onPingStopped() {
        // Setting connectBusy first keeps the VPN disconnect reports that follow from resetting
        // the screen. Unless the state is no-network, msgPingStopped is posted after 500 ms.
        connectBusy = true;
        hideProgress();
        if (connectState != msgNoNetwork) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.currentThread().sleep(500);
                        Message message = Message.obtain();
                        message.what = msgPingStopped;
                        uiHandler.sendMessage(message);
                    } catch (InterruptedException ignored) {
                    }
                }
            }.start();
        }
    }

    /**
     * Tunnel Service Management
     */

    private void killTunnel() {
        /*kill tunnel processes*/
        b.a.a.b_2.a_2.a("killall tunnel");
    }

    private void bindTunnelService() {
        // A new connection object is made on each bind, so binderDied can unbind the old one and
        // bind again.
        Intent tunnelIntent = new Intent(getActivity(), TunnelService.class);
        tunnelConnection = new TunnelServiceConnection();
        getActivity().startService(tunnelIntent);
        getActivity().bindService(tunnelIntent, tunnelConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unlinks the death recipient so binderDied does not fire after an intended unbind. Nulling
     * tunnelRemote makes later launches disconnect instead.
     */
    private void unbindTunnelService() {
        if (tunnelConnection != null) {
            try {
                getActivity().unbindService(tunnelConnection);
            } catch (IllegalArgumentException ignored) {
            }
            tunnelConnection = null;
        }
        if (tunnelBinder != null) {
            tunnelBinder.unlinkToDeath(this, 0);
            tunnelBinder = null;
        }
        tunnelRemote = null;
    }

    /**
     * From 'LogListener' interface
     */
    @Override
    public void onLogItem(VpnStatus.LogItem item) {
        // The log text is compared in its localized form with the tun_open_error string. The flag
        // set here is consumed by the next msgDisconnected or msgNoNetwork.
        if (isAdded() && item.getString(getActivity()).equals(getString(R.string.tun_open_error))) {
            Message message = Message.obtain();
            message.what = msgTunOpenError;
            uiHandler.sendMessage(message);
            tunOpenError = true;
        }
    }

    /**
     * From 'StateListener' interface
     */
    @Override
    public void onStateChanged(String state, String logmessage, int localizedResId, VpnStatus.ConnectionLevel level) {
        // TCP_CONNECT clears connectBusy. LEVEL_CONNECTED posts msgSetup, the disconnected levels
        // post msgDisconnected only when not busy, the connecting levels or a "RECONNECTING" state
        // post msgConnecting, and LEVEL_NONETWORK posts msgNoNetwork.
        Message message = Message.obtain();
        if ("TCP_CONNECT".equals(state)) {
            connectBusy = false;
        }
        if (level == VpnStatus.ConnectionLevel.LEVEL_CONNECTED) {
            message.what = msgSetup;
            uiHandler.sendMessage(message);
        } else if (level == VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED || level == VpnStatus.ConnectionLevel.LEVEL_VPNPAUSED ||
                level == VpnStatus.ConnectionLevel.UNKNOWN_LEVEL || level == VpnStatus.ConnectionLevel.LEVEL_AUTH_FAILED) {
            if (!connectBusy) {
                message.what = msgDisconnected;
                uiHandler.sendMessage(message);
            }
        } else if (level == VpnStatus.ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET ||
                level == VpnStatus.ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED || "RECONNECTING".equals(state)) {
            message.what = msgConnecting;
            uiHandler.sendMessage(message);
        } else if (level == VpnStatus.ConnectionLevel.LEVEL_NONETWORK) {
            message.what = msgNoNetwork;
            uiHandler.sendMessage(message);
        }
    }

    /**
     * From 'ServerSelectListener': the chosen group is what the next startConnect sends, so a
     * running VPN is stopped the way the state button stops it.
     */
    @Override
    public void onServerSelected() {
        if (connectState == msgSetup && !connectBusy) {
            stateButton.performClick();
        }
    }

    /**
     * From 'ExpiredTimeListener' interface
     */
    @Override
    public void onExpiredTime(String time, JSONObject dialogInfo) {
        // Shows the remaining time. With dialog info present and today already signed, the sign
        // label is enabled so a tap shows that dialog.
        durationItem.getDetailTextView().setText(time);
        expiryDialog = dialogInfo;
        if (dialogInfo != null && !isSignDue(getActivity())) {
            signItem.getDetailTextView().setEnabled(true);
        }
    }

    /**
     * From 'IBinder.DeathRecipient'
     */
    @Override
    public void binderDied() {
        // Unbinds the dead service and kills the tunnel processes before rebinding, so the new
        // binding starts from a fresh service.
        unbindTunnelService();
        killTunnel();
        bindTunnelService();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the server row tap. Result 1 sets the recharge resume flag
        // when that fragment exists and switches the pager to page 1.
        if (requestCode == 1) {
            if (resultCode == 1) {
                MainViewPager viewPager = (MainViewPager) currentFragment.getActivity().findViewById(R.id.maintab_viewpager);

                if (RechargeFragment.instance != null)
                    RechargeFragment.setResumeFlag(true);
                viewPager.setCurrentItem(1, false);

            }

        } else if (requestCode == vpnConsentRequest) {
            // Consent granted starts the pings and marks them running, so refreshConnection waits
            // for their result. If PingService is not bound yet, it waits one second and retries
            // once; refreshConnection runs either way.
            if (resultCode == Activity.RESULT_OK) {
                if (pingService != null) {
                    // start ping
                    pingService.startPing();
                    pingService.setRunning(true);
                    refreshConnection();

                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ignored) {
                            }
                            if (pingService != null) {
                                pingService.startPing();
                                pingService.setRunning(true);
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshConnection();
                                }
                            });
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * From 'OnClickListener'
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getActivity(), ConnectActivity.class);
        switch (v.getId()) {
            case R.id.connect_state_disconnected_default:
                // Stopping only clears the flag and resets the button. The VPN state callbacks
                // then post msgDisconnected to finish the UI.
                if (connectState == msgSetup && !connectBusy) {
                    stateButton.setClickable(true);
                    clearDetailIcon(serverItem);
                    stateButton.setImageResource(R.drawable.icon_state_disconnected_default);
                    rotateImage.setVisibility(View.GONE);
                    connectBg.setVisibility(View.VISIBLE);
                    wavyLines.setVisibility(View.VISIBLE);
                    hideProgress();
                    stopVpnService(getActivity());
                } else if (connectState == msgNoNetwork) {
                    boolean networkConnection = SessionUtils.hasNetworkConnection(getActivity());
                    if (!networkConnection)
                        Toast.makeText(getActivity(), R.string.vpn_check_network, Toast.LENGTH_SHORT).show();

                } else if (connectState == msgDisconnected) {
                    boolean networkAvaiable = SessionUtils.hasNetworkConnection(getActivity());
                    if (!networkAvaiable) {
                        Toast.makeText(getActivity(), R.string.vpn_check_network, Toast.LENGTH_SHORT).show();
                    } else {
                        // The connecting look is shown only when no connect appears to be in
                        // progress. The consent check always runs in the background and then hops
                        // back to the UI thread.
                        if (connectProgress != null && connectProgress.getVisibility() == View.INVISIBLE) {
                            connectBg.setVisibility(View.GONE);
                            wavyLines.setVisibility(View.GONE);

                            stateButton.setClickable(false);
                            stateButton.setImageResource(R.drawable.icon_state_disconnected);
                            serverItem.setDetailText(getResources().getString(R.string.vpn_state_connection));
                            rotateImage.setVisibility(View.GONE);
                            showProgress();
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final Intent intent = VpnService.prepare(getActivity());
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (intent != null)
                                            startActivityForResult(intent, vpnConsentRequest);
                                        else
                                            refreshConnection();
                                    }
                                });
                            }
                        }).start();
                    }
                }
                break;
            case R.id.maintab_connect_server:
                // Starts pings when consent exists and they are idle, then opens ConnectActivity
                // on page 1. The result comes back with request code 1.
                boolean networkConnection = SessionUtils.hasNetworkConnection(getActivity());
                if (networkConnection) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = VpnService.prepare(getActivity());
                            if (intent == null && pingService != null && !pingService.isRunning()) {
                                pingService.setCallbackHandler(null);
                                pingService.startPing();
                            }
                        }
                    }).start();
                    intent.putExtra("page", 1);
                    startActivityForResult(intent, 1);
                } else {
                    Toast.makeText(getActivity(), R.string.vpn_check_network, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * From 'Fragment'
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the rows, then restores the button and text from VpnStatus's last level, because
        // the VPN may already be connected or connecting when the view is recreated.
        View contentView = inflater.inflate(R.layout.maintab_connect, null);
        ProfileManager profileManager = ProfileManager.getInstance(getActivity());
        profileManager.loadProfiles(getActivity());
        VpnProfile profile = profileManager.getCurrentProfile();
        // Find state button
        stateButton = (ImageView) contentView.findViewById(R.id.connect_state_disconnected_default);
        stateButton.setOnClickListener(this);

        connectProgress = (ProgressBar) contentView.findViewById(R.id.connect_animation_prg);

        // Find background image && default wavy lines
        connectBg = (ImageView) contentView.findViewById(R.id.connect_state_connect_bg);
        wavyLines = (ImageView) contentView.findViewById(R.id.connect_state_wavy_lines);
        rotateImage = (ImageView) contentView.findViewById(R.id.connect_state_rotate);

        noticeLayout = (RelativeLayout) contentView.findViewById(R.id.rl_notice);
        noticeText = (MarqueeTextView) contentView.findViewById(R.id.tv_notice_info);
        noticeClose = (ImageView) contentView.findViewById(R.id.iv_notice_close);
        connectTitle = (TextView) contentView.findViewById(R.id.tv_connect_title);
        // Inflate select server item
        serverItem = (CommonItem) contentView.findViewById(R.id.maintab_connect_server);
        serverItem.setType(CommonItem.CommonItemType.All);
        serverItem.setSummaryImg(R.drawable.icon_server);
        serverItem.setSummaryTextColor(getResources().getColor(R.color.white));
        serverItem.setSummaryText(getResources().getString(R.string.main_connect_server));
        serverItem.setDetailImg(R.drawable.icon_triangle_arrow);
        serverItem.setDetailText(getResources().getString(R.string.main_connect_no_connect));
        serverItem.setDetailTextColor(getResources().getColor(R.color.main_tab_already_connect_text));
        serverItem.setOnClickListener(this);


        // Inflate residual duration item
        durationItem = (CommonItem) contentView.findViewById(R.id.maintab_connect_residual_duration);
        durationItem.setType(CommonItem.CommonItemType.SummaryImgSummaryTxt_DetailTxt);
        durationItem.setSummaryText(getResources().getString(R.string.main_connect_residual_duration));
        durationItem.setSummaryTextColor(getResources().getColor(R.color.white));
        durationItem.setSummaryImg(R.drawable.icon_residual_duration);
        durationItem.setDetailText("");
        durationItem.setDetailTextColor(getResources().getColor(R.color.main_tab_already_connect_text));
        durationItem.setOnClickListener(this);

        // Inflate free time item
        signItem = (CommonItem) contentView.findViewById(R.id.maintab_connect_receive);
        signItem.setType(CommonItem.CommonItemType.SummaryImgSummaryTxt_DetailTxt);
        signItem.setSummaryImg(R.drawable.icon_free_collection_time);
        signItem.setSummaryText(getResources().getString(R.string.main_connect_receive_free_time));
        signItem.setSummaryTextColor(getResources().getColor(R.color.white));
        signItem.getDetailTextView().setTextSize(16);
        signItem.getDetailTextView().setGravity(Gravity.CENTER);
        signItem.setOnClickListener(this);

        signItem.getDetailTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SharedPreferences pref = getActivity().getSharedPreferences(
                        "account", Context.MODE_PRIVATE);
                boolean isRegisted = pref.getBoolean("user_registered", false);
                if (isRegisted) {
                    boolean networkAvaiable = SessionUtils
                            .hasNetworkConnection(getActivity());
                    if (networkAvaiable) {
                        // Without expiry info, or when a sign is due, the tap submits a sign whose
                        // result comes back as msgSignSuccess, msgSignAlready, msgSignFailed or
                        // msgSignTimeout.
                        if (expiryDialog != null && !isSignDue(getActivity())) {
                            VpnDialog dialog = new VpnDialog();
                            dialog.createRichDialog(getActivity(), expiryDialog, null, 0);
                        } else {
                            ServerClient serverClient = new ServerClient(getActivity());
                            serverClient.submitUserSign(uiHandler);
                        }

                    } else
                        Toast.makeText(getActivity(), R.string.vpn_check_network, Toast.LENGTH_SHORT).show();
                } else {
                    VpnDialog.createCustomDialog(getActivity(), R.string.vpn_hint, R.string.vpn_register_first);
                }
            }
        });
        // LEVEL_CONNECTED needs the current profile's extraInfo for the flag and country name,
        // just as the msgConnected case does.
        VpnStatus.ConnectionLevel level = VpnStatus.getLastLevel();
        if (level == VpnStatus.ConnectionLevel.LEVEL_CONNECTED) {

            int country = 0;
            try {
                JSONObject profileJson = new JSONObject(profile.extraInfo);
                country = profileJson.optInt("country");
            } catch (JSONException e) {
                DialogHelper.showDialog(getActivity(), 153);
            }
            serverItem.setDetailText(SessionUtils.getCountryName(country));
            stateButton.setClickable(true);
            stateButton.setImageResource(R.drawable.icon_state_connected_default);
            String drawableName = "img_flag_" + country;
            setDetailIcon(serverItem, drawableName);

            rotateImage.setVisibility(View.GONE);
            connectBg.setVisibility(View.VISIBLE);
            hideProgress();
            NoticeRequester noticeRequester = new NoticeRequester(getActivity());
            noticeRequester.requestPostNotice();
        } else if (level == VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED || level == VpnStatus.ConnectionLevel.LEVEL_VPNPAUSED
                || level == VpnStatus.ConnectionLevel.UNKNOWN_LEVEL) {
            SharedPreferences accounts = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
            boolean isRegistered = accounts.getBoolean("user_registered", false);
            if (isRegistered) {

            }
            // Stop Action
            serverItem.setDetailText(R.string.vpn_state_disconnected);
            // background
            connectBg.setVisibility(View.VISIBLE);
            wavyLines.setVisibility(View.VISIBLE);
            // button
            stateButton.setClickable(true);
            stateButton.setImageResource(R.drawable.icon_state_disconnected_default);
            rotateImage.setVisibility(View.GONE);
            hideProgress();
        } else if (level == VpnStatus.ConnectionLevel.LEVEL_AUTH_FAILED || level == VpnStatus.ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET ||
                level == VpnStatus.ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED) {
            serverItem.setDetailText(R.string.vpn_state_disconnected);
            // background
            connectBg.setVisibility(View.VISIBLE);
            wavyLines.setVisibility(View.VISIBLE);
            // button
            stateButton.setClickable(true);
            stateButton.setImageResource(R.drawable.icon_state_disconnected_default);
            rotateImage.setVisibility(View.GONE);
            hideProgress();
        } else if (level == VpnStatus.ConnectionLevel.LEVEL_NONETWORK) {
            // A no-network level that now has a network shows the connecting look, because OpenVPN
            // is expected to reconnect on its own.
            boolean networkAvaiable = SessionUtils.hasNetworkConnection(getActivity());
            if (networkAvaiable) {
                // background
                connectBg.setVisibility(View.GONE);
                wavyLines.setVisibility(View.GONE);
                // button
                stateButton.setClickable(false);
                serverItem.setDetailText(getResources().getString(R.string.vpn_state_connection));
                stateButton.setImageResource(R.drawable.icon_state_disconnected);
                rotateImage.setVisibility(View.GONE);
                showProgress();
            } else {
                SharedPreferences accounts = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
                boolean isRegistered = accounts.getBoolean("user_registered", false);
                if (isRegistered) {

                }
                serverItem.setDetailText(R.string.vpn_state_disconnected);
                // background
                connectBg.setVisibility(View.VISIBLE);
                wavyLines.setVisibility(View.VISIBLE);
                // button
                stateButton.setClickable(true);
                stateButton.setImageResource(R.drawable.icon_state_disconnected_default);
                rotateImage.setVisibility(View.GONE);
                hideProgress();
            }
        }
        // Listeners are registered only after every view field is assigned, since callbacks may
        // post handler messages at once.
        VpnStatus.addStateListener(ConnectFragment.this);
        VpnStatus.addLogListener(ConnectFragment.this);
        /*Set the currentFragment*/
        currentFragment = this;

        /*bind tunnel service*/
        bindTunnelService();
        bindPingService();

        // Each new view clears the selected group and the selected index, so the next preauth
        // sends no group unless one is chosen again.
        currentGroup = null;
        SessionUtils.selectedIndex = -1;
        ProfileManager.setCurrentGroup(currentGroup);
        ProfileManager.saveGroup(getActivity(), currentGroup);
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes pending messages so that no queued state update touches views after destroy.
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears connectBusy so a recreated view starts with disconnect messages handled. It then
        // unregisters the listeners and unbinds both services, while the services themselves keep
        // running.
        connectBusy = false;
        hideProgress();
        VpnStatus.removeLogListener(ConnectFragment.this);
        VpnStatus.removeStateListener(ConnectFragment.this);
        unbindTunnelService();
        unbindPingService();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the current fragment to receive the expiry time. The sign label reflects
        // whether today's sign is still due.
        ServerClient serverClient = new ServerClient(getActivity());
        serverClient.setExpiredTimeListener((ServerClient.ExpiredTimeListener) currentFragment);
        if (isSignDue(getActivity())) {
            signItem.setDetailText(getResources().getString(R.string.connect_sign_default_title));
            signItem.getDetailTextView().setBackgroundResource(R.drawable.sign_default_shape);
            signItem.getDetailTextView().setTextColor(getResources().getColor(R.color.connect_sign_default_text));
            signItem.getDetailTextView().setEnabled(true);
        } else {
            signItem.setDetailText(getResources().getString(R.string.connect_sign_already_title));
            signItem.getDetailTextView().setBackgroundResource(R.drawable.sign_already_shape);
            signItem.getDetailTextView().setTextColor(getResources().getColor(R.color.connect_sign_already_text));
            signItem.getDetailTextView().setEnabled(false);
        }
    }

    /**
     * Keeps the tunnel binder and its AIDL proxy in the fragment's fields. It links the death
     * recipient so a dying service triggers binderDied.
     */
    private class TunnelServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            tunnelBinder = service;
            tunnelRemote = ITunnelService.Stub.asInterface(service);
            try {
                service.linkToDeath(ConnectFragment.this, 0);
            } catch (RemoteException ignored) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On an unexpected disconnect launchVpn sees no proxy and disconnects instead of
            // launching.
            tunnelBinder = null;
            tunnelRemote = null;
        }
    }

}
