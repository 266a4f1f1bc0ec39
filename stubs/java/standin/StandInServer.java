package standin;

/**
 * Stand-in for the outside web services the app calls (skeleton; filled in by the stubs work).
 */
public class StandInServer {
	public static synchronized int start(String updateVersion) { return 0; }
	public static void setUpdateVersion(String updateVersion) { }
}
