/*
 * Shows an alert that credit is insufficient, built on CustomAlertDialog with a title, a subtitle
 * inside the simple_dialog layout, no cancel button and one action button. All setup happens in
 * the constructor, so the dialog is complete once created.
 */
package unique.packagename.features.profile.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.ui.CustomAlertDialog;

public class InsufficientCreditDialog extends CustomAlertDialog {

	public InsufficientCreditDialog(Activity activity) {
		super(activity);
		initView();
	}

	private void initView() {
		setCustomTitle(R.string.insufficient_credit_title);
		
		View rootView = setView(R.layout.simple_dialog);
		TextView txtView = (TextView) rootView.findViewById(R.id.dialog_subtitle);		
		txtView.setText(R.string.insufficient_credit_text);
		
		
		buttonCancel.setVisibility(View.GONE);
		
		buttonAction.setText(R.string.insufficient_credit_buy_top_up_btn);
		buttonAction.setVisibility(View.VISIBLE);
		// The action button only dismisses the dialog; nothing here opens another screen.
		buttonAction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		
		setDialogActionsVisibility(true);
		
	}
	
}
