// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): the /content-codes answer, listing the content codes this library sends.
package de.kapsi.net.daap.chunks;

public class ContentCodesResponseImpl extends ContainerChunk {
	/** code, name, type (1 byte, 3 short, 5 int, 7 long, 9 string, 10 date, 11 version, 12 container) */
	private static final String[] CODES = {
		"mdcl dmap.dictionary 12", "mstt dmap.status 5", "miid dmap.itemid 5", "minm dmap.itemname 9",
		"mikd dmap.itemkind 1", "mper dmap.persistentid 7", "mcon dmap.container 12", "mcti dmap.containeritemid 5",
		"mpco dmap.parentcontainerid 5", "mimc dmap.itemcount 5", "mctc dmap.containercount 5",
		"mrco dmap.returnedcount 5", "mtco dmap.specifiedtotalcount 5", "mlcl dmap.listing 12",
		"mlit dmap.listingitem 12", "msrv dmap.serverinforesponse 12", "msau dmap.authenticationmethod 1",
		"mslr dmap.loginrequired 1", "mpro dmap.protocolversion 11", "msal dmap.supportsautologout 1",
		"msup dmap.supportsupdate 1", "mspi dmap.supportspersistentids 1", "msex dmap.supportsextensions 1",
		"msbr dmap.supportsbrowse 1", "msix dmap.supportsindex 1", "mstm dmap.timeoutinterval 5",
		"msdc dmap.databasescount 5", "mlog dmap.loginresponse 12", "mlid dmap.sessionid 5",
		"mupd dmap.updateresponse 12", "musr dmap.serverrevision 5", "muty dmap.updatetype 1",
		"mccr dmap.contentcodesresponse 12", "mcnm dmap.contentcodesnumber 5", "mcna dmap.contentcodesname 9",
		"mcty dmap.contentcodestype 3", "apro daap.protocolversion 11", "avdb daap.serverdatabases 12",
		"adbs daap.databasesongs 12", "aply daap.databaseplaylists 12", "apso daap.playlistsongs 12",
		"abpl daap.baseplaylist 1", "aeSP com.apple.itunes.smart-playlist 1", "asal daap.songalbum 9",
		"agrp daap.songgrouping 9", "asar daap.songartist 9", "asbt daap.songbeatsperminute 3",
		"asbr daap.songbitrate 3", "ascm daap.songcomment 9", "asco daap.songcompilation 1",
		"ascp daap.songcomposer 9", "asda daap.songdateadded 10", "asdm daap.songdatemodified 10",
		"asdc daap.songdisccount 3", "asdn daap.songdiscnumber 3", "asdb daap.songdisabled 1",
		"aseq daap.songeqpreset 9", "asfm daap.songformat 9", "asgn daap.songgenre 9",
		"asdt daap.songdescription 9", "asrv daap.songrelativevolume 1", "assr daap.songsamplerate 5",
		"assz daap.songsize 5", "asst daap.songstarttime 5", "assp daap.songstoptime 5", "astm daap.songtime 5",
		"astc daap.songtrackcount 3", "astn daap.songtracknumber 3", "asur daap.songuserrating 1",
		"asyr daap.songyear 3", "asdk daap.songdatakind 1", "asul daap.songdataurl 9",
		"aeNV com.apple.itunes.norm-volume 5", "aePI com.apple.itunes.itms-playlistid 5",
		"aspc daap.songuserplaycount 5"
	};

	public ContentCodesResponseImpl() {
		super("mccr", "dmap.contentcodesresponse");
		add(new IntChunk("mstt", "dmap.status", 200, 4));
		for (String s : CODES) {
			String[] f = s.split(" ");
			ContainerChunk d = new ContainerChunk("mdcl", "dmap.dictionary");
			d.add(new IntChunk("mcnm", "dmap.contentcodesnumber", codeToInt(f[0]), 4));
			d.add(new StringChunk("mcna", "dmap.contentcodesname", f[1]));
			d.add(new IntChunk("mcty", "dmap.contentcodestype", Integer.parseInt(f[2]), 2));
			add(d);
		}
	}
}
