/*
 * Holds one feature of a phone number, parsed from a JSON object, and saves changes to it through
 * background tasks. The name, active, available and uri fields are read from matching keys, and
 * every other key is kept in a metadata map so it can be sent back unchanged. modifyFeature PUTs
 * the name, the active flag and the metadata. If building that body or the PUT fails,
 * updateFeature GETs the feature again, applies it to this object and shows a toast with the given
 * reason. Both paths end by calling layout() on the FeatureLayout, so the screen redraws from the
 * current fields.
 */
package ca.valdelix.android.phoneportal.data;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import ca.valdelix.android.phoneportal.SLog;
import ca.valdelix.android.phoneportal.analytics.Analytics;
import ca.valdelix.android.phoneportal.net.NetUtil;
import ca.valdelix.android.phoneportal.util.UIUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneFeature {
	
	private static final String TAG = "PhoneFeature";
	private String name;
	private boolean active;
	private boolean available;
	private String uri;
	/**
	 * Keys of the feature JSON other than the four read into fields; updateWithJSON adds or
	 * overwrites entries here but never removes them.
	 */
	private HashMap<String, Object> metaData;
	
	public PhoneFeature(JSONObject initializeWithJSON) {
		metaData = new HashMap<String, Object>();
		updateWithJSON(initializeWithJSON);
	}
	
	public String getName() {
		return name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isAvailable() {
		return available;
	}


	public String getUri() {
		return uri;
	}

	public HashMap<String, Object> getMetaData() {
		return metaData;
	}
	
	public void setMetaData(HashMap<String, Object> metaData) {
		this.metaData = metaData;
	}

	/**
	 * The body sent on save is the metadata entries plus name and active, so available and uri are
	 * not sent back.
	 */
	public JSONObject getJSONRepresentation() throws JSONException {
		JSONObject result = new JSONObject(metaData);
		result.put("name", name);
		result.put("active", active);
		return result;
	}
		
	/**
	 * Keys match case-insensitively, so "Active" sets the active flag just as "active" does. A key
	 * missing from json leaves its field as it was.
	 */
	public void updateWithJSON(JSONObject json) {
		Iterator<String> i = json.keys();
		while (i.hasNext()) {
			String key = i.next();
			if (key.equalsIgnoreCase("name")) {
				name = json.optString(key);
			} else if (key.equalsIgnoreCase("active")) {
				active = json.optBoolean(key);
			} else if (key.equalsIgnoreCase("available")) {
				available = json.optBoolean(key);
			} else if (key.equalsIgnoreCase("uri")) {
				uri = json.optString(key);
			} else {
				try {
					metaData.put(key, json.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * reason is added to the failure toast and is also compared with two fixed messages to choose
	 * an analytics event. If the JSON body cannot be built, no PUT is tried and the feature is
	 * fetched again at once.
	 */
	public void modifyFeature(Context context, FeatureLayout layout, String reason) {
		SLog.v(TAG, "Modifying feature " + name);
		String uriString = "https://portal.example"+uri;
		try {
			JSONObject jsonData = getJSONRepresentation();
			new ModifyBasicFeature(context, layout, uriString, jsonData, reason).execute();
		} catch (JSONException e) {
			SLog.v(PhoneFeature.TAG, "Modify failed - Updating resource");
			updateFeature(context, layout, reason);
		}
	}

	public class ModifyBasicFeature extends AsyncTask<Void, Void, Boolean> {
		Context context;
		FeatureLayout layout;
		String uriString;
		JSONObject jsonData;
		String errorMessage;
		
		public ModifyBasicFeature(Context context, FeatureLayout layout, String uriString, JSONObject jsonData,String errorMessage) {
			this.context = context;
			this.layout = layout;
			this.uriString = uriString;
			this.jsonData = jsonData;
			this.errorMessage=errorMessage;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is hidden in onPostExecute, whichever way the PUT ends.
			UIUtil.showProgressDialog(context, "Please wait...");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Any exception from the PUT leaves success false, which sends onPostExecute down the
			// refetch path.
			boolean success = false;
			try {
				SLog.v(TAG, "ModifyBasicFeature with uriString=" + uriString + " and jsonData=" + jsonData.toString(4));
				NetUtil.put(context,uriString, jsonData);
				success=true;
			} catch(SessionException  e) {
				SLog.e(TAG, "Feature Modify Failed", e);
			} catch (IOException e) {
				SLog.e(TAG, "Failed Modify Feature", e);
			} catch (Exception e) {
				SLog.e(TAG, "Failed Modify Feature", e);
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			UIUtil.hideProgressDialog();
			// Analytics is recorded only when errorMessage equals one of the two exact messages
			// (ignoring case), on success as well as on failure.
			if (result) {
				if(errorMessage.equalsIgnoreCase("Please verify the email address is valid"))
					Analytics.getAnalytics(layout.getActivity().getApplication()).trackEVar("FeaturesActivity Send Notifications",	"Successful Save");
				
				else if(errorMessage.equalsIgnoreCase("This pin is not good."))
					Analytics.getAnalytics(layout.getActivity().getApplication()).trackEVar("SetVoicemailPINActivity Update PIN","Successful PIN Change");
				layout.layout();
			} else{
				
				if(errorMessage.equalsIgnoreCase("Please verify the email address is valid"))
					Analytics.getAnalytics(layout.getActivity().getApplication()).trackEVar("FeaturesActivity Send Notifications",	"Unable to Save - Incorrect Address");
				
				else if(errorMessage.equalsIgnoreCase("This pin is not good."))
					Analytics.getAnalytics(layout.getActivity().getApplication()).trackEVar("SetVoicemailPINActivity Update PIN","Unable to Save");
				
				// Refetching replaces the local change with the value the server still holds; for
				// example, an active flag set to true here goes back to false if the server kept
				// false.
				updateFeature(context, layout, errorMessage);
			}
		}
	}

	public void updateFeature(Context context, FeatureLayout layout, String reason) {
		SLog.v(PhoneFeature.TAG, "Updating feature " + name);
		String uriString = "https://portal.example"+uri;
		new UpdateBasicFeature(context, layout, uriString, reason).execute();
	}
	
	private class UpdateBasicFeature extends AsyncTask<Void,Void,Boolean>{

		private Context context;
		private FeatureLayout layout;
		private String uriString;
		private String errorMessage;

		public UpdateBasicFeature(Context context, FeatureLayout layout, String uriString, String errorMessage) {
			this.context = context;
			this.layout = layout;
			this.uriString = uriString;
			this.errorMessage=errorMessage;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = true;
			try {
				JSONObject jsonData = NetUtil.getJSONObject(context,uriString);
				// The GET result is applied to the enclosing feature, so the refreshed values are
				// what the following layout() call shows.
				updateWithJSON(jsonData);
			} catch (JSONException e) {
				SLog.e(PhoneFeature.TAG, "Feature Update Failed", e);
				success = false;
			} catch (IOException e) {
				SLog.e(PhoneFeature.TAG, "Feature Update Failed", e);
				success = false;
			} catch(SessionException e){
				SLog.e(PhoneFeature.TAG, "Feature Update Failed", e);
				success = false;
			} catch (Exception e) {
				SLog.e(PhoneFeature.TAG, "Feature Update Failed", e);
				success = false;
			}

			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			UIUtil.hideProgressDialog();

			// The toast is shown whether or not the GET succeeded.
			UIUtil.displayToast(layout.getContext(), "Unable to save change - "+ errorMessage);
			layout.layout();
		}
	}
	
	/**
	 * Callbacks the save tasks need: layout() to redraw, getContext() for the toast, and
	 * getActivity() for the Application that analytics uses.
	 */
	public interface FeatureLayout {
		void layout();
		Context getContext();
		Activity getActivity();
	}
}
