/*
 * Shows a static VIP information screen with a back button in the toolbar and a recharge button.
 * Recharge starts MainActivity and also records RESULT_OK with that intent, so a caller that
 * opened this screen for a result sees success once it finishes.
 */
package cc.garmenix.yunfan.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cc.garmenix.yunfan.R;

public class VipInfoActivity extends VpnBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vipinfo);
        ImageButton backBtn = (ImageButton) findViewById(R.id.toolbar_title_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        TextView btnName = (TextView) findViewById(R.id.toolbar_title_name);
        btnName.setText(R.string.vip_guide_title);
        initToolbar();
        Button recharge = (Button) findViewById(R.id.vip_info_recharge_btn);
        recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VipInfoActivity.this, MainActivity.class);
                // setResult does not close this screen; it stays on the back stack under the
                // started MainActivity.
                setResult(RESULT_OK, intent);
                startActivity(intent);
            }
        });
    }
}
