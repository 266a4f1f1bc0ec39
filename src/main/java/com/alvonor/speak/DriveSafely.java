/*
 * Holds process-wide static state shared with the call and widget code, and decides whether a
 * paired Bluetooth device matches a fixed list of names. findDeviceName() picks a lookup path from
 * deviceFirmware, which isDeviceSupportBT() fills on first use, and records a match or no match as
 * "1" or "0" under chkMotoSpeak in Settings. One path reaches the platform Bluetooth classes by
 * reflection, the other uses the backport classes, and both test names with isFriendlyName().
 */
package com.alvonor.speak;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import backport.android.bluetooth.BluetoothAdapter;
import backport.android.bluetooth.BluetoothDevice;

import torravik.ly.Settings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class DriveSafely extends Application {

	//defining constants
	public static final String TAG = "MotoSpeak";
	
	// phone_state_idle = 0
	// phone_state_ringing = 1;
	// phone_state_offhook = 2;
	public static int PHONE_STATE = -1;
	
	/**
	 * Read by CustomPhoneStateListener.run(), which plays the number only when this is
	 * TelephonyManager.CALL_STATE_IDLE.
	 */
	public static int PREV_PHONE_STATE = -1;

	/**
	 * Consumed by CustomPhoneStateListener.deleteFileFromDB(), which deletes that contact's audio
	 * and then sets this back to null.
	 */
	public static String contactToRemove = null;
	
	public static int index = -1;

	public static final int NEW = 1;

	public static final int OLD = 2;

	public static ArrayList<String> incomingCallersLog = new ArrayList<String>();
	
	public static boolean isBTConnected = false;
	
	/**
	 * -1 until isDeviceSupportBT() runs, then NEW when both platform Bluetooth classes load and
	 * OLD when either is missing.
	 */
	public static int deviceFirmware = -1;

	private Context _context;

	/**
	 * Probes for the platform classes by name; only a ClassNotFoundException marks no support, and
	 * each call rewrites deviceFirmware.
	 */
	public static boolean isDeviceSupportBT() {
		boolean supported = true;
		try{
			Class.forName(
					"android.bluetooth.BluetoothAdapter");
			Class.forName(
					"android.bluetooth.BluetoothDevice");
			deviceFirmware = DriveSafely.NEW;
	    }
	    catch (ClassNotFoundException e) {
	    	e.printStackTrace();
	    	deviceFirmware = DriveSafely.OLD;
	    	supported = false;
	    } // end try/catch
		return supported;
	} // end isDeviceSupportBT()
	
	public static boolean txtResponse = false;
	
	public static boolean emailResponse = false;
	
	public static String txtResponseMsg = "";
	
	public static String emailResponseMsg = "";
	
	public static String emailResponseSubject = "";
	
	public static boolean isTxtResponseChanged = false;

	public static boolean isEmailResponseChanged = false;
	
	public static boolean IS_DOCKED = false;
	
	public static boolean isA2dpConnected = false;
	
	/**
	 * Function to find a paired supported Device
	 * 
	 * @param isStart
	 * @param context
	 */
	public void findDeviceName(boolean isStart, Context context) {

		/*
		 * Check for the bluetooth device
		 */

		_context = context;

		// search for the Bluetooth Device Name

		try {
			
			// On the first call a successful probe takes the reflection path; a failed probe has
			// just set OLD, so control falls through to the backport branch. Later calls choose
			// from the cached value.
			if(deviceFirmware == -1 && DriveSafely.isDeviceSupportBT()){
				findDeviceNameInNew();
			}else if(deviceFirmware == DriveSafely.NEW){
				findDeviceNameInNew();
			}else{
	
		        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		        
		        if (mBluetoothAdapter == null) {
		            // Device does not support Bluetooth
		        	
		        	Settings.singleton(_context).saveSetting("chkMotoSpeak",
							"0");
		        	
		        }else {
					// Stops at the first bonded device whose name is in the list and saves "1";
					// reaching the end of the set saves "0".
					Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
							.getBondedDevices();
	
					// If there are paired devices
					if (pairedDevices.size() > 0) {
						
						Log.d(DriveSafely.TAG,"pairedDevices size = "+pairedDevices.size());
						
						// Loop through paired devices
						for (BluetoothDevice device : pairedDevices) {
							device.getBluetoothClass().getDeviceClass();
							try {
								String name = device.getName();
								if (isFriendlyName(name)) {
									Settings.singleton(_context).saveSetting("chkMotoSpeak",
											"1");
									return;
								}
							} catch (IllegalArgumentException ae) {
								Log.d(DriveSafely.TAG,"in IllegalArgumentException() = ");
								// The name is cut from the exception message between its first and
								// last comma: "x, Name, y" gives ", Name", which becomes "Name"
								// once commas turn into spaces and the result is trimmed.
								String msg = ae.getMessage();
								String name = msg.substring(msg.indexOf(","),
										msg.lastIndexOf(",")).replace(',', ' ').trim();
								if (isFriendlyName(name)) {
	
									Settings.singleton(_context).saveSetting("chkMotoSpeak",
											"1");
									return;
								} // end if
							} // end try/catch
						} // end for
					}
					Settings.singleton(_context).saveSetting("chkMotoSpeak", "0");
				}//if(mBluetoothAdapter == null)
			}//if(deviceFirmware == -1 && DriveSafely.isDeviceSupportBT())
		} catch (IllegalStateException ie) {
		} catch (Exception e) {

			// An IllegalArgumentException thrown outside the device loop is parsed the same way;
			// any other exception, or a name not in the list, saves "0". An IllegalStateException
			// is swallowed and leaves the setting as it was.
			if (e instanceof IllegalArgumentException) {
				Log.d(DriveSafely.TAG,"in IllegalStateException() = ");
				String msg = e.getMessage();
				String name = msg.substring(msg.indexOf(","), msg.lastIndexOf(","))
				.replace(',', ' ').trim();
				if(isFriendlyName(name)){
					Settings.singleton(_context).saveSetting("chkMotoSpeak", "1");
					return ;
				}
			}

			Settings.singleton(_context).saveSetting("chkMotoSpeak",
					"0");
			e.printStackTrace();
		} // end try/catch
	} // end findDeviceName()
	
	/**
	 * Function to find a paired supported Device through the
	 * platform Bluetooth API, looked up by reflection
	 */
	private void findDeviceNameInNew() {

		// Uses the _context stored by findDeviceName(), its only caller. A reflection failure is
		// only printed, so chkMotoSpeak keeps its previous value.
		try{
			Class<?> BTAdapterClass = Class.forName(
							"android.bluetooth.BluetoothAdapter");
			Class<?> BTDeviceClass = Class.forName(
			 				"android.bluetooth.BluetoothDevice");
			
			Method getDefaultAdapterMethod = BTAdapterClass.getMethod( 
						"getDefaultAdapter",(Class<?>[])null); 
			Method getBondedDevicesMethod = BTAdapterClass.getMethod( 
						"getBondedDevices", (Class<?>[])null);
			Method getNameMethod = BTDeviceClass.getMethod( 
						"getName", (Class<?>[]) null);

		
	        Object obj = getDefaultAdapterMethod.invoke(null, (Object[])null);
	        
	        if (obj == null) {
	            // Device does not support Bluetooth
	        	Log.d(DriveSafely.TAG," No device found");
	        	
	        	Settings.singleton(_context).saveSetting("chkMotoSpeak",
							"0");
	        	
	        }else {
	        
	        	Set pairedDevices = (Set)getBondedDevicesMethod.invoke(obj, 
	        			(Object[])null);
	        	
		        if (pairedDevices.size() > 0) {
		        	Iterator it = pairedDevices.iterator();
		        	while(it.hasNext()){
		        		Object device = it.next();
		        		String name = (String)getNameMethod.invoke(device, (Object[])null);
		        	    if(isFriendlyName(name)){
		        	    	Settings.singleton(_context).saveSetting("chkMotoSpeak","1");
		        	    	return;
		        	    }
		        	}
				}
		        Settings.singleton(_context).saveSetting("chkMotoSpeak", "0");
			}
		}catch(ClassNotFoundException e){
			e.printStackTrace();
		    
		}catch(SecurityException e){
			e.printStackTrace();
		}catch(NoSuchMethodException e){
			e.printStackTrace();
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}catch(IllegalAccessException e){
			e.printStackTrace();
		}catch(InvocationTargetException e){
			e.printStackTrace();
		} // end try/catch
	} // end findDeviceNameInNew()
	
	/**
	 * Exact, case-sensitive match against the fixed list; null or any other name gives false.
	 */
	public static boolean isFriendlyName(String name){
		String[] btList = new String[]{"Motorola S7-HD","Motorola S9",
				"Motorola S9-HD","Motorola S305","Motorola S605",
				"Motorola EQ7","Motorola EQ5","Motorola H17",
				"Motorola T505","Motorola T605","Motorola S805",
				"Motorola S705","Motorola HT820","Motorola IHF1700",
				"Oakley O ROKR","Oakley O ROKR PRO","Audex"};
		boolean isBT = false;
		int len = btList.length;
		
		for(int i=0; i<len; i++){
			if(btList[i].equals(name)){
				isBT = true;
				break;
			}
		}
		return isBT;
	}
}
