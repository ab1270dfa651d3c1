/*
 * Shows venues in a pull-to-refresh list and lets the user act on them. The host activity fills
 * the list through setVenues, addVenues or clearVenues, and brackets its loading with
 * onLoadStarted and onLoadCompleted, while a pull calls back into
 * MainActivity.loadNearAllVenuesList. A tap opens a check-in dialog that sends the venue id,
 * current location and chosen broadcast range to VenueDetectorService. A long tap on a venue held
 * in DataStore toggles whether it is suggested and saves the change there.
 */
package info.calrerio.android.beewear;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class VenuesListFragment extends SherlockListFragment implements AdapterView.OnItemClickListener, OnRefreshListener, AdapterView.OnItemLongClickListener {
	/**
	 * Holds the same venues as the adapter's rows in the same order, so an adapter position is
	 * also an index here; addVenues checks incoming ids against this list.
	 */
	protected ArrayList<VenueData> venues;
	protected VenueListAdapter listAdapter;
	protected PullToRefreshLayout pullToRefreshLayout;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ViewGroup view_group = (ViewGroup) view;

		// set the adapter.
		venues = new ArrayList<VenueData>();
		// The adapter gets a list of its own, not `venues`. `setVenues` and `clearVenues` later
		// repoint `venues` and refill the adapter through `clear`/`add`.
		listAdapter = new VenueListAdapter(getActivity(), 0, new ArrayList<VenueData>());
		
		// set listeners
		ListView list_view = getListView();
		list_view.setOnItemClickListener(this);
		list_view.setOnItemLongClickListener(this);
		
		// setup the pull to refresh layout
		pullToRefreshLayout = new PullToRefreshLayout(view_group.getContext());

		// Wraps both the list and the empty view in the refresh layout so either can be pulled,
		// and routes each pull to onRefreshStarted.
		ActionBarPullToRefresh.from(getActivity()).insertLayoutInto(view_group)
				.theseChildrenArePullable(new int[] {android.R.id.list, android.R.id.empty})
				.listener(this).setup(pullToRefreshLayout);
	}

	/**
	 * Clear venues and the adapter
	 */
	public void clearVenues(){
		venues = new ArrayList<VenueData>();
		listAdapter.clear();
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Save venues and set adapter to view
	 * @param venues_
	 */
	public void setVenues(ArrayList<VenueData> venues_){
		// Keeps the caller's list itself, not a copy, so a later addVenues or a long-tap toggle
		// writes into that same list.
		this.venues = venues_;
		listAdapter.clear();
		for(int i = 0; i < venues.size(); i++){
			listAdapter.add(venues.get(i));
		}
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Add venues to exist array
	 * @param venues
	 */
	public void addVenues(ArrayList<VenueData> venues){
		// Skips each incoming venue whose id equals one already held, using a nested scan.
		// Accepted venues join this.venues at once, so a repeat within the same batch is dropped
		// too: adding [A, B, A] to [B] leaves [B, A].
		for(int i = 0; i < venues.size(); i++){
			boolean is_exist = false;
			for(int j = 0; j < this.venues.size(); j++){
				if(venues.get(i).getId().equals(this.venues.get(j).getId())){
					is_exist = true;
					break;
				}
			}
			if(is_exist == false){
				VenueData v = venues.get(i);
				this.venues.add(v);
				listAdapter.add(v);
			}
		}
		listAdapter.notifyDataSetChanged();
	}

	public int getNumOfVenues(){
		return venues.size();
	}

	/**
	 * setup listview when the activity is created.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set the adapter
		setListAdapter(listAdapter);
		setListShownNoAnimation(true);
	}

	public void applyPreferences(){
		// Before onViewCreated has run there is no adapter yet, so the call is skipped.
		if(listAdapter != null){
			listAdapter.applyPreferences();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter_view, final View view, int position, long id) {
		final VenueData venue = listAdapter.getItem(position);
		if(venue != null){
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialog_view = inflater.inflate(R.layout.dialog_checkin, (ViewGroup) view.findViewById(R.id.layout_checkin_dialog_root));
			final Spinner broadcast_range = (Spinner) dialog_view.findViewById(R.id.spinner_checkin_dialog_range);
			// create entries list for choose share location
			final String entries[] = getResources().getStringArray(R.array.preference_item_checkin_broadcast_range_entries);
			final ArrayAdapter<String> broadcast_range_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, entries);
			broadcast_range.setAdapter(broadcast_range_adapter);

			// lookup setting from preference
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			final String preference_broadcast_range_value = pref.getString(getResources().getString(R.string.preference_item_checkin_broadcast_range_key), "public");
			String venue_remind_broadcast_range_value = venue.getBroadcastRange();

			final String[] broadcast_range_entriesvalue = getResources().getStringArray(R.array.preference_item_checkin_broadcast_range_entriesvalue);

			// Picks the spinner row whose value equals the venue's own saved range. Only when the
			// venue has none does the preference value decide, and that value falls back to
			// "public" when unset. If nothing matches, the spinner keeps its initial selection.
			for(int i = 0; i < broadcast_range_entriesvalue.length; i++){
				if((venue_remind_broadcast_range_value != null && venue_remind_broadcast_range_value.contentEquals(broadcast_range_entriesvalue[i]))){
					broadcast_range.setSelection(i);
					break;
				}else if(venue_remind_broadcast_range_value == null && preference_broadcast_range_value.contentEquals(broadcast_range_entriesvalue[i])){
					broadcast_range.setSelection(i);
					break;
				}
			}

			// setup confirm dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setCancelable(true)
			.setTitle(R.string.general_action_check_in)
			.setMessage(venue.getName())
			.setPositiveButton(R.string.general_action_check_in, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					String broadcast_range_value = broadcast_range_entriesvalue[broadcast_range.getSelectedItemPosition()];
					// same as the preference setting: leave it to the default
					if(broadcast_range_value.contentEquals(preference_broadcast_range_value)){
						broadcast_range_value = null;
					}
					Helper helper = new Helper(getActivity().getApplicationContext());
					Intent i = new Intent(getActivity().getApplicationContext(), VenueDetectorService.class);
					i.setAction("intent_action_checkin");
					i.putExtra("VENUE_ID", venue.getId());
					// The host must be a MainActivity; its current location is parceled through
					// Helper into the intent.
					i.putExtra("CHECKIN_LOCATION", helper.parcelObject(((MainActivity)getActivity()).getCurrentLocation()));
					i.putExtra("CHECKIN_BROADCAST", broadcast_range_value);
					getActivity().startService(i);
				}
			})
			.setNegativeButton(R.string.general_action_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
				}
			});
			AlertDialog dialog = builder.create();
			dialog.setView(dialog_view, 0, 0, 0, 0);
			dialog.show();

		}else
		{
			Log.d("info.calrerio.android.beewear", "VenuesListFragment - onItemClick - Venue is null");
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View itemView, final int position, long id) {
		final VenueData venue = listAdapter.getItem(position);
		if(venue == null){
			Log.d("info.calrerio.android.beewear", "VenuesListFragment - onItemClick - Venue is null");
		}else{
			final Context context = getActivity();
			final DataStore data_store = new DataStore(context);
			final VenueData stored_venue_data =  data_store.getVenue(venue.getId());
			// Venues absent from DataStore get no menu, yet the long tap is still consumed.
			if(stored_venue_data != null){
				// stored data clicked, user may exclude the venue.
				List<String> items = new ArrayList<String>();
				// The single entry's label follows the status: IGNORE offers to suggest the venue
				// again, and any other status offers to stop suggesting it.
				if(venue.getStatus() == VenueData.STATUS.IGNORE){
					items.add(getResources().getString(R.string.general_action_do_suggest));
				}else{
					items.add(getResources().getString(R.string.general_action_do_not_suggest));
				}
				final CharSequence[] dialog_items = items.toArray(new CharSequence[items.size()]);
				
				// build alert dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setCancelable(true)
				.setTitle(getResources().getString(R.string.general_action_menu_for_this_venue, venue.getName()))
				.setItems(dialog_items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dilog, int which) {
						switch(which){
						case 0:	// the first option, it may 'exclude this venue' or 'include this venue'
							// DEFAULT becomes IGNORE; any other status returns to DEFAULT, and its
							// last-dismissed time is reset to 0.
							if(venue.getStatus() == VenueData.STATUS.DEFAULT){
								venue.setStatus(VenueData.STATUS.IGNORE);
								Toast.makeText(context, getResources().getString(R.string.general_message_excluded_this_venue, venue.getName()), Toast.LENGTH_SHORT).show();
							}else{
								venue.setStatus(VenueData.STATUS.DEFAULT);
								venue.setLastDismissedNotifyAt(0);
								Toast.makeText(context, getResources().getString(R.string.general_message_unexcluded_this_venue, venue.getName()), Toast.LENGTH_SHORT).show();
							}
							// The change is saved first, then written back at the tapped position.
							// The adapter is refilled through setVenues so the row shows the new
							// status.
							data_store.saveVenue(venue);
							venues.set(position, venue);
							setVenues(venues);
							break;
						default:
							break;
						}
					}
				});
				builder.create().show();
			}
		}
		// returning true prevents triggering onItemClick listener.
		return true;
	}
	
	@Override
	public void onRefreshStarted(View view) {
		// The fragment may be detached by the time the pull ends, leaving no activity to ask for a
		// reload.
		if(this.getActivity() != null){
			((MainActivity)this.getActivity()).loadNearAllVenuesList();
		}
	}
	
	/**
	 * Requires onViewCreated to have run, since that is where pullToRefreshLayout is created.
	 */
	public void onLoadStarted(){
		pullToRefreshLayout.setRefreshing(true);
	}
	
	public void onLoadCompleted(){
		pullToRefreshLayout.setRefreshComplete();
	}
}
