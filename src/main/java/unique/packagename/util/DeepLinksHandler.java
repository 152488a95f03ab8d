/*
 * Turns a deep-link string into a screen or a call. handleIntent strips the scheme prefix from the
 * intent's data URI, decodes it and hands the rest to handleAction. handleAction walks the
 * LinkActions constants in declaration order and runs the first one whose name is a prefix of the
 * string. Most actions first bring up the main tab screen through startMainActivity and then start
 * their target on top of it. Tab actions only select a tab, and the call, video and add-contact
 * actions start their target directly. Actions that carry parameters parse them from the raw
 * string themselves.
 */
package unique.packagename.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.jalvatra.sip.SipUri;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.add.AddContactActivity;
import unique.packagename.dialer.HelpActivity;
import unique.packagename.features.did.DidActivity;
import unique.packagename.features.profile.DetailsActivity;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.profile.UserDidNumberActivity;
import unique.packagename.features.recharge.AccountFragmentActivity;
import unique.packagename.features.recharge.TopUpActivity;
import unique.packagename.features.recharge.TopUpPopUp;
import unique.packagename.features.tellfriend.TellFriendActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.groupchat.GroupChatCreateActivity;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.tabs.TabsFragmentActivity;

public class DeepLinksHandler {

    private static final String TAG  = DeepLinksHandler.class.getSimpleName();

    private static final String URI_PREFIX = "rinboo://";

    /**
     * Every LINK_ value is tested as a prefix of the decoded link, so the ones ending in '=' also
     * fix where the parameter text begins; e.g. call?number=123 matches LINK_CALL.
     */
    public static final String LINK_PLANS = "plans";
    public static final String LINK_RATES = "rates?iso=";
    public static final String LINK_ACCOUNT = "account";
    public static final String LINK_BUY_NUMBER = "buy_number";
    public static final String LINK_DIALPAD = "dialpad";
    public static final String LINK_MESSAGE = "message?number=";
    public static final String LINK_VIDEO = "video?number=";
    public static final String LINK_SET_NUMBER = "set_phonenumber";
    public static final String LINK_PROFILE = "profile";
    public static final String LINK_PROFILE_DETAILS = "profile_details";
    public static final String LINK_INVITE = "invite_friends";
    public static final String LINK_LOGIN = "login";
    public static final String LINK_SIGNUP = "signup";
    public static final String LINK_SHOW_PLAN = "plan?id=";
    public static final String LINK_HELP = "help";
    public static final String LINK_CALL = "call?number=";
    public static final String LINK_GC = "groupchat";
    public static final String LINK_VM = "voicemail";
    public static final String LINK_CALLS_HISTORY = "calls_history";
    public static final String LINK_SETTINGS = "settings";
    public static final String LINK_FIND_FRIENDS = "find_friends";
    public static final String LINK_ADD_CONTACT = "add_contact";
    public static final String LINK_CONTACTS = "contacts";
    public static final String LINK_TEXT_HISTORY = "text_history";
    public static final String LINK_NUMBER_DETAILS = "number_details";
    public static final String LINK_TOPUP = "topup";

    /**
     * Call kinds: LinkCall chooses between the free and paid values, and LinkVM passes TYPE_VM as
     * the sub-tab of the calls-log tab.
     */
    private static final int TYPE_FREE_CALL = 1;
    private static final int TYPE_PAID_CALL = 2;
    private static final int TYPE_VIDEO_CALL = 3;
    private static final int TYPE_VM = 4;

    /**
     * Returns true once an action has run and false if no name is a prefix of action; action must
     * be non-null because startsWith is called on it. Only the first match runs, so constant order
     * settles overlaps, and any trailing text is accepted, e.g. settings/extra still runs
     * LinkSettings.
     */
    public static boolean handleAction(final Activity activity, String action){
        for (LinkAction linkAction : LinkActions.values()) {
            if (action.startsWith(linkAction.getName())) {
                linkAction.execute(activity, action);
                return true;
            }
        }
        return false;
    }

