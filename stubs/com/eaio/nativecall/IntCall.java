// Stand-in for com.eaio.nativecall's IntCall (Windows native call, not served by any registry): only held as a type by ss.util.PlatformUtils; Linux never calls it.
package com.eaio.nativecall;

public class IntCall {
}
