package ss.util.shop;

import org.eclipse.swt.layout.GridData;

/**
 * Creates layout data.
 */
public class LayoutDataShop {

	public static GridData createGridData(int style, int horizontalSpan) {
		GridData data = new GridData(style);
		data.horizontalSpan = horizontalSpan;
		return data;
	}
}
