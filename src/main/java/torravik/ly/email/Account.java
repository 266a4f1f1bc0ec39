/*
 * Holds one email account's connection settings in static fields and fills them in from the
 * address's domain. setHost splits the address and looks the domain up in the bundled providers
 * XML resource. If that fails, it fetches an XML description from a web service and parses it the
 * same way. The matched provider's hosts, ports and security types are copied into the statics,
 * then finishAutoSetup picks the store name, mail property keys, socket factory and incoming port
 * by account type. sendEmailInfo reports an account's settings to the web service, and clear
 * resets the account parameters; callers must set emailId before setHost and read the fields
 * afterwards.
 */
package torravik.ly.email;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.alvonor.speak.R;
import com.alvonor.speak.model.EmailAccount;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Account
{

	////// Account Parameters //////

	// imap or pop account specified by user
	public static String emailId = "";
	public static String password = "";
	public static String host = "";
	/**
	 * Class name of the socket factory; the setup methods only ever set it to the SSL factory, so
	 * for other security types it keeps whatever value it already had.
	 */
	public static String socketFactory = "";
	public static String store = "";
	public static String folder = "";
	/**
	 * These three hold mail property key names, not values, and always name the same protocol as
	 * store (pop3 or imap).
	 */
	public static String socketFactoryClass = "";
	public static String socketFactoryFallback = "";
	public static String socketFactoryPort = "";
	public static String securityType = "";
	public static String securityTypeSmtp = "";
	public static String connectionError = "";
	/**
	 * One of DEFAULT, POP or IMAP; every switch in this class lets DEFAULT fall through to the POP
	 * branch.
	 */
	public static int accountType = 0;// pop, imap or default
	public static String provider = "";
	public static boolean fallback;
	/**
	 * Incoming port: finishAutoSetup sets 995 for POP with ssl, 110 for other POP, and 993 for
	 * IMAP; setProperties leaves it unchanged.
	 */
	public static int port;
	public static String note = "";
	public static int emailCheckFrequency;
	public static boolean read;

	/**
	 * Overwritten by the matched provider's smtpport attribute in setHost, and reset to 465 by
	 * clear.
	 */
	public static int smtpPort = 465;
	public static String smtpHost = "";

	final static public int DEFAULT = 0;
	final static public int POP = 1;
	final static public int IMAP = 2;

	/**
	 * Set by the resource lookup so that getXmlAttribute can resolve string resource references;
	 * it stays null until that lookup has run once.
	 */
	private static Context context;
	private static Provider mProvider;
	private static final int TIMEOUT = 60000;

	/**
	 * Shared static stream, opened and closed within a single fetchEmailInfo call.
	 */
	private static DataInputStream stream;

	/**
	 * It will set host, port and accountType based on the providers xml file, or on the
	 * settings fetched from the server when the domain is not listed there
	 * @param c - application Context
	 * @return true if no provider settings were found for the domain
	 */
	public static boolean setHost(Context c)
	{
		Log.d("<<ACCOUNT:setHost()>>  ", "In setHost");
		// When emailId is null nothing is changed and false is returned, the same as on success.
		if (emailId != null)
		{
			note = "";
			// splitEmail always returns two entries, so an address without "@" yields an empty
			// domain rather than an exception.
			String[] parts = splitEmail(emailId);
			String id = parts[0];
			String domain = parts[1];
			// The bundled resource is searched first, and the web service is queried only when it
			// has no entry for the domain.
			mProvider = findProviderForDomain(domain, c);
			if (mProvider == null) 
			{
				mProvider = findProviderFromServer(domain, Account.emailId, c);
				if (mProvider == null)
				{
					// True signals that no settings exist; the account fields keep their earlier
					// values apart from note, which was emptied above.
					return true;
				}
			}
			accountType = mProvider.accountType;
			Account.securityType = mProvider.securityType;
			Account.smtpPort = mProvider.smtpPort;
			smtpHost = mProvider.outgoing;
			host = mProvider.incoming;
			Account.securityTypeSmtp = mProvider.securityTypeSmtp;
			if(mProvider.note != null){
				Log.d("MotoSpeak", "Provider Note  = " + mProvider.note);
				note = mProvider.note;
			}
			// Must run after accountType and securityType are copied, because finishAutoSetup
			// switches and branches on them.
			finishAutoSetup();
		}
		Log.d("MotoSpeak", "<<ACCOUNT: SetHost >>  Account.accountType" + accountType);
		return false;
	}


	public static void finishAutoSetupByServer()
	{
		Log.d("<<ACCOUNT:finishAutoSetup()>>  ", "In finishAutoSetup");
		// Unlike finishAutoSetup, this ignores securityType: it always picks the SSL factory, with
		// port 110 for POP and DEFAULT and 993 for IMAP.
		switch (accountType)
		{

		case DEFAULT:

		case POP:
			if (!emailId.equals("") && emailId != null)
			{
				Log.d("MotoSpeak", "<<ACCOUNT: SetHost >>  Account.accountType CASe= pop"
							+ accountType);
				socketFactory = "javax.net.ssl.SSLSocketFactory";
				fallback = false;
				socketFactoryClass = "mail.pop3.socketFactory.class";
				socketFactoryFallback = "mail.pop3.socketFactory.fallback";
				socketFactoryPort = "mail.pop3.socketFactory.port";
				store = "pop3";
				emailCheckFrequency = 5;
				read = true;
				port = 110;
			}
			break;

		case IMAP:

			if (!emailId.equals("") && emailId != null)
			{
				System.out
						.println("<<ACCOUNT: SetHost >>  Account.accountType CASe= imap"
								+ accountType);
				socketFactory = "javax.net.ssl.SSLSocketFactory";
				fallback = false;
				socketFactoryClass = "mail.imap.socketFactory.class";
				socketFactoryFallback = "mail.imap.socketFactory.fallback";
				socketFactoryPort = "mail.imap.socketFactory.port";
				store = "imap";
				emailCheckFrequency = 5;
				read = true;
				port = 993;
			}
			break;
		}
	}
	public static void finishAutoSetup()
	{
		Log.d("<<ACCOUNT:finishAutoSetup()>>  ", "In finishAutoSetup");
		// Below Incoming Protocol and security Settings
		{
			switch (accountType)
			{

			case DEFAULT:

			case POP:
				if (!emailId.equals("") && emailId != null)
				{
					Log.d("MotoSpeak", "<<ACCOUNT: SetHost >>  Account.accountType CASe= pop"
								+ accountType);
					fallback = false;
					// securityType must be non-null here, since equalsIgnoreCase is called on it;
					// "ssl" matches in any letter case.
					if (securityType.equalsIgnoreCase("ssl"))
					{
						socketFactory = "javax.net.ssl.SSLSocketFactory";

					}
					else if (securityType.equalsIgnoreCase("none"))
					{
						// TOBE Handled
					}
					else if (securityType.equalsIgnoreCase("tls"))
					{
						// TOBE Handled
					}

					socketFactoryClass = "mail.pop3.socketFactory.class";
					socketFactoryFallback = "mail.pop3.socketFactory.fallback";
					socketFactoryPort = "mail.pop3.socketFactory.port";
					store = "pop3";
					emailCheckFrequency = 5;
					read = true;
					// POP3 over SSL has its own port
					port = securityType.equalsIgnoreCase("ssl") ? 995 : 110;
				}
				break;

			case IMAP:

				if (!emailId.equals("") && emailId != null)
				{
					System.out
							.println("<<ACCOUNT: SetHost >>  Account.accountType CASe= imap"
									+ accountType);
					fallback = false;
					if (securityType.equalsIgnoreCase("ssl"))
					{
						socketFactory = "javax.net.ssl.SSLSocketFactory";

					}
					else if (securityType.equalsIgnoreCase("none"))
					{
						// TOBE Handled
					}
					else if (securityType.equalsIgnoreCase("tls"))
					{
						// TOBE Handled
					}
					socketFactoryClass = "mail.imap.socketFactory.class";
					socketFactoryFallback = "mail.imap.socketFactory.fallback";
					socketFactoryPort = "mail.imap.socketFactory.port";
					store = "imap";
					emailCheckFrequency = 5;
					read = true;
					// IMAP uses 993 whatever the security type, unlike the POP branch above.
					port = 993;
				}
				break;
			}
		}

	}

	public static void setProperties()
	{
		Log.d("<<ACCOUNT:setProperties()>>  ", "In setProperties");
		// Compared with finishAutoSetup, only an exact uppercase "SSL" selects the factory, and
		// port is not touched, so a port entered by hand survives.
		if (!securityType.equals("") && securityType.equals("SSL"))
		{
			socketFactory = "javax.net.ssl.SSLSocketFactory";
		}
		Log.i("<<ACCOUNT:setProperties()>>", Account.securityType);
		Log.i("<<ACCOUNT:setProperties()>>", Account.socketFactory);
		switch (accountType)
		{

		case DEFAULT:

		case POP:
			if (!emailId.equals("") && emailId != null)
			{
				Log.d("MotoSpeak", "<<ACCOUNT: SetHost >>  Account.accountType CASe= pop"
						+ accountType);
				fallback = false;
				socketFactoryClass = "mail.pop3.socketFactory.class";
				socketFactoryFallback = "mail.pop3.socketFactory.fallback";
				socketFactoryPort = "mail.pop3.socketFactory.port";
				store = "pop3";
				emailCheckFrequency = 5;
				read = true;
			}
			break;

		case IMAP:

			if (!emailId.equals("") && emailId != null)
			{
				Log.d("MotoSpeak", "<<ACCOUNT: SetHost >>  Account.accountType CASe= imap"
						+ accountType);
				fallback = false;
				socketFactoryClass = "mail.imap.socketFactory.class";
				socketFactoryFallback = "mail.imap.socketFactory.fallback";
				socketFactoryPort = "mail.imap.socketFactory.port";
				store = "imap";
				emailCheckFrequency = 5;
				read = true;
			}
			break;
		}
	}

	/**
	 * This method is to split the emailId in to name and Service provider extender and Returns the
	 * parts of emailId as an array
	 * 
	 * @param email
	 *            - emailId
	 * 
	 * @return retParts : The array of emailId parts
	 */
	private static String[] splitEmail(String email)
	{
		String[] retParts = new String[2];
		String[] emailParts = email.split("@");
		retParts[0] = emailParts.length > 0 ? emailParts[0] : "";
		retParts[1] = emailParts.length > 1 ? emailParts[1] : "";
		return retParts;
	}

	/**
	 * Helper function to split given string with the delimitter
	 * 
	 * @param str
	 *            String to be split
	 * @param del
	 *            The delimitter for splitting
	 * 
	 * @return strParts array of strings from spiting string with delimitter
	 */
	private static String[] splitString(String str, String del)
	{

		// del is a regular expression, so characters such as "." must be escaped to split
		// literally.
		String[] strParts = str.split(del);
		return strParts;
	}

	private static Provider findProviderFromServer(String domain,String emailId, Context c)
	{
		Provider p = null;
		// Any failure, including network errors or a reply with no XML declaration, becomes null,
		// which setHost treats as "no settings".
		try
		{
			p = fetchEmailInfo(domain, emailId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return p;
	}

	public static String sendEmailInfo(EmailAccount emailAccount)
	{ 
		StringBuilder url = new StringBuilder();
		String[] strparts = splitEmail(emailAccount.getEmailId());
		int length = strparts.length;
		url.append("https://www.mailsettings.example/email/send?");
		url.append("id="+ strparts[length-1] +"&");
		url.append("label="+ strparts[length-1] +"&");
		url.append("domain="+ strparts[length-1] +"&");
		url.append("securityType="+ emailAccount.getSecurityType() + "&");
		url.append("securityTypeSmtp="+ emailAccount.getSecurityTypeSmtp() + "&");
		// Any store other than "pop3" is reported as IMAP.
		if(emailAccount.getStore().equals("pop3")){
			url.append("accountType="+ POP+ "&");
		}else{
			url.append("accountType="+ IMAP+ "&");
		}

		// Values are appended unencoded; a space or other character URI rejects makes new URI
		// throw, which is logged, and nothing is sent.
		url.append("port="+emailAccount.getPort()+ "&");
		url.append("smtpPort="+emailAccount.getSmtpPort()+ "&");
		url.append("incomingUri="+emailAccount.getHost()+ "&");
		url.append("outgoingUri="+emailAccount.getSmtpHost());    

		URI uri;
		try
		{
			uri = new URI(url.toString());
			URL u = uri.toURL();
			HttpURLConnection connection = (HttpURLConnection)u.openConnection();
			System.out.println(u.toString());
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			// the request goes out when its answer is read
			connection.getResponseCode();
			connection.disconnect();
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		Log.d("MotoSpeak", " Url to send info = " + url.toString());
		// The result is always null, whether or not the request succeeded.
		return null; 
	}

	public static Provider fetchEmailInfo(String domain,String emailId)throws IOException
	{
		// the address is encoded so that it cannot add parameters to the query
		String encodedEmailId = emailId == null ? null : URLEncoder.encode(emailId, "UTF-8");
		URLConnection conn =
				new URL("https://www.mailsettings.example/email/retrieve/?email="+encodedEmailId).openConnection();
		conn.connect();
		HttpURLConnection httpConnection = (HttpURLConnection)conn;

		// The code is only logged; for an error status getInputStream below throws IOException to
		// the caller.
		int httpCode = httpConnection.getResponseCode();
		Log.d("MotoSpeak", " httpCode =" + httpCode);
		stream = new DataInputStream(conn.getInputStream());
		int len = 0;
		// The body is read in chunks of up to 16384 bytes and appended until read returns -1.
		byte[] data = new byte[16384];
		StringBuffer raw = new StringBuffer();
		String rawXml;
		do
		{
			len = stream.read(data);
			if (-1 != len)
			{
				raw.append(new String(data, 0, len));
			}
			else
			{
				Log.d("MotoSpeak", "raw output =" + raw.toString());
				// Drops anything before the first "<?" so the parser starts at the XML
				// declaration; with no "<?" indexOf gives -1 and substring throws.
				rawXml = raw.substring(raw.indexOf("<?"));
				Log.d("MotoSpeak", "rawXml output =" + rawXml);

				break;
			}

		}
		while (true);
		stream.close();
		// The downloaded text is searched with the same provider-matching rules as the bundled
		// resource.
		Provider pr = findProviderForDomain(domain, rawXml);
		if (pr != null)
		{
			Log.d("MotoSpeak", "pr.smtpPort =" + pr.smtpPort);
		}
		return pr; 

	}

	private static Provider findProviderForDomain(String domain, String rawXml)
	{
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xml = factory.newPullParser();
			xml.setInput(new StringReader(rawXml));
			int xmlEventType;
			Provider provider = null;
			xmlEventType = xml.getEventType();
			try
			{
				// A provider object exists only after a start tag whose domain matches; incoming
				// and outgoing tags seen before that are skipped, and the end tag of the matched
				// provider returns it.
				while ((xmlEventType = xml.next()) != XmlPullParser.END_DOCUMENT)
				{
					if (xmlEventType == XmlPullParser.START_TAG && "provider".equals(xml.getName())
							&& domain.equalsIgnoreCase(getXmlAttribute(xml, "domain")))
					{
						provider = new Provider();
						provider.id = getXmlAttribute(xml, "id");
						provider.label = getXmlAttribute(xml, "label");
						provider.domain = getXmlAttribute(xml, "domain");
						provider.note = getXmlAttribute(xml, "note");
						provider.securityType = getXmlAttribute(xml, "securityType");
						provider.securityTypeSmtp = getXmlAttribute(xml, "securityTypeSmtp");
						// A missing or non-numeric accountType or smtpport attribute throws
						// NumberFormatException, caught below, so the method returns null.
						provider.accountType = Integer.parseInt(getXmlAttribute(xml, "accountType"));
						provider.smtpPort = Integer.parseInt(getXmlAttribute(xml, "smtpport"));
					}
					else if (xmlEventType == XmlPullParser.START_TAG
							&& "incoming".equals(xml.getName()) && provider != null)
					{
						String str = getXmlAttribute(xml, "uri");
						int inx = str.indexOf("//");
						provider.incoming = str.substring(inx);
						provider.incoming = provider.incoming.replaceAll("/", "");
						Log.d("MotoSpeak", "incoming url = " + provider.incoming );
					}
					else if (xmlEventType == XmlPullParser.START_TAG
							&& "outgoing".equals(xml.getName()) && provider != null)
					{

						String str = getXmlAttribute(xml, "uri");
						int inx = str.indexOf("//");
						provider.outgoing = str.substring(inx);
						provider.outgoing = provider.outgoing.replaceAll("/", "");
						Log.d("MotoSpeak", "outgoing url = " + provider.outgoing );
					}
					else if (xmlEventType == XmlPullParser.END_TAG
							&& "provider".equals(xml.getName()) && provider != null)
					{
						return provider;
					}
				}
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}

		// Reached when no provider matches, the document ends before the matched provider closes,
		// or parsing fails.
		return null;
	}
	/**
	 * This method is to find the Provider setting based on domain from the provider file
	 * 
	 * @param domain
	 *            domain of the user's email ID
	 * @param c
	 *            - application Context
	 */
	private static Provider findProviderForDomain(String domain, Context c)
	{
		try
		{
			// Stored before parsing because getXmlAttribute needs it to resolve resource
			// references.
			context = c;
			XmlResourceParser xml = context.getResources().getXml(R.xml.providers);
			int xmlEventType;
			Provider provider = null;
			while ((xmlEventType = xml.next()) != XmlResourceParser.END_DOCUMENT)
			{
				// Same matching rules as the string-based overload, applied to the compiled
				// providers resource.
				if (xmlEventType == XmlResourceParser.START_TAG && "provider".equals(xml.getName())
						&& domain.equalsIgnoreCase(getXmlAttribute(xml, "domain")))
				{
					provider = new Provider();
					provider.id = getXmlAttribute(xml, "id");
					provider.label = getXmlAttribute(xml, "label");
					provider.domain = getXmlAttribute(xml, "domain");
					provider.note = getXmlAttribute(xml, "note");
					provider.securityType = getXmlAttribute(xml, "securityType");
					provider.securityTypeSmtp = getXmlAttribute(xml, "securityTypeSmtp");
					Log.d("MotoSpeak", " securityTypeSmtp= " + provider.securityTypeSmtp );
					provider.accountType = Integer.parseInt(getXmlAttribute(xml, "accountType"));
					provider.smtpPort = Integer.parseInt(getXmlAttribute(xml, "smtpport"));
				}
				else if (xmlEventType == XmlResourceParser.START_TAG
						&& "incoming".equals(xml.getName()) && provider != null)
				{
					String str = getXmlAttribute(xml, "uri");
					int inx = str.indexOf("//");
					provider.incoming = str.substring(inx);
					provider.incoming = provider.incoming.replaceAll("/", "");
					Log.d("MotoSpeak", "incoming url = " + provider.incoming );
				}
				else if (xmlEventType == XmlResourceParser.START_TAG
						&& "outgoing".equals(xml.getName()) && provider != null)
				{

					String str = getXmlAttribute(xml, "uri");
					int inx = str.indexOf("//");
					provider.outgoing = str.substring(inx);
					provider.outgoing = provider.outgoing.replaceAll("/", "");
					Log.d("MotoSpeak", "outgoing url = " + provider.outgoing );
				}
				else if (xmlEventType == XmlResourceParser.END_TAG
						&& "provider".equals(xml.getName()) && provider != null)
				{
					return provider;
				}
			}
		}
		catch (Exception e)
		{
			// Catches every exception, so malformed entries, missing uri attributes or bad numbers
			// all lead to null.
			Log.e("<<>>", "Error while trying to load provider settings.", e);
		}
		return null;
	}

	/**
	 * This method is to get the attribute value of the xml file
	 * 
	 * @param xml
	 *            Resource
	 * 
	 * @return xmlValue : Value of an attribute
	 */
	private static String getXmlAttribute(XmlResourceParser xml, String name)
	{
		// An attribute written as a resource reference yields its id, which is looked up as a
		// string; a literal attribute yields 0, so the raw value is returned instead.
		int resId = xml.getAttributeResourceValue(null, name, 0);
		return (resId == 0) ? xml.getAttributeValue(null, name) : context.getString(resId);
	}
	private static String getXmlAttribute(XmlPullParser xml, String name)
	{
		 
		 // The pull parser resolves no resource references, so the raw text is returned, or null
		 // when the attribute is absent.
		 return xml.getAttributeValue(null, name);
	}
	/**
	 * Class to hold values of Provider
	 */
	static class Provider implements Serializable
	{

		/**
		 * A fixed serialVersionUID keeps serialized Provider objects readable as long as the
		 * fields stay compatible.
		 */
		private static final long serialVersionUID = 8511656164616538989L;

		public String id;

		public String label;

		public String domain;

		public String note;

		public int accountType;

		/**
		 * Host taken from the incoming uri with the scheme and every slash removed.
		 */
		public String incoming;

		public URI incomingUriTemplate;

		public String incomingUsernameTemplate;

		public String outgoing;

		public URI outgoingUriTemplate;

		public String outgoingUsernameTemplate;

		public String securityType;

		public String securityTypeSmtp;

		/**
		 * Parsed from the lowercase "smtpport" attribute.
		 */
		public int smtpPort;

	}

	/**
	 * This Method is to clear/initialize all Account parameters
	 * 
	 * 
	 * @return none
	 */

	public static void clear()
	{
		// imap or pop account specified by user
		emailId = "";
		password = "";
		host = "";
		// Zero until finishAutoSetup or a caller assigns a real port.
		port = 0;
		socketFactory = "";
		store = "";
		folder = "";
		socketFactoryClass = "";
		socketFactoryFallback = "";
		socketFactoryPort = "";
		securityType = "";
		securityTypeSmtp = "";
		connectionError = "";
		accountType = DEFAULT;
		provider = "";
		// Five and true match what every setup branch assigns, so a cleared account looks freshly
		// set up; fallback, context and mProvider are not reset here.
		emailCheckFrequency = 5;
		read = true;
		note = "";
		// Restores the same 465 default the field starts with.
		smtpPort = 465;
		smtpHost = "";

	}

}
