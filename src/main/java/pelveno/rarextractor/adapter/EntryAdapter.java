/*
 * Binds SortEntry items into entry_row rows, reusing inflated rows through a holder stored as the
 * view tag so findViewById runs only once per row. Each bind passes the icon view and the entry's
 * name to ImageLoader.load, and shows only the last path segment of entry.node.name as text.
 */
package pelveno.rarextractor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import pelveno.rarextractor.R;
import pelveno.rarextractor.ads.ImageLoader;
import pelveno.rarextractor.model.SortEntry;

public class EntryAdapter extends ArrayAdapter<SortEntry> {

    /**
     * Cached child views of one row, attached as the row's tag on first inflation.
     */
    private class EntryViewHolder {
        ImageView icon;
        TextView name;
    }

    public EntryAdapter(Context context, List<SortEntry> entries) {
        super(context, R.layout.entry_row, entries);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        EntryViewHolder holder = null;
        SortEntry entry = getItem(position);

        if (view == null) {
            holder = new EntryViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.entry_row, null);
            holder.icon = (ImageView) view.findViewById(R.id.iconImageView);
            holder.name = (TextView) view.findViewById(R.id.entryTextView);
            view.setTag(holder);
        } else {
            holder = (EntryViewHolder) view.getTag();
        }

        ImageLoader.load(getContext(), holder.icon, entry.name);
        // File.getName keeps only the part after the last separator, so "docs/a.rar" is shown as
        // "a.rar".
        holder.name.setText(new File(entry.node.name).getName());
        return view;
    }
}
