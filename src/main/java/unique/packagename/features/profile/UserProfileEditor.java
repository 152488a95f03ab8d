/*
 * Stages profile changes in a SharedPreferences.Editor: each setter writes under a MyProfileEntry
 * key and returns this for chaining, and nothing is saved until a commit method runs. setAvatar is
 * the exception and acts on AvatarManager at once. commitAndNotify commits and broadcasts the
 * queued change Intents. commitAndUpload sets PERFORM_UPLOAD, commits, and sends
 * UserProfileUploadHttpAction; its response callback writes the upload flags back through the same
 * editor.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.jalvatra.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.util.VersionManager;

/**
 * Uploads new to server and provides opportunity to make multiple changes
 * together
 */
class UserProfileEditor implements IUserProfileEditor {
  /**
   * Shared by the setters and by the asynchronous upload callback, which writes and commits
   * through it later.
   */
  private SharedPreferences.Editor mEditor;
  /**
   * Intents whose action is the key of a changed entry; only setPresenceText and the String form
   * of setAvatarTimestamp add to it. Only commitAndNotify sends and clears them.
   */
  private List<Intent> notifers = new ArrayList<Intent>();

  public UserProfileEditor(SharedPreferences.Editor editor) {
    mEditor = editor;
  }

  @Override
  public IUserProfileEditor setFirstName(String firstName) {
    mEditor.putString(MyProfileEntry.FIRST_NAME.getKey(), firstName);
    return this;
  }

  @Override
  public IUserProfileEditor setLastName(String lastName) {
    mEditor.putString(MyProfileEntry.LAST_NAME.getKey(), lastName);
    return this;
  }

  @Override
  public IUserProfileEditor setEmail(String email) {
    mEditor.putString(MyProfileEntry.EMAIL.getKey(), email);
    return this;
  }

  @Override
  public IUserProfileEditor setPhone(String phone) {
    mEditor.putString(MyProfileEntry.PHONE.getKey(), phone);
    return this;
  }

  @Override
  public IUserProfileEditor setCountryIso(String countryISO) {
    mEditor.putString(MyProfileEntry.COUNTRY_ISO.getKey(), countryISO);
    return this;
  }

  @Override
  public IUserProfileEditor setPrefixNr(String prefix) {
    mEditor.putString(MyProfileEntry.PREFIX.getKey(), prefix);
    return this;
  }

  @Override
  public IUserProfileEditor setCity(String cityName) {
    mEditor.putString(MyProfileEntry.CITY.getKey(), cityName);
    return this;
  }

  @Override
  public IUserProfileEditor setTimeZone(int timezone) {
    mEditor.putInt(MyProfileEntry.TIME_ZONE.getKey(), timezone);
    return this;
  }

  /**
   * Applied straight to AvatarManager, independent of any commit; a null bitmap removes the
   * avatar.
   */
  @Override
  public IUserProfileEditor setAvatar(Context context, Bitmap bitmap) {
    AvatarManager avatarManager = AvatarManager.getInstance();
    if (bitmap == null) {
      avatarManager.removeMyAvatar();
    } else {
      avatarManager.setMyAvatarImageBitmap(bitmap);
    }
    return this;
  }

  @Override
  public IUserProfileEditor setAvatarTimestamp(long avatarTimestamp) {
    // Stored as the decimal string of milliseconds, without a change notification.
    mEditor.putString(MyProfileEntry.AVATAR_TIMESTAMP.getKey(), Long.toString(avatarTimestamp));
    return this;
  }
  
  @Override
  public IUserProfileEditor setAvatarTimestamp(String avatarTimestamp) {
    try {
      // Parsed with the SDF_UTC format and stored as a millisecond string. On a parse failure the
      // value is left unchanged and no notification is queued.
      Date date = VersionManager.SDF_UTC.parse(avatarTimestamp);
      mEditor.putString(MyProfileEntry.AVATAR_TIMESTAMP.getKey(), Long.toString(date.getTime()));
      notifers.add(new Intent(MyProfileEntry.AVATAR_TIMESTAMP.getKey()));
    } catch (ParseException e) {
      Log.w("Cannot parse date format" + e);
    }
    return this;
  }

  @Override
  public IUserProfileEditor setProfileVideoTimestamp(long profileVideoTimestamp) {
    mEditor.putString(MyProfileEntry.PROFILE_VIDEO_TIMESTAMP.getKey(), Long.toString(profileVideoTimestamp));
    return this;
  }

