/*
 * Fetches a server list, shows it in an expandable list grouped by country, and records the server
 * the user picks. onCreateView builds the views and, when no fetch is running and the network is
 * up, asks ServerClient to fetch, with messageHandler as the handler for the result. The handler
 * parses the JSON array into ProxyConfig entries and keeps those whose defaultserver is neither 0
 * nor -1. It groups them with groupServers and attaches a new ServerListAdapter, which reads
 * groupServers (one header per country) and serverGroups (that country's servers) by the same
 * index. A child click either opens the traffic dialog or saves the server through ProfileManager,
 * notifies the listener and goes back.
 */
package cc.garmenix.yunfan.view.connect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.DialogHelper;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.core.OpenVPNService;
import cc.garmenix.yunfan.core.ProfileManager;
import cc.garmenix.yunfan.core.ProxyConfig;
import cc.garmenix.yunfan.core.VpnStatus;
import cc.garmenix.yunfan.db.PingRecord;
import cc.garmenix.yunfan.server.ServerClient;
import cc.garmenix.yunfan.view.activity.ConnectActivity;
import cc.garmenix.yunfan.view.dialog.VpnDialog;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerListFragment extends Fragment {
    private ExpandableListView expandableList;
    private ServerListAdapter adapter;
    /**
     * Set true just before each fetch and cleared when the handler processes message 2 or 3; while
     * true, neither onCreateView nor a click on the hint starts another fetch.
     */
    private boolean loading = false;
    private TextView errorHint;
    private List<RadioButton> radioButtons;
    private ServerSelectListener selectListener;
    private ProxyConfig selectedServer = null;
    /**
     * The "traffic_usedupdialog" object read from the first array element; while it is null, child
     * clicks are never intercepted.
     */
    private JSONObject trafficDialogConfig = null;
    /**
     * Handler obtained from ConnectActivity in onAttach and passed on to VpnDialog when the
     * traffic dialog is shown.
     */
    private Handler handler = null;

    private ArrayList<PingRecord> childServers = new ArrayList<>();
    /**
     * One header ProxyConfig per country, in display order; index i here always pairs with index i
     * of serverGroups.
     */
    private List<ProxyConfig> groupServers = new ArrayList<>();
    /**
     * Child lists parallel to groupServers, each sorted by server name; the adapter and the click
     * listeners index into it by group position.
     */
    private List<List<ProxyConfig>> serverGroups = new ArrayList<>();



    /**
     * Resources are reached through the activity, so nothing is done while the fragment is not
     * added; the icon is sized to the vpn_update_icon dimension and placed above the text.
     */
    private void updateErrorHint(boolean show) {
        if (isAdded()) {
            if (show) {
                if (getActivity() == null) return;
                Drawable update = getActivity().getResources().getDrawable(R.drawable.update);
                int dimension = (int) getActivity().getResources().getDimension(R.dimen.vpn_update_icon);
                update.setBounds(0, 0, dimension, dimension);
                errorHint.setCompoundDrawables(null, update, null, null);
            } else {
                errorHint.setCompoundDrawables(null, null, null, null);
            }
        }
    }

    /**
     * what 2 means the fetch failed. what 3 carries the fetched JSONArray in obj; it is dropped
     * once the fragment has left its activity. Both clear loading so the hint click can retry.
     */
    Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                loading = false;
                // INVISIBLE keeps the list's layout space while the hint with the failure text and
                // retry icon is shown.
                errorHint.setVisibility(View.VISIBLE);
                expandableList.setVisibility(View.INVISIBLE);
                errorHint.setText(R.string.vpn_serverlist_failed);
                updateErrorHint(true);
            } else if (msg.what == 3 && getActivity() != null) {
                JSONArray serverList = (JSONArray) msg.obj;
                // 尝试获取json信息 拦截流量不足信息
                try {
                    // The first element also goes through the server loop below. If the key is
                    // missing, the JSONException is swallowed and trafficDialogConfig keeps
                    // whatever value it had before.
                    JSONObject resultHeadInfo = serverList.getJSONObject(0);
                    trafficDialogConfig = resultHeadInfo.getJSONObject("traffic_usedupdialog");
                } catch (JSONException e1) {
                }

                ProfileManager pm = ProfileManager.getInstance(getActivity());

                //检项目是否已变更 如果变更流量不足 隐藏， 恢复可用
                try {
                    SharedPreferences session = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
                    // The stored hash defaults to "no", so the first load counts as a change. On a
                    // change the new hash is saved, and a running VPN with a current group is
                    // stopped with STOP_SERVICE and its connected profile cleared. A missing
                    // dispatchmd5 shows dialog 153 instead.
                    String md5Now = serverList.getJSONObject(0).getString("dispatchmd5");
                    String md5Old = session.getString("dispatchmd5", "no");
                    if( !md5Old.equals(md5Now) ){
                        session.edit().putString("dispatchmd5", md5Now).commit();

                        // 清空 当前状态
                        selectedServer = null;

                        VpnStatus vpnStatus = new VpnStatus();

                        if( vpnStatus.isRunning(getActivity()) && pm.getCurrentGroup() != null ){

                            Intent i = new Intent(getActivity(), OpenVPNService.class);
                            i.setAction("STOP_SERVICE");
                            getActivity().startService(i);
                            ProfileManager.clearConnectedProfile(getActivity());
                        }
                    }else{
                        //获取当前选择项目
                        selectedServer = pm.getCurrentGroup();
                    }
                } catch (JSONException e) {
                    DialogHelper.showDialog(getActivity(), 153);
                }

                ArrayList<ProxyConfig> servers = new ArrayList<>();

                ProxyConfig group = null;

                // Each element becomes one ProxyConfig. An element missing any required field (id,
                // name, type, level, country, countryname, defaultserver) shows dialog 153 and is
                // skipped. ip is optional because it uses optString.
                for( int i=0; i < serverList.length(); i++ ) {
                    group = new ProxyConfig();
                    try {
                        JSONObject jo = serverList.getJSONObject(i);

                        group.setId(jo.getInt("id"));
                        group.setName(jo.getString("name"));
                        group.setType(jo.getInt("type"));
                        group.setLevel(jo.getInt("level"));

                        group.setCountry(jo.getInt("country"));
                        group.setCountryName(jo.getString("countryname"));
                        group.setDefaultServer(jo.getInt("defaultserver"));
                        group.setIp(jo.optString("ip"));

                        // 对 defaultserver 分析 打标记
                        if( group.getDefaultServer() != 0 && group.getDefaultServer() != -1 ){
                            servers.add(group);
                        }
                    } catch (JSONException e) {
                        DialogHelper.showDialog(getActivity(), 153);
                    }
                }
                // 加载完毕
                loading = false;

                //按国家分组
                serverGroups = groupServers(servers);
                // When no server survives the filter, the views are left as they were and no
                // adapter is set.
                if (serverGroups.size() > 0) {
                    childServers.clear();

                    expandableList.setVisibility(View.VISIBLE);
                    errorHint.setVisibility(View.GONE);
                    // A new adapter on each load makes the list rebind to the freshly built
                    // groupServers and serverGroups.
                    adapter = new ServerListAdapter(getActivity());
                    expandableList.setAdapter(adapter);
                    group = pm.getCurrentGroup();
                    // 有已选服务器时展开上次选择的组
                    if( SessionUtils.selectedGroupPosition != -1 && group != null ){
                        expandableList.expandGroup(SessionUtils.selectedGroupPosition);
                    }

                }
            }
        }
    };

    /**
     * Groups servers by getCountry(). For each key, groupSet keeps the last server seen, and that
     * server acts as the header whose country name and flag are shown. groupServers is refilled
     * with these headers.
     */
    public List<List<ProxyConfig>> groupServers(List<ProxyConfig> servers) {
        List<List<ProxyConfig>> resServers = new ArrayList<List<ProxyConfig>>();
        Map<Integer, List<ProxyConfig>> mapTemp = new HashMap<Integer, List<ProxyConfig>>();
        Map<Integer, ProxyConfig> groupSet = new HashMap<Integer, ProxyConfig>();
        // Example: A and B in country 5 and C in country 0 give mapTemp {5:[A,B], 0:[C]} and
        // groupSet {5:B, 0:C}.
        for (ProxyConfig server : servers) {
            int groupID = server.getCountry();
            List<ProxyConfig> list = mapTemp.get(groupID);
            groupSet.put(groupID, server);
            if (null == list) {
                List<ProxyConfig> temp = new ArrayList<ProxyConfig>();
                temp.add(server);
                mapTemp.put(server.getCountry(), temp);
            } else {
                list.add(server);
            }
        }

        //初始化组名
        groupServers.clear();
        for (ProxyConfig group : groupSet.values()) {
            groupServers.add(group);
        }

        if (groupServers.size() > 0) {
            sortGroups();
        }

        //初始化子
        for (ProxyConfig group : groupServers) {
            Iterator<Integer> iter = mapTemp.keySet().iterator();
            while (iter.hasNext()) {
                int key = iter.next();
                if (group.getCountry() == key) {
                    resServers.add(sortChildren(mapTemp.get(key)));
                }
            }

        }
        return resServers;
    }

    /**
     * Sorts headers by country name with a Chinese collator, then moves the header with country 0
     * to the end. Countries are unique among headers, so stopping at the first match is enough. A
     * null country name throws NullPointerException during the sort.
     */
    public void sortGroups() {
        Comparator cmp = new GroupNameComparator();
        Collections.sort(groupServers, cmp);

        for (int i = 0; i < groupServers.size(); i++) {
            ProxyConfig group = groupServers.get(i);
            if (group.getCountry() == 0) { //如果是其它，放在最后
                groupServers.remove(i);
                groupServers.add(group);
                break;
            }
        }
    }

    /**
     * Raw Comparator: compare casts both arguments to ProxyConfig and throws ClassCastException
     * for anything else. A collator is fetched on every comparison.
     */
    public class GroupNameComparator implements java.util.Comparator {
        public int compareByGroupName(ProxyConfig first, ProxyConfig second) {
            String firstName = first.getCountryName().toString();
            String secondName = second.getCountryName().toString();
            Comparator cmp = Collator.getInstance(java.util.Locale.CHINESE);
            return cmp.compare(firstName, secondName);
        }

        @Override
        public int compare(Object first, Object second) {
            return (this.compareByGroupName((ProxyConfig) first, (ProxyConfig) second));
        }
    }

    /**
     * Sorts the given list in place and returns the same list object.
     */
    public List<ProxyConfig> sortChildren(List<ProxyConfig> serverList) {
        Comparator cmp = new ChildNameComparator();
        Collections.sort(serverList, cmp);

        return serverList;
    }

    /**
     * Orders servers within a country by name, using the same Chinese collation and casts as the
     * group comparator.
     */
    public class ChildNameComparator implements java.util.Comparator {
        public int compareByName(ProxyConfig first, ProxyConfig second) {
            String firstName = first.getName().toString();
            String secondName = second.getName().toString();
            Comparator cmp = Collator.getInstance(java.util.Locale.CHINESE);
            return cmp.compare(firstName, secondName);
        }

        @Override
        public int compare(Object first, Object second) {
            return (this.compareByName((ProxyConfig) first, (ProxyConfig) second));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The listener is taken from the static ConnectFragment.currentFragment, not from the
            // activity; a failed cast is rethrown with a message.
            selectListener = (ServerSelectListener) ConnectFragment.currentFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onSomeEventListener");
        }

        // Attaching to any activity other than ConnectActivity throws ClassCastException here.
        handler = ((ConnectActivity)activity).getHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vpnserver, null);
        radioButtons = new ArrayList<RadioButton>();

        expandableList = (ExpandableListView) view.findViewById(R.id.expendlist);
        expandableList.setGroupIndicator(null);

        errorHint = (TextView) view.findViewById(R.id.vpnserver_error_hint);
        Drawable[] drawables = errorHint.getCompoundDrawables();
        int dimension = (int) getResources().getDimension(R.dimen.vpn_update_icon);
        // Relies on the layout giving the hint a top compound drawable; a null entry here would
        // throw on setBounds.
        drawables[1].setBounds(0, 0, dimension, dimension);
        errorHint.setCompoundDrawables(null, drawables[1], null, null);
        errorHint.setCompoundDrawablePadding(40);
        errorHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry only starts a fetch when none is running and the network is up; the
                // offline toast below is shown regardless of the loading state.
                if (!loading && SessionUtils.hasNetworkConnection(getActivity())) {
                    loading = true;
                    errorHint.setText(null);
                    updateErrorHint(false);
                    new ServerClient(getActivity()).fetchConfig(messageHandler);
                }

                if(!SessionUtils.hasNetworkConnection(getActivity()) ){
                    Toast.makeText(getActivity(),R.string.vpn_check_network, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The hint stays visible until the first successful result; when offline it also gets the
        // network message and the retry icon.
        if (serverGroups.size() == 0) {
            errorHint.setVisibility(View.VISIBLE);
            expandableList.setVisibility(View.INVISIBLE);
            // 未连接网络给出提示
            if( !SessionUtils.hasNetworkConnection(getActivity()) ){
                errorHint.setText(R.string.vpn_check_network);
                updateErrorHint(true);
            }
        }

        // Starts the first fetch when the view is created; the result arrives later through
        // messageHandler.
        if (!loading && SessionUtils.hasNetworkConnection(getActivity())) {
            loading = true;
            errorHint.setText(null);
            updateErrorHint(false);
            new ServerClient(getActivity()).fetchConfig(messageHandler);
        }

        //控制列表在同一时间只展开一个
        expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Keeps at most one group open: expanding a group collapses all the others.
                int groupCount = expandableList.getExpandableListAdapter()
                        .getGroupCount();
                for (int i = 0; i < groupCount; i++) {
                    if (groupPosition != i) {
                        expandableList.collapseGroup(i);
                    }
                }
            }
        });

        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            @SuppressLint("NewApi")
            public boolean onGroupClick(ExpandableListView expandableListView, View view,
                                        int groupPosition, long id) {
                // Child lists built by groupServers are never null, so this returns false and the
                // list expands or collapses the group itself.
                List<ProxyConfig> group = serverGroups.get(groupPosition);
                if (group == null) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view,
                                        int groupPosition, int childPosition, long id) {
                ProxyConfig group = serverGroups.get(groupPosition).get(childPosition);

                // 预判 是否需要拦截
                boolean intercept = false;

                try {
                    // A missing trafficusedup_dialogshow key leaves intercept false, so the
                    // selection goes ahead.
                    intercept = trafficDialogConfig != null
                            && trafficDialogConfig.getBoolean("trafficusedup_dialogshow");
                } catch (JSONException e) {
                }

                // Only servers of type 1 are blocked while the flag is set; if the config has no
                // "dialog" object, the click does nothing.
                if( group != null && group.type == 1 && intercept ){
                    //紧急弹出流量不足对话框
                    try {
                        JSONObject richDialogData = trafficDialogConfig.getJSONObject("dialog");
                        VpnDialog vd = new VpnDialog();
                        vd.createRichDialog(getActivity(), richDialogData, handler, 1);
                    } catch (JSONException e1) {
                    }
                }else{
                    //给 ProfileManager 赋值
                    ProfileManager.getInstance(getActivity());
                    // Sets the current group before saving it. The group index is
                    // stored so this group is expanded the next time the list loads.
                    ProfileManager.setCurrentGroup(group);

                    //选择一个服务器 直接写入 profile
                    ProfileManager.saveGroup(getActivity(), group);

                    // 锁定当前展开组
                    SessionUtils.selectedGroupPosition = groupPosition;

                    // Checks the clicked row at once; other rows update from the current group the
                    // next time they are bound.
                    RadioButton radio = (RadioButton) view.findViewById(R.id.vpn_server_rbt);
                    radio.setChecked(true);
                    selectListener.onServerSelected();

                    // Leaves the list after the listener has been told of the new selection.
                    getActivity().onBackPressed();
                }
                return false;
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the fragment's groupServers and serverGroups directly, so both must be rebuilt
     * together before the adapter is set.
     */
    class ServerListAdapter extends BaseExpandableListAdapter {
        private Context context;

        public ServerListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            List<ProxyConfig> list = serverGroups.get(groupPosition);
            return list.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, which hasStableIds reports as stable; they hold only while
            // the lists are unchanged.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            ChildViewHolder holder = null;
            // Holder pattern: views are found once per inflated row and reused when the row is
            // recycled.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.expendlist_item, null);
                holder = new ChildViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.vpn_server_name);
                holder.radioButton = (RadioButton) convertView.findViewById(R.id.vpn_server_rbt);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            List<ProxyConfig> list = serverGroups.get(groupPosition);
            ProxyConfig config = list.get(childPosition);

            holder.nameView.setText(config.getName());

            // The current group is read on every bind, so the checked state follows the latest
            // selection saved through ProfileManager.
            ProfileManager pm = ProfileManager.getInstance(getActivity());
            ProxyConfig group = pm.getCurrentGroup();

            // A row is checked when its id matches the current server's.
            if (group != null && group.getId() == serverGroups.get(groupPosition).get(childPosition).getId()) {
                holder.radioButton.setChecked(true);
            } else {
                holder.radioButton.setChecked(false);
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            List<ProxyConfig> list = serverGroups.get(groupPosition);
            return list.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupServers.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groupServers.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            GroupViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.expendlist_group, null);
                holder = new GroupViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.txt);
                holder.indicatorView = (ImageView) convertView.findViewById(R.id.img);
                holder.flagView = (ImageView) convertView.findViewById(R.id.img_nationalFlag);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            // The indicator shows "right" when the group is collapsed and "bottom" when it is
            // expanded.
            if (!isExpanded) {
                holder.indicatorView.setBackgroundResource(R.drawable.right);
            } else {
                holder.indicatorView.setBackgroundResource(R.drawable.bottom);
            }

            // The flag drawable is looked up by name, so country 86 resolves to img_flag_86. If no
            // such drawable exists, the id is 0 and setBackgroundResource(0) removes the
            // background.
            String flagName = "img_flag_" + groupServers.get(groupPosition).getCountry();
            int flagID = getResources().getIdentifier(flagName, "drawable", getActivity().getPackageName());
            holder.flagView.setBackgroundResource(flagID);
            holder.titleView.setText(groupServers.get(groupPosition).getCountryName());

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    class GroupViewHolder {
        public TextView titleView;
        public ImageView indicatorView;
        public ImageView flagView;
    }

    class ChildViewHolder {
        public TextView nameView;
        public RadioButton radioButton;
    }

    //Callback invoked after a server is selected
    public interface ServerSelectListener {
        public void onServerSelected();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // shutdownNow on the shared SessionUtils.cachedPool interrupts running tasks and discards
        // queued ones.
        SessionUtils.cachedPool.shutdownNow();
    }
}
