/*
 * Collects app-wide constants: the site URL and home-page pattern, activity request codes, billing
 * result codes, notification and GCM payload keys, and two enums. CountUpdate maps each counter
 * kind to a sliding-menu view id and back, so a counter update can find its menu item and a tapped
 * menu item can find its counter.
 */
package lt.drabeto.flirtas;

public class Const {
	public static final String URL = "https://www." + BuildConst.BASE_URL;

	public static final String REGEX_URL_HOME = "^(?:https?://(?:www\\.)?dating.example)?/(users|users/home|users/index)?(?:.html)?$";

	public static final int ACTIVITY_REQUEST_UPLOAD = 1;
	public static final int ACTIVITY_REQUEST_PURCHASE = 2;
	public static final int ACTIVITY_REQUEST_SELECT_FILE = 3;
	public static final int ACTIVITY_REQUEST_PICK_FILE = 4;

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	public static final int BILLING_PURCHASE_STATE_PURCHASED = 0;

	public static final String PREFS_INSTALL_REFERRER = "PREFS_INSTALL_REFERRER";

	public enum CountUpdate {

		newMessages,
		newGuests,
		newPerms,
		newNotifications,
		newFriendsReqs,
		newMeFav,
		newQuickie;

		public int getElementId() {
			switch (this) {
				case newMessages:      return R.id.sliding_menu_messages;
				case newGuests:        return R.id.sliding_menu_guests;
				case newFriendsReqs:   return R.id.sliding_menu_friends;
				case newMeFav:         return R.id.sliding_menu_favs;
				case newPerms:         return R.id.sliding_menu_permissions;
				case newNotifications: return R.id.sliding_menu_notifications;
				case newQuickie:       return R.id.sliding_menu_quickie;
			}
			// Reached only by a constant added without a case, since all seven current values are
			// handled above.
			return -1;
		}

		public static CountUpdate getByElementId(int id) {
			switch (id) {
				case R.id.sliding_menu_messages:      return newMessages;
				case R.id.sliding_menu_guests:        return newGuests;
				case R.id.sliding_menu_friends:       return newFriendsReqs;
				case R.id.sliding_menu_favs:          return newMeFav;
				case R.id.sliding_menu_permissions:   return newPerms;
				case R.id.sliding_menu_notifications: return newNotifications;
				case R.id.sliding_menu_quickie:       return newQuickie;
			}
			// Any id outside the seven menu items gives null, so callers must check before using
			// the result.
			return null;
		}
	}

	public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

	public static final String NOTIFICATION_ACTION_REPLY_USER_ID = "NOTIFICATION_ACTION_REPLY_USER_ID";
	public static final String NOTIFICATION_ACTION_REPLY_USER_NAME = "NOTIFICATION_ACTION_REPLY_USER_NAME";
	public static final String NOTIFICATION_ACTION_REPLY_USER_MESSAGE = "NOTIFICATION_ACTION_REPLY_USER_MESSAGE";

	public static final String GCM_NOTIFICATION_RECIPIENT = "to";
	public static final String GCM_NOTIFICATION_ID = "id";
	public static final String GCM_NOTIFICATION_TYPE = "type";
	public static final String GCM_NOTIFICATION_URL = "url";
	public static final String GCM_NOTIFICATION_USERID = "userId";
	public static final String GCM_NOTIFICATION_THUMB = "thumb";
	public static final String GCM_NOTIFICATION_TITLE = "title";
	public static final String GCM_NOTIFICATION_TEXT = "text";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	public enum PageID {
		messages,
		members,
		guests,
		wall,
		friends,
		favs,
		blocked,
		permissions,
		notifications,
		quickie,
		profile,
		memberFilter,
		support,
		growl
	}

}
