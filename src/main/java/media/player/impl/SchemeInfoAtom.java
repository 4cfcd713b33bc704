/*
 * Container of type "schi" that keeps at most one IsmaKmsBox and one IsmaSampleFormatAtom through
 * register. The getters forward to the sample format atom, or return 0 or false when none has been
 * registered.
 */
package media.player.impl;

public class SchemeInfoAtom extends Container {
	private IsmaKmsBox schemeAtom = null;
	private IsmaSampleFormatAtom sampleFormat = null;
	
	public SchemeInfoAtom() throws BoxException {
		init(null, "schi", null);
	}
	
	public int getKeyIndicatorLength() {
		if(sampleFormat != null)
			return sampleFormat.getKeyIndicatorLength();
		return 0;
	}
	
	public int getIvLength() {
		if(sampleFormat != null)
			return sampleFormat.getIvLength();
		return 0;
	}
	
	public boolean isSelectiveEncryption() {
		if(sampleFormat != null)
			return sampleFormat.isSelectiveEncryption();
		return false;
	}
	
	@Override
	public void register(IsoBox box) throws BoxException {
		if(box instanceof IsmaKmsBox) {
			if(schemeAtom != null)
				throw new BoxException();
			schemeAtom = (IsmaKmsBox) box;
		} else if(box instanceof IsmaSampleFormatAtom) {
			if(sampleFormat != null)
				throw new BoxException();
			sampleFormat = (IsmaSampleFormatAtom) box;
		}
	}
}
