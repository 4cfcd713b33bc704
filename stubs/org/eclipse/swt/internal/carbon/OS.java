// Stand-in for SWT's Mac Carbon org.eclipse.swt.internal.carbon.OS (not in SWT for GTK): used only by fenlato.MacMenu and fenlato.MacTable, which Linux never loads; each call says Carbon is not here.
package org.eclipse.swt.internal.carbon;

public class OS {
	public static final int noErr = 0;
	public static final int eventNotHandledErr = -9874;
	public static final int kEventClassCommand = ('c'<<24)|('m'<<16)|('d'<<8)|'s';
	public static final int kEventProcessCommand = 1;
	public static final int kEventParamDirectObject = ('-'<<24)|('-'<<16)|('-'<<8)|'-';
	public static final int typeHICommand = ('h'<<24)|('c'<<16)|('m'<<8)|'d';
	public static final int kCFAllocatorDefault = 0;
	public static final int kMenuItemAttrSeparator = 1 << 6;

	private static UnsupportedOperationException none() {
		return new UnsupportedOperationException("Mac Carbon is not available on this platform");
	}

	public static int GetEventKind(int theEvent) { throw none(); }
	public static int GetEventParameter(int theEvent, int name, int desiredType, int[] outActualType, int bufferSize, int[] outActualSize, HICommand outData) { throw none(); }
	public static int InstallEventHandler(int target, long handler, int numTypes, int[] list, int userData, int[] outRef) { throw none(); }
	public static int GetApplicationEventTarget() { throw none(); }
	public static int GetIndMenuItemWithCommandID(int menu, int commandId, int index, int[] outMenu, short[] outIndex) { throw none(); }
	public static int CFStringCreateWithCharacters(int alloc, char[] chars, int numChars) { throw none(); }
	public static int InsertMenuItemTextWithCFString(int menu, int text, short afterItem, int attributes, int commandID) { throw none(); }
	public static void CFRelease(int cf) { throw none(); }
	public static void EnableMenuCommand(int menu, int commandID) { throw none(); }
	public static void DisableMenuCommand(int menu, int commandID) { throw none(); }
	public static int GetDataBrowserCallbacks(long browser, DataBrowserCallbacks callbacks) { throw none(); }
	public static int SetDataBrowserCallbacks(long browser, DataBrowserCallbacks callbacks) { throw none(); }
}
