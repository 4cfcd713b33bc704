package ss.util;

import java.io.IOException;
import java.io.InputStream;

import ss.net.Connection;
import ss.net.ConnectionFactory;
import ss.supersync.Globals;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;

public class BugSender
{
	public static void main(String[] args)
	{
	}

	BugReport report;

	public String reportReply = "";
	public boolean reportSuccess = false;
	public boolean reportError = false;
	public String reply = "";

	public BugSender(String where)
	{
		report = new BugReport(null, where);
	}

	public BugSender(BugReport r)
	{
		report = r;
	}

	public boolean sendReport() throws IOException
	{
		boolean success = false;
		Connection con = ConnectionFactory.newConnection(Globals.getInstance().bugReportHost, 80);
		String uri = (BugReport.ticket ? "/help/bugticket.php" : "/bugreport.php");
		con.doPost(uri, report.toArray(true));

		if (con.getStatusCode() >= 300)
		{
			DebugLog.println(new StringBuilder().append("Received Error: ").append(con.getReasonLine()).toString());
			DebugLog.println(con.getText());
		}
		else
		{
			InputStream stream = con.getInputStream();
			String reply = FileShop.getContent(stream);
			reportSuccess = true;
			int ch = reply.indexOf("Success");
			if (ch != -1)
			{
				reportReply = reply.substring(ch, reply.length());
			}
			ch = reply.indexOf("Fail");
			if (ch != -1)
			{
				reportReply = reply.substring(ch, reply.length());
				reportError = true;
			}
			DebugLog.println(reply);
			success = true;
		}
		return success;
	}

	public static BugReport quickSend(String msg, String log) throws IOException
	{
		BugReport b = new BugReport(new Exception(msg), msg);
		b.add("msg", msg);
		b.add("log", log);

		BugSender s = new BugSender(b);
		s.sendReport();
		return b;
	}

}