    /**
     * Both the intent action and the data URI must be present, otherwise nothing runs and false is
     * returned. The prefix is removed before Uri.decode, so encoded parameter characters such as
     * %2B for '+' reach the actions already decoded.
     */
    public static boolean handleIntent(final Activity activity, final Intent intent){
        final String action = intent.getAction();
        final Uri uri = intent.getData();

        if (null !=  action && null != uri) {
            return handleAction(activity, Uri.decode(uri.toString().replace(URI_PREFIX, "")));
        }

        return false;
    }

    /**
     * Contract for one link kind: getName is the prefix tested by handleAction, and execute
     * receives the whole decoded link, name included, so it can read its own parameters from it.
     */
    interface LinkAction{
        String getName();
        void execute(Activity activity, String rawQuery);
    }

    /**
     * Matching follows declaration order, because handleAction iterates values(); place new
     * constants so that no earlier name is a prefix of a later one.
     */
    enum LinkActions implements LinkAction {
        LinkLogin {
            @Override
            public final String getName() { return LINK_LOGIN; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                // Starts the phone-number sign-up flow directly, without bringing up the main
                // screen first; LinkSignup does the same with the email or username flow.
                final Intent intent = SignUpActivity.newInstanceSignUpByPhoneNumber(activity);
                activity.startActivity(intent);
            }

        },
        LinkSignup {
            @Override
            public final String getName() { return LINK_SIGNUP; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                final Intent intent = SignUpActivity.newInstanceSignUpByEmailOrUsername(activity);
                activity.startActivity(intent);
            }
        },
        // Must be matched before LinkProfile, whose name is a prefix of this one.
        LinkProfileDetails {
            @Override
            public final String getName() { return LINK_PROFILE_DETAILS; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                // The main screen is started first, so the details screen is launched on top of
                // it.
                startMainActivity(activity);
                final Intent intent = new Intent(activity, DetailsActivity.class);
                activity.startActivity(intent);
            }
        },
        LinkProfile {
            @Override
            public final String getName() { return LINK_PROFILE; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                startMainActivity(activity);
                final Intent intent = new Intent(activity, MyProfileActivity.class);
                activity.startActivity(intent);
            }

        },
        LinkPlans {
            @Override
            public final String getName() { return LINK_PLANS; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                // Uses the top-up pop-up opened on its plans section through KEY_SHOW; the intent
                // is built before the main screen is started but launched after it.
                final Intent show_topup_intent = new Intent(activity, TopUpPopUp.class)
                        .putExtra(TopUpActivity.KEY_SHOW, TopUpActivity.KEY_PLANS);
                startMainActivity(activity);
                activity.startActivity(show_topup_intent);
            }
        },
        LinkShowPlan {
            @Override
            public final String getName() { return LINK_SHOW_PLAN; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                // Opens the same plans section as LinkPlans; the text after plan?id= is not read
                // here.
                final Intent show_topup_intent = new Intent(activity, TopUpPopUp.class)
                        .putExtra(TopUpActivity.KEY_SHOW, TopUpActivity.KEY_PLANS);
                startMainActivity(activity);
                activity.startActivity(show_topup_intent);
            }
        },
        LinkRates {
            @Override
            public final String getName() { return LINK_RATES; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                // Same pop-up, but on its rates section; the value after rates?iso= is not read
                // here.
                final Intent show_topup_intent = new Intent(activity, TopUpPopUp.class)
                        .putExtra(TopUpActivity.KEY_SHOW, TopUpActivity.KEY_RATES);
                startMainActivity(activity);
                activity.startActivity(show_topup_intent);
            }
        },
        LinkInvite {
            @Override
            public final String getName() { return LINK_INVITE; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                startMainActivity(activity);
                final Intent intent = new Intent(activity, TellFriendActivity.class);
                activity.startActivity(intent);
            }
        },
        LinkBuyNumber {
            @Override
            public final String getName() { return LINK_BUY_NUMBER; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                startMainActivity(activity);
                final Intent intent = new Intent(activity, DidActivity.class);
                activity.startActivity(intent);
            }
        },
        LinkAccount {
            @Override
            public final String getName() { return LINK_ACCOUNT; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                startMainActivity(activity);
                final Intent intent = new Intent(activity, AccountFragmentActivity.class);
                activity.startActivity(intent);
            }
        },
        LinkSettings {
            @Override
            public final String getName() { return LINK_SETTINGS; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                startMainActivity(activity);
                final Intent intent = new Intent(activity, SettingsActivity.class);
                activity.startActivity(intent);
            }

        },
        LinkDialpad {
            @Override
            public final String getName() { return LINK_DIALPAD; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                // Only selects a tab: the main screen is started on the dial pad tab and nothing
                // is opened over it.
                startMainActivity(activity, TabsFragmentActivity.Tabs.TAB_DIALPAD);
            }
        },
        LinkCallsHistory {
            @Override
            public final String getName() { return LINK_CALLS_HISTORY; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                startMainActivity(activity, TabsFragmentActivity.Tabs.TAB_CALLSLOG);
            }
        },
        LinkContacts {
            @Override
            public final String getName() { return LINK_CONTACTS; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                startMainActivity(activity, TabsFragmentActivity.Tabs.TAB_CONTACTS);
            }
        },
        LinkTextHistory {
            @Override
            public final String getName() { return LINK_TEXT_HISTORY; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                startMainActivity(activity, TabsFragmentActivity.Tabs.TAB_MESSAGES);
            }
        },
        LinkFindFriends {
            @Override
            public final String getName() { return LINK_FIND_FRIENDS; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                startMainActivity(activity);
                // Opens AddContactActivity over the main screen, whereas LinkAddContact asks the
                // contacts repository for its add-new intent.
                final Intent intent = new Intent(activity, AddContactActivity.class);
                activity.startActivity(intent);
            }
        },
        LinkAddContact {
            @Override
            public final String getName() { return LINK_ADD_CONTACT; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                // No main screen here: the intent comes from requestAddNew on the contacts
                // repository and is started as returned.
                activity.startActivity(VippieApplication.getContactsRepository().requestAddNew());
            }
        },
        LinkHelp {
            @Override
            public final String getName() { return LINK_HELP; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                startMainActivity(activity);
                Intent intent = new Intent(activity, HelpActivity.class);
                activity.startActivity(intent);
            }
        },
        LinkCall {
            @Override
            public final String getName() { return LINK_CALL; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                // Splitting call?number=123&type=paid on '=' gives call?number, 123&type and paid;
                // the third part is the type, and removing &type from the second leaves 123.
                // Without a type, call?number=123 yields two parts and an empty type.
                final String[] split = rawQuery.split("=");
                final String type = split.length > 2 ? split[2] : "";
                final String phoneNumber = split[1].replace("&type", "");
                SipUri sipUri = new SipUri(phoneNumber);
                // Only the exact value paid selects makeOutgoingSipToGsmCall; free, an empty type
                // or any other value selects makeOutgoingSipToSipCall with false as its last
                // argument, where LinkVideo passes true. Neither path starts the main screen.
                int typeCall = type.equals("paid") ? TYPE_PAID_CALL : TYPE_FREE_CALL;
                if (typeCall == TYPE_PAID_CALL) {
                    CallActivity.makeOutgoingSipToGsmCall(activity, sipUri.buildFormattedUri(), null);
                } else {
                    CallActivity.makeOutgoingSipToSipCall(activity, sipUri.buildFormattedUri(), null, false);
                }
            }
        },
        LinkGC {
            @Override
            public final String getName() { return LINK_GC; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                startMainActivity(activity);
                Intent intent = new Intent(activity, GroupChatCreateActivity.class);
                activity.startActivity(intent);
            }
        },
        LinkVideo {
            @Override
            public final String getName() { return LINK_VIDEO; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                // Takes the text after the first '=' up to any further '=', e.g. video?number=555
                // gives 555, and places the same call as a free LinkCall but with the last
                // argument true.
                final String[] split = rawQuery.split("=");
                final String phoneNumber = split[1];
                SipUri sipUri = new SipUri(phoneNumber);
                CallActivity.makeOutgoingSipToSipCall(activity, sipUri.buildFormattedUri(),null,true);
            }
        },
        LinkMessage {
            @Override
            public final String getName() { return LINK_MESSAGE; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                // The link may use the token AMP as a parameter separator; every occurrence, even
                // inside the message text, becomes '&'. For example message?number=+48
                // 123AMPtext=hiAMPtype=free becomes message?number=+48 123&text=hi&type=free.
                String splittedMessage = rawQuery.replace("AMP","&");

                final String[] split = splittedMessage.split("=");
                startMainActivity(activity);
                // split[1] is the text between the first and second '=', in the example +48
                // 123&text; removing everything except digits and dots leaves 48123, which drops
                // both the parameter name and the plus sign.
                final String phoneNumber = split[1].replaceAll("[^\\d.]", "");
                SipUri sipUri = new SipUri(phoneNumber);

                String message = "";

                // The message runs from just after text= to the next &type, or to the end if there
                // is none, so an '=' inside the message survives here even though it splits the
                // array above; in the example the message is hi.
                if (splittedMessage.contains("text=")) {
                    final int start = splittedMessage.indexOf("text=") + "text=".length();
                    final int end = splittedMessage.indexOf("&type", start);
                    message = splittedMessage.substring(start, end < 0 ? splittedMessage.length() : end);
                }

                // Only a link containing type=free keeps the number internal; a missing or
                // different type marks the SipUri external before the same messages screen is
                // opened.
                if (splittedMessage.contains("type=free")) {
                    activity.startActivity(MessagesFragmentActivity.newInstance(activity, sipUri, null, message));
                } else {
                    sipUri.setExternal(true);
                    activity.startActivity(MessagesFragmentActivity.newInstance(activity, sipUri, null, message));
                }
            }
        },
        LinkNumDetails {
            @Override
            public final String getName() { return LINK_NUMBER_DETAILS; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                startMainActivity(activity);
                final Intent intent = UserDidNumberActivity.newInstance(activity, true);
                activity.startActivity(intent);
            }
        },
        LinkVM {
            @Override
            public final String getName() { return LINK_VM; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                // Selects the calls-log tab with TYPE_VM (4) as its sub-tab; this is the only
                // action that uses the three-argument overload.
                startMainActivity(activity, TabsFragmentActivity.Tabs.TAB_CALLSLOG, TYPE_VM);
            }
        },
        LinkTopup {
            @Override
            public final String getName() { return LINK_TOPUP; }

            @Override
            public final void execute(final Activity activity, String rawQuery) {
                startMainActivity(activity);
                // Opens the top-up pop-up with no KEY_SHOW extra, unlike the plans and rates
                // links.
                final Intent intent = new Intent(activity, TopUpPopUp.class);
                activity.startActivity(intent);
            }
        };

        /**
         * All three overloads add NO_ANIMATION and CLEAR_TOP, so a main screen already in the task
         * comes back without a transition and with the activities above it closed, and the caller
         * then usually starts its target on top. They differ only in which
         * TabsFragmentActivity.newInstance variant builds the intent; this one passes a tab and a
         * sub-tab.
         */
        private static void startMainActivity(Activity activity, TabsFragmentActivity.Tabs tab, int subTab) {
            Intent intent = TabsFragmentActivity.newInstance(activity, tab, subTab);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }

        /**
         * Tab only, no sub-tab.
         */
        private static void startMainActivity(Activity activity, TabsFragmentActivity.Tabs tab) {
            Intent intent = TabsFragmentActivity.newInstance(activity, tab);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }

        /**
         * No tab is passed, so the screen opens on whatever newInstance(activity) selects; used by
         * actions that open a separate screen right afterwards.
         */
        private static void startMainActivity(Activity activity) {
            Intent intent = TabsFragmentActivity.newInstance(activity);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }
}
