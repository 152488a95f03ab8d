/*
 * Builds a full-screen translucent dialog with a content area and two bottom buttons, back and go,
 * by wrapping a plain Dialog rather than extending one. The constructor sets the layout, caches
 * its views, applies defaults and then applies the stored content click listener, so the setters
 * can be called at once. Back starts out by dismissing the dialog. Once a listener is set on back,
 * go or the content area, each click reaches the callback only when
 * mSingleActionHandler.canPerform allows it for that view, and the callback gets this wrapper with
 * no extra values.
 */
package unique.packagename.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.ui.UIHelper;

public class RegistrationDialog {

    protected LinearLayout mGoView;
    protected LinearLayout mBackView;

    private TextView mGoTextView;
    private TextView mBackTextView;

    private ImageView mBackIconView;
    private ImageView mGoIconView;

    /**
     * The gap between the two buttons is toggled by both button visibility setters, so the most
     * recent call decides it; for example, hiding back and then showing go leaves the spacer
     * visible.
     */
    private View mSpacer;
    private ViewGroup mMainView;

    Activity mActivity;

    private int mMainViewRes;

    /**
     * Null until setMainViewClickListener is given a callback; it is stored so that it can be
     * reapplied to mMainView.
     */
    private View.OnClickListener mMainViewClickListener;

    private SingleActionHandler mSingleActionHandler = new SingleActionHandler();


    /**
     * Lets the anonymous click listeners pass this wrapper to callbacks, since a bare this there
     * would mean the listener.
     */
    RegistrationDialog me = this;

    Dialog mDialog;

    @SuppressWarnings("deprecation")
    public RegistrationDialog(Activity context) {
        mDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        mActivity = context;

        create();
    }

    public void show() {
        // On a finishing activity the show is skipped and only logged.
        if(!mActivity.isFinishing()) {
            mDialog.show();
        } else {
            Log.w("RegistrationDialog: activity is finishing, dialog show aborted");
        }
    }

