/*
 * Turns a list of VenueData into list rows, inflating list_item_venue only when no row is offered
 * for reuse and finding child views once through a ViewHolder kept in the row's tag. Each row
 * shows the name (with the ID in debug mode), an address and distance that are hidden when absent,
 * one status label chosen by a fixed priority, a category icon loaded asynchronously by the shared
 * ImageLoader, and a button that opens venue details through Helper. The debug flag and detect
 * range come from the default shared preferences, read in the constructor and again whenever
 * applyPreferences is called.
 */
package info.calrerio.android.beewear;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class VenueListAdapter extends ArrayAdapter<VenueData> {
    static class ViewHolder {
        TextView tv_name;
        TextView tv_address;
        TextView tv_distance;
        TextView tv_status;
        ImageView iv_category_icon;
        ImageView btn_more;
    }


    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions imageOptions;
    private Context context;
    private LayoutInflater layoutInflater;
    private boolean isDebugMode = false;
    /**
     * Range in metres that a venue's distance is compared against for the out-of-range status.
     */
    private int detectRange = 0;


    public VenueListAdapter(Context c, int textViewResourceId, List<VenueData> objects) {
        super(c, textViewResourceId, objects);

        this.context = c;
        this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Failed loads show the launcher icon; images are stretched to the view, cached in memory
        // and on disk, and rotated by their EXIF data.
        this.imageOptions = new DisplayImageOptions.Builder()
           .showImageOnFail(R.drawable.ic_launcher)
           .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
           .cacheInMemory(true)
           .cacheOnDisc(true)
           .considerExifParams(true)
           .build();

         this.applyPreferences();
    }

    public void applyPreferences() {
        SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
        this.isDebugMode = preferences.getBoolean(context.getString(R.string.preference_item_debug_mode_key), false);
        // The stored string is parsed as base 10 and multiplied by 10, so the default "10" gives
        // 100 and "5" gives 50; a non-numeric value throws NumberFormatException.
        this.detectRange = Integer.parseInt(preferences.getString(context.getString(R.string.preference_item_venue_detect_range_key), "10"), 10) * 10;

        // Updating these fields does not redraw rows already shown; rows pick up the new values
        // the next time getView binds them.
        this.setNotifyOnChange(true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Keep references to children for faster access through the ViewHolder pattern
        final ViewHolder holder;

        // A null convertView means no row is available for reuse, so a new one is inflated and its
        // children are looked up once.
        if (convertView == null) {
            view = this.layoutInflater.inflate(R.layout.list_item_venue, parent, false /* attachToRoot */ );

            holder = new ViewHolder();
            holder.tv_name = (TextView) view.findViewById(R.id.textView_venue_name);
            holder.tv_address = (TextView) view.findViewById(R.id.textView_venue_address);
            holder.tv_distance = (TextView) view.findViewById(R.id.textView_venue_distance);
            holder.tv_status = (TextView) view.findViewById(R.id.textView_venue_status);
            holder.iv_category_icon = (ImageView) view.findViewById(R.id.imageView_venue_category_icon);
            holder.btn_more = (ImageView) view.findViewById(R.id.button_venue_detail);

            // The holder stored in the tag lets recycled rows skip findViewById.
            view.setTag(holder);
        } else {
            // Get view holder back...much faster than inflate
            holder = (ViewHolder) view.getTag();
        }

        // As the views will be reused, we make sure their data updated here
        final VenueData venue = this.getItem(position);

        // Name
        String name = venue.getName();
        // Debug mode appends the venue ID, for example "Cafe - abc123".
        if (this.isDebugMode)  name += " - " + venue.getId();
        holder.tv_name.setText(name);

        // Address
        if (venue.getAddress() != null) {
            holder.tv_address.setVisibility(View.VISIBLE);
            holder.tv_address.setText(venue.getAddress());
        }
        else {
            // Hidden rows are also cleared so that a recycled row never keeps the previous venue's
            // address; the distance block does the same.
            holder.tv_address.setVisibility(View.GONE);
            holder.tv_address.setText("");
        }

        // Distance
        if (venue.getDistance() != null) {
            holder.tv_distance.setVisibility(View.VISIBLE);
            // Metres are truncated, not rounded: 12.9 shows as "12 m".
            holder.tv_distance.setText(venue.getDistance().intValue() + " m");
        }
        else {
            holder.tv_distance.setVisibility(View.GONE);
            holder.tv_distance.setText("");
        }

        // Status
        if (venue.getStatus() == VenueData.STATUS.IGNORE) {
            holder.tv_status.setVisibility(View.VISIBLE);
            holder.tv_status.setText(R.string.general_venue_status_do_not_suggest);
            holder.tv_status.setTextColor(Color.GRAY);
        }
        else if (venue.getIsRecentlyCheckedInAt()) {
            holder.tv_status.setVisibility(View.VISIBLE);
            holder.tv_status.setText(R.string.general_venue_status_checked_in);
            holder.tv_status.setTextColor(Color.GRAY);
        }
        else if (venue.getIsRecentlyDismissedNotify()) {
            holder.tv_status.setVisibility(View.VISIBLE);
            holder.tv_status.setText(R.string.general_venue_status_suggest_notified);
            holder.tv_status.setTextColor(Color.GRAY);
        }
        else if (venue.getLastCheckedInAt() != -1  &&  venue.getDistance() != null  &&  this.detectRange < venue.getDistance()) {
            holder.tv_status.setVisibility(View.VISIBLE);
            holder.tv_status.setText(R.string.general_venue_status_been_here_out_of_range);
            holder.tv_status.setTextColor(Color.GRAY);
        }
        else if (venue.getLastCheckedInAt() != -1) {
            holder.tv_status.setVisibility(View.VISIBLE);
            holder.tv_status.setText(R.string.general_venue_status_been_here);
            holder.tv_status.setTextColor(Color.GREEN);
        }
        else {
            // INVISIBLE rather than GONE keeps the label's space, so row layouts stay aligned.
            holder.tv_status.setVisibility(View.INVISIBLE);
        }

        // Category icon
        if (venue.getCategoryIcons() != null && venue.getCategoryIcons().size() > 0) {
            // Only the first icon is shown, even when a venue has several categories.
            String url = venue.getCategoryIcons().get(0).toString();
            imageLoader.displayImage(url, holder.iv_category_icon, this.imageOptions);
        }
        else {
            // Cancelling the pending load and resetting the image stop a recycled row from showing
            // the previous venue's icon.
            imageLoader.cancelDisplayTask(holder.iv_category_icon);
            holder.iv_category_icon.setImageResource(R.drawable.ic_launcher);
        }

        // More button
        holder.btn_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper helper = new Helper(getContext());
                helper.showVenueDetail(venue.getId());
            }
        });

        return view;
    }
}
