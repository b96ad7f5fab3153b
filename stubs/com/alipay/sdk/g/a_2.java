// Stand-in for an Alipay SDK activity (shrunk name a_2, not the real SDK): closes at once, unpaid.
package com.alipay.sdk.g;

import android.app.Activity;
import android.os.Bundle;

public class a_2 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
