/*
 * Shows the voicemail inbox and archive for one phone number and lets the user play, reply to,
 * archive and delete the selected message. Each resume or new intent runs LoadData in the
 * background to fetch the customer and the number named by the intent's "number" extra. load then
 * either shows an upsell view or builds the two adapters, button listeners and tabs, and starts
 * FetchVoicemails. The tag in selectedTab picks which adapter backs the list and which analytics
 * event is sent, and the adapter's selected message is what play, reply, archive and delete act
 * on. Delete and archive run as AsyncTasks and refetch the list when they succeed, and the single
 * StreamingMediaPlayer is stopped on pause, destroy, delete, tab switch and new selection.
 */
package ca.valdelix.android.phoneportal.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.R;
import ca.valdelix.android.phoneportal.SLog;
import ca.valdelix.android.phoneportal.analytics.Analytics;
import ca.valdelix.android.phoneportal.analytics.IAnalytics;
import ca.valdelix.android.phoneportal.data.Customer;
import ca.valdelix.android.phoneportal.data.DataController;
import ca.valdelix.android.phoneportal.data.PhoneNumber;
import ca.valdelix.android.phoneportal.data.SessionException;
import ca.valdelix.android.phoneportal.data.VoicemailAdapter;
import ca.valdelix.android.phoneportal.data.VoicemailMessage;
import ca.valdelix.android.phoneportal.net.NetUtil;
import ca.valdelix.android.phoneportal.util.MediaPlayerEventListener;
import ca.valdelix.android.phoneportal.util.MenuHandler;
import ca.valdelix.android.phoneportal.util.StreamingMediaPlayer;
import ca.valdelix.android.phoneportal.util.StringFormatUtil;
import ca.valdelix.android.phoneportal.util.UIUtil;
import ca.valdelix.android.pullToRefresh.IRefreshListener;
import ca.valdelix.android.pullToRefresh.PullToRefreshListView;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The streamer is built with this activity as both its context and its listener; the public
 * getters near the end hand out the seek bar, time labels and play button.
 */
public class VoicemailListActivity extends ListActivity implements MediaPlayerEventListener {

    public static enum Action {
        PLAY, EMAIL
    };

    /**
     * Log tag passed to every SLog call in this class.
     */
    private static final String TAG = "VoicemailListActivity";
    /**
     * Dialog ids passed to openDialog and matched in onCreateDialog, so each one must be distinct.
     */
    private static final int DIALOG_DELETE_VOICEMAIL = 1;
    private static final int DIALOG_ARCHIVE_VOICEMAIL = 2;
    private static final int DIALOG_INBOX_HELP = 3;
    private static final int DIALOG_ARCHIVE_HELP = 4;
    private static final int DIALOG_NEARING_MAX = 5;
    private static final int DIALOG_MAX = 6;
    /**
     * Tab tags compared case-insensitively against selectedTab and the TabHost's current tag;
     * because of the order the tabs are added, index 0 is the inbox and index 1 is the archive.
     */
    private static final String INBOX_TAB_TAG = "Tab1";
    private static final String ARCHIVE_TAB_TAG = "Tab2";
    private static final int DIALOG_REPLY = 7;
    /**
     * Lets anonymous listeners and the AsyncTask inner classes pass the activity without writing
     * the outer class name.
     */
    private final Activity thisActivity = this;
    /**
     * Assigned in LoadData.doInBackground on a worker thread and read by nearly every handler; it
     * stays null until the first LoadData reaches that step.
     */
    private PhoneNumber voicemailPhoneNumber;
    private Customer customer;
    private AudioManager audioManager;
    private LinearLayout voicemailActionBar;
    private View listLoadingProgressBar;
    private SeekBar seekBar;
    private TextView currentTime;
    private TextView totalTime;
    private StreamingMediaPlayer audioStreamer;
    private ImageButton archiveButton;
    private ImageButton deleteButton;
    private ImageButton playButton;
    private ImageButton replyButton;
    private ImageButton speakerPhoneButton;
    /**
     * Mirrors the last value given to audioManager.setSpeakerphoneOn, so toggleSpeakerPhone can
     * flip it without asking the system.
     */
    private boolean isSpeakerPhoneOn = false;
    private VoicemailAdapter adapterInbox;
    private VoicemailAdapter adapterArchive;
    /**
     * Stays null until setupTabs first runs and is then updated by switchTab; play, reply, delete,
     * speaker and list-click handlers branch on it.
     */
    private String selectedTab;
    private TextView emptyMessage;
    private VoicemailMessage streamedMessage;
    private IAnalytics analytics;

    private View upsellView;

    private TabHost tabHost;

