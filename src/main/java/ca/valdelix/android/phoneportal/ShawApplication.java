/*
 * Process-level lifecycle hook: points SLog at the application context and cleans the voicemail
 * cache on creation, and stops the analytics instance on termination.
 */
package ca.valdelix.android.phoneportal;

import android.app.Application;

import ca.valdelix.android.phoneportal.analytics.OmnitureAnalytics;
import ca.valdelix.android.phoneportal.data.VoicemailCache;

public class ShawApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SLog.init(getApplicationContext());
        VoicemailCache.clean(this);
    }
    
    @Override
    public void onTerminate() {
        super.onTerminate();
        OmnitureAnalytics.getInstance(this).stop();
    }
}
