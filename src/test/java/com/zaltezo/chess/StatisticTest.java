/*
 * Fills the statistics store through StatsRepository, opens the statistics screen from home and
 * reads the table that each tab page builds. Rows load off the main thread and are posted back, so
 * the checks go through waitFor. It idles the main looper until the expected rows or toast appear.
 */
package com.zaltezo.chess;

import static com.zaltezo.chess.Screens.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zaltezo.chess.statistics.StatsRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatisticTest {

    private static ActivityStatistic statistics() {
        ActivityHome home = home().get();
        return open(home, home.findViewById(R.id.buttonStatistic), ActivityStatistic.class).get();
    }

    /**
     * Takes the pager's child at the tab index as that tab's page: 0 for games against the
     * computer, 1 for games against a friend.
     */
    private static TableLayout table(ActivityStatistic activity, int page) {
        ViewPager pager = activity.findViewById(R.id.pager);
        return (TableLayout) pager.getChildAt(page).findViewById(R.id.tableLayout);
    }

    @Test
    public void tabsShowTheirGamesAsTables() throws Exception {
        StatsRepository repository = new StatsRepository(RuntimeEnvironment.getApplication());
        // Read against the expected cells, the arguments are the start, the duration in
        // milliseconds, the tab index, the level, a flag that shows as Black, and a result code
        // where 1 shows as Win.
        repository.insertStat("2026-01-02 10:00:00", 3725000, 0, 3, true, 1);
        repository.insertStat("2026-01-01 10:00:00", 125000, 0, 1, false, 0);
        ActivityStatistic activity = statistics();
        // Row 0 holds no game, so two games make three children, and the later start comes first
        // in row 1.
        waitFor(() -> table(activity, 0).getChildCount() == 3);
        TableRow newest = (TableRow) table(activity, 0).getChildAt(1);
        // 3725000 ms is 3725 s, or 1 hour, 2 minutes and 5 seconds, shown as 1:02:05; 125000 ms
        // stays under an hour and shows only minutes and seconds, 02:05.
        String[] cells = {"2026-01-02 10:00:00", "1:02:05", "3", "Black", "Win"};
        for (int i = 0; i < cells.length; i++) assertEquals(cells[i], ((TextView) newest.getChildAt(i)).getText().toString());
        assertEquals("02:05", ((TextView) ((TableRow) table(activity, 0).getChildAt(2)).getChildAt(1)).getText().toString());
        // The friend tab has no games: its empty text shows.
        TextView empty = ((ViewPager) activity.findViewById(R.id.pager)).getChildAt(1).findViewById(R.id.emptyStatistic);
        assertEquals(activity.getString(R.string.text_empty_friend), empty.getText().toString());
        assertTrue(shown(activity, R.id.tab_layout));
    }

    @Test
    public void deleteAsksThenDeletesTheShownTab() throws Exception {
        StatsRepository repository = new StatsRepository(RuntimeEnvironment.getApplication());
        repository.insertStat("2026-01-01 10:00:00", 1000, 0, 1, false, 1);
        repository.insertStat("2026-01-01 11:00:00", 1000, 1, 1, false, 1);
        ActivityStatistic activity = statistics();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Delete acts on the selected tab, so the question names friend games.
        tabs.getTabAt(1).select();
        activity.findViewById(R.id.ButtonDelete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alert_delete_statistic_friend),
                ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
        dialog.findViewById(R.id.dialog_positive_btn).performClick();
        // Deletion also finishes in the background, and the success toast marks its end, after
        // which only tab 1's rows are gone.
        waitFor(() -> activity.getString(R.string.success_delete).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(repository.isEmpty(1));
        assertFalse(repository.isEmpty(0));

        // Nothing left on this tab: a message instead of the question.
        activity.findViewById(R.id.ButtonDelete).performClick();
        // With nothing left on the tab, Delete shows this toast and opens no question.
        assertEquals(activity.getString(R.string.no_data_to_delete), ShadowToast.getTextOfLatestToast());
    }
}
