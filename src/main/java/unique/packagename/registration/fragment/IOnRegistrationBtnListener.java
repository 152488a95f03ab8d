/*
 * Only declarations: the host that implements this decides what each button does.
 */
package unique.packagename.registration.fragment;

/**
 * What the host of a registration fragment does for its buttons.
 */
public interface IOnRegistrationBtnListener {

	void onRegistrationTypeChangeClicked();

	void onRegistrationZeroStep(int which);
}