    /**
     * True once a stream was started for the current selection; each list click clears it, so the
     * next play press starts a new stream instead of resuming the old player.
     */
    boolean hasStreamingStarted;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voicemail_list_layout);
        voicemailActionBar = (LinearLayout) findViewById(R.id.voicemail_action_bar);
        seekBar = (SeekBar) findViewById(R.id.progress_bar);
        listLoadingProgressBar = findViewById(R.id.list_loading_progress);
        currentTime = (TextView) findViewById(R.id.current_time);
        totalTime = (TextView) findViewById(R.id.total_time);
        audioManager = (AudioManager) thisActivity.getSystemService(Context.AUDIO_SERVICE);
        emptyMessage = (TextView) findViewById(android.R.id.empty);

        upsellView = findViewById(R.id.upsell);

        // Pull-to-refresh is wired only once here; its refresh calls doGetVoicemails directly, so
        // the loading spinner that FetchVoicemails shows does not appear.
        final PullToRefreshListView ptrlv = (PullToRefreshListView) findViewById(R.id.pull_to_Refresh_list_view);
        ptrlv.setOnPullDownRefreshAction(getPullDownRefreshListener());
        getListView().setCacheColorHint(Color.WHITE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics is fetched before LoadData starts, so every handler that becomes reachable
        // after load already has it.
        analytics = Analytics.getAnalytics(getApplication());
        // Each resume reloads the customer, the number, its features and its voicemail details,
        // then rebuilds the list through load.
        new LoadData().execute();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // setIntent must come first, because LoadData reads the "number" extra through getIntent
        // and would otherwise see the old intent.
        setIntent(intent);
        new LoadData().execute();
    }

    /**
     * Runs on the UI thread after LoadData succeeds, with the number it fetched. The order of the
     * steps matters: the adapters must exist before setupTabs attaches one, and setButtonEvents
     * must come before setupTabs and turnSpeakerphoneOff because both use the buttons it finds.
     */
    private void load(final PhoneNumber voicemailPhoneNumber) {
        final TextView txtPhoneNumber = (TextView) findViewById(R.id.textPhoneNumber);
        txtPhoneNumber.setText(StringFormatUtil.formatPhoneNumber(voicemailPhoneNumber.getPhoneNumber()));

        // Numbers without voicemail get only the upsell view; the tabs, list and feature row are
        // hidden and no adapters or listeners are created.
        if (voicemailPhoneNumber.doesPhoneNumberHaveVoicemail()) {
            upsellView.setVisibility(View.GONE);
            // New adapters are made on every load, so any selection held by the previous adapters
            // is dropped.
            adapterInbox = new VoicemailAdapter(this, R.layout.voicemail_list_item,
                    voicemailPhoneNumber.getInboxVoicemails());
            adapterArchive = new VoicemailAdapter(this, R.layout.voicemail_list_item,
                    voicemailPhoneNumber.getArchiveVoicemails());
            getListView().setItemsCanFocus(false);
            setButtonEvents();
            setupTabs();
            // On a later load the tabs already exist: the list takes the new adapters.
            setListAdapter(selectedTab.equalsIgnoreCase(ARCHIVE_TAB_TAG) ? adapterArchive : adapterInbox);
            // Every load starts with the speaker off, which keeps the flag, the icon and the audio
            // manager in agreement.
            turnSpeakerphoneOff();
            // The messages themselves come from a separate request made after the details loaded
            // by LoadData.
            new FetchVoicemails().execute();
        } else {
            upsellView.setVisibility(View.VISIBLE);
            findViewById(R.id.manage_features_row).setVisibility(View.GONE);
            findViewById(R.id.tabHost).setVisibility(View.GONE);
            findViewById(R.id.pull_to_Refresh_list_view).setVisibility(View.GONE);
        }
    }

    /**
     * Returns whichever adapter is attached, inbox or archive, so the selection-based handlers act
     * on the visible tab.
     */
    private VoicemailAdapter getVoicemailListAdapter() {
        return (VoicemailAdapter) getListAdapter();
    }

    @Override
    protected void onPause() {
        // Playback stops whenever the activity leaves the foreground; audioStreamer stays null
        // until the first play press.
        super.onPause();
        if (audioStreamer != null) {
            audioStreamer.stop();
        }
    }

    /**
     * doRefresh runs the blocking fetch and only prints a failure. refreshFinished goes through
     * runOnUiThread because doneGetVoicemails touches views and may open a dialog; runOnUiThread
     * runs at once if it is already on the UI thread.
     */
    private IRefreshListener getPullDownRefreshListener() {
        return new IRefreshListener() {

            public void doRefresh() {
                try {
                    doGetVoicemails();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }

            public void refreshFinished() {
                thisActivity.runOnUiThread(new Runnable() {

                    public void run() {
                        doneGetVoicemails();
                    }
                });
            }
        };
    }

    /**
     * Runs on each load that has voicemail and replaces the listeners set by earlier loads on the
     * same views.
     */
    private void setButtonEvents() {
        playButton = (ImageButton) findViewById(R.id.button_play_pause);
        replyButton = (ImageButton) findViewById(R.id.reply_button);
        archiveButton = (ImageButton) findViewById(R.id.archive_button);
        deleteButton = (ImageButton) findViewById(R.id.delete_button);
        speakerPhoneButton = (ImageButton) findViewById(R.id.speakerphone_button);

        // Attach listeners to components
        playButton.setOnClickListener(getPlayButtonListener());
        archiveButton.setOnClickListener(getArchiveButtonListener());
        deleteButton.setOnClickListener(getDeleteButtonListener());
        speakerPhoneButton.setOnClickListener(getSpeakerPhoneButtonListener());
        seekBar.setOnSeekBarChangeListener(getSeekBarListener());
        replyButton.setOnClickListener(getReplyButtonListener());
    }

    private void setupTabs() {
        final TabWidget tw = (TabWidget) findViewById(android.R.id.tabs);
        // The tabs are built only once: on later loads the widget already has children, so this
        // block is skipped and selectedTab keeps the tab the user chose.
        if (tw.getChildCount() == 0) {
            final Resources res = getResources(); // Resource object to get Drawables
            tabHost = (TabHost) findViewById(R.id.tabHost);
            tabHost.setup();
            // The listener is registered before the tabs are added, so switchTab may already run
            // while the first tab is added; it uses playButton and archiveButton, which
            // setButtonEvents sets beforehand.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                public void onTabChanged(final String tabId) {
                    switchTab(tabId);
                }

            });
            TabHost.TabSpec spec; // Reusable TabSpec for each tab

            // Create a new TabSpec using tab host
            spec = tabHost.newTabSpec(INBOX_TAB_TAG).setIndicator("TBD",
                    res.getDrawable(R.drawable.tab_inbox));
            spec.setContent(R.id.tab1);
            tabHost.addTab(spec);

            // Create a new TabSpec using tab host
            spec = tabHost.newTabSpec(ARCHIVE_TAB_TAG).setIndicator("TBD",
                    res.getDrawable(R.drawable.tab_archive));
            spec.setContent(R.id.tab2);
            tabHost.addTab(spec);

            // selectedTab is set here and does not depend on the listener, so the first build
            // always starts on the inbox.
            selectedTab = INBOX_TAB_TAG;
            tabHost.setCurrentTab(0);

            // Tab labels need voicemailPhoneNumber, which load's caller has already set.
            updateAllTabTexts();
            setListAdapter(adapterInbox);
        }
    }

    /**
     * For example, when the archive limit is reached and the inbox limit is not, the labels become
     * "Inbox" and "Archive (Full)".
     */
    private void updateAllTabTexts() {
        if (voicemailPhoneNumber.isArchivedMessageLimitReached()) {
            setTabText(1, "Archive (Full)");
        } else {
            setTabText(1, "Archive");
        }
        if (voicemailPhoneNumber.isMessageLimitReached()) {
            setTabText(0, "Inbox (Full)");
        } else {
            setTabText(0, "Inbox");
        }
    }

    /**
     * tabIndex follows the order of addTab: 0 for inbox and 1 for archive.
     */
    private void setTabText(final int tabIndex, final String tabText) {
        final TabWidget tabWidget = tabHost.getTabWidget();
        final RelativeLayout tab = (RelativeLayout) tabWidget.getChildAt(tabIndex);
        // The second child of the tab indicator holds its title
        ((TextView) tab.getChildAt(1)).setText(tabText);
    }

    /**
     * Playback stops first so that audio of a message in one tab does not keep playing while the
     * other tab is shown.
     */
    private void switchTab(final String tabId) {
        stopPlayingVoicemail();
        selectedTab = tabId;
        if (tabId.equalsIgnoreCase(INBOX_TAB_TAG)) {
            setListAdapter(adapterInbox);
            analytics.trackPageView("VoicemailListActivity Inbox");
            archiveButton.setVisibility(View.VISIBLE);
        } else {
            setListAdapter(adapterArchive);
            analytics.trackPageView("VoicemailListActivity Archive");
            // INVISIBLE rather than GONE keeps the button's space, so the other action buttons
            // stay in place; archived messages can only be deleted.
            archiveButton.setVisibility(View.INVISIBLE);
        }
        // The newly attached adapter gets no selection and the action bar is hidden, because its
        // buttons need a selected message.
        getVoicemailListAdapter().setNoneSelected();
        voicemailActionBar.setVisibility(View.GONE);
    }

    private View.OnClickListener getReplyButtonListener() {
        return new View.OnClickListener() {

            public void onClick(final View v) {
                openDialog(DIALOG_REPLY);
            }
        };
    }

    /**
     * Items of the reply dialog; its click handler matches the label text, not the index, so these
     * strings must stay the same as the ones compared there.
     */
    final CharSequence[] replyTypes = { "Call", "Message" };

    /**
     * Opens a tel: URI with ACTION_VIEW and lets the system choose the app; the analytics event
     * names the current tab.
     */
    private void makeCall(final String phoneNumber) {
        if (selectedTab.equalsIgnoreCase(INBOX_TAB_TAG)) {
            analytics.trackEvent("VoicemailListActivity Inbox Reply VM Call");
        } else if (selectedTab.equalsIgnoreCase(ARCHIVE_TAB_TAG)) {
            analytics.trackEvent("VoicemailListActivity Archive Reply VM Call");
        }
        final Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phoneNumber));
        startActivity(sendIntent);
    }

    /**
     * Same as makeCall but with an sms: URI.
     */
    private void makeMessage(final String phoneNumber) {
        if (selectedTab.equalsIgnoreCase(INBOX_TAB_TAG)) {
            analytics.trackEvent("VoicemailListActivity Inbox Reply VM Message");
        } else if (selectedTab.equalsIgnoreCase(ARCHIVE_TAB_TAG)) {
            analytics.trackEvent("VoicemailListActivity Archive Reply VM Message");
        }
        final Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
        startActivity(sendIntent);
    }

    /**
     * The dialog opens only when a message is selected; its confirm handler reads the selection
     * again at click time.
     */
    private View.OnClickListener getArchiveButtonListener() {
        return new View.OnClickListener() {

            public void onClick(final View v) {
                final VoicemailMessage msg = getVoicemailListAdapter().getSelectedMessage();
                if (msg != null) {
                    openDialog(DIALOG_ARCHIVE_VOICEMAIL);
                }
            }
        };
    }

    private View.OnClickListener getDeleteButtonListener() {
        return new View.OnClickListener() {

            public void onClick(final View v) {
                final VoicemailMessage msg = getVoicemailListAdapter().getSelectedMessage();
                if (msg != null) {
                    openDialog(DIALOG_DELETE_VOICEMAIL);
                }
            }
        };
    }

    /**
     * Any earlier streamer is stopped before a new one replaces it, so at most one plays at a
     * time. Only IOException is caught, and in that case hasStreamingStarted stays false.
     */
    private void startStreamingAudio() {
        try {
            if (audioStreamer != null) {
                audioStreamer.stop();
            }
            audioStreamer = new StreamingMediaPlayer(this, this);
            // Kept in streamedMessage so that complete() and listenedTo() save the message that was
            // streamed, even if the selection changes later.
            streamedMessage = getVoicemailListAdapter().getSelectedMessage();
            // For a message with id 42 the path ends in "/messages/42/audio" and the cache name is
            // "42.mp3".
            final String uriPath = "https://phone-portal.example" + voicemailPhoneNumber.getVoicemailUri() + "/messages/"
                    + streamedMessage.getId() + "/audio";
            final String cacheName = streamedMessage.getId() + ".mp3";
            audioStreamer.startStreaming(uriPath, cacheName, streamedMessage.getDuration());
            hasStreamingStarted = true;
        } catch (final IOException e) {
            SLog.e(TAG, "Error starting streaming audio", e);

        }
    }

    /**
     * The first press after a selection starts a new stream. Later presses pause or resume the
     * existing player, and a press made while the streamer has no MediaPlayer yet does nothing.
     */
    private View.OnClickListener getPlayButtonListener() {
        return new View.OnClickListener() {

            public void onClick(final View v) {
                if (!hasStreamingStarted) {
                    playButton.setImageResource(R.drawable.button_pause);
                    startStreamingAudio();
                    if (selectedTab.equalsIgnoreCase(INBOX_TAB_TAG)) {
                        analytics.trackEvent("VoicemailListActivity Inbox Play VM");
                    } else if (selectedTab.equalsIgnoreCase(ARCHIVE_TAB_TAG)) {
                        analytics.trackEvent("VoicemailListActivity Archive Play VM");
                    }
                } else {
                    final MediaPlayer mp = audioStreamer.getMediaPlayer();
                    if (mp != null) {
                        if (mp.isPlaying()) {
                            pause();
                            if (selectedTab.equalsIgnoreCase(INBOX_TAB_TAG)) {
                                analytics.trackEvent("VoicemailListActivity Inbox Pause VM");
                            } else if (selectedTab.equalsIgnoreCase(ARCHIVE_TAB_TAG)) {
                                analytics.trackEvent("VoicemailListActivity Archive Pause VM");
                            }
                        } else {
                            resume();
                            if (selectedTab.equalsIgnoreCase(INBOX_TAB_TAG)) {
                                analytics.trackEvent("VoicemailListActivity Inbox Play VM");
                            } else if (selectedTab.equalsIgnoreCase(ARCHIVE_TAB_TAG)) {
                                analytics.trackEvent("VoicemailListActivity Archive Play VM");
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Does nothing before a stream has started or while the player is not ready; the icon switches
     * to play even if the player was already paused.
     */
    private void pause() {
        if (hasStreamingStarted) {

            final MediaPlayer mp = audioStreamer.getMediaPlayer();
            if (mp != null) {
                playButton.setImageResource(R.drawable.button_play);
                if (mp.isPlaying()) {
                    audioStreamer.getMediaPlayer().pause();
                }
            }
        }
    }

    /**
     * After the player restarts, startProgressUpdater is called again so that the seek bar and
     * time labels resume updating.
     */
    private void resume() {
        if (hasStreamingStarted) {
            final MediaPlayer mp = audioStreamer.getMediaPlayer();
            if (mp != null) {
                playButton.setImageResource(R.drawable.button_pause);
                audioStreamer.getMediaPlayer().start();
                audioStreamer.startProgressUpdater();
            }
        }
    }

    private View.OnClickListener getSpeakerPhoneButtonListener() {
        return new View.OnClickListener() {

            public void onClick(final View v) {
                toggleSpeakerPhone();
            }
        };
    }

    /**
     * Sets the flag, the icon and the audio routing together so that they never disagree.
     */
    private void turnSpeakerphoneOff() {
        SLog.v(TAG, "Turning speakerphone off");
        isSpeakerPhoneOn = false;
        speakerPhoneButton.setImageResource(R.drawable.button_speaker_off);
        audioManager.setSpeakerphoneOn(false);
    }

    private void turnSpeakerphoneOn() {
        SLog.v(TAG, "Turning speakerphone on");
        isSpeakerPhoneOn = true;
        speakerPhoneButton.setImageResource(R.drawable.button_speaker_on);
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * The speaker event is named after the archive tab only when it is selected and after the
     * inbox otherwise. The method returns the new state: true when the speaker is now on.
     */
    private boolean toggleSpeakerPhone() {
        String eventName = "VoicemailListActivity Inbox Speaker";
        if (selectedTab.equalsIgnoreCase(ARCHIVE_TAB_TAG)) {
            eventName = "VoicemailListActivity Archive Speaker";
        }
        if (isSpeakerPhoneOn) {
            analytics.trackEVar(eventName, "Turn Off");
            turnSpeakerphoneOff();
        } else {
            analytics.trackEVar(eventName, "Turn On");
            turnSpeakerphoneOn();
        }
        return isSpeakerPhoneOn;
    }

    /**
     * showDialog calls this only the first time an id is shown and reuses that dialog later, so
     * the limit text and the reply analytics event are set when each dialog is first built. The
     * confirm handlers read the selected message at click time instead of when the dialog is
     * built.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
        case DIALOG_DELETE_VOICEMAIL:
            builder = new AlertDialog.Builder(thisActivity).setTitle("Delete Voicemail")
                    .setMessage("Once a message has been deleted, it cannot be recovered.")
                    .setIcon(R.drawable.icon_dialog_alert).setPositiveButton("Delete",
                    new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            // Playback stops before the delete request, so the message being
                            // removed is not still streaming.
                            final VoicemailMessage msg = getVoicemailListAdapter().getSelectedMessage();
                            if (msg != null) {
                                if (audioStreamer != null) {
                                    audioStreamer.stop();
                                }
                                if (selectedTab.equalsIgnoreCase(INBOX_TAB_TAG)) {
                                    analytics.trackEvent("VoicemailListActivity Inbox Delete VM");
                                } else if (selectedTab.equalsIgnoreCase(ARCHIVE_TAB_TAG)) {
                                    analytics.trackEvent("VoicemailListActivity Archive Delete VM");
                                }
                                // The delete request is sent in the background; after it succeeds,
                                // DeleteVoicemail refetches the list.
                                new DeleteVoicemail().execute(msg);
                            }
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            // Cancel Deletion of Voicemail
                        }
                    });
            dialog = builder.create();
            break;

        case DIALOG_ARCHIVE_VOICEMAIL:
            builder = new AlertDialog.Builder(thisActivity).setTitle("Archive Voicemail")
                    .setMessage("Once a message has been archived, you can only delete it.")
                    .setIcon(R.drawable.icon_dialog_alert)
                    .setPositiveButton("Archive", new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            final VoicemailMessage msg = getVoicemailListAdapter().getSelectedMessage();
                            if (msg != null) {
                                if (selectedTab.equalsIgnoreCase(INBOX_TAB_TAG)) {
                                    analytics.trackEvent("VoicemailListActivity Inbox Archive VM");
                                } else if (selectedTab.equalsIgnoreCase(ARCHIVE_TAB_TAG)) {
                                }
                                // Limit checks and the progress dialog happen in
                                // ArchiveVoicemail.onPreExecute.
                                new ArchiveVoicemail().execute(msg);
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            // Cancel archiving of Voicemail
                        }
                    });
            dialog = builder.create();
            break;

        case DIALOG_INBOX_HELP:
            builder = new AlertDialog.Builder(thisActivity).setTitle("Your voicemail messages")
                    .setMessage(
                    "Listen to your Portal Voicemail messages using this application. "
                            + "Keep messages in your inbox for 14 days and archived messages for 60 days.")
                    .setIcon(R.drawable.icon_dialog_alert)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog, final int whichButton) {
                        }
                    });
            dialog = builder.create();
            break;

        case DIALOG_ARCHIVE_HELP:
            builder = new AlertDialog.Builder(thisActivity).setTitle("Your archived messages")
                    .setMessage("Keep up to five messages archived for up to 60 days.")
                    .setIcon(R.drawable.icon_dialog_alert)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog, final int whichButton) {
                        }
                    });
            dialog = builder.create();
            break;

        case DIALOG_NEARING_MAX:
            // The limit is read from voicemailPhoneNumber when the dialog is first built; the MAX
            // dialog below reads it the same way.
            builder = new AlertDialog.Builder(thisActivity).setTitle("Nearing maximum")
                    .setMessage(
                    "Your Mailbox is nearing it's maximum storage of " + voicemailPhoneNumber.getTotalMessagesLimit()
                            + " messages. Please delete messages to continue receiving voicemails.")
                    .setIcon(R.drawable.icon_dialog_alert)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog, final int whichButton) {
                        }
                    });
            dialog = builder.create();
            break;

        case DIALOG_MAX:
            builder = new AlertDialog.Builder(thisActivity).setTitle("Maximum reached")
                    .setMessage(
                    "Your Mailbox has reached it's maximum storage of " + voicemailPhoneNumber.getTotalMessagesLimit()
                            + " messages. Please delete messages to continue receiving voicemails.")
                    .setIcon(R.drawable.icon_dialog_alert)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog, final int whichButton) {
                        }
                    });
            dialog = builder.create();
            break;

        case DIALOG_REPLY:
            if (selectedTab.equalsIgnoreCase(INBOX_TAB_TAG)) {
                analytics.trackEvent("VoicemailListActivity Inbox Reply VM Main Menu");
            } else if (selectedTab.equalsIgnoreCase(ARCHIVE_TAB_TAG)) {
                analytics.trackEvent("VoicemailListActivity Archive Reply Main Menu");
            }
            builder = new AlertDialog.Builder(thisActivity).setTitle("Reply").setItems(replyTypes,
                    new DialogInterface.OnClickListener() {

                        // Replies go to the sender number of the message selected at click time.
                        public void onClick(final DialogInterface dialog, final int item) {
                            final VoicemailMessage msg = getVoicemailListAdapter().getSelectedMessage();
                            final String fromNumber = msg.getFromNumber();
                            if (replyTypes[item].equals("Call")) {
                                makeCall(fromNumber);
                            } else if (replyTypes[item].equals("Message")) {
                                makeMessage(fromNumber);
                            }
                        }
                    });
            dialog = builder.create();
            break;

        default:
            dialog = null;
        }

        return dialog;
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);
        if (selectedTab.equalsIgnoreCase(INBOX_TAB_TAG)) {
            analytics.trackEvent("VoicemailListActivity Inbox Select VM");
        } else if (selectedTab.equalsIgnoreCase(ARCHIVE_TAB_TAG)) {
            analytics.trackEvent("VoicemailListActivity Archive Select VM");
        }
        getListView().setSelection(position);
        getVoicemailListAdapter().setSelectedMessage(position);
        stopPlayingVoicemail();
        voicemailActionBar.setVisibility(View.VISIBLE);
        getListView().smoothScrollToPosition(position);
        hasStreamingStarted = false;
        resetProgress();
    }

    /**
     * The duration is multiplied by 1000 before it is formatted; for example, a duration of 45
     * becomes 45000, and both seek-bar progress values go back to 0.
     */
    private void resetProgress() {
        final long totalTimeMs = getVoicemailListAdapter().getSelectedMessage().getDuration() * 1000;
        currentTime.setText(StringFormatUtil.formatDuration(0));
        totalTime.setText(StringFormatUtil.formatDuration(totalTimeMs));
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
    }

    /**
     * The icon goes back to play even when nothing was playing; playButton must already have been
     * found by setButtonEvents.
     */
    private void stopPlayingVoicemail() {
        if (audioStreamer != null) {
            audioStreamer.stop();
        }
        final Drawable playDrawable = getResources().getDrawable(R.drawable.button_play);
        playButton.setImageDrawable(playDrawable);
    }

    /**
     * onPreExecute shows a progress dialog, doInBackground sends the delete, and onPostExecute
     * hides the dialog and then either refetches the list or shows an error toast.
     */
    private final class DeleteVoicemail extends AsyncTask<VoicemailMessage, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            UIUtil.showProgressDialog(thisActivity, "Deleting. Please wait...");
        }

        @Override
        protected Boolean doInBackground(final VoicemailMessage... params) {
            // With no message passed the task reports failure without touching the network.
            if (params.length == 0) {
                return false;
            }
            final VoicemailMessage msg = params[0];

            try {
                final String uriPath = "https://phone-portal.example" + voicemailPhoneNumber.getVoicemailUri()
                        + "/messages/" + msg.getId();
                NetUtil.delete(thisActivity.getApplicationContext(), new URI(uriPath));
                return true;
            } catch (final URISyntaxException e) {
                SLog.e(TAG, "Malformed URI", e);
                return false;
            } catch (final Exception e) {
                SLog.e(TAG, "Delete voicemail exception", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            UIUtil.hideProgressDialog();
            if (result) {
                new FetchVoicemails().execute();
            } else {
                UIUtil.displayToast(thisActivity, R.string.error);
            }
        }
    }

    /**
     * The empty-list message is hidden while the spinner shows, so it does not flash before the
     * messages arrive; both are put back when the task ends.
     */
    private class FetchVoicemails extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            listLoadingProgressBar.setVisibility(View.VISIBLE);
            emptyMessage.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            try {
                doGetVoicemails();
            } catch (final Exception e) {
                SLog.e(TAG, "Error fetching voicemails", e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            listLoadingProgressBar.setVisibility(View.GONE);
            emptyMessage.setVisibility(View.VISIBLE);
            if (result) {
                // doneGetVoicemails refreshes the tab labels, clears the selection and may warn
                // about the mailbox limit.
                doneGetVoicemails();
            } else {
                UIUtil.displayToast(thisActivity, "Fetch Voicemails failed");
            }
        }
    }

    /**
     * Blocking network call, made from FetchVoicemails.doInBackground and the pull-to-refresh
     * listener; JSON, IO and session errors propagate to those callers.
     */
    private void doGetVoicemails() throws JSONException, IOException, SessionException {
        final String uriPath = "https://phone-portal.example" + voicemailPhoneNumber.getVoicemailUri() + "/messages";
        final JSONArray voicemailArray = NetUtil.getJSONArray(thisActivity.getApplicationContext(), uriPath);
        // The lists behind the adapters change on the UI thread, together with the list's notice.
        thisActivity.runOnUiThread(new Runnable() {

            public void run() {
                voicemailPhoneNumber.loadVoicemails(voicemailArray);
                getVoicemailListAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * The full-mailbox dialog takes precedence: when the limit is reached, the nearing-limit
     * dialog is not shown.
     */
    private void doneGetVoicemails() {
        updateAllTabTexts();
        getVoicemailListAdapter().setNoneSelected();
        voicemailActionBar.setVisibility(View.GONE);
        if (voicemailPhoneNumber.isMessageLimitReached()) {
            openDialog(DIALOG_MAX);
        } else if (voicemailPhoneNumber.isMessageLimitAlmostReached()) {
            openDialog(DIALOG_NEARING_MAX);
        }

    }

    /**
     * Background tasks can finish after the user has left; checking isFinishing avoids showing a
     * dialog for an activity that is closing.
     */
    public void openDialog(final int dialog) {
        if (!isFinishing()) {
            showDialog(dialog);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return MenuHandler.inflate(thisActivity, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        final int id = item.getItemId();
        if (id == R.id.menu_help) {
            analytics.trackEvent("VoicemailListActivity Menu Options Help");
            // tabHost is null when the number has no voicemail, because setupTabs never ran; the
            // empty tag then matches neither tab, and the item is reported as not handled.
            final String currentTabTag = tabHost == null ? "" : tabHost.getCurrentTabTag();
            if (currentTabTag.equalsIgnoreCase(INBOX_TAB_TAG)) {
                openDialog(DIALOG_INBOX_HELP);
            } else if (currentTabTag.equalsIgnoreCase(ARCHIVE_TAB_TAG)) {
                openDialog(DIALOG_ARCHIVE_HELP);
            } else {
                handled = false;
            }
        } else if (id == R.id.menu_features) {
            analytics.trackEvent("VoicemailListActivity Menu Options Features");
            // Features, settings and every other item go to MenuHandler with the same phone
            // number; only the analytics event differs.
            handled = MenuHandler.onOptionSelected(thisActivity, item, voicemailPhoneNumber.getPhoneNumber());
        } else if (id == R.id.menu_settings) {
            analytics.trackEvent("VoicemailListActivity Menu Options Settings");
            handled = MenuHandler.onOptionSelected(thisActivity, item, voicemailPhoneNumber.getPhoneNumber());
        } else {
            handled = MenuHandler.onOptionSelected(thisActivity, item, voicemailPhoneNumber.getPhoneNumber());
        }

        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (audioStreamer != null) {
            audioStreamer.stop();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a child returns result code 100, this activity returns the same code and closes,
        // passing it further up the stack.
        if (resultCode == 100) {
            setResult(100);
            finish();
        }
    }

    /**
     * Refuses to start when the archive is full, and otherwise archives in the background and
     * refetches the list on success.
     */
    private class ArchiveVoicemail extends AsyncTask<VoicemailMessage, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            if (voicemailPhoneNumber.isArchivedMessageLimitReached()) {
                UIUtil.displayToast(thisActivity,
                        "Archive message limit reached, delete an archived message to archive this one.");
                // Cancelling before the work runs means doInBackground and onPostExecute are
                // skipped, so there is no progress dialog to hide and no refetch.
                cancel(true);
            } else {
                UIUtil.showProgressDialog(thisActivity, "Archiving. Please wait...");
            }
        }

        @Override
        protected Boolean doInBackground(final VoicemailMessage... params) {
            Boolean success;
            if (params.length == 0) {
                success = false;
            } else {
                final VoicemailMessage msg = params[0];
                success = msg.archiveMessage(thisActivity.getApplicationContext(), voicemailPhoneNumber);
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            UIUtil.hideProgressDialog();
            if (result) {
                new FetchVoicemails().execute();
            } else {
                UIUtil.displayToast(thisActivity, R.string.error);
            }
        }
    }

    /**
     * Seeks only for changes made by the user while audio is playing; changes made by code and
     * drags while paused are ignored.
     */
    private SeekBar.OnSeekBarChangeListener getSeekBarListener() {
        return new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                if (fromUser && audioStreamer != null) {
                    final MediaPlayer mp = audioStreamer.getMediaPlayer();
                    if (mp != null && mp.isPlaying()) {
                        // For example, progress 25 on a bar with maximum 100 gives 0.25, and a
                        // player duration of 80000 ms seeks to 20000 ms.
                        final double portion = (double) progress / seekBar.getMax();
                        mp.seekTo((int) (mp.getDuration() * portion));
                    }
                }
            }

            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        };
    }

    /**
     * Returns the seek bar as its ProgressBar supertype.
     */
    public ProgressBar getProgressBar() {
        return seekBar;
    }

    public TextView getCurrentTime() {
        return currentTime;
    }

    public TextView getTotalTime() {
        return totalTime;
    }

    public ImageButton getPlayButton() {
        return playButton;
    }

    /**
     * Resets the play icon and saves the last streamed message (streamedMessage), not necessarily
     * the one now selected.
     */
    public void complete() {
        // Works on streamedMessage, so the message that finished playing is saved even if the user
        // selected another one meanwhile.
        playButton.setImageResource(R.drawable.button_play);
        new SaveVoicemail().execute(streamedMessage);
    }

    /**
     * Saves the streamed message without changing the play icon.
     */
    public void listenedTo() {
        new SaveVoicemail().execute(streamedMessage);
    }

    /**
     * Saves in the background without a progress dialog, then notifies the attached adapter so the
     * list redraws, and shows a toast only on failure.
     */
    private class SaveVoicemail extends AsyncTask<VoicemailMessage, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final VoicemailMessage... params) {
            Boolean success;
            if (params.length == 0) {
                success = false;
            } else {
                final VoicemailMessage msg = params[0];
                success = msg.saveMessage(thisActivity.getApplicationContext(), voicemailPhoneNumber);
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            getVoicemailListAdapter().notifyDataSetChanged();
            if (!result) {
                UIUtil.displayToast(thisActivity, R.string.error);
            }
        }
    }

    /**
     * Fetches in order the customer, the number selected by the "number" extra, its features and
     * its voicemail details; each step uses the one before.
     */
    private final class LoadData extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyMessage.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            try {
                final String selectedPhoneNumber = getIntent().getStringExtra("number");
                Context context = getApplicationContext();

                customer = DataController.fetchCustomer(context);

                voicemailPhoneNumber = DataController.fetchPhoneNumber(context, customer, selectedPhoneNumber);

                DataController.loadPhoneFeatures(context, voicemailPhoneNumber);

                DataController.loadVoicemailDetails(context, voicemailPhoneNumber);
                return true;
            } catch (Exception ise) {
                SLog.e(TAG, "LoadData exception", ise);
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            // The empty-list message comes back whether or not loading succeeded; on success load
            // runs on the UI thread with the number just fetched.
            emptyMessage.setVisibility(View.VISIBLE);
            if (result) {
                load(voicemailPhoneNumber);
            } else {
                UIUtil.displayToast(thisActivity, R.string.error);
            }
        }

    }
}
