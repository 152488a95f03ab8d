/*
 * Form values carried between screens as a Parcelable. The four strings are final, while isValid
 * can change after construction, through setValidity or by direct assignment.
 */
package unique.packagename.registration.signup.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the username sign-up and log-in forms hold. isValid is set only by a form's own check.
 */
public class RegistrationParameters implements Parcelable {

	public final String user;
	public final String password;
	public final String passwordConf;
	public final String email;
	public boolean isValid;

	public RegistrationParameters(String user, String password, String passwordConf, String email) {
		this.user = user;
		this.password = password;
		this.passwordConf = passwordConf;
		this.email = email;
	}

	protected RegistrationParameters(Parcel in) {
		this(in.readString(), in.readString(), in.readString(), in.readString());
		// The flag follows the four strings, as writeToParcel writes them; 0 means false and any
		// other value true.
		isValid = in.readInt() != 0;
	}

	public void setValidity(boolean valid) {
		isValid = valid;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(user);
		dest.writeString(password);
		dest.writeString(passwordConf);
		dest.writeString(email);
		// The boolean goes into the parcel as an int, 1 or 0.
		dest.writeInt(isValid ? 1 : 0);
	}

	public static final Creator<RegistrationParameters> CREATOR = new Creator<RegistrationParameters>() {
		@Override
		public RegistrationParameters createFromParcel(Parcel in) {
			return new RegistrationParameters(in);
		}

		@Override
		public RegistrationParameters[] newArray(int size) {
			return new RegistrationParameters[size];
		}
	};
}
