/*
 * Hosts the three-tab main screen, where a MainViewPager and three bottom RadioButtons stay in
 * step: clicking a button moves the pager, and selecting a page checks the matching button.
 * onCreate first resizes the buttons' top icons. It then loads TunnelFlags, which initViews reads
 * to decide whether the recharge tab shows, wires the page listener and fires the network startup
 * requests. The static currentActivity field hands the running instance to other code. A result
 * with request code 1 refreshes whichever recharge fragment the flags select and jumps to page 1.
 */
package cc.garmenix.yunfan.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.DialogHelper;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.config.TunnelFlags;
import cc.garmenix.yunfan.server.FeedbackService;
import cc.garmenix.yunfan.server.NoticeRequester;
import cc.garmenix.yunfan.server.StartupRequester;
import cc.garmenix.yunfan.view.activity.adapter.MainPagerAdapter;
import cc.garmenix.yunfan.view.activity.adapter.MainViewPager;
import cc.garmenix.yunfan.view.connect.RechargeFragment;
import cc.garmenix.yunfan.view.connect.RechargeFragment2;
import cc.garmenix.yunfan.view.swipeback.CoreActivity;
import cc.garmenix.yunfan.view.views.BadgeRadioButton;

/**
 * 主界面
 */
public class MainActivity extends CoreActivity implements View.OnClickListener {
	/**
	 * Assigned near the end of onCreate; nothing in this class resets it.
	 */
	public static Activity currentActivity = null;
	
	private MainViewPager viewPager;
	private RadioButton connectButton;
	private RadioButton rechargeButton;
	private RadioButton accountButton;
	/**
	 * Refers to the same maintab_recharge view as rechargeButton, cast to BadgeRadioButton;
	 * onCreate assigns it before initViews runs.
	 */
	private BadgeRadioButton rechargeBadge;

    private RelativeLayout container = null;

	//页面初始化后，立刻开始请求一些信息
	private void startupTasks() {
		if(SessionUtils.hasNetworkConnection(this)) {
			//检查更新
			SessionUtils.checkUpdate(this);
			
			//请求最新消息与公告
			NoticeRequester noticeRequester = new NoticeRequester(this);
			//Common notices
			noticeRequester.requestNotice();
			//Marquee notices
			noticeRequester.requestMarqueeNotice();
			//Splash image
			StartupRequester splashImageRequester = new StartupRequester(this);
			splashImageRequester.requestSplashImage();
			//Startup service controls
			StartupRequester controlRequester = new StartupRequester(this);
			controlRequester.requestControl();

			SharedPreferences account = getSharedPreferences("account", Context.MODE_PRIVATE);
			boolean userRegistered = account.getBoolean("user_registered",false);
			if(userRegistered){
				//Get unread feedback reply count
				FeedbackService service = new FeedbackService(this);
				service.fetchUnreadFeedbackIds();
			}

		}
	}
	
	private void setupPageListener() {
		// Only onPageSelected acts. It uses the same index mapping as onClick (0 connect, 1
		// recharge, 2 account), so swiping the pager checks the matching bottom button.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int position) {
                // nothing to do here
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // nothing to do here
			}

			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					connectButton.setChecked(true);
					break;
				case 1:
					rechargeButton.setChecked(true);
					break;
				case 2:
					accountButton.setChecked(true);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Must run after TunnelFlags.load. When neither flag 2 nor flag 4 is set, only the recharge
	 * button is hidden; the adapter is installed either way.
	 */
	public void initViews() {
		viewPager = (MainViewPager) findViewById(R.id.maintab_viewpager);
		
		connectButton = (RadioButton) findViewById(R.id.maintab_connect);
		connectButton.setOnClickListener(this);
		rechargeButton = (RadioButton) findViewById(R.id.maintab_recharge);
		rechargeButton.setOnClickListener(this);
        if (!TunnelFlags.isFlag2Set() && !TunnelFlags.isFlag4Set()) {
            rechargeButton.setVisibility(View.GONE);
        }
		accountButton = (RadioButton) findViewById(R.id.maintab_account);
		accountButton.setOnClickListener(this);

        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
        // A limit of 3 with three pages keeps every page's fragment alive once created, so
        // switching tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);
	}

