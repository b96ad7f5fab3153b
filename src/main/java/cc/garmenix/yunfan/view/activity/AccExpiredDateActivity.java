/*
 * Displays a static expired-date screen from the vpnaccexpiredate layout; its only behaviour is
 * the toolbar title and a back arrow that acts like the back key.
 */
package cc.garmenix.yunfan.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cc.garmenix.yunfan.R;

public class AccExpiredDateActivity extends VpnBaseActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpnaccexpiredate);

        ((ImageButton) findViewById(R.id.toolbar_title_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.toolbar_title_name)).setText(R.string.vpn_expired_date_title);
        // Called after setContentView, since initToolbar looks up the toolbar view in this layout.
        initToolbar();
    }

}
