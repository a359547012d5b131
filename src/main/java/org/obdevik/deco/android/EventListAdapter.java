/*
 * Supplies the rows for the list of stored observation records. The list is set from outside
 * through setList, which also tells the attached view to refresh; until then getCount reports
 * zero. Each row is an event_item layout whose ViewHolder, kept in the layout's tag, caches its
 * two TextViews so that recycled rows skip findViewById. A row shows the acquisition time in a
 * shared date format and a fixed pixel count of "0".
 */
package org.obdevik.deco.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltador.logging.Log;

import java.text.SimpleDateFormat;
import java.util.List;

import org.obdevik.deco.android.model.ObservationData;

public final class EventListAdapter extends BaseAdapter {

    private static final String LOGTAG = EventListAdapter.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * Shared by all instances and used only from getView; the pattern gives year.month.day
     * hour:minute:second, then the zone name and the numeric offset in parentheses.
     */
    private static final SimpleDateFormat dateFormatter;
    static {
        dateFormatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z (Z)");
    }

    private Context context;
    /**
     * Constructs a new EventListAdapter.
     */
    public EventListAdapter(final Context context) {
        this.context = context;
    }

    /**
     * Constructs a new EventListAdapter.
     *
     * @param list the list of entities
     */
    public EventListAdapter(final Context context, final List<ObservationData> list) {
        this.context = context;
        this.eventList = list;
    }

    /**
     * the list of entities
     */
    private List<ObservationData> eventList;

    /**
     * @return the list of entities
     */
    public List<ObservationData> getList() {
        return eventList;
    }

    public void setList(final List<ObservationData> list) {
        this.eventList = list;
        notifyDataSetChanged();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
        // A null list counts as empty, so the ListView draws no rows before the first setList.
        return eventList == null ? 0 : eventList.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(final int position) {
        if (eventList == null) {
            return null;
        }

        final int count = eventList.size();
        if ((count == 0) || (position > count)) {
            return null;
        }

        return eventList.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(final int position) {
        // Ids are only positions, so a row's id changes if setList supplies entries in another
        // order.
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.BaseAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(final int position, View view, final ViewGroup parent) {
        // Reached only if a row is requested while the list is null; it inflates the empty layout
        // and returns its TextView showing the no-events text.
        if (eventList == null) {
            LayoutInflater inflator = getLayoutInflator();
            view = inflator.inflate(R.layout.empty, null);
            TextView textView = (TextView) view.findViewById(R.id.empty_text);
            textView.setText(R.string.empty_events);

            return textView;
        }

        // A recycled view that carries no ViewHolder tag, such as the empty-layout TextView, is
        // discarded so that a fresh row layout is inflated.
        ViewHolder holder = view == null ? null : (ViewHolder) view.getTag();
        if (holder == null) {
            view = null;
        }

        if (view == null) {
            LayoutInflater inflator = getLayoutInflator();
            LinearLayout layout = (LinearLayout) inflator.inflate(R.layout.event_item, null);
            holder = new ViewHolder();
            holder.aquisitionTimeView = (TextView) layout.findViewById(R.id.acquisition_time);
            // This tag is set only when the row is first inflated, so on a recycled row it keeps
            // that first position; holder.position below is updated on every bind.
            holder.aquisitionTimeView.setTag(Integer.valueOf(position));

            holder.pixelCountView = (TextView) layout.findViewById(R.id.pixel_count);
            layout.setTag(holder);
            view = layout;
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (DEBUG) {
            Log.d(LOGTAG, "holder=" + holder);
            Log.d(LOGTAG, "position=" + position);
        }

        holder.position = position;

        ObservationData observationData = eventList.get(position);
        if (observationData == null) {
            return null;
        }

        holder.aquisitionTimeView.setText(dateFormatter.format(observationData.getAcquisitionTime()));
        holder.pixelCountView.setText("0");

        return view;
    }

    /**
     * the layout inflator. Lazily populated.
     */
    private LayoutInflater layoutInflater;

    /**
     * @return the layout inflator.
     */
    private LayoutInflater getLayoutInflator() {
        // Fetched from the context on first use and reused for every later row.
        if (layoutInflater == null) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        return layoutInflater;
    }

    /**
     * Stored as the row layout's tag; position holds the index of the row most recently bound to
     * it.
     */
    static class ViewHolder {
        TextView aquisitionTimeView;
        TextView pixelCountView;
        int position;
    }
}
