/*
 * Reuses the message-creation contact picker, but picking a phone number returns that number's SIP
 * URI to the caller under EXTRA_URI with RESULT_OK and closes, instead of starting a message.
 */
package unique.packagename.features.transfer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import unique.packagename.messages.MessageCreateActivity;

public class ContactPickerActivity extends MessageCreateActivity
{
    public static final String EXTRA_URI = "extra_uri";

    /**
     * Choosing a whole contact does nothing, so only a phone pick ends this screen with a result.
     */
    @Override
    public void onContactChosen(long contactId, String name) { }

    @Override
    public void onPhoneChosen(SipUri sipUri, boolean isSms, Contact contact)
    {
        Intent result = new Intent();
        Bundle b = new Bundle();
        b.putParcelable(EXTRA_URI, sipUri);
        result.putExtras(b);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public String getName()
    {
        return null;
    }
}
