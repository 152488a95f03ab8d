/*
 * Gives out the one static, initially empty list of event processors; callers get the live list,
 * not a copy.
 */
package unique.packagename.events.processor;

import java.util.ArrayList;
import java.util.List;

/**
 * The processors every incoming event passes; none is needed by the features built in.
 */
public class EventProcessorProvider {

	private static final List<IEventProcessor> sProcessors = new ArrayList<>();

	public static Iterable<IEventProcessor> getProcessorList() {
		return sProcessors;
	}
}
