/*
 * Fetches a version number from a URL's body and reports whether it is greater than the given
 * local version, with both parsed as floats. Any failure, such as a missing Content-Length header
 * or unparseable text, yields false.
 */
package torravik.ly;

import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateChecker {

    public boolean hasUpdate(String upUrl, String currentVersion) {
	HttpURLConnection uc = null;

	try {
	    URL url = new URL(upUrl);
	    uc = (HttpURLConnection) url.openConnection();
	    uc.setConnectTimeout(3000); // ms
	    uc.setRequestMethod("GET");
	    uc.setDoInput(true);
	    uc.setDoOutput(true);
	    uc.connect();

	    int length = Integer.parseInt(uc.getHeaderField("Content-Length"));

	    byte[] data = new byte[length];

	    uc.getInputStream().read(data, 0, length);

	    String str = new String(data);

	    // Comparison is numeric, so "1.10" parses as 1.1 and counts as lower than "1.9".
	    Float remoteVersion = Float.parseFloat(str);
	    Float localVersion = Float.parseFloat(currentVersion);

	    int result = remoteVersion.compareTo(localVersion);

	    uc.disconnect();
	    if (result > 0) {
		return true;
	    } else {
		return false;
	    }

	} catch (Exception e) {
	    return false;
	}
    }

}
