/*
 * Enumerations of font size choices, ordered smallest to biggest, plus font styles and kinds.
 */
package ss.gui;

public interface FontConstants {

	enum FontSizeChoice
	{
		Smallest,
		Smaller,		
		Small,
		Normal,
		Big,
		Bigger,
		Biggest,
		}
	
	enum FontStyle{
		Regular,
		Bold,
		Italic
	}
	
	enum FontKind{
		Text,
		Dialog,
		Tree,
		Table,
		Header
	}
}
