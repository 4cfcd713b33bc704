/*
 * Prints an indented, readable dump of tagged binary records, each a four-byte name and a
 * four-byte length followed by that many bytes. inspectTag walks a stream record by record,
 * recursing into type-12 records and printing the others through FieldPair. The list methods print
 * the entries of list containers. Each method returns the bytes it consumed so that callers can
 * compare that count with the declared length.
 */
package ss.daap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import ss.util.log.DebugLog;

public class Inspect {

	/**
	 * The available count of the array-backed stream becomes the total to parse.
	 */
	public static void inspectTag(String name,byte [] b) {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
		inspectTag(System.out,name,dis);
	}


	public static int inspectListItem(PrintStream out,FieldPair f,int rec) {
		int counter = 0;
		int recCount = 0;
		try {
			byte [] data = (byte [] )f.value();

			// rec only labels the output; recovery adds 1000, so a nested item found inside item 3
			// prints as 1003.
			out.println("<mlit:"+f.dataLength()+" ["+rec+"]");
			while (true) {
				int remain = f.dataLength()-counter;
				if (remain==0) break;
				// Fewer than 8 bytes cannot hold another entry header, so the loop stops with
				// counter below dataLength.
				if (remain<8) {
					out.println(errTag()+"mlit err!:" + remain);
					break;
				}

				recCount++;
				FieldPair entry = new FieldPair(data,counter);
				// a truncated mlit may be followed by another
				if (entry.name.equals("mlit")) {
					out.println(errTag()+ "mlit found at "+counter+" not "+f.dataLength());
					// The inner item's count replaces this one's, so the caller will see a total
					// that disagrees with this item's length.
					return inspectListItem(out,entry,rec+1000);
				}

				// Pads to two digits: 3 prints as "03", 12 as "12".
				String rc = (recCount > 9) ? "" + recCount : "0"+recCount;
				out.println(" "+rc+". " +entry.toString() + " (@"+counter+")");
				counter+=entry.totalLength();
			}
			out.println("</mlit:" + counter+">");
		} catch (Exception e) {
			DebugLog.report(e,""+" error inspecting.. "+f.toString());
		}

		return counter;
	}

	public static int inspectList(PrintStream out,DataInputStream d,int len)
	throws IOException {
		int bytesRead = 0;
		int listItemNum=0;
		out.println("<mlcl "+len +" bytes>");
		FieldPair prev = null;
		FieldPair fp = null;
		while (bytesRead<len) {
			prev = fp;
			fp = new FieldPair(d);
			if (fp.name.equals("mlit")) {
				listItemNum++;
				// when we disagree we are probably on a truncated mlit
				int test = inspectListItem(out,fp,listItemNum);
				// Adds back the 8-byte header, which inspectListItem does not count.
				if (test+8!=fp.totalLength()) {
					out.println("inspectListItem returned " + test + " not " + fp.totalLength());
				}
			}
			else
			out.println(errTag()+
					"Expected mlit, got "+fp.toString());

			bytesRead+=fp.totalLength();
		}

		out.println("</mlcl "+bytesRead+"bytes of "+len +" bytes>" + " for " + listItemNum + " list items.");
		return bytesRead;
	}
	
	public static int inspectMDCL(PrintStream out,FieldPair f,int pos)
    throws IOException {
        int counter = 0;
        byte [] data = (byte []) f.value();
        out.println("<mdcl:"+f.dataLength() + " " +pos );
        // There is no minimum-remaining check, so counter can end above dataLength when the last
        // entry runs past it.
        while (counter<f.dataLength()) {
            FieldPair entry = new FieldPair(data,counter);
            out.println("  " + entry.toString());
            counter+=entry.totalLength();
        }
        out.println("</mdcl:"+counter+" of " + f.dataLength() + " >");
        return counter;
    }


	public static String errTag() {
		return "*** ERR *** ";
	}

