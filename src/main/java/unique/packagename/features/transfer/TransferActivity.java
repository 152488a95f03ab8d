/*
 * Transfers account credit to another user. Picking a contact through ContactPickerForTransfer
 * sets the target login from the contact's first buddy phone and enables the send button. Sending
 * validates the typed amount, shows a progress dialog and posts a JSON-RPC BalanceTransfer.Do
 * request on background threads. The parsed reply is passed through mHandler back to the thread
 * that created the activity. There the dialog is dismissed and a success or failure toast is
 * shown; success also refreshes the balance and closes the screen.
 */
package unique.packagename.features.transfer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.IOException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.http.FastPostHttpUserAuth;

public class TransferActivity extends VippieActionBarActivity
{
   /**
    * Only the first entry is read, to set the initial mAmount.
    */
   private static final int[] mAmountArray = {1, 5, 10};
   /**
    * Holds the amount as text for the success toast; it is overwritten with the parsed value on
    * each send.
    */
   private String mAmount;
   private TextView mContact;
   private EditText mEditTextAmount;
   private LinearLayout mSelect;
   private LinearLayout mSendBtn;
   private String mLogin;
   private ProgressDialog mProgress;
   private boolean isNumberValid = false;
   private static final String TRANSFER_OK = "[0]";
   private static final String INTERNAL_ERROR = "[-10]";
   private static final String DESTINATION_NOT_SUPPORTED = "[-2]";
   private static final String TRANSFER_TOO_BIG = "[-4]";
   private static final String FROM_LOGIN = "fromLogin";
   private static final String PASSWORD = "fromPassword";
   private static final String TO_LOGIN = "toLogin";
   private static final String AMOUNT = "amount";

   private static final int HANDLE_RESPONSE = 0;

   private static final int REQUEST_CODE_PICK_CONTACT = 10001;

   /**
    * Created during field initialization with the default constructor, so it is bound to the
    * looper of the thread building the activity. That lets the background request threads show the
    * dialog result and toasts through it.
    */
   private Handler mHandler = new Handler()
   {
      @Override
      public void handleMessage(Message msg)
      {
         switch (msg.what)
         {
            case HANDLE_RESPONSE:
               if (mProgress != null)
               {
                  mProgress.dismiss();
               }
               // The message object is null when the reply was missing or could not be parsed as
               // JSON.
               showResponseInfo((JSONObject)msg.obj);
               break;
            default:
               break;
         }
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.credit_transfer);
      mAmount = String.valueOf(mAmountArray[0]);
      initWidgets();
   }

   /** {@inheritDoc} */
   @Override
   public String getName()
   {
      return getString(R.string.account_transfer);
   }

