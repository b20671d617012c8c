/*
 * Static helpers turn IM account, presence and message values into strings, icon paths, flags and
 * show/hide decisions for the messaging views. Availability codes are plain ints: 4 is treated as
 * offline and 6 as having no presence icon or custom message. Missing text is handled by treating
 * null and "" alike and falling back to default icons or empty strings.
 */
package com.belraria.formatter;

import com.belraria.oasis.util.StringUtils;
import com.belraria.pim.FolderEntry;

public class IMFormatter {

	public static String getFormattedAddress(String address) {
		if (address != null) {
			// Keeps only the user part: "alice@host" gives "alice". An address without '@' is
			// returned unchanged, and null gives "".
			int indexOfAt = address.indexOf('@');
			if (indexOfAt == -1)
			{
				return address;
			}
			else
			{
				return address.substring(0, indexOfAt);
			}
		}
		return "";
	}

	public static String getPresenceIcon(int availability) {
		// Each code maps to one icon. Code 6 returns null so no icon is drawn, and any code not
		// listed gets the busy icon.
		if (availability == 4)
			return "file:Apps/buddy-icons/offline.png";
		else if (availability == 0)
			return "file:Apps/buddy-icons/online.png";
		else if (availability == 2)
			return "file:Apps/buddy-icons/idle.png";
		else if (availability == 5)
			return "file:Apps/buddy-icons/pending.png";
		else if (availability == 0)
			return "file:Apps/buddy-icons/online.png";
		else if (availability == 6)
			return null;
		else
			return "file:Apps/buddy-icons/busy.png";
	}

	public static String getAvatar(String avatarLocation, int availability){
		// An offline account (4), or one with no avatar path, shows the default avatar.
		if (availability == 4 || avatarLocation == null || avatarLocation.equals("")){
			return "file:Apps/buddy-icons/default-avatar-40-40.png";
		}
		return avatarLocation;
	}
	
	public static String getProfileImage(String profileImageLocation, String imAvatarLocation) {
		// Priority is profile image, then IM avatar, then the default avatar.
		if (profileImageLocation == null || profileImageLocation.equals("")) {
			if (imAvatarLocation == null || imAvatarLocation.equals("")) {
				return "file:Apps/buddy-icons/default-avatar-40-40.png";
			} else {
				return imAvatarLocation;
			}
		} else {
			return profileImageLocation;
		}
	}

	public static String getAvailabilityString(int availability) {
		return String.valueOf(availability);
	}

	public static int getIntFromBool(boolean value) {
		if (value == true) {
			return 1;
		} else {
			return 0;
		}
	}

	public static String getMessageStatusIcon(int messageStatus) {
		if (messageStatus == 1) {
			return "file:Apps/messaging/sending_icon_small.png";
		} else if (messageStatus == 2) {
			return "file:Apps/messaging/error_icon_small.png";
		} else {
			// return null so there's no icon
			return null;
		}
	}

	/**
	 * Display the second line of the account tile in the chat top banner if
	 * either (1) availability != 6 and customMessage is not the empty string or
	 * (2) availability == 6 and we are chatting with a contact
	 */
	public static boolean displayChatTopBannerSecondLine(String customMessage, int imAddressAvailability, boolean chatWithNoContact) {
		// Example: availability 6 with a contact shows the line even if the message is empty,
		// while availability 2 with an empty message hides it.
		if((imAddressAvailability == 6 && chatWithNoContact) || (imAddressAvailability != 6 && isMsgEmpty(customMessage)))
			return false;

		return true;
	}
	
	/**
	 * Like displayChatTopBannerSecondLine, shows or hides the second line based on the custom message.
	 */
	public static boolean displayBuddyListSecondLine(String customMessage) {
		return !isMsgEmpty(customMessage);
	}
	public static boolean isMsgEmpty(String customMessage) {
		return customMessage == null || customMessage.equals("");
	}

	/**
	 * In people view, the (secondary text) is the custom message.  Otherwise
	 * the (secondary text) is the summary.
	 */
	public static String getBuddySecondLineString(String customMessage, String summary, boolean inPeopleView) {
		if (inPeopleView) {
			// Whichever text is chosen is squeezed and cut to 25 characters.
			return StringUtils.squeezeWhiteSpaceAndLimitTo(customMessage, 25);
		} else {
			return StringUtils.squeezeWhiteSpaceAndLimitTo(summary, 25);
		}
	}

	public static String getCustomMessage(String customMsg, int availability) {
		// Offline (4) and code 6 show no custom message. Other codes show it squeezed and cut to
		// 35 characters.
		if (availability == 4 || availability == 6)
			return "";
		else
			return StringUtils.squeezeWhiteSpaceAndLimitTo(customMsg, 35);
	}

	public static int getTextLength(String msg) {
		if (msg == null) {
			return 0;
		} else {
			return msg.length();
		}
	}

	public static boolean isMsgOutgoing(int msgFlags) {
		return FolderEntry.isOutgoing(msgFlags);
	}

	public static String getDirectionIcon(int chatFlags) {
		String directionIcon = "file:Apps/messaging/outgoing.png";
		// Starts from the outgoing icon and switches to incoming when FolderEntry.isOutgoing
		// reports the flags as not outgoing.
		if (!IMFormatter.isMsgOutgoing(chatFlags))
			directionIcon = "file:Apps/messaging/incoming.png";

		return directionIcon;
	}

	public static boolean isChildSelected(Object selectedValue, Object itemValue) {
		// A null selection never matches, not even a null item.
		if (selectedValue != null) {
			if (selectedValue.equals(itemValue)) {
				return true;
			}
		}
		return false;
	}

	// Outgoing messages return the status that was passed,
	// incoming messages return 99
	public static int getMessageFlagForStyle(boolean isOutgoing, int status) {
		if (isOutgoing == true) {
			return status;
		} else {
			return 99;
		}
	}

	public static boolean showSeparator(boolean timeChanged, boolean accountChanged) {
		if (timeChanged || accountChanged) {
			return  true;
		} else {
			return false;
		}
	}
	
	public static boolean showTimeSeparator(String timeBucket) {
		if (timeBucket != null && !timeBucket.equals("")) {
			return true;
		} else {
			return false;
		}
	}

	// Returns 1 to draw the group layout, 0 for "chat" or a missing indicator
	public static int drawGroupLayout(String indicator) {
		// Any non-null indicator other than "chat" gives 1.
		if (indicator != null && !indicator.equals("chat")) {
			return 1;
		} else {
			return 0;
		}
	}

	public static String getGroupTitle(String groupName, int buddiesCount){
		// Example: "Friends" with 3 gives "Friends (3)".
		return groupName + " (" + buddiesCount + ")";
	}
	
	public static String getAddAccountIcon(String domain){
		// A null or empty domain returns null, so no add-account icon is shown.
		if(domain != null && !domain.equals("")){
			return "file:Apps/messaging/add-account.png";
		}
		return null;
	}

	public static String getUnreadMessageCountText(int count){
		// Zero or a negative count gives "", so no "0" badge appears.
		return (count > 0) ? Integer.toString(count) : "";
	}
}
