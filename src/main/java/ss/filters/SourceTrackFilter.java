/*
 * Base for the source radio filters: each is a radio button in rSource, shown only when a remote
 * source exists unless overridden. It never reports itself selected, stores no check-filter state,
 * and keeps its state across reset().
 */
package ss.filters;

import ss.sources.Source;
import ss.util.log.DebugLog;

public abstract class SourceTrackFilter extends TrackFilter {
	
	public
	SourceTrackFilter(String n) {
		super(n);
		isRadioButton = true;
	}
	private SourceTrackFilter() {
		super(null);
		isRadioButton = true;
	}

	@Override
	public FilterGroup getGroup() {
		return FilterGroup.rSource;
	}

	@Override
	public boolean shouldBeVisible() {
		return Source.hasRemote();
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public boolean setCheckFiltered(boolean s) {
		if (s)
			DebugLog.report("setCheckFiltered Not supported? ");
		return false;
	}

	@Override
	public void reset() {
		// Don't reset radioButtons
	}

}
