package ca.valdelix.android.phoneportal.util;

import android.telephony.PhoneNumberFormattingTextWatcher;

/**
 * Formats a phone number field as it is typed, through the framework's watcher.
 */
public class PhoneNumFormattingTextWatcher extends PhoneNumberFormattingTextWatcher {
}
