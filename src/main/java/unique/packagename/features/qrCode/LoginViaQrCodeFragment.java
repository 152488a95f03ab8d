/*
 * Lets the user scan a QR code and send its decoded text through QrLoginConnector.sendQRCode, or
 * call QrLoginConnector.logOut. onViewCreated looks up the widgets, renders the prompt text and
 * then attaches this fragment as click listener, in that order because the later steps use the
 * fields the first one fills. A scan is started through BarcodeHelper, and its outcome comes back
 * through onActivityResult, which asks BarcodeHelper to decode it. Each action builds a fresh
 * QrLoginConnector, so the fragment holds no state between actions.
 */
package unique.packagename.features.qrCode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.samples.vision.barcodereader.BarcodeHelper;

import unique.packagename.R;
import unique.packagename.VippieFragment;

public class LoginViaQrCodeFragment extends VippieFragment implements View.OnClickListener {

 	/**
 	 * Both flags go to the BarcodeHelper builder in doQrScan: scanning is limited to QR codes and
 	 * autofocus is turned on.
 	 */
 	private static final boolean QR_CODE_ONLY = true;

	private static final boolean USE_FOCUS = true;
 	
 	private TextView mConnectText;

 	private View mScanCode;
 	private View mLogOut;
	
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.login_via_qr_code_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initWidgets(view);
		setupWidgets();	
		setupOnClicks();
	}

	private void setupOnClicks() {
		mScanCode.setOnClickListener(this);
		mLogOut.setOnClickListener(this);
		
	}

	private void initWidgets(View view) {
		mScanCode =  view.findViewById(R.id.web_scan_qr);	
		mLogOut =  view.findViewById(R.id.web_log_out);	
		mConnectText = (TextView) view.findViewById(R.id.web_connect_text);
	}

	private void setupWidgets() {
		// Html.fromHtml turns the tags into styling, so the text reads as the connect string
		// followed by the portal name in bold, e.g. "<connect> <b><portal> </b>".
		mConnectText.setText(Html.fromHtml(buildInfoMsg()));
	}


	@NonNull
	private String buildInfoMsg() {
		return getString(R.string.web_connect) + " <b>" + getString(R.string.web_portal) + " </b>";
	}

	@NonNull
	private String buildQRInfoMsg() {
		return getString(R.string.web_qr_msg_start) + " <b>" + getString(R.string.web_portal) + " </b> " + getString(R.string.web_qr_msg_end);
	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.web_title);
	}

	@Override
	public void onClick(View v) {
		// Only the two button ids are handled; a click from any other view falls through the
		// switch and does nothing.
		switch (v.getId()) {
			case R.id.web_scan_qr:
				doQrScan();
				break;
			case R.id.web_log_out:
				doLogOut();
				break;
		}
	}

	private void doLogOut() {
		new QrLoginConnector().logOut();
	}

	private void doQrScan() {
		BarcodeHelper.Builder barcodeHelperBuilder = new BarcodeHelper.Builder(this);
		// The chained calls configure the reader before build; the info text is the HTML string
		// from buildQRInfoMsg, with the portal name wrapped in bold tags between the start and end
		// messages.
		barcodeHelperBuilder.withAutoFocus(USE_FOCUS).withQROnly(QR_CODE_ONLY).withInfo(buildQRInfoMsg());
		BarcodeHelper barcodeHelper = barcodeHelperBuilder.build();
		barcodeHelper.startBarCodeForResult();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// handleResult decides whether this result belongs to the barcode reader; a handled result
		// without a barcode is dropped, and only results it does not handle reach the superclass.
		BarcodeHelper.BarcodeWrapper barcodeWrapper = BarcodeHelper.handleResult(requestCode, resultCode, data);
		if (barcodeWrapper.isHandled()) {
			if (barcodeWrapper.hasBarcode()) {
				// displayValue, the decoded text of the code, is sent unchanged.
				String barcodeString = barcodeWrapper.getBarcode().displayValue;
				new QrLoginConnector().sendQRCode(barcodeString);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
