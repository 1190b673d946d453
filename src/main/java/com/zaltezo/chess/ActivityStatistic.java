/*
 * Statistics screen with two tabs, one for games against the computer by level and one for games
 * against a friend. The TabLayout and ViewPager are linked both ways, so swiping moves the tab and
 * tapping a tab moves the pager. The delete button clears the statistics of the visible page.
 * Deletion runs in an AsyncTask under a progress dialog, then notifies the adapter so the page
 * fragments are rebuilt.
 */
package com.zaltezo.chess;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zaltezo.chess.statistics.StatsRepository;
import com.zaltezo.chess.statisticui.FriendStatisticFragment;
import com.zaltezo.chess.statisticui.LevelStatisticFragment;

public class ActivityStatistic extends AppCompatActivity {

    private StatsRepository statistics;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.applyLocale(this);
        // Here full screen is applied before the layout is inflated. This screen has no onResume,
        // so the setting is read only once per creation.
        applyFullScreen();
        setContentView(R.layout.activity_statistic);
        TextView txtTitle = findViewById(R.id.titleStatistic);
        txtTitle.setTypeface(App.getTypeface());
        ImageButton btnHome = findViewById(R.id.ButtonHome);
        btnHome.setOnClickListener(view -> finish());
        ImageButton btnDelete = findViewById(R.id.ButtonDelete);
        btnDelete.setOnClickListener(view -> confirmDelete());
        // This repository is used only to test whether a page has data; deletion opens its own.
        statistics = new StatsRepository(this);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_level)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_friend)));
        // Called after both tabs exist, because it styles the tab text views already created.
        applyTabTypeface(tabLayout);

        pager = findViewById(R.id.pager);
        // The page count comes from the tab count, 2 here, so the adapter serves exactly the
        // positions handled in getItem.
        final PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        pager.setAdapter(adapter);
        // The page listener moves the tab indicator when the user swipes, and the tab listener
        // below moves the pager when a tab is tapped.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });
    }

    private void applyFullScreen() {
        boolean fullScreen = PreferenceManager.getDefaultSharedPreferences(ActivityStatistic.this).getBoolean("fullScreen", true);
        if (fullScreen) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Walks the TabLayout's first child, the strip holding the tab views, then each tab's
     * children. It applies the app typeface to every TextView found. This relies on that internal
     * view nesting.
     */
    private void applyTabTypeface(TabLayout tabLayout) {
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(App.getTypeface());
                }
            }
        }
    }

    /**
     * Serves LevelStatisticFragment at position 0 and FriendStatisticFragment at position 1.
     */
    private static class PagerAdapter extends FragmentStatePagerAdapter {

        int pageCount;

        private PagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new LevelStatisticFragment();
                case 1:
                    return new FriendStatisticFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE marks every page as changed, so notifyDataSetChanged after a deletion
            // makes the pager recreate the fragments and show the emptied data.
            return POSITION_NONE;
        }
    }

    private void confirmDelete() {
        // The page index is passed as the play mode to isEmpty and deleteByPlayMode. Page 0
        // matches playMode 0 (computer) and page 1 matches playMode 1 (friend), as stored by the
        // home screen.
        int page = pager.getCurrentItem();
        if (statistics.isEmpty(page)) App.showMessage(this, getString(R.string.no_data_to_delete));
        else {
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this, R.style.CheessDialog);
            LayoutInflater inflater = getLayoutInflater();
            View dlgView = inflater.inflate(R.layout.dialog_delete_statistic, null);
            dlgAlert.setView(dlgView);
            TextView dlgTextView = dlgView.findViewById(R.id.dialog_msg);
            dlgTextView.setText(getString(page == 0 ? R.string.alert_delete_statistic_level : R.string.alert_delete_statistic_friend));
            Button dlgButtonYes = dlgView.findViewById(R.id.dialog_positive_btn);
            Button dlgButtonNo = dlgView.findViewById(R.id.dialog_negative_btn);
            dlgTextView.setTypeface(App.getTypeface());
            dlgButtonYes.setTypeface(App.getTypeface());
            dlgButtonNo.setTypeface(App.getTypeface());

            AlertDialog alert = dlgAlert.create();
            // The confirmation closes only through Yes or No, not through back.
            alert.setCancelable(false);
            dlgButtonYes.setOnClickListener(v -> {
                alert.dismiss();
                // The current page index is the task's single parameter, read as playModes[0].
                new syncClearing().execute(page);
            });
            dlgButtonNo.setOnClickListener(v -> alert.dismiss());
            alert.show();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class syncClearing extends AsyncTask<Integer, String, String> {
        private ProgressDialog progressDialog;

        /**
         * Returns the message to show in onPostExecute, success or failure. The repository is
         * closed in finally on both paths.
         */
        @Override
        protected String doInBackground(Integer... playModes) {
            // Deletion runs off the main thread with its own repository, closed afterwards. Any
            // exception becomes the failure message instead of a crash.
            StatsRepository repository = new StatsRepository(ActivityStatistic.this);
            try {
                repository.deleteByPlayMode(playModes[0]);
                return getString(R.string.success_delete);
            } catch (Exception e) {
                e.printStackTrace();
                return getString(R.string.fail_delete);
            } finally {
                repository.close();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // On API 21 and above the progress dialog gets the app style; older devices use the
            // default look.
            if (Build.VERSION.SDK_INT >= 21) progressDialog = new ProgressDialog(ActivityStatistic.this, R.style.CheessProgressDialog);
            else progressDialog = new ProgressDialog(ActivityStatistic.this);
            progressDialog.setMessage(getString(R.string.progress_deleting));
            progressDialog.setIndeterminate(false);
            progressDialog.setCanceledOnTouchOutside(false);
            // The progress dialog cannot be dismissed by the user, so it stays until onPostExecute
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String message) {
            // Dismissal is skipped while the activity is finishing. An IllegalArgumentException
            // from a dismiss on a detached window is caught, so it does not stop the refresh and
            // the message below.
            if (!ActivityStatistic.this.isFinishing()) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                } catch(IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            // Because the adapter returns POSITION_NONE, this rebuilds both pages before the
            // result message appears.
            pager.getAdapter().notifyDataSetChanged();
            App.showMessage(ActivityStatistic.this, message);
        }
    }

}
