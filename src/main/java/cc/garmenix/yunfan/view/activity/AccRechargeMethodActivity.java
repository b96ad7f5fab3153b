/*
 * Shows the chosen plan's name and payable price, and passes the same plan details on to another
 * activity when one row is tapped. onCreate reads the plan extras from the launching Intent into
 * fields, fills the name and price views, and registers this activity as the click listener on
 * three method rows. onClick later copies those fields into the next Intent, so it relies on
 * onCreate having stored them first. A back press unwinds any fragment back stack before it closes
 * the activity.
 */
package cc.garmenix.yunfan.view.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.garmenix.yunfan.R;

public class AccRechargeMethodActivity extends VpnBaseActivity implements View.OnClickListener{

	private int planType;//套餐类型
	private int planId;//套餐ID
	private String planName;//套餐名称
	private String price;//原价
	private String adjustedPrice;//最后支付价格
	private int adjust;//1是套餐有打折,0是没有打折
	
	@Override
	public void onBackPressed(){
		FragmentManager fm = getFragmentManager();
		// With one fragment entry on the stack, the first back press only pops it, and the next
		// one reaches super and finishes the activity.
		if(fm.getBackStackEntryCount() > 0){
			fm.popBackStack();
		}
		else{
			super.onBackPressed();
		}
	}
	
	@Override
	public void onClick(View v){
		Intent it;
		switch(v.getId()){
			case R.id.rechargemethod_alipay:
				// The outgoing extras use the same key names that onCreate reads from its own
				// Intent, and carry the values unchanged.
				it = new Intent(this, com.alipay.sdk.g.a_2.class);
				it.putExtra("plantype", planType);
				it.putExtra("id", planId);
				it.putExtra("name", planName);
				it.putExtra("price", price);
				it.putExtra("adjustedprice", adjustedPrice);
				it.putExtra("adjust", adjust);
				startActivity(it);
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnrechargemethod);
		((TextView)findViewById(R.id.toolbar_title_name)).setText(R.string.vpn_recharge);
		((ImageButton)findViewById(R.id.toolbar_title_back))
				.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						onBackPressed();
					}
				});
		initToolbar();
		Intent it = getIntent();
		// A missing int extra defaults to 0, so with no "adjust" extra the original price is
		// shown; a missing string extra leaves its field null.
		planType = it.getIntExtra("plantype",0);
		planId = it.getIntExtra("id", 0);
		planName = it.getStringExtra("name");
		price = it.getStringExtra("price");
		adjustedPrice = it.getStringExtra("adjustedprice");
		adjust = it.getIntExtra("adjust",0);
		
		TextView tvPlan = (TextView)findViewById(R.id.rechargemethod_planname);
		TextView tvPrice = (TextView)findViewById(R.id.rechargemethod_price);
		tvPlan.setText(planName);
		// 1 selects the adjusted price and 0 the original price; any other value leaves the price
		// view as the layout set it. Either price gets the same fixed unit suffix.
		if(adjust == 1){
			tvPrice.setText(adjustedPrice+"\u5143");
		}
		else if(adjust == 0){
			tvPrice.setText(price+"\u5143");
		}
		
		
		LinearLayout llWechat = (LinearLayout)findViewById(R.id.rechargemethod_weixin);
		LinearLayout llAlipay = (LinearLayout)findViewById(R.id.rechargemethod_alipay);
		LinearLayout llCard = (LinearLayout)findViewById(R.id.rechargemethod_card);
		
		llWechat.setOnClickListener(this);
		llAlipay.setOnClickListener(this);
		llCard.setOnClickListener(this);
	}
}
