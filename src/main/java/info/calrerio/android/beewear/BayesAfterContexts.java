/*
 * Naive Bayes classifier that ranks "after contexts" for a venue by their log posterior.
 * train(list) rebuilds the counts from activity histories, then score combines the prior and
 * smoothed per-venue likelihoods. classify returns every known context sorted by descending score.
 * All state sits in one TrainData, which can be saved to and restored from JSON with Gson. A fresh
 * instance has no contexts, so classify returns an empty array until train or restore runs.
 */
package info.calrerio.android.beewear;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class BayesAfterContexts {
	/**
	 * Replaced as a whole by train(list) and restoreTrainedDataFromJSONText; nested count objects
	 * write into it through the outer reference.
	 */
	private TrainData traind;
	
	
	public String getTrainedDataAsJSONText () {
		Gson gson = new Gson();
		return gson.toJson(this.traind);
	}
	
	public void restoreTrainedDataFromJSONText (String json) {
		// The inner map is created by this model, so that it keeps its outer reference.
		Gson gson = new GsonBuilder().registerTypeAdapter(CountsInTrainData.class, new InstanceCreator<CountsInTrainData>() {
			public CountsInTrainData createInstance(Type type) { return new CountsInTrainData(); }
		}).create();
		// Replaces the whole model with the parsed one; nothing from the previous model is kept.
		this.traind = gson.fromJson(json, TrainData.class);
	}
	
	BayesAfterContexts () {
		this.traind = new TrainData();
	}
	
	/**
	 * Discards any earlier model. Then it groups each history's classify key under its after
	 * context and passes each context once to train(String, list). As a result every context ends
	 * with num 1, so priorProbability gives all contexts the same prior.
	 */
	public void train (ArrayList<ActHistory> act_histories) {
		this.traind = new TrainData();

		HashMap<String, ArrayList<String>> act_contexts = new HashMap<String, ArrayList<String>>();
		for (int i=0; i < act_histories.size(); i++) {
			ActHistory act_history = act_histories.get(i);
			// Histories whose after venue equals their own venue are skipped, so staying in the
			// same place teaches nothing.
			if (act_history.getAfterVenueId() != null && act_history.getVenueId().equals(act_history.getAfterVenueId())) {
				continue;
			}
			String act_context = act_history.getAfterContext();
			if (act_context != null) {
				if (!act_contexts.containsKey(act_context)) {
					act_contexts.put(act_context, new ArrayList<String>());
				}
				Log.d("BayesAfterContexts", "train - Act_context = " + act_context + " => Key = " + act_history.getClassifyKey());
				// The classify key is the term that gets counted, so the venue id given to
				// classify must match these keys to score above the unseen-venue floor.
				act_contexts.get(act_context).add(act_history.getClassifyKey());
			}
		}
		for (String act_context : act_contexts.keySet()) {
			this.train(act_context, act_contexts.get(act_context));
		}
	}

	/**
	 * Logs the full ranking and returns the top context, or null when no contexts exist.
	 */
	public String test_classify (String venue_id) {
		BayesClassifyResultItem[] res = this.classify(venue_id);
		Log.i("info.calrerio.android.beewear", "BayesAfferActs - Here if the " + venue_id + ", then you will ...");
		for (int i=0; i < res.length; i++) {
			Log.i("info.calrerio.android.beewear", "BayesAfferActs -    Bayes - " + res[i].getValue() + " (" + res[i].getScore() + ")");
		}
		// An empty model yields an empty array, and then no value.
		return res.length > 0 ? res[0].getValue() : null;
	}

	/**
	 * Per-context counters: num counts training calls, and venues maps each venue key to its
	 * occurrences. The fields are public, so Gson serializes them.
	 */
	static class CountInTrainDataCounts {
		public int num = 0;
		public HashMap<String, Integer> venues = new HashMap<String, Integer>();
		
		public CountInTrainDataCounts () {
			
		}
		
		public int getNum() {
			return num;
		}
		public void incrementNum() {
			this.num++;
		}
		public HashMap<String, Integer> getVenues() {
			return venues;
		}
		public int getVenueCount (String venue_id) {
			// An unseen venue counts as 0, which the +1 smoothing in conditionalProbability relies
			// on.
			return venues.containsKey(venue_id) ? venues.get(venue_id) : 0;
		}
		public void incrementVenueCount (String venue_id) {
			if (venues.containsKey(venue_id)) {
				int venue_count = venues.get(venue_id) + 1;
				venues.put(venue_id, venue_count);
			} else {
				venues.put(venue_id, 1);
			}
		}
	}

	/**
	 * This is a non-static inner class because incrementVenueCountInAfterContext writes to the
	 * outer traind. That is why Gson needs the InstanceCreator when restoring.
	 */
	class CountsInTrainData extends HashMap<String, CountInTrainDataCounts> {
		private static final long serialVersionUID = 1L;
		
		public CountsInTrainData () {
		}
		
		public void incrementAfterContext (String after_context) {
			if (containsKey(after_context)) {
				CountInTrainDataCounts counts = get(after_context);
				counts.incrementNum();
				put(after_context, counts);
			} else {
				CountInTrainDataCounts counts = new CountInTrainDataCounts();
				counts.incrementNum();
				put(after_context, counts);
			}
		}
		
		/**
		 * For an unknown context this inserts an empty entry as a side effect, which adds to the
		 * context count used by priorProbability.
		 */
		public HashMap<String, Integer> getVenuesInAfterContext (String after_context) {
			CountInTrainDataCounts counts;
			if (containsKey(after_context)) {
				counts = get(after_context);
				return counts.getVenues();
			} else {
				counts = new CountInTrainDataCounts();
				put(after_context, counts);
				return counts.getVenues();
			}
		}

		public void incrementVenueCountInAfterContext (String after_context, String venue_id) {
			CountInTrainDataCounts counts;
			
			// Adds the venue to the global vocabulary whose size is the smoothing term in
			// conditionalProbability.
			traind.allCountVenues.put(venue_id, true);

			if (containsKey(after_context)) {
				counts = get(after_context);
				counts.incrementVenueCount(venue_id);
				put(after_context, counts);
			} else {
				counts = new CountInTrainDataCounts();
				counts.incrementVenueCount(venue_id);
				put(after_context, counts);
			}
		}
		
	}

	class TrainData {
		public HashMap<String, Boolean> allCountVenues;
		public CountsInTrainData counts;
		
		public TrainData () {
			this.allCountVenues = new HashMap<String, Boolean>();
			this.counts = new CountsInTrainData();
		}
	}


	
	
	/**
	 * Orders by descending score; equal scores compare as 0.
	 */
	class BayesClassifyResultItemComparator implements Comparator<BayesClassifyResultItem> {
		@Override
		public int compare(BayesClassifyResultItem o1, BayesClassifyResultItem o2) {
			return o1.getScore() < o2.getScore() ? 1 : o1.getScore() > o2.getScore() ? -1 : 0;
		}
	}
	
	/**
	 * Wraps the single venue in a list for score. The result array holds one item per trained
	 * context, so an empty model gives length 0.
	 */
	public BayesClassifyResultItem[] classify (String venue_id) {
		Log.d("BayesAfterContexts", "classify - Source = " + venue_id + ", Num of Traindata keysets = " + this.traind.counts.keySet().size());
		
		double max_score = Double.NEGATIVE_INFINITY;
		double score;
		ArrayList<String> venues = new ArrayList<String>();
		venues.add(venue_id);
		BayesClassifyResultItem[] items;

		int i = 0;
		if (traind.counts.keySet() == null) {
			items = null;
		} else {
			items = new BayesClassifyResultItem[traind.counts.keySet().size()];
			// The order follows HashMap iteration. Arrays.sort on objects is stable, so tied
			// scores keep that order.
			for (String after_context : traind.counts.keySet()) {
				score = score(venues, after_context);
				if (max_score < score) {
					max_score = score;
				}
				items[i] = new BayesClassifyResultItem(after_context, score);
				i++;
			}
			// After sorting, index 0 is the best-scoring context, which test_classify returns.
			Arrays.sort(items, new BayesClassifyResultItemComparator());
		}
		 
		return items;
	}

	private double priorProbability (String after_context) {
		// Only called with keys taken from counts, so get never misses here. Example: num 1 with 3
		// contexts gives 1/3.
		double after_context_count = this.traind.counts.get(after_context).getNum();
		return after_context_count / this.traind.counts.size();
	}

	/**
	 * Returns the count of a venue_id in the given after_context
	 * @param after_context
	 * @param venue_id
	 */
	private double getVenueCountInAfterContext (String after_context, String venue_id) {
		return this.traind.counts.get(after_context).getVenueCount(venue_id);
	}
	
	/**
	 * 確率 P(venue_id|after_context)
	 * @param venue_id
	 * @param after_context
	 */
	private double conditionalProbability (String venue_id, String after_context) {
		double venues_count = 0;
		// Sums every venue count in this context to get the denominator's token total.
		for (int venue_count : this.traind.counts.get(after_context).getVenues().values()) {
			venues_count += venue_count;
		}
		double all_count_venues = this.traind.allCountVenues.size();
		// Add-one smoothing over the vocabulary, with the total count of venues in the context
		// in the denominator. Example: context counts {A:2, B:1} with vocabulary 4 give P(A) = 3/7
		// and an unseen venue 1/7.
		return (this.getVenueCountInAfterContext(after_context, venue_id) + 1) / (venues_count + 1 * all_count_venues); 
	}
	
	/**
	 * venues を与えたときに、カテゴリが after_context である確率(対数)を求める
	 * @param venues
	 * @param after_context
	 */
	private double score (ArrayList<String> venues, String after_context) {
		// Summing logs avoids underflow from multiplying many small probabilities. Example: prior
		// 1/2 and P = 3/7 give ln 0.5 + ln(3/7) ≈ -0.693 - 0.847 = -1.540.
		double score = 0;

		score = Math.log(priorProbability(after_context));
		for (int i=0; i < venues.size(); i++) {
			String venue = venues.get(i);
			score += Math.log(conditionalProbability(venue, after_context));
		}
		
		return score;
	}
	
	/**
	 * 各 after_context の頻度を数えます
	 * 
	 * @param after_context
	 */
	private void countup_after_context (String after_context) {
		// Each call adds 1 to the context's num, which is the numerator of the prior.
		this.traind.counts.incrementAfterContext(after_context);
	}

	/**
	 * 各 after_context に対する各 venue_id の頻度を数えます
	 * 
	 * @param after_context
	 * @param venue_id
	 */
	private void countup_venue (String after_context, String venue_id) {
		// Also records the venue in the vocabulary through the inner class.
		this.traind.counts.incrementVenueCountInAfterContext(after_context, venue_id);
	}

	/**
	 * Adds to the current model without resetting it. Calling it again with the same context
	 * raises that context's num and adds to its venue counts.
	 */
	public void train(String after_context, ArrayList<String> venues) {
		this.countup_after_context(after_context);
		for (int i=0; i < venues.size(); i++) {
			this.countup_venue(after_context, venues.get(i));
		}
	}


}
