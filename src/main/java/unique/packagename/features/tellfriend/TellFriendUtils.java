/*
 * Sends friend invitations by SMS, e-mail, Facebook or Twitter. processInvitation shows a progress
 * dialog, fetches the channel text with GetInvitationTextAction, then dispatches on the type code
 * to the matching tell method. Fallback texts come from string resources and an optional refer
 * link. For SMS without a number, it stores the fetched text in the static INVITE_TEXT and opens a
 * contact picker on the owning activity. That activity must then forward the result to
 * onInviteSmsPicked, which sends the stored text to the picked number.
 */
package unique.packagename.features.tellfriend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.facebook.FacebookUtility;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.util.StringUtils;

public class TellFriendUtils{

	/**
	 * The type codes are sent to the server as the "type" form field and are also the switch keys
	 * in processInvitation.
	 */
	public static final int TYPE_SMS = 6;
	public static final int TYPE_EMAIL = 2;
	public static final int TYPE_FB = 3;
	public static final int TYPE_TWITTER = 4;
	/**
	 * Request code 2 must not clash with the activity's own request code 1.
	 */
	protected static final int PICK_INVITE_SMS_NUMBER = 2;
	/**
	 * Static, so the SMS text survives from the picker launch until its result. It is empty until
	 * the first successful SMS response.
	 */
	private static String INVITE_TEXT = "";
	private Activity mActivity;

	public TellFriendUtils(Activity activity){
		super();
		mActivity = activity;
	}

	public void tellBySms() {
		tellBySms(null);
	}

	public void tellBySms(String phoneNumber) {
		// Without an explicit message, the generic invitation text is used.
		tellBySms(phoneNumber, getTellFriendText(mActivity));
	}