	/**
	 * The debug directory must already exist in the working directory; otherwise the exception is
	 * only logged and nothing is written.
	 */
	public static void writeToFile(String shortName,byte [] b,boolean append) {
		try {
			File base = new File("debug");
			if (!base.exists() || !base.isDirectory())
				throw new Exception("debug dir not found:"+base.getAbsolutePath());
			String fn = shortName +".txt";
			File f = new File(base,fn);
			// start fresh unless appending
			if (f.exists() && !append) f.delete();
			FileOutputStream fos = new FileOutputStream(f,append);
			PrintStream out = new PrintStream(fos);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
			inspectTag(out,shortName,dis);
			fos.close();


		} catch (Exception e) {
			DebugLog.report(e);
		}
	}




	public static int inspectTag(PrintStream out,String header,DataInputStream d) {
		// A limit of -1 makes the stream's available count the total, starting at nesting level 0.
		return inspectTag(out,header,d,-1,0);
	}

	private static int inspectTag(PrintStream out,String header,DataInputStream d,
			int bytes,int level) {
		int bytesParsed = 0;
		byte [] id = new byte[4];
		String stopReason = null;
		int totalBytes=0;
		try {
			if (bytes>=0)
				totalBytes = bytes;
			else
				totalBytes = d.available();
			for (int x=0;x<level;x++)
				out.print("  ");
			out.println("<"+header+"> "
					+ totalBytes + " bytes. level=" + level);
			while (true) {
				int remain = totalBytes - bytesParsed;
				if (remain == 0) break;
				// A header needs 8 bytes; a shorter or negative remainder, after overrunning the
				// total, ends parsing through the catch.
				if (remain<8) {
					throw new IOException("remain<8 = " + remain);
				}
				if (d.available()<0) {

					throw new IOException("available<0 = " + d.available());
				}


				d.readFully(id);

					int len=d.readInt();
					bytesParsed+=8;
					String tag = new String(id);


					int tagType = Util.getTypeForID(tag);
					String tagName = Util.getNameForID(tag);

					// type 12 is a container holding nested tags
					boolean inspectInner = tagType == 12;
					if (inspectInner) {
						String tn = tag;
						if (tagName != null) tn = tn +" " + tagName;
						// The nested call is limited to len bytes and returns -1 on failure, which
						// makes innerLen differ from len.
						int innerLen = inspectTag(out,tn,d,len,level+1);
						if (innerLen!=len) {
							out.println("**** SIZE ERROR ***** "+ innerLen + " !="+len);
						}
						bytesParsed+=innerLen;
					} else {
						// put message in fieldpair and get it back
						// this validates most formats and handles display


						byte [] data = new byte[len];
						d.readFully(data);
						FieldPair fp = new FieldPair(tag,data);
						for (int x=0;x<level+1;x++)
							out.print("  ");
						String lineOut = fp.toString();
						out.println(lineOut);

						bytesParsed+=len;
					}
				}
		} catch (
			Throwable ie) {
			DebugLog.report(ie);
			stopReason = errTag()+"exception parsing:"+ie.toString();
		}

		// The loop breaks only when remain is exactly 0, so a mismatch means an exception stopped
		// it. With totalBytes 13 and one 12-byte record parsed, remain is 1, and "Inspect
		// difference:1" is printed.
		if (bytesParsed!=totalBytes)  {
			int diff = (bytesParsed-totalBytes);
			if (diff<0) diff = -diff;
			out.println("Inspect difference:"+diff
					+ " "
					+ "bp=" + bytesParsed + " totalBytes=" + totalBytes
					+ " h=" + header + " " + new String(id)
			);
			out.println(errTag()+stopReason);
		}
		for (int x=0;x<level;x++)
			out.print("  ");

		out.println("</"+header+"> with bytesParsed "+bytesParsed + " of " + totalBytes + ">");
		// Returning -1 lets a parent call detect the failure through its size check.
		if (stopReason!=null) return -1;
		return bytesParsed;
	}
}
