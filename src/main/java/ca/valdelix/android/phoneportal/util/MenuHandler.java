/*
 * Handles the shared options menu. inflate loads it and hides groups according to the current
 * activity through updateMenu. onOptionSelected turns the settings, voicemail and features items
 * into activity launches and passes along the displayed number.
 */
package ca.valdelix.android.phoneportal.util;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import ca.valdelix.android.phoneportal.R;
import ca.valdelix.android.phoneportal.activities.AccountOverviewActivity;
import ca.valdelix.android.phoneportal.activities.FeaturesActivity;
import ca.valdelix.android.phoneportal.activities.SettingsActivity;
import ca.valdelix.android.phoneportal.activities.VoicemailListActivity;

public class MenuHandler {

	private static final String TAG = MenuHandler.class.getSimpleName();

	public static boolean onOptionSelected(final Activity parent, final MenuItem item) {
		// No number is known here, so the voicemail and features screens receive a null "number"
		// extra.
		return onOptionSelected(parent, item, null);
	}

	public static boolean onOptionSelected(final Activity parent, final MenuItem item, final String displayedNumber) {
		final Intent intent;
		final int id = item.getItemId();
		if (id == R.id.menu_settings) {

			intent = new Intent(parent, SettingsActivity.class);
		}
		else if (id == R.id.menu_voicemail) {
			intent = new Intent(parent, VoicemailListActivity.class);
			intent.putExtra("number", displayedNumber);


		}
		else if (id == R.id.menu_features) {

			intent = new Intent(parent, FeaturesActivity.class);
			intent.putExtra("number", displayedNumber);

		}
		else {
			// Unknown ids return false, so the activity's own handling can take the item.
			return false;
		}
		// REORDER_TO_FRONT brings an already running instance of the target forward instead of
		// stacking a new one. The item id also serves as the request code seen in
		// onActivityResult.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		parent.startActivityForResult(intent, id);

		return true;
	}

	/**
	 * Hide menu items that lead to the given activity itself.
	 */
	public static void updateMenu(Activity activity, Menu menu) {
		// Activities not listed keep every group visible. This method only hides groups and never
		// shows one again.
		if (menu != null) {
			if (activity instanceof AccountOverviewActivity) {
				menu.setGroupVisible(R.id.menu_voicemail_group, false);
				menu.setGroupVisible(R.id.menu_features_group, false);
				menu.setGroupVisible(R.id.menu_help_group, false);
			}
			else if (activity instanceof VoicemailListActivity) {
				menu.setGroupVisible(R.id.menu_voicemail_group, false);
			}
			else if (activity instanceof FeaturesActivity) {
				menu.setGroupVisible(R.id.menu_features_group, false);
				menu.setGroupVisible(R.id.menu_help_group, false);
			}
		}
	}

	public static boolean inflate (Activity activity, Menu menu){

		final MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		updateMenu(activity, menu);

		// Returning true lets the menu be displayed when this is called from onCreateOptionsMenu.
		return true;
	}
}
