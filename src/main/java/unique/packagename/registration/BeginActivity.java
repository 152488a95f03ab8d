/*
 * Entry screen of registration that routes to one of three SignUpActivity modes. The email button
 * opens its screen at once. The phone-number and code buttons first need READ_PHONE_STATE. With
 * the permission they start their screen directly; without it they request it under code 7 or 8.
 * EasyPermissions then calls onPermissionsGranted, which uses that code to open the screen the
 * user picked.
 */
package unique.packagename.registration;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import unique.packagename.R;
import unique.packagename.registration.signup.SignUpActivity;

public class BeginActivity extends Activity implements EasyPermissions.PermissionCallbacks {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_begin_activity);
        // Signing up by email or username needs no permission.
        findViewById(R.id.email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = SignUpActivity.newInstanceSignUpByEmailOrUsername(BeginActivity.this);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These listeners are set again on every resume, each time replacing the previous ones.
        findViewById(R.id.phone_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] perms = {Manifest.permission.READ_PHONE_STATE};
                if (EasyPermissions.hasPermissions(BeginActivity.this, perms)) {
                    Intent intent = SignUpActivity.newInstanceSignUpByPhoneNumber(BeginActivity.this);
                    startActivity(intent);
                } else {
                    // Request code 7 must match the case in onPermissionsGranted that opens
                    // phone-number sign-up. Code 8 below likewise opens code entry.
                    EasyPermissions.requestPermissions(BeginActivity.this, "We require Telephony Permission to get unique id of your device and make account with it.",
                            7, perms);
                }

            }
        });
        findViewById(R.id.code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] perms = {Manifest.permission.READ_PHONE_STATE};
                if (EasyPermissions.hasPermissions(BeginActivity.this, perms)) {
                    Intent intent = SignUpActivity.newInstanceEnterVerificationCode(BeginActivity.this);
                    startActivity(intent);
                } else {
                    EasyPermissions.requestPermissions(BeginActivity.this, "We require Telephony Permission to get unique id of your device and make account with it.",
                            8, perms);
                }
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so EasyPermissions can call onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> list) {
        switch (requestCode) {
            case 7:
                startActivity(SignUpActivity.newInstanceSignUpByPhoneNumber(this));
                break;
            case 8:
                startActivity(SignUpActivity.newInstanceEnterVerificationCode(this));
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial, where the system prompt no longer appears, leads to the app
        // settings screen. An ordinary denial leaves the user on this screen.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }
}
