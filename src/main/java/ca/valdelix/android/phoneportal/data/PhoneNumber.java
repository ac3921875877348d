/*
 * Holds one phone number's details, its features and its voicemail messages, filled in stages from
 * separate JSON responses. populate sets the features URI, the voicemail URI and the plan.
 * populateDetails sets the new message count and the limits. loadFeatures builds the feature list,
 * and loadVoicemails splits messages into inbox and archive lists. The limit checks compare list
 * sizes against the limits from populateDetails, and the voicemail lookups scan the feature list,
 * so loadFeatures must run before them.
 */
package ca.valdelix.android.phoneportal.data;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhoneNumber extends BasePhoneNumber{
	private static final String TAG = "PhoneNumber";
	/**
	 * Number of messages below the total limit at which isMessageLimitAlmostReached already
	 * returns true.
	 */
	private static final int QUOTA_WARNING = 5;
	private String voicemailUri;
	private String featuresUri;
	/**
	 * Stays -1 until populateDetails runs, which tells an unloaded count apart from zero new
	 * messages.
	 */
	private int newMessageCount = -1;
	private int totalMessagesLimit;
	private int maxArchiveMessages;
	/**
	 * Null until loadFeatures runs; doesPhoneNumberHaveVoicemail and getVoicemailFeature iterate
	 * over it directly.
	 */
	private ArrayList<PhoneFeature> featureList;
	private ArrayList<VoicemailMessage> inboxVoicemails = new ArrayList<VoicemailMessage>();
	private ArrayList<VoicemailMessage> archiveVoicemails = new ArrayList<VoicemailMessage>();

	public String getVoicemailUri() {
		return voicemailUri;
	}

	public void setVoicemailUri(String voicemailUri) {
		this.voicemailUri = voicemailUri;
	}

	public String getFeaturesUri() {
		return featuresUri;
	}

	public void setFeaturesUri(String featuresUri) {
		this.featuresUri = featuresUri;
	}

	public int getNewMessageCount() {
		return newMessageCount;
	}

	public void setNewMessageCount(int newMessageCount) {
		this.newMessageCount = newMessageCount;
	}

	public int getTotalMessagesLimit() {
		return totalMessagesLimit;
	}

	public void setTotalMessagesLimit(int totalMessagesLimit) {
		this.totalMessagesLimit = totalMessagesLimit;
	}

	public int getMaxArchiveMessages() {
		return maxArchiveMessages;
	}


	public void setMaxArchiveMessages(int maxArchiveMessages) {
		this.maxArchiveMessages = maxArchiveMessages;
	}


	public ArrayList<PhoneFeature> getFeatureList() {
		return featureList;
	}

	public void setFeatureList(ArrayList<PhoneFeature> featureList) {
		this.featureList = featureList;
	}
	
	public ArrayList<VoicemailMessage> getInboxVoicemails() {
		return inboxVoicemails;
	}

	public void setInboxVoicemails(ArrayList<VoicemailMessage> inboxVoicemails) {
		this.inboxVoicemails = inboxVoicemails;
	}

	public ArrayList<VoicemailMessage> getArchiveVoicemails() {
		return archiveVoicemails;
	}

	public void setArchiveVoicemails(ArrayList<VoicemailMessage> archiveVoicemails) {
		this.archiveVoicemails = archiveVoicemails;
	}


public void populate(JSONObject jsonObj) {
		
		// optString gives an empty string for a missing key, so these fields are not null after
		// this call.
		this.featuresUri = jsonObj.optString("featuresUri");
		this.plan = jsonObj.optString("plan");
		this.voicemailUri = jsonObj.optString("voicemailUri");
	}
	
	public void populateDetails(JSONObject detailsJSON){
		// optInt gives 0 for a missing key; with a limit of 0, the limit checks below report the
		// limit as reached.
		setNewMessageCount(detailsJSON.optInt("newMessages"));
		setTotalMessagesLimit(detailsJSON.optInt("totalMessagesLimit"));
		setMaxArchiveMessages(detailsJSON.optInt("archivedMessagesLimit"));
	}

	public void loadFeatures(JSONArray arr) {
		featureList = new ArrayList<PhoneFeature>();
		for (int i=0; i<arr.length(); i++) {
			JSONObject jsonObj = arr.optJSONObject(i);
			PhoneFeature phoneFeature = new PhoneFeature(jsonObj);
			featureList.add(phoneFeature);
		}		
	}
	
	/**
	 * Both lists are cleared first, so a reload replaces the messages instead of adding to them.
	 * Each list is then sorted by VoicemailMessage's own ordering.
	 */
	public void loadVoicemails(JSONArray arr) {
		inboxVoicemails.clear();
		archiveVoicemails.clear();
		for(int i=0;i<arr.length();i++){
			JSONObject jsonObj = arr.optJSONObject(i);
			VoicemailMessage m = new VoicemailMessage(jsonObj);
			if (m.getState().equalsIgnoreCase("Archived")) {
				archiveVoicemails.add(m); //the Archive live in there own list
			} else {
				inboxVoicemails.add(m); //all other messages live in the inboxVoicemails list
			}
		}
		Collections.sort(archiveVoicemails);
		Collections.sort(inboxVoicemails);
	}
	
	public boolean isArchivedMessageLimitReached() {
		return (getArchiveVoicemails().size() >= getMaxArchiveMessages());
	}
	
	public boolean isMessageLimitReached() {
		return (getTotalMessages() >= getTotalMessagesLimit());
	}
	
	public boolean isMessageLimitAlmostReached() {
		// With a limit of 40, 35 stored messages give 35+5=40>=40 and return true, while 34 give
		// 39 and return false.
		return (getTotalMessages()+QUOTA_WARNING>=getTotalMessagesLimit());
	}

	/**
	 * Only the first feature named Voicemail (in any case) counts, and its available flag is
	 * returned, not its active flag.
	 */
	public boolean doesPhoneNumberHaveVoicemail() {
		for (PhoneFeature feature : getFeatureList()) {
			if (feature.getName().equalsIgnoreCase("Voicemail")) {
				return feature.isAvailable();
			}
		}
		return false;
	}
	
	public int getTotalMessages() {
		return (inboxVoicemails.size()+ archiveVoicemails.size());
	}
	
	/**
	 * Returns null when no feature has that name.
	 */
	public PhoneFeature getVoicemailFeature() {
		for (PhoneFeature feature : getFeatureList()) {
			if (feature.getName().equalsIgnoreCase("Voicemail")) {
				return feature;
			}
		}
		return null;
	}
}
