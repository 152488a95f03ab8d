/*
 * Shows a full-width dialog built from one container layout holding a title, a close icon, a
 * content area and a row of OK, cancel and action buttons. Both constructors run init, which sets
 * the content and caches every view, so the setters work right after construction. Callers add
 * content with setView and wire buttons with setOnOkListener and setOnActionListener. The close
 * icon and the cancel button both dismiss the dialog, but only while it is showing and its
 * activity is not finishing.
 */
package unique.packagename.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.R;

public class CustomAlertDialog extends Dialog {

    /**
     * Kept only to check isFinishing before a dismiss.
     */
    private Activity mActivity;

    private TextView title;
    private LinearLayout container;
    protected TextView buttonAction;
    private LinearLayout actionsContainer;
    public TextView buttonOK;
    protected TextView buttonCancel;
    private ImageView dialog_exit;


    public CustomAlertDialog(Activity ctx) {
        super(ctx, R.style.PasswordDialogTheme);
        this.mActivity = ctx;
        init();
    }

    public CustomAlertDialog(Activity context, int theme) {
        super(context, theme);
        this.mActivity = context;
        init();
    }

    private void init() {
        // Inflated with no parent, so the root's own layout_ attributes are ignored and the window
        // size set below governs the width.
        final View view = getLayoutInflater().inflate(R.layout.custom_dialog_container, null);
        super.setContentView(view);
        // Width fills the screen and height follows the content, overriding the theme's default
        // window size.
        super.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        container = ((LinearLayout) view.findViewById(R.id.dialog_container));
        dialog_exit = (ImageView) view.findViewById(R.id.message_notification_close_btn);
        dialog_exit.setOnClickListener(onDialogExitButton());
        title = (TextView) view.findViewById(R.id.dialog_title);
        actionsContainer = (LinearLayout) view.findViewById(R.id.custom_dialog_action_container);
        buttonOK = (TextView) view.findViewById(R.id.custom_dialog_ok);
        buttonCancel = (TextView) view.findViewById(R.id.custom_dialog_cancel);
        // Cancel shares the close icon's guarded dismiss; OK and action get no listener here and
        // do nothing until one is set.
        buttonCancel.setOnClickListener(onDialogExitButton());
        buttonAction = (TextView) view.findViewById(R.id.custom_dialog_action_btn);

    }

    /**
     * The layout is attached into the content container, so the returned view is the container
     * itself, not the new child, and each call appends after the existing content.
     */
    public View setView(int layoutRes) {
        return getLayoutInflater().inflate(layoutRes, container, true);
    }


    public View getLayout() {
        return container;
    }

    protected Dialog setCustomTitle(String text) {
        if (title != null) title.setText(text);
        return this;
    }


    protected Dialog setCustomTitle(int textRes) {
        if (title != null) title.setText(textRes);
        return this;
    }

    public Dialog showExitButton(boolean b) {
        if (dialog_exit != null) dialog_exit.setVisibility(b ? View.VISIBLE : View.GONE);
        return this;
    }


    private View.OnClickListener onDialogExitButton() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click that arrives while the dialog is hidden or the activity is closing does
                // nothing.
                if (isDialogAvaiable()) selfDismiss();
            }
        };
    }


    public void selfDismiss() {
        this.dismiss();
    }


    private boolean isDialogAvaiable() {
        return this.isShowing() && !this.mActivity.isFinishing();
    }


    protected void setDialogActionsVisibility(boolean b) {
        if (b) {
            actionsContainer.setVisibility(View.VISIBLE);
        } else {
            actionsContainer.setVisibility(View.GONE);
        }
    }


    public TextView getOkButton() {
        return buttonOK;
    }


    TextView getCancelButton() {
        return buttonCancel;
    }

    /**
     * The listener receives this dialog with which set to 0, and the dialog stays open unless the
     * listener dismisses it.
     */
    public void setOnOkListener(@NonNull final DialogInterface.OnClickListener listener) {

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(CustomAlertDialog.this, 0);
            }
        });
    }

    /**
     * Same contract as setOnOkListener, for the third action button.
     */
    public void setOnActionListener(@NonNull final DialogInterface.OnClickListener listener) {
        buttonAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(CustomAlertDialog.this, 0);
            }
        });

    }

}
