/*
 * Holds one media store item: an id and path fixed at construction, and a bucket name that stays
 * writable because its field is public and non-final.
 */
package unique.packagename.features.gallery;

/**
 * One picture or video of the media store: its id, file path and album (bucket) name.
 */
public class MediaContent {

	private final String id;
	private final String path;
	public String bucket;

	public MediaContent(String id, String path, String bucket) {
		this.id = id;
		this.path = path;
		this.bucket = bucket;
	}

	public String getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public String getBucket() {
		return bucket;
	}
}
