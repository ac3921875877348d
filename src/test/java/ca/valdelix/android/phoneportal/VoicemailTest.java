/*
 * Covers the voicemail list screen against the local portal: tabs and row order, streaming
 * playback and its controls, pull-to-refresh, archive, delete, reply, full mailboxes, numbers
 * without voicemail, new intents and resuming. setUp stores credentials, so each list loads
 * without the login form. Tests then wait on list counts, views, dialogs or cached files.
 * serverState reads a message's state by calling the messages endpoint directly through NetUtil.
 * player reaches the screen's MediaPlayer by reflection on its audioStreamer field.
 */
package ca.valdelix.android.phoneportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.activities.VoicemailListActivity;
import ca.valdelix.android.phoneportal.data.DataController;
import ca.valdelix.android.phoneportal.net.NetUtil;
import ca.valdelix.android.phoneportal.util.StreamingMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class VoicemailTest {
    private static final String MESSAGES = "https://voice.portal.example/api/phoneNumbers/4035550101/voicemail/messages";

    @Before
    public void setUp() throws Exception {
        PortalHost.start();
        DataController.login(RuntimeEnvironment.getApplication(), "alice", "secret1");
    }

    /** Opens a number's voicemail list, as its overview row does, and waits for its rows. */
    static VoicemailListActivity openList(String number) throws Exception {
        final VoicemailListActivity list = Screens.open(VoicemailListActivity.class,
                new Intent().putExtra("number", number));
        PortalHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Both adapter items and laid-out rows are required, since select and rowText read
                // child views, which only exist after layout.
                return list.getListView().getCount() > 0 && list.getListView().getChildCount() > 0;
            }
        });
        return list;
    }

    private static void select(VoicemailListActivity list, int position) {
        ListView messages = list.getListView();
        // Goes through the list's item click handling with the row view, in the way a tap does.
        messages.performItemClick(messages.getChildAt(position), position, position);
    }

    /** Selects the row, presses the action bar button and confirms its dialog. */
    private static void confirmAction(VoicemailListActivity list, int position, int button) throws Exception {
        select(list, position);
        Screens.click(list, button);
        Screens.waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String serverState(int id) throws Exception {
        JSONArray messages = NetUtil.getJSONArray(RuntimeEnvironment.getApplication(), MESSAGES);
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getInt("id") == id) {
                return messages.getJSONObject(i).getString("state");
            }
        }
        // A message missing from the server's list gives null, which is how a deleted message
        // shows up.
        return null;
    }

    private static String rowText(VoicemailListActivity list) {
        ShadowLooper.idleMainLooper();
        // Idling first lets pending adapter updates reach the views. The pattern removes each line
        // containing " at " along with the newline before it, joining a row's first line to its
        // icons: "A\nX at Y\n<Urgent>\n" becomes "A|<Urgent>\n".
        return PortalHost.screenText(list.getListView()).replaceAll("\n[^\n]* at [^\n]*\n", "|");
    }

    private static void waitForCount(final VoicemailListActivity list, final int count) throws Exception {
        PortalHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Also requiring the loading spinner to be hidden stops a count reached in the
                // middle of a reload from ending the wait.
                return list.getListView().getCount() == count && !list.findViewById(R.id.list_loading_progress).isShown();
            }
        });
    }

    private static String tabTitle(VoicemailListActivity list, int tab) {
        // Reads the tab's indicator view, so a title that changes, for example to show Full, is
        // seen as the user sees it.
        return PortalHost.screenText(((android.widget.TabHost) list.findViewById(R.id.tabHost)).getTabWidget()
                .getChildTabViewAt(tab));
    }

    @Test
    public void listShowsTabsAndOrderedMessages() throws Exception {
        VoicemailListActivity list = openList("4035550101");
        assertEquals("Inbox\n", tabTitle(list, 0));
        assertEquals("Archive\n", tabTitle(list, 1));
        assertEquals("Carol Reyes|<Urgent>\n<Details>\n403-555-0170|<Private>\n<Details>\nDan Moore|<Details>\n",
                rowText(list));
        TextView first = (TextView) list.getListView().getChildAt(0).findViewById(R.id.from_number);
        TextView last = (TextView) list.getListView().getChildAt(2).findViewById(R.id.from_number);
        assertEquals(Typeface.BOLD, first.getTypeface().getStyle());
        assertEquals(Typeface.NORMAL, last.getTypeface().getStyle());

        ((android.widget.TabHost) list.findViewById(R.id.tabHost)).setCurrentTab(1);
        waitForCount(list, 1);
        assertEquals("Carol Reyes|<Details>\n", rowText(list));
        assertFalse(list.findViewById(R.id.archive_button).isShown());
    }

    private static MediaPlayer player(VoicemailListActivity list) throws Exception {
        Field streamer = VoicemailListActivity.class.getDeclaredField("audioStreamer");
        streamer.setAccessible(true);
        // This is null until the screen has made a player; startStream's loop depends on that.
        return ((StreamingMediaPlayer) streamer.get(list)).getMediaPlayer();
    }

    @Test
    public void playStreamsTheMessageAndSavesItAfterFiveSeconds() throws Exception {
        final VoicemailListActivity list = openList("4035550101");
        select(list, 0);
        assertTrue(list.findViewById(R.id.voicemail_action_bar).isShown());
        Screens.click(list, R.id.button_play_pause);
        PortalHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return new File(list.getCacheDir(), "11.mp3").exists();
            }
        });
        ShadowLooper.idleMainLooper();
        assertTrue(player(list).isPlaying());
        // By playingDuration's rule, 12000 ms means the playing copy holds 12000 × 8 + 44 = 96044
        // bytes.
        assertEquals(12000, player(list).getDuration());
        assertEquals("New", serverState(11));

        // This moves the looper clock, not wall time, forward six seconds, past the five-second
        // point after which message 11 must turn Saved.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals("0:05", ((TextView) list.findViewById(R.id.current_time)).getText().toString());
        PortalHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Saved".equals(serverState(11));
            }
        });
    }

    /**
     * Selects the row and presses play, waits until the message (of that many bytes) is downloaded,
     * then runs the queued stream updates one at a time until the first player starts.
     */
    private static MediaPlayer startStream(VoicemailListActivity list, int position, final long bytes) throws Exception {
        select(list, position);
        Screens.click(list, R.id.button_play_pause);
        final File download = new File(list.getCacheDir(), "downloadingMedia.dat");
        long deadline = System.currentTimeMillis() + 15000;
        // Waits in wall time without idling the looper, so none of the queued stream updates run
        // until the whole message is on disk.
        while (download.length() < bytes && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        while (player(list) == null && System.currentTimeMillis() < deadline) {
            // Runs one queued task at a time and stops as soon as a player exists, leaving later
            // updates queued so the caller can watch what they do to that first player.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return player(list);
    }

    @Test
    public void streamingReleasesTheReplacedPlayer() throws Exception {
        final VoicemailListActivity list = openList("4035550101");
        // The wait targets 160044 bytes for the third row's message; a copy of that length would
        // give (160044 - 44) / 8 = 20000 ms by playingDuration.
        MediaPlayer first = startStream(list, 2, 160044);
        PortalHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return new File(list.getCacheDir(), "12.mp3").exists();
            }
        });
        assertTrue(player(list) != first);
        // Once the cached copy exists, a new player has taken over, and the first must have
        // reached the END state of Robolectric's player shadow.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(player(list).isPlaying());
    }

    @Test
    public void selectingAnotherMessageStopsTheStreamAndItsUpdates() throws Exception {
        VoicemailListActivity list = openList("4035550101");
        MediaPlayer first = startStream(list, 2, 160044);
        select(list, 0);
        // Two seconds of looper time let any still-queued stream update run after another row is
        // selected; no new player may appear, and the first must be released.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(player(list) == first);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void playerControlsPauseSeekAndSpeakerphone() throws Exception {
        final VoicemailListActivity list = openList("4035550101");
        select(list, 2);
        Screens.click(list, R.id.button_play_pause);
        PortalHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Idles inside the condition, because creating and starting the player needs
                // main-looper work.
                ShadowLooper.idleMainLooper();
                return player(list) != null && player(list).isPlaying();
            }
        });
        Screens.click(list, R.id.button_play_pause);
        assertFalse(player(list).isPlaying());
        Screens.click(list, R.id.button_play_pause);
        assertTrue(player(list).isPlaying());

        SeekBar seekBar = (SeekBar) list.findViewById(R.id.progress_bar);
        // Calls the listener directly with fromUser set to true, as a drag does; the check below
        // ties progress 50 to half the duration.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
        ShadowLooper.idleMainLooper();
        assertEquals(player(list).getDuration() / 2, player(list).getCurrentPosition());

        AudioManager audio = (AudioManager) list.getSystemService(Context.AUDIO_SERVICE);
        Screens.click(list, R.id.speakerphone_button);
        assertTrue(audio.isSpeakerphoneOn());
        Screens.click(list, R.id.speakerphone_button);
        assertFalse(audio.isSpeakerphoneOn());

        // Seeking left playback at 10 s of 20 s; eleven more seconds of looper time run past the
        // end, so playback has stopped and the clock shows 0:20.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertFalse(player(list).isPlaying());
        assertEquals("0:20", ((TextView) list.findViewById(R.id.current_time)).getText().toString());
    }

    @Test
    public void pullingTheListDownReloadsIt() throws Exception {
        final VoicemailListActivity list = openList("4035550101");
        // Message 12 is deleted on the server without the screen knowing, so only a reload can
        // bring the list down to two rows.
        NetUtil.delete(list, new URI(MESSAGES + "/12"));
        ListView messages = list.getListView();
        messages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Dragging 290 pixels down from near the top pulls the list far enough for its header to
        // show the release label.
        messages.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        assertEquals(list.getString(R.string.pull_to_refresh_release_label),
                ((TextView) list.findViewById(R.id.pull_to_refresh_text)).getText().toString());
        // Lifting the finger there starts the reload, and the header's spinner shows.
        messages.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 300, 0));
        assertTrue(list.findViewById(R.id.pull_to_refresh_progress).isShown());
        waitForCount(list, 2);
        PortalHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !list.findViewById(R.id.pull_to_refresh_layout).isShown();
            }
        });
        assertEquals("Carol Reyes|<Urgent>\n<Details>\n403-555-0170|<Private>\n<Details>\n", rowText(list));
    }

    @Test
    public void archiveMovesTheMessageUntilTheArchiveIsFull() throws Exception {
        VoicemailListActivity list = openList("4035550101");
        // Archiving message 12 from the third row fills the archive, and its tab title shows Full.
        confirmAction(list, 2, R.id.archive_button);
        waitForCount(list, 2);
        assertEquals("Archived", serverState(12));
        assertEquals("Archive (Full)\n", tabTitle(list, 1));

        confirmAction(list, 1, R.id.archive_button);
        // A second archive, of message 13 in the second row, is refused with this toast, and the
        // message stays New on the server.
        Screens.waitForToast("Archive message limit reached, delete an archived message to archive this one.");
        assertEquals("New", serverState(13));
    }

    @Test
    public void deleteRemovesTheMessage() throws Exception {
        VoicemailListActivity list = openList("4035550101");
        confirmAction(list, 0, R.id.delete_button);
        waitForCount(list, 2);
        assertEquals(null, serverState(11));
        assertEquals("403-555-0170|<Private>\n<Details>\nDan Moore|<Details>\n", rowText(list));
    }

    @Test
    public void replyCallsOrTextsTheCaller() throws Exception {
        VoicemailListActivity list = openList("4035550101");
        select(list, 0);
        Screens.click(list, R.id.reply_button);
        // Item 0 of the reply dialog dials and item 1 sends a text; both intents carry the
        // caller's number, not the mailbox's.
        shadowOf(Screens.waitForDialog()).clickOnItem(0);
        assertEquals("tel:4035550150", shadowOf(list).getNextStartedActivity().getData().toString());
        Screens.click(list, R.id.reply_button);
        shadowOf(Screens.waitForDialog()).clickOnItem(1);
        assertEquals("sms:4035550150", shadowOf(list).getNextStartedActivity().getData().toString());
    }

    @Test
    public void fullMailboxIsMarkedAndWarned() throws Exception {
        // The second account must be active before opening, because
        // numberTheAccountDoesNotHoldShowsAnError opens the same number without this switch and
        // gets an error.
        DataController.fetchCustomer(RuntimeEnvironment.getApplication()).setActiveAccount(1);
        VoicemailListActivity list = openList("4035550103");
        AlertDialog full = Screens.waitForDialog();
        assertEquals("Your Mailbox has reached it's maximum storage of 3 messages. Please delete messages to continue receiving voicemails.",
                shadowOf(full).getMessage().toString());
        assertEquals("Inbox (Full)\n", tabTitle(list, 0));
        full.dismiss();

        list.openOptionsMenu();
        shadowOf(list).clickMenuItem(R.id.menu_help);
        assertEquals("Your voicemail messages", shadowOf(Screens.waitForDialog()).getTitle().toString());
    }

    @Test
    public void numberWithoutVoicemailShowsUpsell() throws Exception {
        VoicemailListActivity list = Screens.open(VoicemailListActivity.class,
                new Intent().putExtra("number", "4035550102"));
        PortalHost.waitForView(list, R.id.upsell);
        assertFalse(list.findViewById(R.id.manage_features_row).isShown());
        assertFalse(list.findViewById(R.id.tabHost).isShown());
        assertFalse(list.findViewById(R.id.refresh_upper_button).isShown());
        list.openOptionsMenu();
        // clickMenuItem returns false here, so the help item is not handled for a number without
        // voicemail.
        assertFalse(shadowOf(list).clickMenuItem(R.id.menu_help));
        ShadowLooper.idleMainLooper();
        assertTrue(list.findViewById(R.id.upsell).isShown());
    }

    @Test
    public void aNewIntentShowsItsNumber() throws Exception {
        ActivityController<VoicemailListActivity> screen = Robolectric.buildActivity(VoicemailListActivity.class,
                new Intent().putExtra("number", "4035550101")).setup();
        waitForCount(screen.get(), 3);
        // newIntent gives the same activity a different number; its header and content must switch
        // without a new screen.
        screen.newIntent(new Intent().putExtra("number", "4035550102"));
        PortalHost.waitForView(screen.get(), R.id.upsell);
        assertEquals("403-555-0102", ((TextView) screen.get().findViewById(R.id.textPhoneNumber)).getText().toString());
    }

    @Test
    public void numberTheAccountDoesNotHoldShowsAnError() throws Exception {
        Screens.open(VoicemailListActivity.class, new Intent().putExtra("number", "4035550103"));
        Screens.waitForToast(RuntimeEnvironment.getApplication().getString(R.string.error));
    }

    @Test
    public void listStaysCurrentAfterTheScreenResumes() throws Exception {
        ActivityController<VoicemailListActivity> screen = Robolectric.buildActivity(VoicemailListActivity.class,
                new Intent().putExtra("number", "4035550101")).setup();
        final VoicemailListActivity list = screen.get();
        waitForCount(list, 3);
        final ListAdapter before = list.getListAdapter();
        // Pausing and resuming replaces the adapter. The wait ends once a new one is set, so the
        // archive that follows acts on the current rows.
        screen.pause().resume();
        PortalHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getListAdapter() != before;
            }
        });
        waitForCount(list, 3);
        confirmAction(list, 2, R.id.archive_button);
        waitForCount(list, 2);
    }
}
