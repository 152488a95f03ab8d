/*
 * Immutable value passed between screens as a Parcelable. preparedNumber is derived in the
 * constructor, so only the three inputs travel in the parcel and preparedNumber is rebuilt on
 * read.
 */
package unique.packagename.registration.signup.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The number a user registers with: country ISO and dialling code, the national part as typed
 * (normalized) and the full number without "+" (code followed by the national part). Without a
 * national part both numbers are "".
 */
public class RegistrationNumber implements Parcelable {

	public final String countryIso;
	public final String countryCode;
	public final String rawNumber;
	public final String preparedNumber;

	public RegistrationNumber(String countryIso, String countryCode) {
		this(countryIso, countryCode, "");
	}

	public RegistrationNumber(String countryIso, String countryCode, String rawNumber) {
		this.countryIso = countryIso;
		this.countryCode = countryCode;
		this.rawNumber = rawNumber;
		// ("PL", "48", "600123456") gives "48600123456". A null rawNumber stays null while
		// preparedNumber becomes "".
		this.preparedNumber = rawNumber == null || rawNumber.length() == 0 ? "" : countryCode + rawNumber;
	}

	protected RegistrationNumber(Parcel in) {
		// Reads in the order writeToParcel writes: ISO, code, national part.
		this(in.readString(), in.readString(), in.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(countryIso);
		dest.writeString(countryCode);
		dest.writeString(rawNumber);
	}

	public static final Creator<RegistrationNumber> CREATOR = new Creator<RegistrationNumber>() {
		@Override
		public RegistrationNumber createFromParcel(Parcel in) {
			return new RegistrationNumber(in);
		}

		@Override
		public RegistrationNumber[] newArray(int size) {
			return new RegistrationNumber[size];
		}
	};
}
