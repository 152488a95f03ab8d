package unique.packagename.events.entry.cache;

/**
 * State an entry type keeps across the recycled rows of one list (e.g. the playing recording).
 */
public interface IEntryCache {
}
