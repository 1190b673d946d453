/*
 * Shows the language spinner's rows, closed and dropped down, in the app's typeface.
 */
package com.zaltezo.chess.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zaltezo.chess.App;

import java.util.List;

/**
 * The language spinner's rows, shown in the app's typeface.
 */
public class LanguageAdapter extends ArrayAdapter<String> {

    public LanguageAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The superclass builds or reuses the row from the adapter's resource; the cast needs that
        // row to be a TextView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTypeface(App.getTypeface());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        // The dropped-down rows get the same typeface as the closed spinner.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setTypeface(App.getTypeface());
        return view;
    }
}
