/*
 * Builds the dialogs of the registration flow. Most methods inflate a layout or set a message,
 * fill in values such as a phone number or a prefilled email, and return an AlertDialog.Builder
 * that the caller must still create and show. Button clicks are forwarded to a DialogListener:
 * negative buttons call onNegative, and positive buttons pass the button's which value, except in
 * the feedback dialog, which passes the entered email text. The plan dialogs instead return a
 * RegistrationDialog configured through its own setters. No state is kept between calls; each call
 * builds fresh views and listeners.
 */
package unique.packagename.registration;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.features.plans.Plan;
import unique.packagename.ui.dialog.IRegistrationDialog;
import unique.packagename.ui.dialog.RegistrationDialog;
import unique.packagename.util.UserEmailFetcher;

public class RegistrationDialogProvider {

    /**
     * The hint resource is formatted with the app name for both of its placeholders. It is parsed
     * as HTML, so markup in the string is rendered rather than shown as text.
     */
    public static AlertDialog.Builder getOperationCodeHint(Activity activity) {
        String appName = activity.getString(R.string.app_name);
        return new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setMessage(Html.fromHtml(String.format(activity.getString(R.string.activation_hint_operation_code), appName, appName)));
    }

    /**
     * There is only an OK button, and its click reaches listener.onPositive with the which value.
     * This dialog never calls onNegative, so listeners must not rely on it here.
     */
    static AlertDialog.Builder getAccountActivatedDialog(final Activity activity, String message, final DialogListener listener) {
        // create od builder
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // delegate event
                        listener.onPositive(dialog, which);
                    }
                });
        // return
        return builder;
    }

    /**
     * Asks the user to confirm a callback to phoneNumber. Next calls onPositive with the which
     * value, and Back calls onNegative.
     */
    public static AlertDialog.Builder getCallbackStartDialog(final Activity activity, String phoneNumber, final DialogListener listener) {
        // create custom view
        View customView = activity.getLayoutInflater().inflate(R.layout.registration_dialog_callback_ask, null);
        // apply custom values
        TextView numberView = (TextView)customView.findViewById(R.id.registration_dialog_callback_number);
        // The number is filled in only when the layout contains that view; without it the dialog
        // is still built, just without the number.
        if (numberView != null) {
            numberView.setText(phoneNumber);
        }
        // create and return dialog builder
        return new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setView(customView)
                .setPositiveButton(activity.getString(R.string.button_next), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // delegate event
                        listener.onPositive(dialog, which);
                    }
                })
                .setNegativeButton(activity.getString(R.string.button_back), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // delegate event
                        listener.onNegative(dialog);
                    }
                });
    }

    public static AlertDialog.Builder getFeedbackDialog(final Activity activity, final DialogListener listener) {
        // create custom view
        View customView = activity.getLayoutInflater().inflate(R.layout.registration_dialog_number_register_nocode, null);
        // The next lines use this field without a null check, so the nocode layout must contain
        // it.
        final EditText input = (EditText)customView.findViewById(R.id.registration_dialog_nocode_email);
        // apply custom values

        final String emailAddress = UserEmailFetcher.getEmail(activity);
        // The field is prefilled with the address UserEmailFetcher finds; the user can still edit
        // it before confirming.
        input.setText(emailAddress);
        // create and return dialog builder
        return new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setView(customView)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // delegate event
                        listener.onPositive(dialog, input.getText().toString());
                    }
                })
                .setNegativeButton(R.string.button_back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // delegate event
                        listener.onNegative(dialog);
                    }
                });
    }

	/**
	 * Generic call dialog listener
	 */
	public interface DialogListener {
		/**
		 * args holds either the clicked button's which value as an Integer or, for the feedback
		 * dialog, the email String. Implementations must cast according to the dialog they were
		 * given to.
		 */
		void onPositive(DialogInterface dialogInterface, Object... args);
		void onNegative(DialogInterface dialogInterface);
	}

    /**
     * setCancelable(false) stops the back key and outside touches from dismissing the dialog, so
     * OK, which always reaches onPositive, is the only way out. Unlike most dialogs here, it uses
     * the default theme.
     */
    public static AlertDialog.Builder getAccountActivationInProgressDialog(final Activity activity, final RegistrationDialogProvider.DialogListener listener) {
        String appName = activity.getString(R.string.app_name);
        String message = String.format(activity.getString(R.string.registration_activation_by_email), appName);
        return new AlertDialog.Builder(activity).setCancelable(false).setMessage(message).setPositiveButton(activity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // delegate event
                listener.onPositive(dialog, which);
            }
        });
    }
    
	/**
	 * Asks whether to create an account for an unregistered phoneNumber. Yes calls onPositive with
	 * the which value, and No calls onNegative.
	 */
	public static AlertDialog.Builder getNotRegisteredNumberDialog(final Activity activity, String phoneNumber, final DialogListener listener) {
		AlertDialog.Builder result = null;
	
		// create custom view
		View customView = activity.getLayoutInflater().inflate(R.layout.registration_dialog_number_create_ask, null);
		// apply custom values
		TextView numberView = (TextView)customView.findViewById(R.id.registration_dialog_sms_number);
		// This null check lets layouts without the number view still build.
		if (numberView != null) {
			numberView.setText(phoneNumber);
		}
		// create and return dialog builder
		result = new AlertDialog.Builder(activity, R.style.DialogTheme)
			.setView(customView)				
			.setPositiveButton(activity.getString(R.string.button_yes), new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// delegate event
					listener.onPositive(dialog, which);
				}
			})
			.setNegativeButton(activity.getString(R.string.button_no), new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// delegate event
					listener.onNegative(dialog);
				}
			});					
		// return
		return result;
	}

	/**
	 * No listener is taken, so the caller is not told which button was pressed; only the positive
	 * button has an effect.
	 */
	public static AlertDialog.Builder getEnableGPSDialog(final Activity activity) {
		AlertDialog.Builder result = null;
		// create od builder
		result = new AlertDialog.Builder(activity)			
			 	.setMessage(activity.getString(R.string.map_gps_disabled))
				.setPositiveButton(activity.getString(R.string.map_gps_enable), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					 // Opens the system location settings screen so the user can turn GPS on; the
					 // dialog itself does not check whether GPS was then enabled.
					 Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					 activity.startActivity(intent);
				}
				})
				.setNegativeButton(activity.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//nothing to do
					}
				});

	
		// return  
		return result;
	}

	/**
	 * Creates premium "Plan" description dialog with a "my account" button.
	 */
	public static RegistrationDialog getDialpadPlanInfoDialog(final Activity activity, Plan plan, final IRegistrationDialog.onClickListener listener) {
		// The shared plan dialog hides the go button, so it is made visible here and given its
		// colour, label and click listener.
		RegistrationDialog result = getPlanInfoDialog(activity, plan);

		result.setGoButtonVisibile(true);
		result.setGoButtonColor(activity.getResources().getColor(R.color.rinboo_orange));
		// Clicks on the go button are delivered to the listener passed in by the caller.
		result.setGoButton(activity.getString(R.string.dialog_my_account), -1, listener);
		
		return result;
	}	

	/**
	 * Creates premium "Plan" description dialog.
	 */
	public static RegistrationDialog getPlanInfoDialog(final Activity activity, Plan plan) {
		RegistrationDialog result = null;
		// create dialog
		result = new RegistrationDialog(activity);
		// apply content
		TextView text = (TextView)result.setMainViewRes(R.layout.plans_dialog_info).findViewById(R.id.plans_dialog_text);
		// The arguments must stay in the order time left, plan name, expiry date to match the
		// placeholders of plans_dialog_info.
		text.setText(activity.getString(R.string.plans_dialog_info, 
										plan.getTimeFormattedLeft(), 
										plan.getName(),
										plan.getExpiredDate()));
		// In the plain plan dialog the go button stays hidden; only getDialpadPlanInfoDialog shows
		// it.
		result.setGoButtonVisibile(false);
		// return
		return result;
	}
	
	/**
	 * Creates the dialog asking whether to send an SMS to the given number.
	 */
	public static AlertDialog.Builder getSmsSendAlertDialog(final Activity activity,
															String phoneNumber,
															final DialogListener listener) {
		// Yes calls onPositive with the which value, and No calls onNegative.
		AlertDialog.Builder result = null;
		// create custom view
		View customView = activity.getLayoutInflater().inflate(R.layout.registration_dialog_sms_ask, null);
		// apply custom values
		TextView numberView = (TextView)customView.findViewById(R.id.registration_dialog_sms_number);
		// When the layout lacks the number view, the dialog is still built without the number.
		if (numberView != null) {
			numberView.setText(phoneNumber);
		}
		// create and return dialog builder
		result = new AlertDialog.Builder(activity, R.style.DialogTheme)
				.setView(customView)
				.setPositiveButton(activity.getString(R.string.button_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// delegate event
						listener.onPositive(dialog, which);
					}
				})
				.setNegativeButton(activity.getString(R.string.button_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// delegate event
						listener.onNegative(dialog);
					}
				});
		// return
		return result;
	}	
}
