/*
 * Shows the friend-mode game history as a table built in code. onCreate reads up to 50 rows for
 * play mode 1 from StatsRepository and closes it, so the list exists before onCreateView runs. If
 * there are rows, onCreateView starts a thread that shows the progress bar, waits one second, then
 * posts addHeaderRow to the UI thread. addHeaderRow appends the header and calls addDataRows,
 * which appends one row per record. With no rows, only the empty-state text is shown.
 */
package com.zaltezo.chess.statisticui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zaltezo.chess.App;
import com.zaltezo.chess.R;
import com.zaltezo.chess.statistics.StatsRepository;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendStatisticFragment extends Fragment
{
    // view
    private TableLayout table;
    /**
     * Kept as a field because the runnables posted from the loading thread reach it after
     * onCreateView has returned.
     */
    private ProgressBar progressBar;
    
    // data list
    private ArrayList<HashMap<String, String>> statistics = null;
    
    // add header table
    private void addHeaderRow()
    {
        // init row
        TableRow row = new TableRow(getActivity());
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT
        );
        row.setLayoutParams(lp);
    
        // set header
        String[] headList = new String[4];
        // These are four columns in this order, and addDataRows adds its values in the same order
        // so each value sits under its heading.
        headList[0] = getString(R.string.table_head_date);
        headList[1] = getString(R.string.table_head_timeplay);
        headList[2] = getString(R.string.table_head_boardcolor);
        headList[3] = getString(R.string.table_head_winorlose);
    
        // adding header cell on table
        int i = 0;
        for(String str : headList)
        {
            // init textview cell
            TextView cell = new TextView(getActivity());
            cell.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT));
            cell.setTextSize(14);
            cell.setText(str);
            cell.setTypeface(App.getTypeface(), Typeface.BOLD);
            cell.setBackgroundColor(App.getColorCompat(getActivity(), R.color.primary));
            
            // Only column 0, the date, is left-aligned with extra left padding and the boardFocus
            // colour. The data rows repeat this split so the columns line up.
            if(i == 0)
            {
                cell.setPadding(10,10,5,7);
                cell.setTextColor(App.getColorCompat(getActivity(), R.color.boardFocus));
                cell.setGravity(Gravity.START);
            }
            else
            {
                cell.setPadding(5,10,5,7);
                cell.setTextColor(App.getColorCompat(getActivity(), R.color.textColorWhite));
                cell.setGravity(Gravity.CENTER);
            }
            
            // add cell to row
            row.addView(cell);
            i++;
        }
        
        table.addView(row);
        // Called from here so the header and all data rows are built inside one UI-thread
        // runnable. Each call appends again, since the table is never cleared.
        addDataRows();
    }
    
    // add row data table
    private void addDataRows()
    {
        // add data list row
        if(statistics != null)
        {
            // Rows keep the getStats order, newest timestart first.
            for(int i=0; i<statistics.size(); i++)
            {
                // init row
                TableRow row = new TableRow(getActivity());
                TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT
                );
                row.setLayoutParams(lp);
                
                // set row background
                if(i%2 == 0)
                {
                    // Even indexes use tableRowOne and odd ones use tableRowTwo, so rows 0, 2 and
                    // 4 share one shade and rows 1, 3 and 5 share the other.
                    row.setBackgroundColor(App.getColorCompat(getActivity(), R.color.tableRowOne));
                }
                else
                {
                    row.setBackgroundColor(App.getColorCompat(getActivity(), R.color.tableRowTwo));
                }
                
                // set data
                String timestart = statistics.get(i).get("timestart");
                // Every value is a String because getStats reads each column with getString, and
                // the numbers are parsed back below.
                String timeplay = statistics.get(i).get("timeplay");
                String boardmecolor = statistics.get(i).get("boardmecolor");
                String winorlose = statistics.get(i).get("winorlose");
                
                // timeplay is parsed as a long and passed to App.formatPlayTime. A null or
                // non-numeric value makes parseLong, or parseInt below, throw
                // NumberFormatException on the UI thread, outside the loading thread's catch
                // blocks.
                ArrayList<String> datas = new ArrayList<>();
                // set data
                timeplay = App.formatPlayTime(Long.parseLong(timeplay));
                // The colour column holds 0 or 1 from the stored boolean: 0 gives the white label
                // and any other number gives the black one.
                boardmecolor = getString((Integer.parseInt(boardmecolor) == 0) ? R.string.alert_choose_white : R.string.alert_choose_black);
                // Only 1 reads as a win; 0, 2 or any other number shows the lose label.
                winorlose = getString((Integer.parseInt(winorlose) == 1) ? R.string.table_val_win : R.string.table_val_lose);
                
                datas.add(timestart);
                datas.add(timeplay);
                datas.add(boardmecolor);
                datas.add(winorlose);
        
                int j = 0;
                for (String data : datas)
                {
                    // init textview cell
                    TextView cell = new TextView(getActivity());
                    cell.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT));
                    cell.setTextSize(13);
                    cell.setText(data);
                    cell.setTypeface(App.getTypeface());
                    if(j == 0)
                    {
                        cell.setTextColor(App.getColorCompat(getActivity(), R.color.boardFocus));
                        cell.setGravity(Gravity.START);
                        cell.setPadding(10,5,5,5);
                    }
                    else
                    {
                        cell.setTextColor(App.getColorCompat(getActivity(), R.color.textColorWhite));
                        cell.setGravity(Gravity.CENTER);
                        cell.setPadding(5,5,5,5);
                    }
                    
                    // add cell to row
                    row.addView(cell);
                    j++;
                }
        
                table.addView(row);
            }
        }
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    
        StatsRepository statsRepository = new StatsRepository(getActivity());
        // 1 selects the friend play mode. getStats returns an empty list on a database error, so
        // in that case the empty-state text shows.
        statistics = statsRepository.getStats(1);
        // The rows are already copied into new maps, so the database can be closed before any view
        // uses them.
        statsRepository.close();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // init view
        View view = inflater.inflate(R.layout.fragment_statistic, container, false);
        // This is the same layout LevelStatisticFragment inflates; only the empty text differs.
        table = view.findViewById(R.id.tableLayout);
        TextView emptyStatistic = view.findViewById(R.id.emptyStatistic);
        emptyStatistic.setText(getString(R.string.text_empty_friend));
        emptyStatistic.setTypeface(App.getTypeface());
        progressBar = view.findViewById(R.id.progressLoading);
    
        if(statistics != null && statistics.size() > 0)
        {
            // delayed loading 1 second
            new Thread(() ->
            {
                try
                {
                    // getActivity() returns null once the fragment is detached, so a call here or
                    // after the sleep can throw NullPointerException, which is caught below.
                    getActivity().runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));
                    Thread.sleep(1000);
                    // Runnables posted with runOnUiThread run in order, so the progress bar hides
                    // only after the table is built.
                    getActivity().runOnUiThread(this::addHeaderRow);
                    getActivity().runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }).start();
        
            // Hidden at once, while the table appears about a second later.
            emptyStatistic.setVisibility(View.GONE);
        }
        else
        {
            emptyStatistic.setVisibility(View.VISIBLE);
        }
    
        return view;
    }
}
