package info.calrerio.android.beewear;

/**
 * One class of a Bayes classification: the after context and its log score.
 */
public class BayesClassifyResultItem {
	private String value;
	private double score;

	public BayesClassifyResultItem(String value, double score) {
		this.value = value;
		this.score = score;
	}

	public String getValue() {
		return value;
	}

	public double getScore() {
		return score;
	}
}
