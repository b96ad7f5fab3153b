/*
 * Shows the about screen: optional QQ and service-mail rows driven by the "account" preferences, a
 * share image and the app version. With a network connection the image view is handed to
 * StartupRequester. Offline, the image is read from 2Dpic.png in the files dir, falling back to
 * the app icon. The back arrow and the back key pop the fragment back stack before leaving the
 * activity.
 */
package cc.garmenix.yunfan.view.activity;

import android.app.FragmentManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.server.StartupRequester;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 关于
 */
@SuppressWarnings("deprecation")
public class AboutActivity extends VpnBaseActivity implements View.OnClickListener {
  /**
   * Pops one fragment entry when any exist; only an empty back stack finishes the activity.
   */
  @Override
  public void onBackPressed() {
    FragmentManager fm = getFragmentManager();
    if (fm.getBackStackEntryCount() > 0) {
      fm.popBackStack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.vpnabout);
    ImageView eCodeShareImageView = (ImageView) findViewById(R.id.vpnabout_share_img);
    TextView  cur_version = (TextView) findViewById(R.id.vpn_cur_version);
    TextView  aboutQQ = (TextView) findViewById(R.id.vpnabout_qq);
    LinearLayout qqLayout = (LinearLayout) findViewById(R.id.vpnabout_qq_layout);
    View qqDivider = findViewById(R.id.vpnabout_qq_divider);
    LinearLayout mailLayout = (LinearLayout) findViewById(R.id.vpnabout_mail_layout);
    View mailDivider = findViewById(R.id.vpnabout_mail_divider);

    // Channel names containing "google" get a "v" prefix on the version text below.
    boolean is_google = SessionUtils.getChannel(this).contains("google");
    // The QQ row is shown only when showqq is exactly "1"; the default "0" hides it.
    String showqq = getSharedPreferences("account", MODE_PRIVATE).getString("showqq", "0");
    if("1".equals(showqq)){
      qqLayout.setVisibility(View.VISIBLE);
      qqDivider.setVisibility(View.VISIBLE);
      aboutQQ.setText(getSharedPreferences("account", MODE_PRIVATE).getString("qq", ""));
    }else{
      qqLayout.setVisibility(View.GONE);
      qqDivider.setVisibility(View.GONE);
    }

    String servicemail = getSharedPreferences("account", MODE_PRIVATE).getString("servicemail", "");
    // An absent or empty servicemail hides the mail row together with its divider.
    if("".equals(servicemail)){
      mailLayout.setVisibility(View.GONE);
      mailDivider.setVisibility(View.GONE);
    }else{
      TextView mailTv = (TextView) findViewById(R.id.vpnabout_mail);
      mailTv.setText(servicemail);
    }

    if (SessionUtils.hasNetworkConnection(this)) {
      // The instance is not kept; only the image view is passed in.
      new StartupRequester(this, eCodeShareImageView, false);
    } else {
      String png_path2D = getFilesDir().getPath() + "/";
      File file_2D = new File(png_path2D + "2Dpic.png");
      try {
        // A missing cached file falls back to the app icon; a read error leaves the view
        // unchanged.
        if (file_2D.exists()) {
          FileInputStream fileInputStream_2D = new FileInputStream(file_2D);
          Bitmap bitmap_2D = BitmapFactory.decodeStream(fileInputStream_2D);
          eCodeShareImageView.setImageBitmap(bitmap_2D);
          fileInputStream_2D.close();
        } else {
          eCodeShareImageView.setImageResource(R.drawable.icon);
        }
      } catch (IOException e) {
      }
    }

    PackageManager pm = getPackageManager();
    try {
      // The version comes from the package named SessionUtils.packageName; if that package is not
      // found, the text keeps its layout default.
      PackageInfo pi = pm.getPackageInfo(SessionUtils.packageName, 0);
      if(is_google){
        cur_version.setText("v"+pi.versionName);
      }else{
        cur_version.setText(pi.versionName);
      }
    } catch (PackageManager.NameNotFoundException e) {

    }

    ((ImageButton) findViewById(R.id.toolbar_title_back)).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    ((TextView) findViewById(R.id.toolbar_title_name)).setText(R.string.vpn_about);
    // Runs after setContentView, since initToolbar looks up the toolbar in this layout.
    initToolbar();
  }

  /**
   * This interface handler is empty; the back arrow uses its own listener.
   */
  @Override
  public void onClick(View v) {

  }
}
