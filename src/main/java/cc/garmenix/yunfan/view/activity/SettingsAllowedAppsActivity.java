/*
 * Lists installed internet-capable apps so the user can check or uncheck each, keeping the
 * unchecked ones across visits. onCreate loads the saved set, shows a loading dialog and starts a
 * background thread in which AppListAdapter.loadApps queries the package manager; the finished
 * list is swapped in on the UI thread. The list's first layout change hides the dialog and reveals
 * the hint and select-all bars. Row clicks, the select/unselect buttons and the adapter all read
 * and write the same disallowedPackages set, which onPause writes back. appList is what the
 * adapter shows, and AppFilter can narrow it without touching the adapter's full apps list.
 */
package cc.garmenix.yunfan.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.view.dialog.VpnDialog;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Lists apps that hold the INTERNET permission with a checkbox each. disallowedPackages holds the
 * packages the user has unchecked: a row shows checked when its package is absent from the set.
 * The set is stored under "apps" in the "AllowedApps" preferences.
 */
public class SettingsAllowedAppsActivity extends VpnBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private HashSet<String> disallowedPackages;
    private AppListAdapter adapter;
    private LinearLayout selectLayout;
    private LinearLayout hintLayout;
    private TextView selectButton;
    private TextView unselectButton;
    private Dialog loadingDialog = null;
    /**
     * Shared with the adapter, this points at whichever list is displayed, full or filtered;
     * getCount, getItem and getView all read it.
     */
    private Vector<ApplicationInfo> appList;
    /**
     * Passing true empties the set, so every row shows checked. Passing false adds the package of
     * every app in appList, which after filtering holds only the visible rows, so apps filtered
     * out keep their state.
     */
    public void selectAll(boolean isSelectAll) {
        if (isSelectAll) {
            disallowedPackages.clear();
        } else {
            for (int i = 0; i < appList.size(); i++) {
                disallowedPackages.add(appList.get(i).packageName);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_select:
                selectAll(true);
                break;
            case R.id.tv_unselect:
                selectAll(false);
                break;
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_allowed_app_acitivity);
        initToolbar();
        SharedPreferences share = getSharedPreferences("AllowedApps", Context.MODE_PRIVATE);
        disallowedPackages = (HashSet<String>) share.getStringSet("apps", new HashSet<String>());
        hintLayout = (LinearLayout) findViewById(R.id.ll_hint);
        // Stays up until the list's first layout change below.
        loadingDialog = VpnDialog.createLoadingDialog(this, R.string.vpn_loading);
        selectLayout = (LinearLayout) findViewById(R.id.ll_isselect);
        selectButton = (TextView) findViewById(R.id.tv_select);
        unselectButton = (TextView) findViewById(R.id.tv_unselect);
        selectButton.setOnClickListener(this);
        unselectButton.setOnClickListener(this);
        listView = (ListView) findViewById(android.R.id.list);
        adapter = new AppListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Until apps are loaded the list is empty, so the loading container shows in its place.
        listView.setEmptyView(findViewById(R.id.container_loading));

        // Every layout change shows the hint and select-all bars, but the dialog is dismissed only
        // once because the field is then nulled.
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                hintLayout.setVisibility(View.VISIBLE);
                selectLayout.setVisibility(View.VISIBLE);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        });
        // Querying and sorting installed apps runs off the main thread; loadApps posts its result
        // back itself.
        new Thread(new Runnable() {
            public void run() {
                adapter.loadApps(SettingsAllowedAppsActivity.this);
            }
        }).start();

        ImageButton btClose = (ImageButton) findViewById(R.id.toolbar_title_back);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        final TextView tvTitle = (TextView) findViewById(R.id.toolbar_title_name);
        tvTitle.setText(R.string.vpn_setting_allowed_apps_title);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Flips only the row's checkbox; disallowedPackages is not changed here.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.checkBox.toggle();
    }

    private ListView listView;

    @Override
    protected void onPause() {
        super.onPause();
        // A fresh copy is stored, so the editor receives a new set instance rather than the one
        // obtained from the preferences.
        disallowedPackages = new HashSet<String>(disallowedPackages);
        SharedPreferences shareprefer = getSharedPreferences("AllowedApps", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = shareprefer.edit();
        // Clearing first leaves only the "apps" entry in this preferences file; commit writes
        // synchronously before onPause returns.
        edit.clear();
        edit.putStringSet("apps", disallowedPackages);
        edit.commit();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    class AppListAdapter extends BaseAdapter implements Filterable {
        private final PackageManager packageManager;
        private final LayoutInflater layoutInflater;
        private Vector<ApplicationInfo> apps;
        private AppFilter filter = new AppFilter();

        /**
         * apps and the outer appList start as the same empty vector, so getCount returns 0 until
         * loadApps replaces both.
         */
        AppListAdapter(Context context) {
            packageManager = context.getPackageManager();
            layoutInflater = LayoutInflater.from(context);
            apps = new Vector<>();
            appList = apps;
        }

        /**
         * Runs on a worker thread and builds a fresh list instead of editing apps, which the UI
         * may be reading at the same time.
         */
        private void loadApps(Activity activity) {
            int rootUid = 0;

            List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            Vector<ApplicationInfo> internetApps = new Vector<ApplicationInfo>();
            try {
                // The system "android" package is listed first and its uid recorded, so other
                // packages with that uid are skipped below. If it cannot be found, rootUid stays
                // 0.
                ApplicationInfo androidAppInfo = packageManager.getApplicationInfo("android", PackageManager.GET_META_DATA);
                rootUid = androidAppInfo.uid;
                internetApps.add(androidAppInfo);
            } catch (PackageManager.NameNotFoundException e) {

            }
            // Keeps apps granted INTERNET, excluding any with the system uid and this app's own
            // package.
            for (ApplicationInfo app : installedApps) {
                if (packageManager.checkPermission("android.permission.INTERNET", app.packageName) == PackageManager.PERMISSION_GRANTED
                        && app.uid != rootUid
                        && !app.packageName.equals(SessionUtils.packageName)

                ) {
                    internetApps.add(app);
                }
            }

            // Sorted by display label before the checked apps are moved up.
            Collections.sort(internetApps, new ApplicationInfo.DisplayNameComparator(packageManager));

            if (disallowedPackages.size() > 0) {

                // Each checked app is moved to index 0 as it is met. Moving entry i to the front
                // shifts entries 0..i-1 up by one, so i+1 is still the next unvisited entry. For
                // sorted [A, B, C] with B unchecked: A moves to the front, giving [A, B, C], then
                // C moves, giving [C, A, B]. Checked apps end up first in reverse order, with
                // unchecked ones after them in sorted order.
                for (int i = 0; i < internetApps.size(); i++) {

                    if (!disallowedPackages.contains(internetApps.get(i).packageName)) {
                        ApplicationInfo info = internetApps.get(i);
                        internetApps.removeElementAt(i);
                        internetApps.insertElementAt(info, 0);
                    }
                }
            }

            // The finished list replaces the shown one on the UI thread, together with its
            // notification, so the list never reads it while it is built.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    apps = internetApps;
                    appList = internetApps;
                    notifyDataSetChanged();
                }
            });
        }

        public int getCount() {
            return appList.size();
        }

        public Filter getFilter() {
            return filter;
        }

        public Object getItem(int position) {
            return appList.get(position);
        }

        public long getItemId(int position) {
            // Ids come from the package name's hash, so they follow the app rather than its
            // position in a filtered list.
            return appList.get(position).packageName.hashCode();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = ViewHolder.getHolder(layoutInflater, convertView, parent);
            View itemView = holder.itemView;
            // The checkbox tag, set below, carries the package name the click listener uses.
            holder.appInfo = appList.get(position);
            ApplicationInfo appInfo = appList.get(position);
            CharSequence name = appInfo.loadLabel(packageManager);
            if (TextUtils.isEmpty(name)) {
                name = appInfo.packageName;
            }
            holder.nameView.setText(name);
            holder.iconView.setImageDrawable(appInfo.loadIcon(packageManager));
            holder.checkBox.setTag(appInfo.packageName);
            // A row is checked exactly when its package is absent from disallowedPackages.
            holder.checkBox.setChecked(!disallowedPackages.contains(appInfo.packageName));
            // A new listener is set on every bind, so a recycled row acts on its current package,
            // read from the checkbox tag. It updates the set and the checkbox together so they
            // never disagree.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!holder.checkBox.isChecked()) {

                        disallowedPackages.remove(String.valueOf(holder.checkBox.getTag()));
                        holder.checkBox.setChecked(true);
                    } else {

                        disallowedPackages.add(String.valueOf(holder.checkBox.getTag()));
                        holder.checkBox.setChecked(false);
                    }
                }
            });
            return holder.itemView;
        }

        /**
         * Runs on the Filter's worker thread and only reads apps while building a new vector.
         * Matching is a case-insensitive substring test in the default locale against each app's
         * label, or its package name when the label is empty. It searches the full apps list, not
         * the current appList, and an empty query matches every app.
         */
        private class AppFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence filterString) {
                filterString = filterString.toString().toLowerCase(Locale.getDefault());
                FilterResults result = new FilterResults();
                int count = apps.size();
                Vector<ApplicationInfo> filteredApps = new Vector<ApplicationInfo>(count);
                for (int i = 0; i < count; i++) {
                    ApplicationInfo appInfo = apps.get(i);
                    CharSequence name = appInfo.loadLabel(packageManager);
                    if (TextUtils.isEmpty(name)) {
                        name = appInfo.packageName;
                    }
                    // Both branches apply the same lowercase substring test.
                    if (name instanceof String) {
                        if (((String) name).toLowerCase(Locale.getDefault())
                                .contains(filterString)) {
                            filteredApps.add(appInfo);
                        }
                    } else {
                        if (name.toString().toLowerCase(Locale.getDefault())
                                .contains(filterString)) {
                            filteredApps.add(appInfo);
                        }
                    }

                }
                result.values = filteredApps;
                result.count = filteredApps.size();
                return result;
            }

            @Override
            protected void publishResults(CharSequence filterString,
                                          FilterResults filterResults) {
                // Only the displayed list changes; apps keeps the full list for the next query.
                appList = (Vector<ApplicationInfo>) filterResults.values;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Caches a row's views in the row's tag, so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        public View itemView;
        public TextView nameView;
        public ImageView iconView;
        public CompoundButton checkBox;
        public ApplicationInfo appInfo;

        public static ViewHolder getHolder(LayoutInflater inflater,
                                           View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflated with attachToRoot false, since the ListView attaches the returned row
                // itself.
                convertView = inflater.inflate(R.layout.allowed_application_item,
                        parent, false);
                holder = new ViewHolder();
                holder.itemView = convertView;
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.item_app_name);
                holder.iconView = (ImageView) convertView
                        .findViewById(R.id.item_app_icon);
                holder.checkBox = (CompoundButton) convertView
                        .findViewById(R.id.item_app_selected);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            return holder;
        }

    }
}
