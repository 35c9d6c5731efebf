/*
 * Shows strings as spinner rows from item_main_spinner, with one builder serving both the closed
 * spinner and its drop-down list; the drop-down variant also paints the bg_spinner background.
 * When a listener is given, a tap on a row's container reports that row's position to it.
 */
package pelveno.rarextractor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pelveno.rarextractor.R;

public class SpinnerAdapter extends ArrayAdapter<String> {

    /**
     * Label and clickable container of one row, kept as the view tag.
     */
    private static class SpinnerViewHolder {
        TextView label;
        ViewGroup container;
    }

    public interface OnSpinnerSelectListener {
        void onPositionSelected(int position);
    }

    private OnSpinnerSelectListener listener;
    private LayoutInflater inflater;

    public SpinnerAdapter(Context context, List<String> objects) {
        this(context, objects, null);
    }

    public SpinnerAdapter(Context context, List<String> objects, OnSpinnerSelectListener listener) {
        super(context, R.layout.item_main_spinner, objects);
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Inflates against the parent without attaching to it, so layout params come from the parent;
     * a supplied view is reused through its holder.
     */
    public View buildView(final int position, View view, ViewGroup parent) {
        SpinnerViewHolder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.item_main_spinner, parent, false);
            holder = new SpinnerViewHolder();
            holder.label = (TextView) view.findViewById(R.id.textView);
            holder.container = (ViewGroup) view.findViewById(R.id.moodGenreLayout);
            view.setTag(holder);
        } else {
            holder = (SpinnerViewHolder) view.getTag();
        }

        String label = getItem(position);
        holder.label.setText(label);

        // The click handler is replaced on each call so the captured position matches the row
        // shown; clicking the row at position 2 calls onPositionSelected(2).
        if (listener != null) {
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPositionSelected(position);
                    }
                }
            });
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = buildView(position, convertView, parent);
        view.setBackgroundColor(getContext().getResources().getColor(R.color.bg_spinner));
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }
}