   private void initWidgets()
   {
      mSelect = (LinearLayout) findViewById(R.id.transfer_select_btn);
      mContact = (TextView) findViewById(R.id.transfer_contact);
      mEditTextAmount = (EditText) findViewById(R.id.transfer_amount_editText);
      mSendBtn = (LinearLayout) findViewById(R.id.transfer_send_btn);
      // The button stays disabled until a contact with a buddy phone has been picked.
      mSendBtn.setEnabled(false);
      mSendBtn.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               if (mLogin != null)
               {
                  String amountText = mEditTextAmount.getText().toString();
                  if (!amountText.matches("\\d{1,9}"))
                  {
                     // an empty or non-numeric amount is refused before anything is sent
                     showToastMsg(String.format(getString(R.string.transfer_balance_failed), getString(R.string.transfer_wrong_amount)));
                     return;
                  }
                  // The dialog is shown before the request starts and is closed by the handler on
                  // reply or by onPause.
                  mProgress = new ProgressDialog(TransferActivity.this);
                  mProgress.setTitle(R.string.please_wait);
                  mProgress.show();
                  // The 1 to 9 digit limit keeps parseInt within int range, so it cannot overflow.
                  // Leading zeros are dropped: for example "007" parses to 7 and is sent and
                  // displayed as "7". The text "0" also passes.
                  int amount = (Integer.parseInt(amountText));

                  mAmount = String.valueOf(amount);
                  transfer(String.valueOf(amount));
               }
            }
         });
      mSelect.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               startPickContactActivity();
            }
         });
   }

   /** {@inheritDoc} */
   @Override
   public void onPause()
   {
      super.onPause();
      // The dialog is dismissed on every pause, not only when finishing. A reply that arrives
      // later is still shown as a toast by the handler.
      if (mProgress != null)
      {
         mProgress.dismiss();
      }
   }
   
   
   private void startPickContactActivity()
   {
	   startActivityForResult(getStartPickContactForFreeMsgIntent(), REQUEST_CODE_PICK_CONTACT);
   }   
   
   public Intent getStartPickContactForFreeMsgIntent()
   {
       Intent intent = new Intent(this, ContactPickerForTransfer.class);
      
       return intent;
   }   
   

   /** {@inheritDoc} */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_PICK_CONTACT:
				// A cancelled pick is ignored and leaves the previous target in place.
				if (resultCode == Activity.RESULT_OK)
					handleContactPicked(data);
				break;
		}

	}

   private void handleContactPicked(Intent data)
   {
      // A missing extra yields contact id 0, which is looked up like any other id.
      Long contactId = data.getLongExtra("contactId", 0L);
      Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
      // When the contact has no buddy phone, only the label is hidden; mLogin, isNumberValid and
      // the button keep their previous values.
      if (contact.getFirstBuddyPhone() != null)
      {
		  mContact.setVisibility(View.VISIBLE);
         // The user part of the buddy phone's URI becomes the login that the credit is sent to.
         mLogin = contact.getFirstBuddyPhone().getUser();
         mContact.setText(String.format(getString(R.string.transfer_text_to), mLogin));
         isNumberValid = true;
         enableButton();

      } else
      {
		  mContact.setVisibility(View.GONE);
         Log.w("No uri in activity result!");
      }
   }

   /**
    * Mirrors isNumberValid onto the button; in this class the flag is only ever set to true.
    */
   private void enableButton()
   {
      if (isNumberValid)
      {
         mSendBtn.setEnabled(true);
      } else
      {
         mSendBtn.setEnabled(false);
      }
   }

   private void transfer(final String amount)
   {

      new Thread(new Runnable()
         {
            @Override
            public void run()
            {
               Settings settings = VippieApplication.getSettings();
               try
               {
                  settings.getPassword();
                  settings.getUserName();
               } catch (Exception e)
               {
                  Log.e(e);
               }
               // The request has the form
               // {"jsonrpc":"2.0","id":"1","method":"BalanceTransfer.Do","params":{"targetLogin":login,"amount":"7"}},
               // with the amount sent as a string. A JSONException here is only logged and the
               // payload is still sent.
               JSONObject payload = new JSONObject();
               try
               {
                  payload.put("jsonrpc", "2.0");
                  payload.put("id", "1");
                  payload.put("method", "BalanceTransfer.Do");
                  JSONObject params = new JSONObject();
                  params.put("targetLogin", mLogin);
                  params.put("amount", amount);
                  payload.put("params", params);
               } catch (JSONException e)
               {
                  Log.e(e);
               }

               final FastPostHttpUserAuth post;
               post = new FastPostHttpUserAuth();

               try
               {
                  final StringEntity entity = new StringEntity(payload.toString());
                  // The outer thread only builds the payload and entity; this inner thread
                  // performs the network call and always reports back through handleResponse.
                  new Thread(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           String response;
                           try
                           {
                              response = post.requestWithEntity(entity, "");
                              // A null or unparsable reply becomes null, which the handler turns
                              // into the generic transfer_error text.
                              JSONObject responseObject = convertToJson(response);
                              handleResponse(responseObject);
                           }
                           catch (IOException e)
                           {
                              // A failed request is reported as an empty object, which has neither
                              // "result" nor "error" and so ends up with the unknown-reason text.
                              handleResponse(new JSONObject());
                              Log.e(e);
                           }
                           catch (Exception e)
                           {
                              handleResponse(new JSONObject());
                              Log.e(e);
                           }
                        }
                     }).start();
               } catch (Exception e)
               {
                  // If building the entity fails, no message reaches the handler, so the progress
                  // dialog stays until the activity pauses.
                  Log.e("Error transfering balance", e);
               }

            }
         }).start();
   }

   private JSONObject convertToJson(String response)
   {
      JSONObject responseObject = null;
      try
      {
         responseObject = response != null ? new JSONObject(response) : null;
      } catch (JSONException e)
      {
         e.printStackTrace();
         return null;
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return null;
      }
      return responseObject;
   }

   private void handleResponse(JSONObject responseObject)
   {
      // The message is delivered on the handler's thread, so showResponseInfo never runs on a
      // request thread.
      Message msg = mHandler.obtainMessage(HANDLE_RESPONSE, responseObject);
      mHandler.sendMessage(msg);
   }

   private void showResponseInfo(JSONObject responseObject)
   {
      String msg;
      // Success needs "result" to be exactly true; the toast appends the amount, for example the
      // success text followed by "7". The balance is then refreshed and the activity finishes.
      if (responseObject != null && responseObject.optBoolean("result", false))
      {
         msg = getString(R.string.transfer_balance_success) + mAmount;
         showToastMsg(msg);
         refreshBalance();
         closeActivity();
      } else
      {
         // The failure text is a format string with one placeholder. It is filled with the
         // server's error.message, with the unknown-reason text when no error object or message is
         // present, or with transfer_error when the reply is null.
         msg = getString(R.string.transfer_balance_failed);
         if (responseObject != null)
         {
            JSONObject errorObject = responseObject.optJSONObject("error");
            String errorMsg = getString(R.string.transfer_balance_reason_unknown);
            if (errorObject != null)
            {
               errorMsg = errorObject.optString("message", errorMsg);
            }
            msg = String.format(msg, errorMsg);
         } else
         {
            msg = String.format(msg, getString(R.string.transfer_error));
         }
         showToastMsg(msg);
      }
   }

   public void refreshBalance()
   {
      IBalanceHandler balanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
      // When no balance handler is registered, the displayed balance is simply not refreshed.
      if (balanceHandler != null)
      {
         balanceHandler.check(this, IBalanceHandler.OnAction.REFRESH);
      }
   }

   protected void closeActivity()
   {
      finish();
   }

   private void showToastMsg(final String msg)
   {
      Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
   }
}
