/*
 * Host screen that shows a fragment chosen by the "page" intent extra; page 1 shows the server
 * list under the select-server title. A Handler exposed through getHandler lets other code send
 * message 2, which closes the screen with result code 1. The back key pops fragment back-stack
 * entries before leaving the activity.
 */
package cc.garmenix.yunfan.view.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.view.connect.ServerListFragment;

public class ConnectActivity extends VpnBaseActivity {


	public ConnectActivity(){

	}

	/**
	 * Pagecode:1 服务器列表
	 */
	private final int pageCode = 1;


	/**
	 * 收到消息 2 时返回结果 1 并关闭页面
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 2:{
					setResult(1);
					finish();
					break;
				}
			}
		}
	};

	public Handler getHandler(){
		return handler;
	}

	@Override
	public void onBackPressed() {
		FragmentManager manager = getFragmentManager();
		// Each press pops one fragment from the back stack; the activity itself goes back only
		// when the stack is empty.
		if (manager.getBackStackEntryCount() > 0) {
			manager.popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintab_activity);

		TextView title = (TextView) findViewById(R.id.toolbar_title_name);
		ImageButton back = (ImageButton) findViewById(R.id.toolbar_title_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		initToolbar();
		// A missing extra gives 0, which matches no page, so an empty transaction is committed and
		// the title stays unset.
		int page = getIntent().getIntExtra("page", 0);

		FragmentManager manager = getFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		if (page == pageCode) {
			title.setText(getResources().getString(R.string.vpn_select_server));
			ft.replace(R.id.activity_framelayout, new ServerListFragment());
		}
		ft.commit();
	}


}
