package ca.valdelix.android.phoneportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.activities.VoicemailListActivity;
import ca.valdelix.android.phoneportal.data.DataController;
import ca.valdelix.android.phoneportal.net.NetUtil;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VoicemailTest {
    private static final String MESSAGES = "https://voice.portal.example/api/phoneNumbers/4035550101/voicemail/messages";

    @Before
    public void setUp() throws Exception {
        PortalHost.start();
        DataController.login(RuntimeEnvironment.getApplication(), "alice", "secret1");
    }

    private static VoicemailListActivity openList(String number) throws Exception {
        final VoicemailListActivity list = Screens.open(VoicemailListActivity.class,
                new Intent().putExtra("number", number));
        PortalHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getListView().getCount() > 0;
            }
        });
        return list;
    }

    private static void select(VoicemailListActivity list, int position) {
        ListView messages = list.getListView();
        messages.performItemClick(messages.getChildAt(position), position, position);
    }

    private static String serverState(int id) throws Exception {
        JSONArray messages = NetUtil.getJSONArray(RuntimeEnvironment.getApplication(), MESSAGES);
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getInt("id") == id) {
                return messages.getJSONObject(i).getString("state");
            }
        }
        return null;
    }

    private static String rowText(VoicemailListActivity list) {
        ShadowLooper.idleMainLooper();
        return PortalHost.screenText(list.getListView()).replaceAll("\n[^\n]* at [^\n]*\n", "|");
    }

    private static void waitForCount(final VoicemailListActivity list, final int count) throws Exception {
        PortalHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getListView().getCount() == count && !list.findViewById(R.id.list_loading_progress).isShown();
            }
        });
    }

    private static String tabTitle(VoicemailListActivity list, int tab) {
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

    @Test
    public void playStreamsTheMessageAndSavesItAfterFiveSeconds() throws Exception {
        final VoicemailListActivity list = openList("4035550101");
        select(list, 0);
        assertTrue(list.findViewById(R.id.voicemail_action_bar).isShown());
        Screens.click(list, R.id.button_play_pause);
        final Field streamer = VoicemailListActivity.class.getDeclaredField("audioStreamer");
        streamer.setAccessible(true);
        PortalHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return list.getCacheDir().toPath().resolve("11.mp3").toFile().exists();
            }
        });
        ShadowLooper.idleMainLooper();
        System.out.println(PortalHost.screenText(list.findViewById(R.id.voicemail_action_bar)));
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        System.out.println(PortalHost.screenText(list.findViewById(R.id.voicemail_action_bar)));
        PortalHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Saved".equals(serverState(11));
            }
        });
    }
}
