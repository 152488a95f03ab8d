/*
 * Callback for RegistrationDialog clicks, receiving the dialog and optional extra values.
 */
package unique.packagename.ui.dialog;

public interface IRegistrationDialog {
    public interface onClickListener {
        void onClick(RegistrationDialog self, Object... attributes);
    }
}
