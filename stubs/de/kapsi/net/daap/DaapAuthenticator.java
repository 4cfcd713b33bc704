// Stand-in for de.kapsi.net.daap (DAAP server library, not served by any registry): decides whether clients must log in, and checks their password.
package de.kapsi.net.daap;

public interface DaapAuthenticator {
	boolean requiresAuthentication();

	boolean authenticate(String username, String password, String uri);
}
