/*
 * Wraps the default SharedPreferences of one Context as a lazily created singleton, storing every
 * value as a string under its key with "xml" appended. The key constants name the settings, while
 * RINGVOLUME, MEDIAVOLUME and isForeground are plain static state shared across the program.
 * Without a Context, reads return the caller's default and writes report false.
 */
package torravik.ly;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {

    public static final String CHKVOICECOMMAND = "chkVoiceCommand";
    public static final String DEVICE_STORAGE_OK = "deviceStorafeOK";
    public static final String CHK_MOTO_SPEAK = "chkMotoSpeak";
    public static final String RUNONSPEED = "runOnSpeed";
    public static final String CHK_LOGIN_REQUIRE = "chkLoginRequire";
    public static final String RUNONMAGNET = "runOnMagnet";
    public static final String PLAYAUDIONOTIFICATION = "playAudioNotification";
    public static final String PLAYCALLER = "playCaller";
    public static final String CHOICE_VOICE = "choiceVoice";
    public static final String CHOICE_VOICE_SPEED = "voiceSpeed";
    public static final String CHK_MOTO_SPEAK_PRIVACY = "chkMotoSpeakPrivacy";
    public static final String EULA = "eula";
    public static final String FIRST_TIME_MOTOSPEAK = "firstTimeMotospeak";
    public static final String FOLLOWUS = "followUs";
    public static final String CHOICE_WORDS = "choiceWords";
    public static final String CHKRUNONSPEED = "chkRunOnSpeed";

    public static final String NOCONNECTIVITY = "noConnectivity";
    public static final String PLAYONLYBT = "playOnlyBT";
    public static final String CHKRUNONBT = "chkRunOnBT";
    public static final String CHOICE_AUDIO_OUTPUT = "audioOutput";

    /**
     * _sd and _service are static, so creating a new instance replaces the Context seen by every
     * holder of the old one.
     */
    private static Settings _sd = null;
    private static Context _service;
    public static int RINGVOLUME = 0;
    public static int MEDIAVOLUME = -1;

    public static boolean isForeground = false;

    private Settings(Context service) {
	_service = service;
    }

    public boolean hasService() {
	return _service != null;
    }

    /**
     * A new instance is made only when none exists or the stored Context is null; otherwise the
     * passed Context is ignored.
     */
    public static Settings singleton(Context service) {
	if ((_sd == null) || !_sd.hasService()) {
	    _sd = new Settings(service);
	}

	return _sd;
    }

    /**
     * Returns def when there is no Context or the suffixed key is absent, so
     * getSetting("voiceSpeed", "1") reads "voiceSpeedxml" and falls back to "1".
     */
    public String getSetting(String key, String def) {
	String bkey = key + "xml";

	if (null != _service) {
	    SharedPreferences pref = PreferenceManager
		    .getDefaultSharedPreferences(_service);

	    if (pref.contains(bkey)) {
		return pref.getString(bkey, def);
	    }
	}

	return def;
    }

    /**
     * Writes synchronously with commit and returns its success flag, or false when there is no
     * Context.
     */
    public boolean saveSetting(String key, String value) {
	boolean result = false;
	String bkey = key + "xml";

	if (null == _service) {
	    return result;
	}

	SharedPreferences pref = PreferenceManager
		.getDefaultSharedPreferences(_service);
	SharedPreferences.Editor edit = pref.edit();

	edit.putString(bkey, value);
	result = edit.commit();

	return result;
    }

}
