/*
 * Formats a track filter's statistics as display text: a truncated percentage and a per-source
 * match count.
 */
package ss.filters;

import ss.sources.Source;

public class FilterUtils {

	public static String getPercent(TrackFilter filter, int srcid) {
		// Integer math truncates, so 7 of 9 gives "(77%)"; a zero total counts as one, avoiding
		// division by zero.
		return "(" + (filter.getFilterCount() * 100 / Math.max(1, filter.getFilterTotal())) + "%)";
	}
	
	public static String getCount(TrackFilter filter, int srcid) {
		String out = "";
		filter.getMatched(srcid);
		filter.getMatched(Source.otherSource(srcid));
		// Without that source the result stays empty.
		if (Source.hasSource(srcid)) {
			out += filter.getMatched(srcid);
			
		}
		if (Source.hasLocal()) {
			Source.hasRemote();
		}
		return out;
	}
}
