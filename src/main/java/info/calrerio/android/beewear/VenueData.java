/*
 * Holds one venue's state, built either from a Venue model object (directly, or unwrapped from
 * Venues) or from stored plain fields. Timestamps are milliseconds compared with the current time
 * to decide whether a check-in (12 hours) or a dismissed notification (6 hours) is recent, with 0
 * treated as never. The STATUS enum maps to -1 for IGNORE and 0 otherwise via getStatusNumber and
 * the static helper, and the int constructor maps -1 back to IGNORE. Sines and cosines of the
 * position are derived on demand from the stored degrees.
 */
package info.calrerio.android.beewear;

import br.com.quarezo.models.Category;
import br.com.quarezo.models.Venue;
import br.com.quarezo.models.Venues;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class VenueData {
    /**
     * Inserted into each category icon URL between the prefix plus "bg_" and the suffix.
     */
    private final String FOURSQUARE_API_CATEGORY_ICON_SIZE = "64";
    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms; the 12-hour value below is 43,200,000, and both fit in
     * an int.
     */
    private final int VENUE_LAST_DISMISSED_INTERVAL_MSEC = 6 * 60 * 60 * 1000;  // This means 6 hours
    private final int VENUE_LAST_CHECKIN_INTERVAL_MSEC = 12 * 60 * 60 * 1000;  // This means 12 hours

    public enum STATUS {
        DEFAULT,
        IGNORE,
    }

    protected String id;
    protected String name;
    protected STATUS status;
    /**
     * Milliseconds since the epoch; the recency check treats 0 as no check-in, and venues loaded
     * from a Venue model start at -1, which the list adapter reads as never checked in here.
     */
    protected long lastCheckedInAt;
    protected long lastDismissedNotifyAt;
    protected Double posLatitude;
    protected Double posLongitude;
    protected String broadcastRange;
    protected String address;
    protected Double distance;
    /**
     * Null for venues built from stored fields, and both lists stay null when a Venue model has no
     * categories list.
     */
    protected ArrayList<String> category_names;
    protected ArrayList<URL> category_icons;


    public VenueData(Venue venue) {
        loadFoursquareVenueObject(venue);
    }

    public VenueData(Venues venues) {
        Venue venue = venues.getVenue();
        loadFoursquareVenueObject(venue);
    }

    /**
     * Builds from stored fields: status -1 becomes IGNORE and any other number DEFAULT; address,
     * category names and distance stay null, and the icon URL is added only when non-empty and
     * parseable, with parse errors printed and skipped.
     */
    public VenueData(String id, String name, int status, long last_checked_in_at, long last_dismissed_notify_at, double pos_latitude, double pos_longitude, String broadcast_range, String category_icon_url) {
        this.id = id;
        this.name = name;
        if (status == -1) {
            this.status = STATUS.IGNORE;
        }
        else {
            this.status = STATUS.DEFAULT;
        }
        this.lastCheckedInAt = last_checked_in_at;
        this.lastDismissedNotifyAt = last_dismissed_notify_at;
        this.posLatitude = pos_latitude;
        this.posLongitude = pos_longitude;
        this.broadcastRange = broadcast_range;
        this.address = null;
        this.category_names = null;
        this.category_icons = new ArrayList<URL>();
        if (category_icon_url != null && ! category_icon_url.contentEquals("")) {
            try {
                this.category_icons.add(new URL(category_icon_url));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public STATUS getStatus() {
        return this.status;
    }

    public int getStatusNumber() {
        return VenueData.getStatusNumberFromStatusEnumValue(this.status);
    }

    public long getLastCheckedInAt() {
        return this.lastCheckedInAt;
    }

    /**
     * Recent when set and under 12 hours old: a check-in 5 hours ago is 18,000,000 ms, below
     * 43,200,000, so true; 0 gives false, and -1 gives a difference larger than the interval, so
     * false.
     */
    public boolean getIsRecentlyCheckedInAt() {
        long now_time = (new java.util.Date()).getTime();
        return getLastCheckedInAt() != 0 && VENUE_LAST_CHECKIN_INTERVAL_MSEC > (now_time - getLastCheckedInAt());
    }

    public long getLastDismissedNotifyAt() {
        return this.lastDismissedNotifyAt;
    }

    /**
     * Same test with the 6-hour limit: a dismissal 7 hours ago is 25,200,000 ms, not below
     * 21,600,000, so false.
     */
    public boolean getIsRecentlyDismissedNotify() {
        long now_time = (new java.util.Date()).getTime();
        return getLastDismissedNotifyAt() != 0 && VENUE_LAST_DISMISSED_INTERVAL_MSEC > (now_time - getLastDismissedNotifyAt());
    }

    public Double getPositionLatitude() {
       return this.posLatitude;
    }
    public void setPositionLatitude(double lat) {
        this.posLatitude = lat;
    }
    public Double getPositionLongitude() {
       return this.posLongitude;
    }
    public void setPositionLongitude(double lng) {
        this.posLongitude = lng;
    }
    /**
     * Degrees are converted to radians first, so a latitude of 30 gives 0.5; these getters unbox
     * the stored Double.
     */
    public Double getPositionSinLatitude() {
       return Math.sin(Math.toRadians(this.posLatitude));
    }
    public Double getPositionSinLongitude() {
       return Math.sin(Math.toRadians(this.posLongitude));
    }
    public Double getPositionCosLatitude() {
       return Math.cos(Math.toRadians(this.posLatitude));
    }
    public Double getPositionCosLongitude() {
       return Math.cos(Math.toRadians(this.posLongitude));
    }

    public String getAddress() {
        return this.address;
    }
    public Double getDistance() {
        return this.distance;
    }
    public void setDistance(Double distance) {
        this.distance = distance;
    }

    /**
     * Returns the field's own list, not a copy, so changes made by the caller show up in this
     * object.
     */
    public ArrayList<URL> getCategoryIcons() {
        return this.category_icons;
    }

    public void setStatus(STATUS v) {
        this.status = v;
    }
    public void setLastCheckedInAt(long v) {
        this.lastCheckedInAt = v;
    }
    public void setLastDismissedNotifyAt(long v) {
        this.lastDismissedNotifyAt = v;
    }
    public String getBroadcastRange() {
        return this.broadcastRange;
    }
    public void setBroadcastRange(String broadcast_range) {
        this.broadcastRange = broadcast_range;
    }


    // Static methods
    public static int getStatusNumberFromStatusEnumValue(STATUS s) {
        // IGNORE maps to -1; DEFAULT and null both map to 0.
        return s == STATUS.IGNORE ? -1 : 0;
    }


    // Protected methods
    protected void loadFoursquareVenueObject(Venue venue) {
        this.id = venue.getId();
        this.name = venue.getName();
        this.status = STATUS.DEFAULT;
        this.lastCheckedInAt = -1;
        this.lastDismissedNotifyAt = 0;
        this.posLatitude = venue.getLocation().getLat();
        this.posLongitude = venue.getLocation().getLng();
        this.broadcastRange = null;
        // City, street address and cross street are joined, each followed by a space, so city
        // "Tokyo" with address "1-2-3" gives "Tokyo 1-2-3 " with a trailing space; if none is
        // present the result is null, which the list row hides.
        this.address = "";
        if (venue.getLocation().getCity() != null) {
            this.address += venue.getLocation().getCity() + " ";
        }
        if (venue.getLocation().getAddress() != null) {
            this.address += venue.getLocation().getAddress() + " ";
        }
        if (venue.getLocation().getCrossStreet() != null) {
            this.address += venue.getLocation().getCrossStreet() + " ";
        }
        if (this.address.contentEquals("")) {
            this.address = null;
        }
        // Taken as given from the location and may be null, in which case the list row hides the
        // distance.
        this.distance = venue.getLocation().getDistance();
        if (venue.getCategories() != null) {
            this.category_names = new ArrayList<String>();
            this.category_icons = new ArrayList<URL>();
            for (int i=0; i < venue.getCategories().size(); i++) {
                Category category = venue.getCategories().get(i);
                // Null categories are skipped entirely, so they add neither a name nor an icon.
                if (category != null) {
                    this.category_names.add(category.getName());
                    if (category.getIcon() != null) {
                        try {
                            // The URL is prefix + "bg_64" + suffix; malformed ones are printed and
                            // skipped, so the icon list can be shorter than the name list.
                            this.category_icons.add(new URL(category.getIcon().getPrefix() + "bg_" + FOURSQUARE_API_CATEGORY_ICON_SIZE + category.getIcon().getSuffix()));
                        }
                        catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
