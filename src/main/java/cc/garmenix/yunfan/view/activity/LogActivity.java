/*
 * onResume rebuilds the list from VpnStatus's log buffer and then registers for new items, and
 * onPause unregisters, so lines logged while paused show up only at the next rebuild. onLogItem
 * hops onto the UI thread before touching the adapter.
 */
package cc.garmenix.yunfan.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.core.VpnStatus;

/**
 * Shows the VPN's log, one line per item, and adds new lines as they come.
 */
public class LogActivity extends Activity implements VpnStatus.LogListener {
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.log_list)).setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first avoids duplicates, since every resume adds the whole buffer again.
        adapter.clear();
        for (VpnStatus.LogItem item : VpnStatus.getLogBuffer()) {
            adapter.add(item.getString(this));
        }
        VpnStatus.addLogListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        VpnStatus.removeLogListener(this);
    }

    @Override
    public void onLogItem(final VpnStatus.LogItem item) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.add(item.getString(LogActivity.this));
            }
        });
    }
}
