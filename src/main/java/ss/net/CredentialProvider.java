/*
 * Supplies username and password credentials to commons-httpclient for one DaapSite, asking the
 * user through an SWT dialog when needed. The no-argument getCredentials builds a BasicScheme and
 * passes the site's address and port to the four-argument version. That method serializes prompts
 * on a static lock and runs the dialog synchronously on the SWT thread. Results land in the shared
 * user and password fields, which are read after the block returns. A null password leads to
 * CredentialsNotAvailableException.
 */
package ss.net;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.BasicScheme;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.eclipse.swt.widgets.Shell;

import ss.gui.SWTAsync;
import ss.gui.controls.GUI;
import ss.gui.dialog.GetPassword;
import ss.server.DaapSite;
import ss.util.log.DebugLog;

public class CredentialProvider implements CredentialsProvider {
	String password = null;
	String user = null;
	final DaapSite site;

	public CredentialProvider(DaapSite daapSite) {
		site = daapSite;
	}
	
	private CredentialProvider() {
		this(null);
	}

	/**
	 * Static, so prompts from every provider instance are serialized, not just those for one site.
	 */
	static Object passLock = new Object();

	public Credentials getCredentials() throws CredentialsNotAvailableException {
		AuthScheme scheme = new BasicScheme();
		return getCredentials(scheme, site.getAddress(), site.getPort(), false);	
	}
	
	public Credentials getCredentials(AuthScheme authscheme, String host,
			int port, boolean proxy) throws CredentialsNotAvailableException {
		if (authscheme == null
				|| GUI.display == null || site == null) {
			DebugLog.report("Unexpected call to getCredentials");
			return null;
		}
		final String message = host + ":" + port
				+ " requires authentication. This password is set on the \nremote SuperSync.";
		final String pathOrUrl = host + ":" + port;
		String realmText = "SuperSync ";
		if (site!=null && site.getName().length ()>0)
			realmText += "\"" + site.getName() + "\"";
		final String realm = realmText;
		
		// record what password we have now. If it changes, no need to request it again
		final String startPass = site.getEncryptedPass();
		synchronized (passLock) {
			
			SWTAsync.block(new SWTAsync("get pass") {
				public void task() {
					password = site.getDecryptedPass();
					user = site.getUserName();
					// If another thread changed the site's password while this one waited on
					// passLock, the new stored password is reused and no dialog is shown.
					if (site.getEncryptedPass().equals(startPass))
					{
						GetPassword baseAuthDialog = new GetPassword(new Shell(),
								GUI.i18n.getTranslation("BASE_AUTH_TITLE"), message,
								pathOrUrl, realm);
						int status = baseAuthDialog.open();
						// A status of 0 means the dialog was confirmed: the entered name, password
						// and save choice are also written back to the site.
						if (status == 0) {
							password = baseAuthDialog.getPassword();
							user = baseAuthDialog.getUserName();
							site.setUserName (baseAuthDialog.getUserName());
							site.setDecryptedPassword (password);
							site.savePassword = baseAuthDialog.getSaveValue();
						} else {
							// Cancelling clears the password so the caller throws below.
							password = null;
						}
					}
				}
			});

		}
		if (password != null)
			return new UsernamePasswordCredentials(user, password);
		else
			throw new CredentialsNotAvailableException("Password required");
	}
}
