/*
 * Checks the three trip-history screens against a trip the Host drives through three points: a
 * summary by date, the trips of one date, and a single trip's detail. setUp lets the connection
 * service run briefly and then signs in a member, so each screen loads with a valid token. The
 * second test overwrites that token to get the server's refusal.
 */
package cn.melletor.guard.activity;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import cn.melletor.guard.Host;
import cn.melletor.guard.R;
import cn.melletor.guard.service.ConnectionService;
import cn.melletor.guard.util.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PathSummaryActivityTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        ConnectionService.start(Host.app());
        host.run(100);
        host.signIn("13800000001", Host.member("Li Lei", 1, "A12345", "Sedan"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Clicks the given row of the top screen's recycler, where -1 clicks nothing. It then waits
     * until the top screen has the expected class and shows the text, so later asserts never run
     * against a screen that is still loading.
     */
    private Activity open(final Class<?> screen, final String text, int row) throws Exception {
        if (row >= 0) {
            ((RecyclerView) host.top().findViewById(R.id.recycler)).getChildAt(row).performClick();
        }
        host.runUntil(() -> screen.isInstance(host.top()) && Host.texts(host.top()).contains(text));
        assertTrue(screen.isInstance(host.top()));
        return host.top();
    }

    @Test
    public void summaryRowOpensThatDatesTripsWhoseRowOpensTheTripDetail() throws Exception {
        // Latitude rises by 0.1 degrees over the three points, about 11.12 km, which is the
        // distance each screen is expected to show.
        host.drive("NORMAL", 30.0, 120.0, "ACCELERATION", 30.05, 120.0, "CRASH", 30.1, 120.0);
        // The summary is expected to group trips by the current date as yyyy-MM-dd, so the
        // expected label is formatted the same way.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        host.launch(PathSummaryActivity.class, null);
        List<String> texts = Host.texts(open(PathSummaryActivity.class, "行程数 1", -1));
        assertTrue(texts.containsAll(Arrays.asList(today, "11.12km")));

        Activity list = open(PathListActivity.class, "11.12km", 0);
        // Clicking a summary row hands its date to the list screen as the date extra.
        assertEquals(today, list.getIntent().getStringExtra("date"));
        // The trip row is read from the text just before the distance to the end. Its first text
        // is a start-end time range, and it also holds the first and last points formatted to five
        // decimals.
        List<String> row = Host.texts(list).subList(Host.texts(list).indexOf("11.12km") - 1, Host.texts(list).size());
        assertTrue(row.get(0).matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
        assertTrue(row.containsAll(Arrays.asList("30.00000, 120.00000", "30.10000, 120.00000")));

        texts = Host.texts(open(PathDetailActivity.class, "1起", 0));
        assertTrue(texts.containsAll(Arrays.asList("30.00000, 120.00000", "30.10000, 120.00000", "11.12km", "0h0m", "1次")));
    }

    @Test
    public void unauthorizedReplyShowsTheServersMessage() throws Exception {
        // With a token the server rejects, the screen shows the reply's message as a toast.
        Session.getInstance().setToken("expired");
        host.launch(PathSummaryActivity.class, null);
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("unauthorized", ShadowToast.getTextOfLatestToast());
    }
}
