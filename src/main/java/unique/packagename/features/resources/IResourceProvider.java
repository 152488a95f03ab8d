/*
 * Receives, on ResourceGeter's worker thread, the text the server returned for a key.
 */
package unique.packagename.features.resources;

/**
 * Receives a text ResourceGeter fetched, on its worker thread.
 */
public interface IResourceProvider {

	void onResource(String content);
}