    /**
     * Unlike dismiss, cancel also runs the listener set through setOnCancelListener.
     */
    public void cancel() {
        mDialog.cancel();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    private void create() {

        // This must come first, because initLayout looks up every view inside this content.
        mDialog.setContentView(R.layout.registration_dialog);

        initLayout();
        setupDefaults();
        setMainViewClickListener();
    }

    private void initLayout() {

        mMainView = (ViewGroup) mDialog.findViewById(R.id.registration_dialog_main_view);

        mBackView = (LinearLayout) mDialog.findViewById(R.id.registration_dialog_back);
        mGoView = (LinearLayout) mDialog.findViewById(R.id.registration_dialog_go);

        mBackIconView = (ImageView) mDialog.findViewById(R.id.back_btn_icon);
        mGoIconView = (ImageView) mDialog.findViewById(R.id.go_btn_icon);

        mBackTextView = (TextView) mDialog.findViewById(R.id.back_btn_text);
        mGoTextView = (TextView) mDialog.findViewById(R.id.go_btn_text);

        mSpacer = mDialog.findViewById(R.id.registration_dialog_spacer);
    }

    private void setupDefaults() {
        mBackView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This is the default back behaviour; setBackButtonListener replaces it, and after
                // that back no longer dismisses unless the callback does.
                mDialog.dismiss();
            }
        });

        setBackButtonText(mActivity.getString(R.string.registration_back));
        setGoButtonText(mActivity.getString(R.string.registration_go));
    }

    public void setBackButtonVisibile(boolean visibile) {
        mBackView.setVisibility(visibile ? View.VISIBLE : View.GONE);
        mSpacer.setVisibility(visibile ? View.VISIBLE : View.GONE);
    }

    public void setBackButton(String text, int icon, IRegistrationDialog.onClickListener onClick) {
        setBackButtonText(text);

        // An icon id of 0 or below leaves the current icon unchanged.
        if(icon > 0) {
            setBackButtonIcon(icon);
        }

        // The callback must be non-null, because the click listener calls it without a check.
        setBackButtonListener(onClick);
    }

    public void setBackButtonText(String text) {
        // The text is parsed as HTML inside bold tags, so any markup or a character such as < in
        // it is interpreted rather than shown literally.
        mBackTextView.setText(Html.fromHtml("<b>" + text + "</b>"));
    }

    public void setBackButtonIcon(int icon) {
        mBackIconView.setImageResource(icon);
    }

    public void setBackButtonIconVisible(boolean visible) {
        mBackIconView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Adds a 10 dp left gap when the icon shows and removes it when the icon is hidden.
        setButtonTextMargin(mBackTextView, visible);
    }

    public void setBackButtonListener(final IRegistrationDialog.onClickListener onClick) {
        mBackView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mSingleActionHandler.canPerform(mBackView)) {
                    onClick.onClick(me);
                }
            }
        });
    }

    public void setGoButtonVisibile(boolean visibile) {
        mGoView.setVisibility(visibile ? View.VISIBLE : View.GONE);
        mSpacer.setVisibility(visibile ? View.VISIBLE : View.GONE);
    }

    public void setGoButton(String text, int icon, IRegistrationDialog.onClickListener onClick) {
        setGoButtonText(text);

        if(icon > 0) {
            setGoButtonIcon(icon);
        }

        setGoButtonListener(onClick);
    }

    public void setGoButtonColor(int color) {
        mGoView.setBackgroundColor(color);
    }

    public void setGoButtonText(String text) {
        mGoTextView.setText(Html.fromHtml("<b>" + text + "</b>"));
    }

    public void setGoButtonIcon(int icon) {
        mGoIconView.setImageResource(icon);
    }

    public void setGoButtonIconVisible(boolean visible) {
        mGoIconView.setVisibility(visible ? View.VISIBLE : View.GONE);
        setButtonTextMargin(mGoTextView, visible);

    }

    public void setGoButtonListener(final IRegistrationDialog.onClickListener onClick) {
        mGoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mSingleActionHandler.canPerform(mGoView)) {
                    onClick.onClick(me);
                }
            }
        });
    }

    public View setMainViewRes(int res) {
        // Each call inflates into mMainView again, appending after any earlier content.
        mMainViewRes = res;
        inflateMainView();
        // Returns the content container, not the inflated child.
        return mMainView;
    }

    private void setMainViewClickListener() {
        // At creation the field is still null, so this applies no callback until one is set.
        mMainView.setOnClickListener(mMainViewClickListener);
    }

    public void setMainViewClickListener(final IRegistrationDialog.onClickListener onClick) {
        mMainViewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSingleActionHandler.canPerform(mMainView)) {
                    onClick.onClick(me);
                }
            }
        };
        // Reapplied at once, because the view only gets what the field holds at the time of this
        // call.
        setMainViewClickListener();
    }

    private void inflateMainView() {
        // A value of 0 means no content layout was given, so nothing is inflated.
        if(mMainViewRes > 0) {
            mDialog.getLayoutInflater().inflate(mMainViewRes, mMainView);
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        mDialog.setOnCancelListener(onCancelListener);
    }

    private void setButtonTextMargin(TextView textView, boolean iconVisible) {
        textView.getLayoutParams();

        // The cast requires the parent to supply margin params; the existing params object is
        // changed in place.
        LinearLayout.MarginLayoutParams margins = (LinearLayout.MarginLayoutParams) textView.getLayoutParams();

        if(iconVisible) {
            margins.setMargins( UIHelper.getDpAsPx(mActivity, 10), 0, 0, 0 );
        } else {
            margins.setMargins( 0, 0, 0, 0 );
        }
    }

    /**
     * Passing false stops the back key and outside touches from cancelling; button clicks still
     * run their listeners.
     */
    public void setCancelable(boolean flag) {
        mDialog.setCancelable(flag);
    }
}
