/*
 * Compile-time build constants. buildKind chooses between a beta and a registered build, and
 * isBeta and isReg follow from it. SyncLoader reads isBeta and BETA_EXP_DATE to decide whether a
 * beta has expired.
 */
package ss.supersync;

public interface Version
{
    static enum BuildKind { beta, reg };
	static final boolean kIsPublicRelease = true;
	static final BuildKind buildKind = BuildKind.reg;
	static final String MAJOR_VERSION = "6.1.1";
	static final int INT_VERSION = 20150701;

	static final String LINUX_VERSION = "6.1.1";
	static final int LINUX_INT_VERSION = 20150701;
		
	static final int LAST_FREE_UPDATE = 20100601;
	
	static final boolean kFinalCandidate = false;
	
	static final String BETA_EXP_DATE = "6/1/2015";
	
	static final String BUILD_KIND = buildKind.name();
    static final boolean isBeta = (buildKind == BuildKind.beta);
    static final boolean isReg = (buildKind == BuildKind.reg);
}
