/*
 * Three public entry points each POST the device info to their own session-server path through
 * StartupRequester.postDeviceInfo, and all share one private handler that routes the JSON reply by
 * the marquee flag. A reply with a status other than 200 is dropped without retry, and so is one
 * that arrives while ConnectFragment.currentFragment is null or not added.
 */
package cc.garmenix.yunfan.server;

import android.content.Context;

import cc.garmenix.yunfan.view.connect.ConnectFragment;

import com.d.a.a.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Fetches the notices from the session server. Each reply is one rich-dialog object (the keys
 * VpnDialog.createRichDialog reads) plus dialog_show_time and dialog_show_type. The common and
 * post-connect notices go to ConnectFragment.updateDialogConfig, the marquee notice to
 * ConnectFragment.updateNoticeConfig. The replies arrive on the calling (main) thread; they are
 * dropped while no connect tab is attached, since both consumers need its views.
 */
public class NoticeRequester {

    /**
     * Passed to postDeviceInfo, which uses it to build the device info and the HTTP client; it is
     * held for the life of this object.
     */
    private Context context;

    public NoticeRequester(Context context) {
        this.context = context;
    }

    public void requestNotice() {
        requestNotice("getnotice", false);
    }

    public void requestMarqueeNotice() {
        requestNotice("getmarqueenotice", true);
    }

    public void requestPostNotice() {
        requestNotice("getpostnotice", false);
    }

    /**
     * path is appended to SessionUtils.sessionUrl, and marquee picks the consumer:
     * getmarqueenotice goes to updateNoticeConfig, the other two go to updateDialogConfig.
     */
    private void requestNotice(String path, final boolean marquee) {
        StartupRequester.postDeviceInfo(context, path, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Both checks are needed, because a non-null currentFragment that is not added
                // still fails this test, so a reply that lands after the tab has left its activity
                // is ignored.
                if (statusCode == 200 && ConnectFragment.currentFragment != null
                        && ConnectFragment.currentFragment.isAdded()) {
                    if (marquee) {
                        ConnectFragment.updateNoticeConfig(response);
                    } else {
                        ConnectFragment.updateDialogConfig(response);
                    }
                }
            }
        });
    }
}
