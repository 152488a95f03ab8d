/*
 * Shows the welcome screen. The terms and privacy labels are underlined and open their URLs in
 * TopUpPopUp, and the agree button moves on to BeginActivity. A permission result with request
 * code 5 also opens BeginActivity.
 */
package unique.packagename.registration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.features.recharge.TopUpPopUp;

public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_welcome);
        {final TextView tv = (TextView) findViewById(R.id.registration_terms);
            // OR-ing adds the underline while keeping any paint flags already set on the view.
            tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tv.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    openLegalWebView();
                }
            });}

        {final TextView tv = (TextView) findViewById(R.id.registration_privacy);
            // This is the same underline-and-click setup as for the terms label, applied to the
            // privacy label.
            tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tv.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    openPrivacyPolicyWebView();
                }
            });}

        findViewById(R.id.agree_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                {
                    // WelcomeActivity is not finished here, so Back from BeginActivity returns to
                    // this screen.
                    startActivity(new Intent(WelcomeActivity.this, BeginActivity.class));
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // request code used for the all-permissions request
        if(requestCode == 5) {
            // BeginActivity is started for this request code whatever grantResults contains.
            startActivity(new Intent(WelcomeActivity.this, BeginActivity.class));
        }
    }

    protected void openLegalWebView(){
        // The URL comes from a string resource and is passed to TopUpPopUp under the "extra_url"
        // key.
        final String url = getString(R.string.dialer_eula);
        final Intent intent = new Intent(this, TopUpPopUp.class)
                .putExtra("extra_url", url);
        startActivity(intent);
    }

    protected void openPrivacyPolicyWebView(){
        // This matches openLegalWebView except that it uses the privacy-policy URL resource.
        final String url = getString(R.string.dialer_privacy);
        final Intent intent = new Intent(this, TopUpPopUp.class)
                .putExtra("extra_url", url);
        startActivity(intent);
    }
}
