/*
 * Loads the user's recharge history from the server and lists it, or shows a tappable hint that
 * explains why nothing is listed. onCreate binds the views and sizes the hint's top icon. If a
 * network is present, it asks ServerClient to fetch records, with requestHandler as the callback.
 * The handler parses the JSONArray in msg.obj into RechargeRecord objects for RecordAdapter, or
 * switches to the hint on failure or an empty list. The loading flag is shared by the first fetch,
 * the retry click and the handler, so that repeated taps do not start a second request while one
 * is pending.
 */
package cc.garmenix.yunfan.view.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.server.ServerClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccRechargeRecordActivity extends VpnBaseActivity{

	private ListView recordList;
	private TextView errorHint;
	private TextView header;
	private LinearLayout contentLayout;
	/**
	 * These are the message codes the handler switches on; a message with any other what only
	 * clears loading.
	 */
	private final int loadSuccessWhat = 1;
	private final int loadFailWhat = 2;
	private boolean loading = false;
	
	/**
	 * Reads each entry's five string fields in array order. A JSONException, such as a missing
	 * key, ends the loop and returns the entries already built, so a bad third entry yields a list
	 * of two. The result is never null.
	 */
	private ArrayList<RechargeRecord> parseRecords(JSONArray arr){
		ArrayList<RechargeRecord> records = new ArrayList<RechargeRecord>();
		try{
			for(int i=0;i<arr.length();i++){
				JSONObject j = arr.getJSONObject(i);
				RechargeRecord rec = new RechargeRecord();
				rec.date = j.getString("date");
				rec.time = j.getString("time");
				rec.price = j.getString("price");
				rec.rechargeType = j.getString("rechargetype");
				rec.planName = j.getString("planname");
				records.add(rec);
			}
		} catch (JSONException e){
			//do nothing
		}
		return records;
	}

	Handler requestHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// Cleared for every message, success or failure, so that the hint's retry click can
			// start a new fetch.
			loading = false;
			switch(msg.what){
				case loadSuccessWhat:
					recordList.setVisibility(View.VISIBLE);
					contentLayout.setVisibility(View.VISIBLE);
					header.setVisibility(View.VISIBLE);
					errorHint.setVisibility(View.GONE);
					// On success, msg.obj must be a JSONArray, or this cast throws.
					ArrayList<RechargeRecord> records = parseRecords((JSONArray)msg.obj);
					// An empty result, whether the server sent no entries or the first entry
					// failed to parse, is shown as no data. The hint replaces the list, and a lost
					// connection swaps its text for the network hint.
					if(records.size() > 0){
						RecordAdapter adapter = new RecordAdapter(records, AccRechargeRecordActivity.this);
						recordList.setAdapter(adapter);
					}
					else{
						errorHint.setVisibility(View.VISIBLE);
						recordList.setVisibility(View.INVISIBLE);
						contentLayout.setVisibility(View.INVISIBLE);
						header.setVisibility(View.INVISIBLE);
						errorHint.setText(R.string.vpn_rechargerecordlist_zero);
						if(!SessionUtils.hasNetworkConnection(AccRechargeRecordActivity.this)){
							errorHint.setText(R.string.vpn_check_network);
						}
					}
					break;
				case loadFailWhat:
					errorHint.setVisibility(View.VISIBLE);
					recordList.setVisibility(View.INVISIBLE);	
					contentLayout.setVisibility(View.INVISIBLE);
					header.setVisibility(View.INVISIBLE);
					errorHint.setText(R.string.vpn_rechargerecordlist_failed);
					if(!SessionUtils.hasNetworkConnection(AccRechargeRecordActivity.this)){
						errorHint.setText(R.string.vpn_check_network);
					}
					// Only the failure path brings back the retry icon. The empty-list path leaves
					// it hidden, as onCreate or the retry click left it.
					showRetryIcon(true);
					break;
			}
		}
	};
	
	/**
	 * Rebuilds the icon from the drawable resource at the vpn_update_icon size, because
	 * setCompoundDrawables draws nothing without explicit bounds. Passing false clears all four
	 * compound drawables of the hint.
	 */
	private void showRetryIcon(boolean show){
		if (show) {
			Drawable drawable = getResources().getDrawable(R.drawable.update);
			int wh = (int) getResources().getDimension(R.dimen.vpn_update_icon);
			drawable.setBounds(0, 0, wh, wh);
			errorHint.setCompoundDrawables(null, drawable, null, null);
		}
		else{
			errorHint.setCompoundDrawables(null, null, null, null);
		}
	}
	
	public void onBackPressed(){
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnaccrechargerecord);
		((ImageButton)findViewById(R.id.toolbar_title_back))
				.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		((TextView)findViewById(R.id.toolbar_title_name)).setText(R.string.vpn_recharge_record);
		initToolbar();
		
		recordList = (ListView)findViewById(R.id.vpnrechargerecord_listview);
		errorHint = (TextView)findViewById(R.id.vpnrechargerecord_error_hint);
		header = (TextView)findViewById(R.id.vpnrechargerecord_header);
		contentLayout = (LinearLayout)findViewById(R.id.vpnrechargerecord_layout);

		
		// Index 1 is the top compound drawable, so the layout must give the hint one, or d is null
		// here. It is sized to a square of vpn_update_icon before being set back.
		Drawable d = errorHint.getCompoundDrawables()[1];
        int wh = (int) getResources().getDimension(R.dimen.vpn_update_icon);
        d.setBounds(0, 0, wh, wh);
		errorHint.setCompoundDrawables(null, d, null, null);
		// The gap between icon and text is 40 raw pixels, not scaled by density.
		errorHint.setCompoundDrawablePadding(40);
		
		if (SessionUtils.hasNetworkConnection(this)) {
			errorHint.setText(null);
			showRetryIcon(false);
			ServerClient client = new ServerClient(this);
			client.fetchRechargeRecords(requestHandler, true);
			// requestHandler was created on this thread, so its result cannot run, and clear the
			// flag, before onCreate returns and this line has run.
			loading = true;
		} 
		else {
			errorHint.setVisibility(View.VISIBLE);
			recordList.setVisibility(View.INVISIBLE);
			contentLayout.setVisibility(View.INVISIBLE);
			header.setVisibility(View.INVISIBLE);
			errorHint.setText(R.string.vpn_check_network);
			showRetryIcon(true);
		}

		errorHint.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// The loading check stops repeated taps from starting a second request while one
				// is pending. The separate network test below means a tap without a connection
				// only shows a toast and leaves loading false.
				if (!loading && SessionUtils.hasNetworkConnection(AccRechargeRecordActivity.this)) {
					loading = true;
					errorHint.setText(null);
					showRetryIcon(false);
					ServerClient client = new ServerClient(AccRechargeRecordActivity.this);
					client.fetchRechargeRecords(requestHandler, true);
				}
				if (!SessionUtils.hasNetworkConnection(AccRechargeRecordActivity.this)) {
					Toast.makeText(AccRechargeRecordActivity.this, R.string.vpn_check_network, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Holds the parsed records and inflates a new row on every getView call, filling five text
	 * views from the record at that position. getItemId returns 0 for every row.
	 */
	private class RecordAdapter extends BaseAdapter{

		private ArrayList<RechargeRecord> records;
		private Context context;
		
		public RecordAdapter(ArrayList<RechargeRecord> _records, Context _context){
			records = _records;
			context = _context;
		}
		
		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = LayoutInflater.from(context).inflate(R.layout.vpnrechargerecord_listitem, null);
			TextView date = (TextView)v.findViewById(R.id.vpnrechargerecord_date);
			TextView time = (TextView)v.findViewById(R.id.vpnrechargerecord_time);
			TextView rechargeType = (TextView)v.findViewById(R.id.vpnrechargerecord_rechargetype);
			TextView price = (TextView)v.findViewById(R.id.vpnrechargerecord_price);
			TextView planName = (TextView)v.findViewById(R.id.vpnrechargerecord_planname);
			
			RechargeRecord rec = (RechargeRecord)getItem(position);
			date.setText(rec.date);
			time.setText(rec.time);
			rechargeType.setText(rec.rechargeType);
			price.setText(rec.price);
			planName.setText(rec.planName);
			
			return v;
		}
		
	}
	
	/**
	 * Holder for one parsed entry; each field keeps the server's string as is and is displayed
	 * without formatting.
	 */
	private class RechargeRecord{
		public String date;
		public String time;
		public String rechargeType;
		public String price;
		public String planName;
	}
}
