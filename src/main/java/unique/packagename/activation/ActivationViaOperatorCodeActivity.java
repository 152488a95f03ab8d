/*
 * A screen where the user types an operator code to activate the application. When the keyboard's
 * done, go or send action fires, the keyboard is hidden and a non-empty code is posted through an
 * asynchronous HTTP task. On an OK response, the first result is stored as an identifier, the
 * activated flag is set and committed, the synchronization options screen opens and this screen
 * finishes. Other failures show an internet-connection toast, except an authorization failure. A
 * help view shows a hint dialog.
 */
package unique.packagename.activation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActivity;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.registration.RegistrationDialogProvider;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.settings.SettingsEditor;

public class ActivationViaOperatorCodeActivity extends VippieActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activation);

		final TextView operatorCodeText  = (TextView)findViewById(R.id.activation_code);

		operatorCodeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only these three IME actions are consumed; returning false for any other action
				// leaves it to the default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_GO
						|| actionId == EditorInfo.IME_ACTION_SEND) {
					hideKeyboard();
					activate(operatorCodeText.getText().toString());
					return true;
				}
				return false;
			}
		});

		final View helpCode = findViewById(R.id.activation_help_code);
		helpCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The layout is set after show(), so the dialog window takes the full screen width
				// while its height wraps the content.
				RegistrationDialogProvider.getOperationCodeHint(ActivationViaOperatorCodeActivity.this).show().getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			}
		});

	}

    private void activate(String operatorCode) {
    	// An empty code sends nothing; the text is not trimmed, so a code of only spaces is still
    	// sent.
    	if (!operatorCode.isEmpty()) {
    		new OPActivationAsyncTask(this, operatorCode).execute(new OperatorCodeHttpAction(operatorCode));
    	}
	}

	/**
	 * Not static, so it can call startActivity and finish on the enclosing activity when the
	 * response arrives.
	 */
	class OPActivationAsyncTask extends HttpRequestAsyncTask {
    	
    	private String mOpCode; 
    	
    	public OPActivationAsyncTask(Context context, String opCode){
			super(context);
			mOpCode = opCode;
		}
    	@Override
		public void onResponseResult(HttpActionResponse response) {
    		if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
    			// On OK the response is expected to hold at least one result; the first one is the
    			// identifier stored below.
    			String[] results = response.getResults();
    			SettingsEditor settings = VippieApplication.getSettings().getEditor();
    			settings.setSetting("Rinboo", results[0]);
    			settings.setSetting("activated", true);
    			settings.commit();
    			Log.d("ActivationViaOperatorCodeActivity Resseler name (Identifier):"+ results[0]);
    			Intent intent = new Intent(ActivationViaOperatorCodeActivity.this, SynchronizationOptionsActivity.class);
				// CLEAR_TOP removes any activities above an existing synchronization screen in the
				// back stack before showing it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intent);
    			ActivationViaOperatorCodeActivity.this.finish();
    		}else if (!HttpActionResponse.Status.AUTH_FAIL.equals(response.getStatus())){
    			VippieApplication.showToast(R.string.registration_problem_with_internet_connection);
    		}
		}
    }

}
