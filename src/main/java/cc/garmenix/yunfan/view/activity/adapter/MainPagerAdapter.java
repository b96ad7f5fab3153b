/*
 * FragmentPagerAdapter calls getItem only when no fragment exists yet for a position, so the flag
 * 4 choice is made when the recharge fragment is created and is not re-evaluated on later switches
 * between pages.
 */
package cc.garmenix.yunfan.view.activity.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cc.garmenix.yunfan.config.TunnelFlags;
import cc.garmenix.yunfan.view.connect.AccountFragment;
import cc.garmenix.yunfan.view.connect.ConnectFragment;
import cc.garmenix.yunfan.view.connect.RechargeFragment;
import cc.garmenix.yunfan.view.connect.RechargeFragment2;

/**
 * Page 0 connect, page 1 recharge, page 2 account. The recharge page is the web plan list when
 * flag 4 is set, else the native plan grid; it stays page 1 even while its tab is hidden.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ConnectFragment();
            case 1:
                if (TunnelFlags.isFlag4Set()) {
                    return new RechargeFragment2();
                }
                return new RechargeFragment();
            // Any position other than 0 or 1 falls here; with a count of 3 that means only
            // position 2.
            default:
                return new AccountFragment();
        }
    }

    @Override
    public int getCount() {
        // Always 3; hiding the recharge tab does not change the pager's count.
        return 3;
    }
}
