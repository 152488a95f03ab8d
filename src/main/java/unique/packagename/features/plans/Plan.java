/*
 * Carries one plan between screens as a Parcelable. The fields are filled through setters,
 * writeToParcel writes them to a Parcel in a fixed order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order. Booleans travel as ints, 1 or 0. The period
 * number, period cost and days left travel in the parcel even though they are only set here.
 */
package unique.packagename.features.plans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A calling plan of the provider, as the plans answer describes it: name, description, costs, the
 * period, whether it is active or can be bought, its expiry and the time left on it.
 */
public class Plan implements Parcelable {

	private int mId;
	private String mName;
	private String mDescription;
	private boolean mPeriodic;
	private int mPeriodNumber;
	private double mPeriodCost;
	private double mStartupCost;
	private boolean mActive;
	private boolean mAvailable;
	private String mExpiredDate;
	private int mDaysLeft;
	private String mTimeFormattedLeft;
	/**
	 * Tariff names; among the shown members only the Parcel constructor assigns them.
	 */
	private ArrayList<String> mNamesTariff;

	public Plan() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; adding or moving a field on
	 * one side without the other shifts every later read.
	 */
	protected Plan(Parcel in) {
		mId = in.readInt();
		mName = in.readString();
		mDescription = in.readString();
		// Any nonzero int reads as true, and writeToParcel only ever writes 1 or 0.
		mPeriodic = in.readInt() != 0;
		mPeriodNumber = in.readInt();
		mPeriodCost = in.readDouble();
		mStartupCost = in.readDouble();
		mActive = in.readInt() != 0;
		mAvailable = in.readInt() != 0;
		mExpiredDate = in.readString();
		mDaysLeft = in.readInt();
		mTimeFormattedLeft = in.readString();
		// createStringArrayList returns null when a null list was written, so an unknown tariff
		// list stays null after the round trip.
		mNamesTariff = in.createStringArrayList();
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public boolean isPeriodic() {
		return mPeriodic;
	}

	public void setPeriodic(boolean periodic) {
		mPeriodic = periodic;
	}

	public void setPeriodNumber(int periodNumber) {
		mPeriodNumber = periodNumber;
	}

	public void setPeriodCost(double periodCost) {
		mPeriodCost = periodCost;
	}

	public double getStartupCost() {
		return mStartupCost;
	}

	public void setStartupCost(double startupCost) {
		mStartupCost = startupCost;
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public boolean isAvailable() {
		return mAvailable;
	}

	public void setAvailable(boolean available) {
		mAvailable = available;
	}

	public String getExpiredDate() {
		return mExpiredDate;
	}

	public void setExpiredDate(String expiredDate) {
		mExpiredDate = expiredDate;
	}

	public void setDaysLeft(int daysLeft) {
		mDaysLeft = daysLeft;
	}

	/** Null until the plan's details were fetched. */
	public String getTimeFormattedLeft() {
		return mTimeFormattedLeft;
	}

	public void setTimeFormattedLeft(String timeFormattedLeft) {
		mTimeFormattedLeft = timeFormattedLeft;
	}

	/** The tariffs the plan covers; null until known. */
	public ArrayList<String> getNamesTariff() {
		return mNamesTariff;
	}

	@Override
	public int describeContents() {
		// Nothing special such as a file descriptor is written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mId);
		dest.writeString(mName);
		dest.writeString(mDescription);
		dest.writeInt(mPeriodic ? 1 : 0);
		dest.writeInt(mPeriodNumber);
		dest.writeDouble(mPeriodCost);
		dest.writeDouble(mStartupCost);
		dest.writeInt(mActive ? 1 : 0);
		dest.writeInt(mAvailable ? 1 : 0);
		dest.writeString(mExpiredDate);
		dest.writeInt(mDaysLeft);
		dest.writeString(mTimeFormattedLeft);
		dest.writeStringList(mNamesTariff);
	}

	/**
	 * Android uses this to rebuild Plan objects from a Parcel, for example from intent extras or
	 * saved state.
	 */
	public static final Creator<Plan> CREATOR = new Creator<Plan>() {
		@Override
		public Plan createFromParcel(Parcel in) {
			return new Plan(in);
		}

		@Override
		public Plan[] newArray(int size) {
			return new Plan[size];
		}
	};
}