  @Override
  public IUserProfileEditor setVideoFileID(String videoFileID) {
    mEditor.putString(MyProfileEntry.VIDEO_FILE_ID.getKey(), videoFileID);
    return this;
  }

  @Override
  public IUserProfileEditor setPresenceStatus(int presenceStatus) {
    mEditor.putInt(MyProfileEntry.PRESENCE_STATUS.getKey(), presenceStatus);
    return this;
  }

  @Override
  public IUserProfileEditor setPresenceText(String presenceText) {
    mEditor.putString(MyProfileEntry.PRESENCE_TEXT.getKey(), presenceText);
    notifers.add(new Intent(MyProfileEntry.PRESENCE_TEXT.getKey()));
    return this;
  }

  @Override
  public IUserProfileEditor setLogin(String login) {
    mEditor.putString(MyProfileEntry.LOGIN.getKey(), login);
    return this;
  }

  @Override
  public IUserProfileEditor setBirthDay(Date birthDay) {
    // birthDay must be non-null; it is stored as a millisecond string.
    mEditor.putString(MyProfileEntry.BIRTHDAY.getKey(), Long.toString(birthDay.getTime()));
    return this;
  }

  @Override
  public IUserProfileEditor setUserName(String userName) {
    mEditor.putString(MyProfileEntry.USERNAME.getKey(), userName);
    return this;
  }

  @Override
  public IUserProfileEditor setSex(String sex) {
    mEditor.putString(MyProfileEntry.SEX.getKey(), sex);
    return this;
  }

  @Override
  public IUserProfileEditor setSharePhone(boolean state) {
    mEditor.putBoolean(MyProfileEntry.SHARE_PHONE.getKey(), state);
    return this;
  }

  @Override
  public UserProfileEditor anyFetchFromServerDone(boolean state) {
    mEditor.putBoolean(MyProfileEntry.ANY_FETCH_FROM_SERVER_DONE.getKey(), state);
    return this;
  }

  @Override
  public void commit() {
    mEditor.commit();
  }

  @Override
  public void commitAndUpload(Context context) {
    commitAndUpload(context, null);
  }

  @Override
  public void commitAndUpload(Context context, final UserProfileProvider.OnProfileListener listener) {
    // The pending flag is committed before the request, so it stays true unless a later response
    // clears it.
    mEditor.putBoolean(MyProfileEntry.PERFORM_UPLOAD.getKey(), true);
    mEditor.commit();
    HttpRequestAsyncTask uploadAsyncTask = new HttpRequestAsyncTask(context) {

      @Override
      public void onResponseResult(HttpActionResponse response) {
        super.onResponseResult(response);
        // An OK response carries the body "200" or "203". Either one clears the pending flag and
        // passes the fresh profile to the listener.
        if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
          // "203" (e-mail refused) keeps e-mail upload disabled, as the upload action stored it.
          mEditor.putBoolean(MyProfileEntry.DISABLE_EMAIL_UPLOAD.getKey(), "203".equals(response.getObj()));
          mEditor.putBoolean(MyProfileEntry.PERFORM_UPLOAD.getKey(), false);
          mEditor.commit();
          if (listener != null) {
            listener.onProfileDownloaded(UserProfileProvider.getMyProfile());
          }
        } else if(response.getObj().toString().equals("409")){
          mEditor.putBoolean(MyProfileEntry.DISABLE_EMAIL_UPLOAD.getKey(), false);
          mEditor.putBoolean(MyProfileEntry.PERFORM_UPLOAD.getKey(), false);
          mEditor.commit();
          if (listener != null) {
            listener.onProfileError();
          }
        } else {
          if (listener != null) {
            listener.onProfileError();
          }
        }
      }

    };
    // Copies the committed e-mail into MyProfileActivity's static email field before the request
    // runs.
    MyProfileActivity.email = UserProfileProvider.getMyProfile().getEmail();
    UserProfileUploadHttpAction httpAction = new UserProfileUploadHttpAction(context);
    uploadAsyncTask.execute(httpAction);
  }

  @Override
  public void commitAndNotify(Context context) {
    // Broadcasts only when the commit reports success; otherwise the Intents stay queued for the
    // next call.
    if( mEditor.commit() ){
      for(Intent intent :notifers){
        context.sendBroadcast(intent);
      }
      notifers.clear();
    }
  }

}