	@Override
	public boolean shouldShowBack() {
	    return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case 1: {
		    MainViewPager viewPager = (MainViewPager) findViewById(R.id.maintab_viewpager);

		    if(TunnelFlags.isFlag4Set()){
		        if(RechargeFragment2.instance != null){
                    RechargeFragment2.instance.loadRechargeList();
                }
                viewPager.setCurrentItem(1,false);
            }
		   else if(TunnelFlags.isFlag2Set()){
                if(RechargeFragment.instance != null){
                    RechargeFragment.setResumeFlag(true);
                }
                viewPager.setCurrentItem(1,false);
            }
 		}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Passing false to setCurrentItem jumps straight to the page. The onPageSelected that
		// follows re-checks the button that was just clicked.
		switch (v.getId()) {
		case R.id.maintab_connect:
			viewPager.setCurrentItem(0, false);
			break;
		case R.id.maintab_recharge:
			viewPager.setCurrentItem(1, false);
			break;
		case R.id.maintab_account:
			viewPager.setCurrentItem(2, false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintab);
		// The call runs only when SessionUtils.isDebuggable is true, and onResume and onDestroy
		// use the same guard around their matching calls.
		if (SessionUtils.isDebuggable(this)) {
			com.b.a_2.a((Context) this).a(this);
		}

		//Configure RadioButtons on the bottom of main screen.
        RadioButton connect = (RadioButton) findViewById(R.id.maintab_connect);
        rechargeBadge = (BadgeRadioButton) findViewById(R.id.maintab_recharge);
        RadioButton account = (RadioButton) findViewById(R.id.maintab_account);

        // Index 1 of the compound drawables is the top one. Each button's top icon gets bounds of
        // vpn_radiobutton_icon square and is set back with the other sides cleared.
        // setCompoundDrawables uses these bounds as given, and the layout must supply a top
        // drawable or index 1 is null.
        Drawable[] connectDrawables = connect.getCompoundDrawables();
        Drawable[] accountDrawables = account.getCompoundDrawables();
        Drawable[] rechargeDrawables = rechargeBadge.getCompoundDrawables();

        int buttonSize = (int)getResources().getDimension(R.dimen.vpn_radiobutton_icon);

        connectDrawables[1].setBounds(0,0,buttonSize,buttonSize);
        accountDrawables[1].setBounds(0,0,buttonSize,buttonSize);
        rechargeDrawables[1].setBounds(0,0,buttonSize,buttonSize);

        connect.setCompoundDrawables(null,connectDrawables[1],null,null);
        account.setCompoundDrawables(null,accountDrawables[1],null,null);
        rechargeBadge.setCompoundDrawables(null,rechargeDrawables[1],null,null);

        // Loaded before initViews, which reads flags 2 and 4.
        TunnelFlags.load(this);
        initViews();
		setupPageListener();
        startupTasks();

        currentActivity = this;
        SharedPreferences sharedPreferences = getSharedPreferences("account", Context.MODE_PRIVATE);
        // The key defaults to true. When something has stored false, the screen opens once on the
        // account page (index 2) and writes true back, so later launches start on page 0.
        boolean firstFocusWebNavi = sharedPreferences.getBoolean("firstfocuswebnavi", true);
        if (!firstFocusWebNavi) {
            MainViewPager viewPager = (MainViewPager) findViewById(R.id.maintab_viewpager);
            viewPager.setCurrentItem(2, false);
            getSharedPreferences("account", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("firstfocuswebnavi", true)
                    .apply();
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (SessionUtils.isDebuggable(this)) {
			com.b.a_2.a((Context) this).b(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops the shared DialogHelper.dialog reference. A pending loading dialog is dismissed
		// before its static reference is cleared, so it does not stay on screen after this
		// activity pauses.
		DialogHelper.dialog = null;
		if (SessionUtils.loadingDialog != null) {
			SessionUtils.loadingDialog.dismiss();
			SessionUtils.loadingDialog = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (SessionUtils.isDebuggable(this)) {
			com.b.a_2.a((Context) this).c(this);
		}
	}
}
