package ss.daap;

/**
 These "universal four character codes" cover reoccurring
 key/value fields in containers and make the altname easier to
 read in source of the client.
 */
public final class Tags {


	// universal four character codes,beginning with M
	//  a Metadata container
	// other letters are types of Metadata

	public static final int MSRV = getTag("msrv");  // server info object  - DMAP
	/**
	 * Like MSRV, each of these is computed by getTag during class initialization and adds a line
	 * to debug.
	 */
	public static final int MCCR = getTag("mccr");  // container code request object -DMAP

    public static final int MLOG = getTag("mlog");  // login response object
	public static final int MUPD = getTag("mupd");  // update response
	public static final int AVDB = getTag("avdb");  // server database object
	public static final int ADBS = getTag("adbs");  // database songs object
	public static final int APLY = getTag("aply");  //  database playlists
	public static final int APSO = getTag("apso");  //  playlist song response
	public static final int MSTT = getTag("mstt");  // returned status object
	public static final int APRO = getTag("apro");  // protocol version
	public static final int MSIX = getTag("msix");  // listing item
	public static final int MSEX = getTag("msex");  //  edit command supported
	public static final int MSUP = getTag("msup");  // update supported
    public static final int MSAL = getTag("msal");  //  auto-logout supported
    public static final int MSTM = getTag("mstm");  //  timeout interval in seconds
    public static final int MSLR = getTag("mslr");  //  Remote Login Required

    public static final int MSQY = getTag("msqy");  //  query operator supported
    public static final int MINM = getTag("minm");    // item name
    public static final int MSRS = getTag("msrs");  //  supports persistent ids
    public static final int MSBR = getTag("msbr");  //  built-in remote
    public static final int MSPI = getTag("mspi");  // supports persistent
    public static final int MPRO = getTag("mpro");  // Protocol Version
    public static final int MDCL = getTag("mdcl");
    public static final int MCNA = getTag("mcna");  //ItemListName
    public static final int MCNM = getTag("mcnm");  //Control code
    public static final int MCTY = getTag("mcty");  //ItemList count-type
    public static final int MLID = getTag("mlid");  //Session id
    public static final int MUSR = getTag("musr");  //Revision number
    public static final int MUTY = getTag("muty");  //Update type
    public static final int MTCO = getTag("mtco");  // Returned Count-type
    public static final int MRCO = getTag("mrco");  // Returned Count - requested count const
    public static final int MLCL = getTag("mlcl");  //ItemList
    public static final int MLIT = getTag("mlit");  //ItemListItem    object
    public static final int MIID = getTag("miid");  //item id
    public static final int MPER = getTag("mper");  //persistent id - file extra
    public static final int MIMC = getTag("mimc");  //item
    public static final int MCTC = getTag("mctc");
    public static final int MIKD = getTag("mikd");
    public static final int ASTC = getTag("astc");

    public static final String plfl = "PLFL";



	/**
	 * Each literal must equal getTag of the same name: mlit is m 0x6D, l 0x6C, i 0x69, t 0x74,
	 * giving 0x6D6C6974.
	 */
	public static final int msrv = 0x6d737276;

	public static final int mccr = 0x6D636372;

	public static final int mlog = 0x6D6C6F67;

	public static final int mupd = 0x6D757064;

	public static final int avdb = 0x61766462;


	public static final int adbs = 0x61646273;


	public static final int aply = 0x61706c79;
	public static final int apso = 0x6170736F;

	public static final int mstt = 0x6D737474;

	public static final int apro = 0x6170726F;

	public static final int msix = 0x6D736978;

	public static final int msex = 0x6D736578;


	public static final int msup = 0x6D737570;  // MSSupportsUpdate

    public static final int msal = 0x6D73616C;
    public static final int mstm = 0x6D73746D;
    public static final int mslr = 0x6D736c72;
    public static final int msqy = 0x6D737179;
    public static final int minm = 0x6D696E6D;
    public static final int msrs = 0x6D737273;
    public static final int msbr = 0x6D736272;
    public static final int mspi = 0x6D737069;
    public static final int mpro = 0x6D70726F;
    public static final int mdcl = 0x6D64636C;
    public static final int mcna = 0x6D636e61;
    public static final int mcnm = 0x6D636e6d;
    public static final int mcty = 0x6D637479;
    public static final int mlid = 0x6D6C6964;
    public static final int musr = 0x6D757372;
    public static final int muty = 0x6D757479;
    public static final int mtco = 0x6D74636F;
    public static final int mrco = 0x6d72636f;
    public static final int mlcl = 0x6D6C636C;
    public static final int mlit = 0x6D6C6974;
    public static final int miid = 0x6D696964;
    public static final int mper = 0x6D706572;
    public static final int mimc = 0x6D696D63;
    public static final int mctc = 0x6D637463;
    public static final int mikd = 0x6D696B64;
    public static final int astc = 0x61737463;
    
   
	public static final int hasChildren = 0x668D6368;



    // accumulates Java declarations for every tag computed by getTag
    public static String debug;
	/**
	 * Packs the first four bytes of name big-endian into an int, so msrv gives 0x6d737276. A name
	 * shorter than four bytes throws ArrayIndexOutOfBoundsException, and bytes past the fourth are
	 * ignored. Bytes come from the platform default charset.
	 */
	public final static int getTag(String name) {
		byte [] b = name.getBytes();
		int k= b[3];
		k+= b[2]<<8;
		k+=b[1]<<16;
		k+=b[0]<<24;

		String s = "public static final int " + name + " = 0x"
		+ Integer.toHexString(k) + ";";
		if (debug==null) debug = "";
			// Each call appends one declaration ended by a carriage return. debug has no
			// initializer, so the text added while the constants above are initialized is kept;
			// giving it one would reset it afterwards, since static fields initialize in textual
			// order.
			debug+=s +"\r";

			return k;
	}


}
