/*
 * Runs MainActivity under Robolectric against a stub server on port 8080 whose data file each test
 * writes, or against one of two hand-made servers that send a fixed body or a cut-off chunked
 * answer. Background fetches are held in a paused executor and released by settle, which
 * alternates with idling the main looper until no work is left. Helpers turn a list row or the
 * detail screen into one string of seven fields joined by bars, so expected rows can be built with
 * row(team) and compared as lists.
 */
package com.dorvovio.winninking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvovio.winninking.activity.MainActivity;
import com.dorvovio.winninking.activity.error_activity;
import com.dorvovio.winninking.activity.match_detail;
import com.dorvovio.winninking.fragment.Bonus_tips_fragment;
import com.dorvovio.winninking.fragment.Daily_Tips_fragment;
import com.dorvovio.winninking.fragment.OldTips_fragment;
import com.dorvovio.winninking.fragment.VipTips_fragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tipsserver.TipsServer;

/**
 * The app as it starts, against the stub tips server on data that each test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class TipsAppTest {
    /**
     * The four list names in tab order; each is both the first column of a data line and the
     * prefix of the team names built from it.
     */
    static final String[] LISTS = {"daily", "vip", "bonus", "old"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Holds the background part of every AsyncTask until runAll, so fetches happen only inside
     * settle.
     */
    final PausedExecutorService tasks = new PausedExecutorService();
    File tips;
    TipsServer server;
    HttpServer rawServer;
    ServerSocket resetServer;
    MainActivity activity;

    @Before
    public void setUp() throws IOException {
        // Set before any activity starts, so every fetch the app queues lands in tasks.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        tips = folder.newFile("tips.tsv");
    }

    @After
    public void tearDown() throws IOException {
        // Stops whichever server the test started, which frees port 8080 for the next test.
        if (server != null) {
            server.stop();
        }
        if (rawServer != null) {
            rawServer.stop(0);
        }
        if (resetServer != null) {
            resetServer.close();
        }
        tasks.shutdownNow();
    }

    /** A data file line: the tip's fields are made from the team's name. */
    static String tip(String list, String id, String team) {
        // Columns in order: list, id, tournament, time, home, away, home icon, away icon, odds,
        // result, description; the old tab test varies the second column.
        return String.join("\t", list, id, team + " Cup", "18:30", team, team + " Away", "lions.png", "eagles.png", "1.85", team + " 2-1", team + " wins");
    }

    /** How rows() shows the tip that tip() makes. */
    static String row(String team) {
        // For example, row("Lions") is Lions Cup|18:30|Lions|Lions Away|Lions wins|1.85|Lions 2-1;
        // the icons are not part of it.
        return String.join("|", team + " Cup", "18:30", team, team + " Away", team + " wins", "1.85", team + " 2-1");
    }

    /** Writes the server's data file, and starts the stub server on it the first time. */
    void serve(String... lines) throws IOException {
        Files.write(tips.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        // Later calls only rewrite the file, and the running server keeps serving from it, as the
        // refresh test needs.
        if (server == null) {
            server = new TipsServer(8080, tips, new File("stubs/data/upload_images"));
        }
    }

    /** Serves this body to every request instead of the stub server. */
    void answer(String body) throws IOException {
        // Binds the same port as the stub server, so a test uses either serve or answer.
        rawServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        rawServer.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, so the client reads the whole body.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        rawServer.start();
    }

    /** Answers every request with the start of this body, then the connection is reset. */
    void answerAndReset(String body) throws IOException {
        resetServer = new ServerSocket(8080, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try (Socket client = resetServer.accept()) {
                    StringBuilder request = new StringBuilder();
                    // Reads the request only up to the blank line that ends its headers; any
                    // request body is left unread.
                    for (int c; !request.toString().endsWith("\r\n\r\n") && (c = client.getInputStream().read()) >= 0; ) {
                        request.append((char) c);
                    }
                    // Sends one chunk sized by body.length() in hex and no closing zero-size
                    // chunk, so the client keeps waiting for more; the bodies used are ASCII, so
                    // character and byte counts agree.
                    client.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + Integer.toHexString(body.length()) + "\r\n" + body + "\r\n").getBytes(StandardCharsets.UTF_8));
                    // A zero linger time makes the close at the end of the try send a reset, so
                    // the client's read fails.
                    client.setSoLinger(true, 0);
                } catch (IOException e) {
                    // accept fails once tearDown closes the socket, which ends this thread.
                    return;
                }
            }
        }).start();
    }

    /** A tip as the server sends it: ten objects of one field each. */
    static String json(String value) {
        StringBuilder json = new StringBuilder();
        // The keys are in the order drawList maps them to model fields, so json("A") is one
        // complete tip whose shown fields are all A.
        for (String field : new String[]{"id", "tornament", "timee", "home", "away", "h_img", "a_img", "odds", "result", "windes"}) {
            json.append(",{\"").append(field).append("\":\"").append(value).append("\"}");
        }
        // Drops the leading comma.
        return json.substring(1);
    }

    /** Runs the main looper and the fetches until nothing is left to do. */
    void settle() {
        // Idling runs onPostExecute and creates pages, and new pages can queue more fetches, so
        // the loop ends only when runAll finds nothing to run.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.runAll() > 0);
    }

    void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    Fragment tab(int position) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        settle();
        // The tag under which FragmentPagerAdapter stores the fragment for this position.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    static ListView list(Fragment tab) {
        return tab.getView().findViewById(R.id.daily_lst);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** What a row or the detail screen shows: tournament|time|home|away|description|odds|result. */
    static String shown(View view) {
        return String.join("|", text(view, R.id.tor), text(view, R.id.timee), text(view, R.id.home_team),
                text(view, R.id.away_team), text(view, R.id.dess), text(view, R.id.odds), text(view, R.id.textm));
    }

    /** A row of a tab's list, as its adapter makes it (the test screen is too short to lay out all). */
    static View row(Fragment tab, int position) {
        ListView list = list(tab);
        return list.getAdapter().getView(position, null, list);
    }

    static List<String> rows(Fragment tab) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(tab).getAdapter().getCount(); i++) {
            rows.add(shown(row(tab, i)));
        }
        return rows;
    }

    /** Taps the View Match button of a tab's second row and returns the intent that it starts. */
    Intent viewMatch(Fragment tab) {
        // Index 1 is the second tip, the one whose id is No in serveTwoTipsEach.
        row(tab, 1).findViewById(R.id.view_match_btn).performClick();
        settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    void refresh(Fragment tab) {
        SwipeRefreshLayout swipe = tab.getView().findViewById(R.id.swipeRefreshLayout);
        // Calls the listener stored in SwipeRefreshLayout's private mListener field, as a swipe
        // would, without sending touch events.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        settle();
    }

    void serveTwoTipsEach() throws IOException {
        List<String> lines = new ArrayList<>();
        for (String list : LISTS) {
            // Every list gets an A tip and then a B tip, so the second row is always the B team.
            lines.add(tip(list, "Yes", list + "A"));
            lines.add(tip(list, "No", list + "B"));
        }
        serve(lines.toArray(new String[0]));
    }

    static void assertDetail(Intent intent, String team) {
        assertEquals(match_detail.class.getName(), intent.getComponent().getClassName());
        // The expected string follows the order of the joined extras below: tor, time, home, away,
        // des, odds, icon1, icon2, res.
        assertEquals(team + " Cup|18:30|" + team + "|" + team + " Away|" + team + " wins|1.85|lions.png|eagles.png|" + team + " 2-1",
                String.join("|", intent.getStringExtra("tor"), intent.getStringExtra("time"), intent.getStringExtra("home"),
                        intent.getStringExtra("away"), intent.getStringExtra("des"), intent.getStringExtra("odds"),
                        intent.getStringExtra("icon1"), intent.getStringExtra("icon2"), intent.getStringExtra("res")));
    }

    @Test
    public void startShowsTheFourTabs() throws IOException {
        // An empty data file still starts the server, so each tab's fetch succeeds with no tips.
        serve();
        start();
        ViewPager pager = activity.findViewById(R.id.pager);
        Class<?>[] fragments = {Daily_Tips_fragment.class, VipTips_fragment.class, Bonus_tips_fragment.class, OldTips_fragment.class};
        String[] titles = {"Daily Tips", "VIP Tips", "Bonus Tips", "Old Tips"};
        assertEquals(4, pager.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
            assertEquals(fragments[i], tab(i).getClass());
            assertTrue(tab(i).isVisible());
        }
    }

    @Test
    public void dailyTabListsDailyTips() throws IOException {
        // The vip line between the two daily lines must not appear, and the order of the daily
        // lines is kept.
        serve(tip("daily", "1", "Lions"), tip("vip", "2", "Sharks"), tip("daily", "3", "Bulls"));
        start();
        assertEquals(Arrays.asList(row("Lions"), row("Bulls")), rows(tab(0)));
    }

    @Test
    public void vipTabListsVipTips() throws IOException {
        serve(tip("daily", "1", "Lions"), tip("vip", "2", "Sharks"));
        start();
        assertEquals(Arrays.asList(row("Sharks")), rows(tab(1)));
    }

    @Test
    public void bonusTabListsBonusTips() throws IOException {
        serve(tip("daily", "1", "Lions"), tip("bonus", "2", "Wolves"));
        start();
        assertEquals(Arrays.asList(row("Wolves")), rows(tab(2)));
    }

    @Test
    public void oldTabColoursRowsByTheWinFlag() throws IOException {
        // Yes and yes count as different flags, and their rows get #28a41d and #1d37c5
        // respectively.
        serve(tip("daily", "1", "Lions"), tip("old", "Yes", "Hawks"), tip("old", "yes", "Bulls"));
        start();
        Fragment tab = tab(3);
        assertEquals(Arrays.asList(row("Hawks"), row("Bulls")), rows(tab));
        int[] colours = {Color.parseColor("#28a41d"), Color.parseColor("#1d37c5")};
        for (int i = 0; i < 2; i++) {
            View row = row(tab, i);
            assertEquals(colours[i], ((ColorDrawable) row.findViewById(R.id.re1).getBackground()).getColor());
            assertEquals(text(row, R.id.textm), text(row, R.id.score));
            assertEquals(View.GONE, row.findViewById(R.id.wa8).getVisibility());
        }
    }

    @Test
    public void aLastGroupOfFewerThanTenEntriesIsDropped() throws IOException {
        // json("A") plus nine one-field objects makes 19 entries; 19 / 10 = 1 group, so only the A
        // tip is shown and no error toast appears.
        answer("{\"tbl_client\":[" + json("A") + String.join("", Collections.nCopies(9, ",{\"id\":\"B\"}")) + "]}");
        start();
        for (int i = 0; i < 4; i++) {
            assertEquals(Arrays.asList("A|A|A|A|A|A|A"), rows(tab(i)));
        }
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aBadAnswerShowsAnErrorAndKeepsWhatWasParsed() throws IOException {
        // 20 entries: the first group is the A tip, but the second group starts with the number 1,
        // which is not an object, so parsing fails after one tip.
        answer("{\"tbl_client\":[" + json("A") + ",1,2,3,4,5,6,7,8,9,10]}");
        start();
        for (int i = 0; i < 4; i++) {
            assertEquals(Arrays.asList("A|A|A|A|A|A|A"), rows(tab(i)));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
        }
        // One toast per tab.
        assertEquals(4, ShadowToast.shownToastCount());
    }

    @Test
    public void aBrokenConnectionShowsAReadError() throws IOException {
        // The answer ends partway through the array, and then the connection is reset.
        answerAndReset("{\"tbl_client\":[" + json("A"));
        start();
        for (int i = 0; i < 4; i++) {
            assertEquals(Collections.emptyList(), rows(tab(i)));
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
        // Each tab shows two toasts, one for the read error and one for the JSON error on the
        // truncated text, so 4 x 2 = 8.
        assertEquals(8, ShadowToast.shownToastCount());
    }

    @Test
    public void noAnswerOrNoListShowsAnErrorAndStopsTheSpinner() throws IOException {
        // Nothing listens on 8080, so every fetch fails and drawList reports that there was no
        // answer.
        start();
        for (int i = 0; i < 4; i++) {
            assertEquals(Collections.emptyList(), rows(tab(i)));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
        }
        assertEquals(4, ShadowToast.shownToastCount());
        // {} parses as JSON but has no tbl_client array, which tests a second error path.
        answer("{}");
        for (int i = 0; i < 4; i++) {
            Fragment tab = tab(i);
            SwipeRefreshLayout swipe = tab.getView().findViewById(R.id.swipeRefreshLayout);
            // Set by hand so the test can see drawList turn the spinner off even after an error.
            swipe.setRefreshing(true);
            refresh(tab);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
            assertFalse(swipe.isRefreshing());
        }
    }

    @Test
    public void viewMatchOpensTheDetailOfTheTappedRow() throws Exception {
        serveTwoTipsEach();
        start();
        for (int i = 0; i < 4; i++) {
            // Each tab's second row is the B tip of that tab's list.
            assertDetail(viewMatch(tab(i)), LISTS[i] + "B");
        }

        Intent intent = viewMatch(tab(0));
        // The intent from the daily tab is used to start a real detail activity.
        Activity detail = Robolectric.buildActivity(match_detail.class, intent).setup().get();
        assertEquals(row("dailyB"), shown(detail.getWindow().getDecorView()));
        for (int id : new int[]{R.id.h_img, R.id.a_img}) {
            ImageView icon = detail.findViewById(id);
            // Picasso loads the icons from the stub server off the main thread, so this polls for
            // up to 100 x 20 ms = 2 s.
            for (int i = 0; i < 100 && icon.getDrawable() == null; i++) {
                Thread.sleep(20);
                settle();
            }
            assertNotNull(icon.getDrawable());
        }
    }

    @Test
    public void viewMatchShowsALoadedAdFirst() throws IOException {
        // Stored before start so that each tab's onCreateView reads this placement id.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).edit().putString("inter", "placement").commit();
        serveTwoTipsEach();
        start();
        for (int i = 0; i < 4; i++) {
            Fragment tab = tab(i);
            String tag = tab.getClass().getSimpleName();
            // The log count before the tap, so the next entry under the fragment's TAG is the one
            // the tap caused.
            int shown = ShadowLog.getLogsForTag(tag).size();
            assertDetail(viewMatch(tab), LISTS[i] + "B");
            assertEquals("Interstitial ad displayed.", ShadowLog.getLogsForTag(tag).get(shown).msg);
        }
    }

    @Test
    public void refreshFetchesTheListAgain() throws IOException {
        serveTwoTipsEach();
        start();
        for (int i = 0; i < 4; i++) {
            // Restores both tips for every list, since the last pass replaced the file with one
            // New tip; pages that this page change creates then fetch the full data.
            serveTwoTipsEach();
            Fragment tab = tab(i);
            assertEquals(Arrays.asList(row(LISTS[i] + "A"), row(LISTS[i] + "B")), rows(tab));
            // Only this list has a tip now, and the refresh must show just that tip rather than
            // add it after the old rows.
            serve(tip(LISTS[i], "1", "New"));
            refresh(tab);
            assertEquals(Arrays.asList(row("New")), rows(tab));
        }
    }

    @Test
    public void refreshOfflineOpensTheErrorScreen() throws IOException {
        serveTwoTipsEach();
        start();
        // With no active network, isOnline returns false.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        for (int i = 0; i < 4; i++) {
            Fragment tab = tab(i);
            // The previous pass finished the activity, so the flag is cleared before it is
            // asserted again.
            shadowOf(activity).resetIsFinishing();
            refresh(tab);
            assertEquals(error_activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
        Activity error = Robolectric.buildActivity(error_activity.class).setup().get();
        // The error screen's content view is a single TextView.
        assertEquals("No internet connection", ((TextView) shadowOf(error).getContentView()).getText().toString());
    }
}