	public void tellBySms(String phoneNumber, String message) {
		getTellFriendText(mActivity, phoneNumber);
		Intent intent = null;
		// From API 19, SENDTO with an smsto: URI limits handlers to SMS apps. Without a number the
		// URI has no recipient and the user picks one in the SMS app.
		if (Build.VERSION.SDK_INT >= 19){//KITKAT
			intent = new Intent(Intent.ACTION_SENDTO);
			// An empty number gives "smsto:" with no recipient, and the user picks one in the SMS
			// app.
			intent.setData(Uri.parse("smsto:" + (TextUtils.isEmpty(phoneNumber) ? "" : phoneNumber)));  // This ensures only SMS apps respond
			intent.putExtra("sms_body", message);
			
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("sms:" + (TextUtils.isEmpty(phoneNumber) ? "" : phoneNumber)));
			intent.putExtra("sms_body", message);
		}
		// Any launch failure, such as no app handling the intent, is only logged.
		try {
			mActivity.startActivity(intent);
		} catch (Exception e) {
			Log.e(e);
		}

	}

	public void tellByEmailWithInviteNumber(String inviteNumber) {
		tellByEmail("", inviteNumber);
	}

	public void tellByEmail() {
		tellByEmail("", "");
	}

	public void tellByEmail(String invitationText){
		tellByEmail(invitationText, "");
	}

	public void tellByEmail(String invitationText, String inviteNumber){
		String body = "";
		// An invite number takes precedence: the body becomes the refer-link text for that number,
		// and invitationText is ignored.
		if(! StringUtils.isNullOrEmpty(inviteNumber)){
			body = getTellFriendText(mActivity, inviteNumber);

		} else {
			body = StringUtils.isNullOrEmpty(invitationText) ? getTellFriendText(mActivity) : invitationText;
		}
		// Subject and body are URI-encoded so spaces and '&' cannot break the mailto query. The
		// body is the invitation text, else the generic text.
		String uriString =   "mailto:?subject=" + Uri.encode(mActivity.getString(R.string.tell_friends_email_title, mActivity.getString(R.string.app_name))) + "&body=" + Uri.encode(body);
		sendEmail(mActivity, uriString);
	}

	public static String getTellFriendText(Context context, String phoneNumber){
		// When there is no refer link (null or empty), this falls back to the generic text with
		// the download string.
		String url = ReferUtil.getReferLink(phoneNumber);
		if(StringUtils.isNullOrEmpty(url)){
			return getTellFriendText(context);
		} else {
			return String.format(context.getString(R.string.contact_sms_invite_text), context.getString(R.string.app_name), url);	
		}

	}

	public static void sendEmail(Context context, String uri){
		Uri uriObj = Uri.parse(uri);

		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(uriObj);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Shown through a chooser, so the user picks the mail app.
		context.startActivity(Intent.createChooser(intent, "Send email"));
	}

	public void tellByFacebook() {
		String str =  String.format(mActivity.getResources().getString(R.string.facebook_post_on_wall_question),mActivity.getResources().getString(R.string.app_name));
		FacebookUtility.getInstance().postOnWallDialogBox(mActivity, str);
	}

	public void tellByFacebook(String invitationText) {
		FacebookUtility.getInstance().postOnWallDialogBox(mActivity, invitationText);
	}

	public void tellByTwitter() {
		String str =  String.format(mActivity.getResources().getString(R.string.twitter_post_on_wall_question),mActivity.getResources().getString(R.string.app_name));
		showTwittSureDialog(mActivity, str);
	}

	public void tellByTwitter(String invitationText) {
		showTwittSureDialog(mActivity, invitationText);
	}

	private void showTwittSureDialog(final Activity act, final String str) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		// The dialog always asks the generic Twitter question. str is only passed on to the Tweet
		// screen.
		builder.setMessage(String.format(act.getResources().getString(R.string.twitter_post_on_wall_question),act.getResources().getString(R.string.app_name)));
		builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				Intent myIntent = new Intent(act.getApplicationContext(), Tweet.class);
				// Tweet reads the text to post from the EXTRA_MESSAGE extra.
				myIntent.putExtra("EXTRA_MESSAGE", str);
				mActivity.startActivity(myIntent);
			}
		});
		builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	public static String getTellFriendText(Context context){
		return String.format(context.getString(R.string.contact_sms_invite_text),
		context.getString(R.string.app_name), context.getString(R.string.dialer_get_vippie));
	}

	public void processInvitation(final Context context, final int type,@Nullable final String phoneNumber) {
		// The dialog is shown before the request and dismissed first in the callback, whatever the
		// status.
		final ProgressDialog dialog = ProgressDialog.show(context, context.getString(R.string.tell_friends_invitation), context.getString(R.string.please_wait));
		IHttpAction action = new GetInvitationTextAction(type);
		new HttpRequestAsyncTask(context){
			@Override
			public void onResponseResult(HttpActionResponse response) {
				dialog.dismiss();
				// On OK, getResults()[0] holds the raw server text.
				if(response.getStatus().equals(HttpActionResponse.Status.OK)){
					switch (type) {
					case TYPE_SMS:
					    INVITE_TEXT = response.getResults()[0];
					    // With no number, a picker over all contacts opens. Its result reaches the
					    // activity under PICK_INVITE_SMS_NUMBER and then comes back here through
					    // onInviteSmsPicked.
					    if(TextUtils.isEmpty(phoneNumber)){
						    Intent intent = new Intent(mActivity, ContactsFragmentActivity.class)
					        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					        ContactMode.setTypeFilter(intent, ContactsFilter.ALL.getType());
					        ContactMode.setMode(ContactMode.PICK_PHONE_NUMBER_FOR_TELL_SMS, intent);
					        mActivity.startActivityForResult(intent, PICK_INVITE_SMS_NUMBER);
						} else {
							tellBySms(phoneNumber, response.getResults()[0]);
						}
						break;
					case TYPE_EMAIL:
						tellByEmail(response.getResults()[0]);
						break;
					case TYPE_FB:
						tellByFacebook(response.getResults()[0]);
						break;
					case TYPE_TWITTER:
						tellByTwitter(response.getResults()[0]);
					}
					
				} else {
					// A FAIL status only shows an error message, and no channel is launched.
					new AlertDialog.Builder(context).setMessage(R.string.tell_friends_invitation_error).create().show();
				}
			}
		}.execute(action);
	}

    public void onInviteSmsPicked(Intent data) {
        SipUri uri = data.getParcelableExtra("uri");
        if(uri!= null){
            // The full URI string is used as the recipient. If the picker returned no URI, nothing
            // is sent.
            tellBySms(uri.getUriString(), INVITE_TEXT);
        }
    }

}
