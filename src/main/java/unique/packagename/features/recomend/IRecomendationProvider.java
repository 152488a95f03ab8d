package unique.packagename.features.recomend;

/**
 * Answers of RecomendationProvider, on its worker thread.
 */
public interface IRecomendationProvider {

	/** Who invited the user: type "pn" with a phone number or "un" with a user name; both "" when nobody. */
	void onWhoRecomendsResponse(String type, String content);

	/** The recommender was stored: content is its number. */
	void onRecomenderSetResponse(String content);

	/** A recommender was stored before (content): it stays. */
	void onRecomenderAlreadySet(String content);
}
