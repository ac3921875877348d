/*
 * Holds one voicemail parsed from a JSON object, along with its state, a lazily resolved contact
 * name and the actions that change its state on the server. saveMessage and archiveMessage set the
 * local state first and then send a PUT of the new state with this message's id to the phone
 * number's voicemail messages path. compareTo orders a list so that urgent messages come first,
 * then new ones, then the newest by date.
 */
package ca.valdelix.android.phoneportal.data;

import android.content.Context;

import ca.valdelix.android.phoneportal.SLog;
import ca.valdelix.android.phoneportal.net.NetUtil;
import ca.valdelix.android.phoneportal.util.ContactsUtils;
import ca.valdelix.android.phoneportal.util.StringFormatUtil;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a voicemail message.
 * 
 */
public class VoicemailMessage implements Comparable<VoicemailMessage> {
	
	private final static String TAG = "VoicemailMessage";
	
	public static final String MESSAGE_STATE_NEW = "New";
	public static final String MESSAGE_STATE_SAVED = "Saved";
	public static final String MESSAGE_STATE_ARCHIVED = "Archived";

	private final boolean urgent;
	private final boolean privateMessage;
    private String state;
    private final String fromNumber;
    /**
     * Null means the contact lookup has not run yet. An empty string means it ran and found no
     * match.
     */
    private String fromDisplayName = null;
    private final DateTime date;
    private final int duration;
    private final int id;
    private final String uri;

    /**
     * The opt accessors never throw on a missing key: absent strings become "", absent numbers 0
     * and absent flags false.
     */
    public VoicemailMessage(JSONObject init) {
        date = StringFormatUtil.parseDate(init.optString("date"));
        duration = init.optInt("duration");
        fromNumber = init.optString("fromNumber");
        id = init.optInt("id");
        privateMessage = init.optBoolean("private");
        state = init.optString("state");
        urgent = init.optBoolean("urgent");
        uri = init.optString("uri");
    }

    public String getState() {
    	return state;
    }
    
    public void setState(String state) {
    	this.state = state;
    }
    
    public int getId() {
    	return id;
    }

    public String getFromNumber() {
        return fromNumber;
    }

    /**
     * The contacts lookup runs at most once per instance. Its result, or "" when nothing matched,
     * is cached, so list rows that are redrawn do not query the content resolver again.
     */
    public String resolveFromDisplayName(Context context) {
        if (fromDisplayName != null) {
            return fromDisplayName;
        }

        String displayName = ContactsUtils.getDisplayNameByPhoneNumber(context.getContentResolver(), fromNumber);

        if (displayName != null) {
            fromDisplayName = displayName;
        } else {
            fromDisplayName = "";
        }

        return fromDisplayName;
    }

    public DateTime getDate() {
        return date;
    }

    public int getDuration() {
    	return duration;
    }
    
    public boolean isUrgent() {
		return urgent;
	}

	public boolean isPrivateMessage() {
		return privateMessage;
	}

	public String getUri() {
    	return uri;
    }
    
    /**
     * Returns the readable text that the adapter puts into the detail screen's extras.
     */
    public String getUrgentAsString() {
    	String urgentAsString = "Not Urgent";
    	if (urgent)
    		urgentAsString = "Urgent";
    	return urgentAsString;
    }
    
    public String getPrivateAsString() {
    	String privateAsString = "Not Private";
    	if (privateMessage)
    		privateAsString = "Private";
    	return privateAsString;
    }
    
    public void getMessageUri() {
    	throw new UnsupportedOperationException();
    }
    
	/**
	 * Returns true without any request if the state already equals Saved, ignoring case. Otherwise
	 * any exception while building or sending the request is logged and false is returned.
	 */
	public boolean saveMessage(Context context, PhoneNumber parentPhoneNumber) {
		if (!this.getState().equalsIgnoreCase(MESSAGE_STATE_SAVED)) {
			try {
    			SLog.v(TAG, "Sending request to save message now");
    			// The local state changes before the JSON is built and the PUT is sent. The body
    			// carries the new state and a one-element ids array.
    			this.setState(MESSAGE_STATE_SAVED);
    			String uri = "https://voice.portal.example" + parentPhoneNumber.getVoicemailUri() + "/messages";
    			JSONObject json = new JSONObject();
    			json.put("state", MESSAGE_STATE_SAVED);
    			JSONArray ids = new JSONArray();
    			ids.put(this.getId());
    			json.put("ids", ids);
    			NetUtil.put(context, uri, json);
			} catch (Exception e) {
				SLog.e(TAG, "Error saving voicemail message", e);
				return false;
			}
		}
		return true;
    }

	/**
	 * Works the same way as saveMessage, but targets the Archived state and sends the same PUT
	 * body shape.
	 */
	public boolean archiveMessage(Context context, PhoneNumber parentPhoneNumber) {
		if (!this.getState().equalsIgnoreCase(MESSAGE_STATE_ARCHIVED)) {
			try {
    	 		SLog.v(TAG, "Sending request to archive message now");
    	 		this.setState(MESSAGE_STATE_ARCHIVED);
    	 		String uri = "https://voice.portal.example" + parentPhoneNumber.getVoicemailUri() + "/messages";
    	 		JSONObject json = new JSONObject();
    	 		json.put("state", MESSAGE_STATE_ARCHIVED);
    	 		JSONArray ids = new JSONArray();
    	 		ids.put(this.getId());
    	 		json.put("ids", ids);
    	 		NetUtil.put(context, uri, json);
			} catch (Exception e) {
				SLog.e(TAG, "Error archiving voicemail message", e);
				return false;
			}
		}
		return true;
    }

	@Override
	public int compareTo(VoicemailMessage another) {
		int thisPriority = getPriority();
		int anotherPriority = another.getPriority();
							
		if (thisPriority > anotherPriority)
			return -1;
		else if (thisPriority < anotherPriority)
			return 1;
		else
			return date.compareTo(another.date) * -1;
	}

	/**
	 * Priority ranges from 0 to 3: urgent adds 2 and the New state adds 1, so an urgent new
	 * message scores 3. This state check is case-sensitive.
	 */
	private int getPriority() {
		int priority = 0;
		if (urgent)
			priority += 2;
		if (state.equals(MESSAGE_STATE_NEW))
			priority += 1;
		return priority;
	}
}
