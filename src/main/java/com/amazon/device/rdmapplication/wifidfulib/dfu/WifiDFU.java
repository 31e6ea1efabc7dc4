/*
 * Runs firmware updates over Wi-Fi for two controller types, and reads their versions, serial
 * numbers and battery levels, by running the libtftpc command-line client and parsing its output
 * and the files it fetches. startDFU checks the battery, then copies the firmware images from the
 * app assets into /cache. It then sends them with retries, waits, optionally broadcasts
 * completion, and always deletes the copies. Version and DSN reads share a static lock, because
 * they delete and refetch version files at fixed paths. The first DSN found for each MAC is kept
 * in a static map that getSerialNumber checks first. The temporary image paths are instance fields
 * that initBinaryUpdate may change, so it must run before sendImage and destroyBinaryUpdate.
 */
package com.amazon.device.rdmapplication.wifidfulib.dfu;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.amazon.device.rdmapplication.wifidfulib.Utils;
import com.amazon.device.rdmapplication.wifidfulib.dfu.exception.DfuCancelledException;
import com.amazon.device.rdmapplication.wifidfulib.dfu.exception.DfuException;
import com.amazon.device.rdmapplication.wifidfulib.dfu.exception.DfuLinkLossException;
import com.amazon.device.rdmapplication.wifidfulib.dfu.exception.DfuLowBatteryException;
import com.amazon.device.rdmapplication.wifidfulib.dfu.exception.DfuUnsupportedDeviceException;
import com.amazon.device.rdmapplication.wifidfulib.tasks.Broadcast;
import com.amazon.device.rdmapplication.wifidfulib.tasks.DfuUpdateTask;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Performs Device Firmware Update (DFU) over Wi-Fi using libtftpc.
 * 
 * Two device types are supported:
 *      
 *       GELATO
 *         one image; versions are reported as gelato_xxx.
 *         devices below version 55 (other than 24) are sent the version 55 image instead.
 *         
 *       NEFARIO
 *         two images (main firmware and SAMD MCU); versions are reported as nefario_xxx.
 *         
 * Update steps:
 * 
 * 	     1. Check the remote battery level.
 *       2. Copy the images from the assets to /cache.
 *       3. Send the images with libtftpc.
 *       4. Broadcast completion if requested.
 *       5. Delete the copied images.
 */

public class WifiDFU extends DFU
{
	private static final String TAG = "dfu.api";
	
	// map from MAC to DSN
	private static HashMap<String, String> mapMacDsn = new HashMap<String, String>();

	/**
	 * Poll interval in milliseconds for the completion wait loop in startDFU.
	 */
	public static final int SLEEP_TIME_MS = 500;
	
	/**
	 * Appears only in an error log message in initBinaryGelatoUpdate.
	 */
	private String WIFI_DFU_FILE_ASSETS = "UNKNOWN";
	/**
	 * Instance field rather than a constant: initNefarioBinaryUpdate appends ".atu" to it, and
	 * sendImage and destroyBinaryUpdate then use whatever value it holds.
	 */
	private String WIFI_DFU_FILE_TMP = "/cache/OZ20A___FW123";
	/**
	 * Computed once from the initial value of WIFI_DFU_FILE_TMP, so it does not pick up the ".atu"
	 * suffix. initNefarioBinaryUpdate gives it its own ".mcu" suffix.
	 */
	private String WIFI_DFU_FILE_TMP_2 = WIFI_DFU_FILE_TMP + "_2";
	/**
	 * Same path as the literal that sendImage uses when it picks the version 55 image for Gelato.
	 */
	private static final String WIFI_DFU_FILE_GELATO55_TMP = "/cache/OZ20A___FWG55";
	private static final String prefix_nefario = "nefario_";
	private static final String prefix_gelato = "gelato_";
	/**
	 * Placeholder versions that getSoftwareVersionDSNImp returns when it could not parse a real
	 * one; getSoftwareVersionDSN retries while it sees them.
	 */
	private static final String default_nefario_0 = prefix_nefario+"0";
	private static final String defaul_gelato_0 = prefix_gelato+"0";
	
	/**
	 * Static, so all instances serialize on it while the shared version files are deleted, fetched
	 * and read.
	 */
	private static Object versionFile_lock = new Object();
	/**
	 * Milliseconds to wait between attempts; with GET_ATTR_RETRIES = 5, a battery read that keeps
	 * failing waits 5 × 600 = 3000 ms in total.
	 */
	private static final int GET_ATTR_RETRY_TIMEOUT = 600;
	private static final int GET_ATTR_RETRIES = 5;

	/**
	 * Starts at UPDATE_INIT_STATE; startDFU sets it to SUCCESS or ERROR_LINK_LOSS from the send
	 * result and then maps any non-success value to an exception.
	 */
	private DFUStateCode mUpdateCompletionCode = DFUStateCode.UPDATE_INIT_STATE;   
	
	
	private static final String gelato_prefix = "gelato_";
	private static final String nefario_prefix = "nefario_";
	private static final boolean flagV55 = true;
	private static final int UPDATE_INIT_STATE = 0;
	/**
	 * Holds the last ID looked up by getDevcieID; -1 means not yet looked up or not found.
	 */
	private int mDeviceID = -1;
	
	// nefario wait timer
	private static int waitNefarioDelay = 8000;
	
	/**
	 * Used both as the executable in every command line and as the file whose existence runCommand
	 * checks first.
	 */
	private static String cmdtftp = "/system/bin/libtftpc";

	/**
	 * Keeps the MAC with its colons in the inherited field; callers that need the colon-free form
	 * strip it themselves.
	 */
	protected WifiDFU(String macAddress) throws DfuException
	{
		super(macAddress, false);
		strMacAdddress = macAddress;
	}

	/**
	 * An interrupt ends the sleep early and the method returns normally, so retry loops just carry
	 * on.
	 */
	private static void WaitBlocking(int nTime)
	{
		try
		{
			Thread.sleep(nTime);
		}
		catch (InterruptedException e)
		{

		}
	}
	/**
	 * Empty because each query and transfer starts its own libtftpc process, leaving no link to
	 * open or close here.
	 */
	@Override
	public void open() throws DfuException
	{
	}

	@Override
	public void close() throws DfuException
	{
	}

	@Override
	public void factoryReset() throws DfuException
	{

	}

	/**
	 * Always true, so startDFU always goes past its connection check.
	 */
	@Override
	public boolean isConnected()
	{
		return true;
	}

	/**
	 * Removes the MAC from the inherited in-use set before closing; since close does nothing, the
	 * result is true unless a DfuException escapes.
	 */
	@Override
	public boolean release()
	{
		Log.i(TAG,"Releasing connection to "+ Utils.maskMACAddress(strMacAdddress));
		boolean released = false;

		try
		{
			sDevicesInUse.remove(strMacAdddress);
			close();
			released = true;
		}
		catch (DfuException e1)
		{
		}
		return released;
	}

	/**
	 * Runs a fresh "libtftpc -P" lookup on every call and stores the ID in mDeviceID as a side
	 * effect.
	 */
	private int getDevcieID()
	{
		mDeviceID = getDeviceIDByMac(strMacAdddress);
		return mDeviceID;
	}
	/**
	 * Retrieve the current firmware version.
	 *
	 * @return Firmware version
	 */
	@Override
	public String getSoftwareVersion()
		throws DfuException
	{
		mLogger.info("Requesting software version wifi: ");
		// Reads the version through the retrying getSoftwareVersionDSN path and records it as a
		// metrics event before returning; the result may be null or a placeholder such as
		// "gelato_0".
		String strVersion = getSoftwareVersionWifi(getDevcieID(), this.strMacAdddress);
		mLogger.info("**    Version: " + strVersion);
		setMetricsEvent(METRICS_OTHERS, "dfu.currentVersion", strVersion);
		return strVersion;
	}

	/**
	 * Retrieve the device serial number (DSN).
	 *
	 * @return Serial number
	 */
	@Override
	public String getSerialNumber()
		throws DfuException
	{
		String strSerialNumber = null;
		String strMac = strMacAdddress;
		// The cache key is the MAC without colons, the same form getSoftwareVersionDSNImp uses
		// when it stores a DSN.
		String strDSN = strMacAdddress.replaceAll(":", "");
		// get DSN from version file cache
		if(mapMacDsn.containsKey(strDSN)) {
			strSerialNumber = mapMacDsn.get(strDSN);
			Log.i(TAG, "getSerialNumber from cache: " + strDSN + " with " + strSerialNumber);
		}
		else {
			// On a cache miss the full version fetch runs, which also fills the cache when a real
			// DSN is parsed; null is returned if no result came back.
			int deviceID = getDeviceIDByMac(strMac);
			String[] gaSoftwareVersion =getSoftwareVersionDSN(deviceID,strMac);
			if(gaSoftwareVersion != null && gaSoftwareVersion.length >= 2) {
				strSerialNumber= gaSoftwareVersion[1];
				mLogger.info("**    SerialNumber: " + strSerialNumber);
			}
			else
			{
				strSerialNumber = null;
			}
		}
		return strSerialNumber;
	}
	
	/**
	 * Get the device's battery level in %. Returns < 0 if the battery level
	 * cannot be determined.
	 * @return battery level in %
	 */
	@Override
	public int getBatteryLevel()
			throws DfuException{
		int nLevel = -1;
		int nTry = GET_ATTR_RETRIES;
		// Tries up to GET_ATTR_RETRIES times while the level is 0 or below, sleeping after each
		// failed try, including the last one.
		for(int i = 0;i < nTry && nLevel <=0; i ++)
		{
			if(i >0)
			{
				Log.i(TAG, "retry getBattery level loop=" + i);
			}
			nLevel =  getBatteryLevelImp(strMacAdddress);
			if(nLevel >0)
			{
				break;
			}
			WaitBlocking(GET_ATTR_RETRY_TIMEOUT);			
		}
		return nLevel;
	}

	/**
	 * Get the device's battery level in %. Returns < 0 if the battery level
	 * cannot be determined.
	 *
	 * @return battery level in %
	 */
	private static int getBatteryLevelImp(String strMacAddrIn) throws DfuException{
		// Looks up the MAC, with colons removed, in the ozmo_wpan devices listing and scales the
		// fifth whitespace-separated field of the matching line from 0-255 to percent.
		int batteryLevel = -1;
		int nStored = -1;
		String strMacAddr  =strMacAddrIn;
		if(strMacAddrIn.contains(":"))
		{
			strMacAddr = strMacAddrIn.replace(":", "");
		}
		
		Log.i(TAG, "getBatteryLevel enters for macAddress=:" + strMacAddr);
		// Returns null when the file cannot be opened, which gives -1 below.
		String strLine = readTextFile("/sys/class/ozmo_wpan/ozwpan/devices");
		
		if(strLine == null)
		{
			Log.e(TAG, "Battery level is not found");
		}
		else
		{
			Log.i(TAG, " Battery Level file text " + strLine);
			String[] strLines = strLine.split("\n");
			for(int i = 0; i < strLines.length; i++)
			{
				String strLineUnit = strLines[i];
				Log.v(TAG, " Battery Line is " +strLineUnit);
				// If several lines contain the MAC, the last one wins; a matching line with fewer
				// than 5 fields returns -1 at once.
				if(strLineUnit.contains(strMacAddr))
				{
					String[] strLineSplit = strLineUnit.split("\\s");
					
					if(strLineSplit.length <5) {
						Log.e(TAG, "error: invalid battery level string");
						return nStored;
					}
					 batteryLevel = Integer.parseInt(strLineSplit[4]);
				}
			}
			// Integer scaling: a raw 200 gives 200*100/255 = 78, and 255 gives 100. If no line
			// matches, batteryLevel stays -1, and -100/255 truncates to 0.
			Log.i(TAG, "getBatteryLevel ends: " +batteryLevel +" macAddress=" +strMacAddr);
			// raw level is 0-255
			nStored = batteryLevel *100/255; 
		}
		
		return nStored;
	}
	/**
	 * Two lowercase hex digits per byte, so the output is twice as long as the input: {0x0A, 0xFF}
	 * gives "0aff".
	 */
	public static String byteArrayToHex(byte[] a) {
		   StringBuilder sb = new StringBuilder(a.length * 2);
		   for(byte b: a)
		      sb.append(String.format("%02x", b & 0xff));
		   return sb.toString();
	}	
	
	/**
	 * Returns the whole file with every line ending in '\n', or null if the file is missing or a
	 * read fails.
	 */
	private static String readTextFile(String strPath)
	{
		String text = null;
		
		StringBuilder stringBuilder = new StringBuilder();
		
		try (InputStreamReader inputreader = new InputStreamReader(new FileInputStream(strPath));
             BufferedReader bufferedreader = new BufferedReader(inputreader))
		{
             String line;
             
			 while ((line = bufferedreader.readLine()) != null)
			 {
				 stringBuilder.append(line);
				 stringBuilder.append('\n');
			 }
			 text = stringBuilder.toString();
		}
		catch (FileNotFoundException e1)
		{
		}
		catch (IOException e2)
		{
		}
		
		return text;
	}
	
	
	/**
	 * Returns element 0 of the version/DSN pair, which may be a placeholder version, or null if no
	 * result came back.
	 */
	public static String getSoftwareVersionWifi(int deviceID, String strMac) throws DfuException
	{
		String strVersion = null;
		String[] gaSoftwareVersion =getSoftwareVersionDSN(deviceID,strMac);
		
		if(gaSoftwareVersion != null && gaSoftwareVersion.length>0)
		{
			Log.i(TAG, "getSoftwareVersionWifi words[0]:"  + gaSoftwareVersion[0]);
			strVersion = gaSoftwareVersion[0];
		}
		else
		{
			Log.e(TAG, "getSoftwareVersionWifi returns null");
		}
		return strVersion;
	}
	
	/**
	 * Returns -1 when no version was read, 0 when it has no underscore, and otherwise the integer
	 * after the first underscore, so "gelato_55" gives 55.
	 */
	public static int getSoftwareVersionWifiInt(int deviceID, String strMacIn) throws DfuException
	{
		
		String strMac = strMacIn;
		String strVersion = getSoftwareVersionWifi(deviceID,strMac);
		
		if(strVersion ==null)
		{
			return -1;
		}
		Log.i(TAG, "getSoftwareVersionWifiInt strVersion:"  + strVersion);
		
		String[] words =strVersion.split("_");
		if(words != null && words.length <2)
		{
			return 0;
		}
		return Integer.parseInt(words[1]);
	}
	
	// return firmware version in words[0] and DSN in words[1]
	public static String[] getSoftwareVersionDSN(int deviceID,String strMac) throws DfuException
	{

		// Holds the last unusable result, so after all retries the caller gets a placeholder pair
		// or null rather than nothing.
		String[] lastRet = null;
		// Everything, including the waits between retries, runs under the lock, so a concurrent
		// caller blocks for the whole retry sequence.
		synchronized (versionFile_lock) {
			final int nTry = GET_ATTR_RETRIES;
			for(int i = 0;i < nTry; i ++) {
				if(i>0) {
					Log.i(TAG, " Retry on getSoftwareVersionDSNImp loop="+ i);
					WaitBlocking(GET_ATTR_RETRY_TIMEOUT);
				}

				String[] ret = getSoftwareVersionDSNImp(deviceID, strMac);
				// Null, a pair shorter than two, or a placeholder version all fall through to
				// another try; only a real version returns early.
				if (ret == null) {
				} else if (ret.length < 2) {
				} else {
					// retry while the version is missing or still the default one
					String strVersion = ret[0];
					if (strVersion == null) {
					} else if (strVersion.equals(default_nefario_0)) {
					} else if (strVersion.equals(defaul_gelato_0)) {
					} else {
						return ret;
					}
				}
				// save return for exit on failure
				lastRet = ret;
			} // for
			return lastRet;
		}
	}

	/**
	 * Case-insensitive search anywhere in the output, so "ERROR" or "error:" in any line counts as
	 * failure.
	 */
	private static boolean checkResultContainsError(String strResult) {
		Pattern pattern = Pattern.compile("Error", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(strResult);
		return matcher.find();
	}

	/**
	 * Deletes the local copies of the version files, fetches fresh ones from the device with
	 * "libtftpc -g", and parses the version and DSN from them. Returns null if a command reports
	 * an error or an exception is thrown, and the placeholder pair if the data is too short.
	 */
	private static String[] getSoftwareVersionDSNImp(int deviceID, String strMac) throws DfuException
	{
		Log.i(TAG, "getSoftwareVersionDSN strVersion enters:");
		String strDir = "/data/securedStorageLocation/com.amazon.device.bluetoothdfu";
		
		String versionFileGELATO = null;
		String versionFileSAMD = null;
		String versionFileMCU = null;

		String strResultGELATO;
		String strResult;
		String strResultNefarioSAMD;
		String strResultNefarioMCU;
		// Creates the directory the version files are written to.
		Utils.createStorageDir();

		int nDType = DeviceType.getDeviceType(strMac);		
		
		versionFileGELATO = strDir + "/OZ20___current";
		versionFileSAMD = strDir + "/version";
		versionFileMCU = strDir + "/mcuversion";

		// Deleting first means a failed fetch cannot leave an older file behind to be parsed as
		// current data.
		File ozmoSoftwareFile = new File(versionFileGELATO);
		if (ozmoSoftwareFile.delete()) {
			Log.i(TAG, "delete version file successful:" + versionFileGELATO);
		}

		File samdSoftwareFile = new File(versionFileSAMD);
		if (samdSoftwareFile.delete()) {
			Log.i(TAG, "delete version file successful:" + versionFileSAMD);
		}

		File mcuSoftwareFile = new File(versionFileMCU);
		if (mcuSoftwareFile.delete()) {
			Log.i(TAG, "delete version file successful:" + versionFileMCU);
		}
		
		String strDSN = strMac;
		if(strDSN.contains(":"))
		{
			strDSN = strDSN.replaceAll(":", "");
		}
		// The DSN placeholder is a single space, which the caching step below checks for. Any type
		// other than the two known ones keeps an empty version.
		String productVersion = "";
		String productDSN =" ";
		// 32: nefario, 16: gelato
		if(nDType == DeviceType.TYPE_NEFARIO)
		{
			productVersion = default_nefario_0;
		}
		else if (nDType == DeviceType.TYPE_GELATO)
		{
			productVersion = defaul_gelato_0;
		}
		
		// The array is filled now with the placeholder strings, so the early returns below hand
		// back the placeholders even if productVersion was already changed.
		String[] Results = {productVersion,productDSN};
		String strCmd = null;
		if(nDType == DeviceType.TYPE_GELATO)
		{
			strCmd = cmdtftp + " -g " + versionFileGELATO+ " -s " + strDSN + " -d -t 3000";
			Log.i(TAG, "Run Command: " + strCmd);
			strResultGELATO = runCommand(strCmd);
			Log.i(TAG, "getSoftwareVersionWifi result:" + strResultGELATO);
			boolean matchFound = checkResultContainsError(strResultGELATO);
			if(matchFound) {
				return null;
			}
		}
		else
		{
			// Any type that is not Gelato takes the Nefario path and fetches both the SAMD and MCU
			// version files.
			strCmd = cmdtftp + " -g " + versionFileSAMD + " -s " + strDSN + " -d -t 3000";
			Log.i(TAG, "Run Command: " + strCmd);
			strResultNefarioSAMD = runCommand(strCmd);
			Log.i(TAG, "getSoftwareVersionWifi result:" + strResultNefarioSAMD);
			boolean matchFound = checkResultContainsError(strResultNefarioSAMD);
			if(matchFound) {
				return null;
			}
			strCmd = cmdtftp + " -g " + versionFileMCU + " -s " + strDSN + " -d -t 3000";
			Log.i(TAG, "Run Command: " + strCmd);
			strResultNefarioMCU = runCommand(strCmd);			
			Log.i(TAG, "getSoftwareVersionWifi result:" + strResultNefarioMCU);
			matchFound = checkResultContainsError(strResultNefarioMCU);
			if(matchFound) {
				return null;
			}			
		}

		// Copy the version out
		DataInputStream dis = null;
		FileInputStream fis = null;
		try
		{
			if(nDType == DeviceType.TYPE_GELATO)
			{
				File f = new File(versionFileGELATO);
				byte[] bArray = new byte[(int) f.length()];
				fis = new FileInputStream(f);
				dis = new DataInputStream(fis);
				dis.readFully(bArray);
				dis.close();

				// log the result
				if (bArray != null)
				{
					// Files shorter than 8 bytes are rejected; the version itself needs bytes 6
					// and 7.
					if(bArray.length < 8)
					{
						Log.e(TAG, "invalid version data");
						return Results;
					}
						

					// product version is hex characters 12-16, 0xFFFF means
					// the version number is invalid.
					// product DSN is hex characters 16-48
					strResult = WifiDFU.byteArrayToHex(bArray);
					Log.i(TAG, "getSoftwareVersionWifi  from version file strVersion=" + strResult); 
					// Hex characters 12-16 are bytes 6 and 7 read big-endian. For example, 0x00
					// then 0x37 gives "0037" = 55, so the version becomes "gelato_55"; 0xFFFF
					// keeps the placeholder.
					if(Long.parseLong(strResult.substring(12, 16),16) !=65535)
					{
						productVersion = gelato_prefix + Long.parseLong(strResult.substring(12, 16),16);
					}
					
					Log.i(TAG, "version length " + strResult.length() );
					// Only a file of exactly 24 bytes (48 hex characters) yields a DSN; bytes 8-23
					// are turned back into characters.
					if(strResult.length() == 48)
					{
						productDSN = covertHexToString(strResult.substring(16, 48));
					}
					Log.i(TAG,"Gelato Product version: " +productVersion + " DSN: " + productDSN);
				}
			}
			else if(nDType == DeviceType.TYPE_NEFARIO)
			{
				try
				{
					File f = new File(versionFileSAMD);
					byte[] bArrayNefarioSAMD = new byte[(int) f.length()];
					fis = new FileInputStream(f);
					dis = new DataInputStream(fis);
					dis.readFully(bArrayNefarioSAMD);

					dis.close();

					if (bArrayNefarioSAMD != null)
					{
						// The SAMD file is text, split on spaces and dots. The fourth word is
						// parsed as a number and the sixth is taken as the DSN.
						strResultNefarioSAMD = new String(bArrayNefarioSAMD);
						// the version text is split on spaces and dots;
						// at least 6 words are expected
						
						if(strResultNefarioSAMD.length() < 15)
						{
							Log.e(TAG, "invalid samd version data");
							return Results;
						}
						String[] words = strResultNefarioSAMD.split("[ \\.]");
						Log.i(TAG, "split on version ");
						for(int idx = 0; idx < words.length; idx ++)
						{
							Log.v(TAG," word [ " + idx + "]" + words[idx]);
						}
						if(words.length < 6)
						{
							Log.e(TAG, " Error for Nefario versions");
							return Results;
						}
						productVersion = "" + Long.parseLong(words[3]);
						productDSN = words[5];
							
						Log.i(TAG, "Nefario productDSN=" + productDSN);
					}
					
					// The MCU file is binary and needs at least 4 bytes. Hex characters 4-8 are
					// bytes 2 and 3, big-endian.
					File fMcu = new File(versionFileMCU);
					byte[] bArrayNefarioMCU = new byte[(int) fMcu.length()];
					fis = new FileInputStream(fMcu);
					dis = new DataInputStream(fis);
					dis.readFully(bArrayNefarioMCU); // read the bytes
					dis.close();	
					if(bArrayNefarioMCU == null)
					{
						Log.e(TAG, "invalid mcu version data");
						return Results;
					}
						
					Log.i(TAG, "Nefario Product version length:" + bArrayNefarioMCU.length);
					if(bArrayNefarioMCU.length < 4)
					{
						Log.e(TAG, "invalid mcu version data");
						return Results;						
					}
					strResult = WifiDFU.byteArrayToHex(bArrayNefarioMCU);
					Log.i(TAG, "Nefario MCU Version string =" + strResult);

					String prodId = strResult.substring(4, 8);
					// The MCU number comes before the SAMD number: bytes 0x00, 0x03 and SAMD word
					// "17" give "nefario_3.17".
					productVersion = prefix_nefario +""+(Integer.parseInt(prodId,16))+"."+productVersion;
				    
					Log.i(TAG, "Nefario Product version: " + productVersion + " DSN: " + productDSN);
				}
				catch (IOException e)
				{
					Log.e(TAG, "Error: error " + e.toString());
					return null;				
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while parsing, including bad numbers or a missing file, gives null,
			// which makes getSoftwareVersionDSN try again.
			Log.e(TAG, "Error: error " + e.toString());
			return null;
		}
		// copy to the return
		Results[0] = productVersion;
		Results[1] = productDSN;
		// save the result in the cache
		if((productDSN != null) && !productDSN.equals(" ")) {
			// Only a real DSN is cached, keyed by the colon-free MAC; a later successful read for
			// the same MAC overwrites it.
			mapMacDsn.put(strDSN, productDSN);
			Log.i(TAG, "Save mac-dsn in cache: " + strDSN + " with " + productDSN);
		}
		return Results;		
	}
	//
	// Copy the version 55 image to the cache for Gelato devices below version 55
	//
	private void prepareVersion55() throws DfuException
	{
		// The version is read fresh here; a failed read gives -1, which is below 55 and so also
		// triggers the copy.
		String mac = this.getDeviceMac();
		int deviceID = getDeviceIDByMac(mac);
		int nCurrentVersion = getSoftwareVersionWifiInt(deviceID, mac);
		if (nCurrentVersion < 55)
		{
			Log.i(TAG, "prepareVersion55 enters.");
			InputStream in = null;
			OutputStream out = null;
			try
			{
				in = mContext.getAssets().open("nonsec_gelato_55.bin");
				// Overwrites any earlier copy at the fixed /cache path that sendImage and
				// destroyBinaryUpdate also use.
				out = new FileOutputStream(WIFI_DFU_FILE_GELATO55_TMP);
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) != -1)
				{
					out.write(buf, 0, len);
				}

				in.close();

				out.flush();
				out.close();

				File f;

				// setReadable(true, false) grants read permission to all users, not only the
				// owner, so another process can read the image.
				f = new File(WIFI_DFU_FILE_GELATO55_TMP);
				if (f != null)
				{
					// Changing the read permission for the file to allow
					// reading by other or system server
					f.setReadable(true, false);
				}
				mLogger.info("Binary copied nonsec_gelato_55.bin" + " -> " + WIFI_DFU_FILE_GELATO55_TMP);

			}
			catch (IOException e)
			{
				mLogger.error("Failed to copy binary file: " + "nonsec_gelato_55.bin", e);
				throw new DfuException(e.getMessage());
			}
			finally
			{
				Utils.closeStream(in);
				Utils.closeStream(out);
			}
		}
	}
	/**
	 * Send DFU image via libtftp
	 *
	 * @param strImageFile
	 *            local path of DFU image
	 * @param mac
	 *            MAC address of the device
	 * @return true if success, false otherwise
	 */
	private boolean sendImage(String strImageFile,String mac) throws DfuException
	{
		// Returns false without sending when the MAC is not in the "libtftpc -P" listing.
		boolean bResult = false;
		Log.i(TAG, "sendImage enters imgPath="+ strImageFile+ " mac="+mac);
		int deviceID = getDeviceIDByMac(mac);
		if(deviceID == -1)
		{
			Log.e(TAG, "Error: sendImage cannot find the device ID for the Mac" + mac);
		}
		else
		{
			Log.e(TAG, "To sendImage for the deviceID=" + deviceID + " mac="+ mac);
			try
			{
				// Nefario always sends the two instance paths set by initNefarioBinaryUpdate,
				// whatever strImageFile holds.
				final int nType = DeviceType.getDeviceType(mac);
				if( nType==DeviceType.TYPE_NEFARIO)
				{
					// NEFARIO
					Log.i(TAG, "sendImage for nefario imgPath="+ strImageFile+ " mac="+mac);
										
					// NEFARIO needs two files
					bResult = retrySendImageImp(WIFI_DFU_FILE_TMP,mac, 2,waitNefarioDelay);
					// The second image is sent only after the first succeeds, with up to 5 tries;
					// each try is preceded by an 8000 ms wait, so the worst case is (2 + 5) × 8 s
					// of waiting.
					if(bResult)
					{
						bResult = retrySendImageImp(WIFI_DFU_FILE_TMP_2, mac, 5,waitNefarioDelay);
					}
					else
					{
						bResult = false;
					}
				}
				else
				{
					// A failed version read throws from throwErrorException, but the catch below
					// turns every exception here into DfuCancelledException.
					int nVersion = getSoftwareVersionWifiInt(deviceID, mac);
					if(nVersion == -1)
					{
						Log.e(TAG," sendImage: cannot get device version before sending image");
						throwErrorException(DFUStateCode.ERROR_READ_FAILED);
					}

					// gelato: versions below 55 (except 24) get the version 55 image
					String imagePath=strImageFile;
					Log.i(TAG, "sendImage for gelato imagePath="+ imagePath+ " mac="+mac);
					{
						// Examples: version 30 gets the version 55 image, while 24 and 60 get the
						// given image.
						if (nVersion < 55 && nVersion != 24)
						{
							Log.v(TAG,"sendImage for gelato as 55 since < ver " + nVersion);
							imagePath = "/cache/OZ20A___FWG55";
							Log.v(TAG,"Using image version 55 .");
						}
						// Gelato gets 2 tries with a 2000 ms wait before each.
						bResult = retrySendImageImp(imagePath,mac,2,2000);
					}
				}
			}
			catch(Exception e1)
			{
				Log.e(TAG,"error to send image " + e1.toString());
				// Any exception, including a DfuException raised above, reaches the caller as
				// DfuCancelledException.
				throw new DfuCancelledException();	
			} 
		}
		return bResult;
	}
	

	/**
	 * Stops at the first success. The wait comes before every attempt, the first included, and an
	 * interrupted wait is ignored.
	 */
	private boolean retrySendImageImp(String strImageFile, String macIn, int nRepeat, int nInterval)
	{
		boolean bResult = false;

		for (int nIdx = 0; !bResult && (nIdx < nRepeat); nIdx++)
		{
			Log.i(TAG, "retrySendImageImp image: " + strImageFile + " retry : " + nIdx);
			try
			{
				Thread.sleep(nInterval);

			}
			catch (Exception e)
			{
			}
			bResult = sendImageImp(strImageFile, macIn);
			Log.i(TAG, "retrySendImageImp image: " + strImageFile + " retry : " + nIdx + " result : " + bResult);
		}
		return bResult;
	}

	private boolean sendImageImp(String strImageFile, String macIn)
    {
        boolean bResult = true;
        // libtftpc -p <full path to binary file> -s <MAC address without colons> -d -t 8000
        String strMac = macIn;
        if (strMac.contains(":"))
        {
            strMac = strMac.replaceAll(":", "");
        }
        // The MAC goes to the client without colons, with an 8000 ms timeout flag.
        String strCmd = cmdtftp + " -p " + strImageFile + " -s " + strMac + " -d -t 8000";
        Log.i(TAG, "SendImageImp command:" + strCmd);
        String strResult = runCommand(strCmd);
        
        Log.i(TAG, "sendImageImp ends");
		// Logs only the last quarter of the output: a 100-character result logs characters 75-99.
		int nLength = strResult.length();
		int nMaxLength = nLength / 4;
		Log.i(TAG, "command result last  characters: " + strResult.substring(nLength - nMaxLength));
		// Output that mentions an error or says the device is sleeping counts as failure; anything
		// else counts as success.
		boolean matchFound = checkResultContainsError(strResult);
		if(matchFound) {
			Log.e(TAG, "sendImageImp returns error" + strResult);
			bResult = false;
		}
		else if(strResult.contains("Device is sleeping"))
		{
			Log.i(TAG, "sendImageImp returns sleeping, report false");
			bResult = false;
		} 
        return bResult;
    }
    

	@Override
	public String getDeviceMac()
	{
		return strMacAdddress;
	}

	/**
	 * The order is battery check, asset copy, send, status mapping, optional broadcast, then
	 * progress and reboot. The finally block deletes the copied images whether the update
	 * succeeds, fails or is cancelled.
	 */
	@Override
	public void startDFU(DfuUpdateTask task, ProgressLogger logger) throws DfuException
	{
		Log.i(TAG, "wifiDfu startDFU");
		this.open();

		if (isConnected())
		{
			mLogger = logger;
			try
			{
				Log.i(TAG,"Check remote battery level ...");
				int batteryLevel = getBatteryLevel();
				Log.e(TAG, "Battery level " + batteryLevel + " < 15?");
				setMetricsEvent(METRICS_OTHERS, "dfu.batterylevel", ""+ batteryLevel);
				// At or below the inherited minimum, the update stops before any image is copied.
				if (batteryLevel <= MIN_BATTERY_LEVEL)
				{
					throw new DfuLowBatteryException();
				}
				Log.i(TAG,"Initialize binary in cache ...");
				// Copying must come before sendImage, because for Nefario it also sets the
				// suffixed paths that the send reads.
				initBinaryUpdate(task.mMcuFirmwareImage);
				Log.i(TAG,"Send image using libtftp ... for device: " + this.getDeviceMac());
				boolean bSendResult = sendImage(WIFI_DFU_FILE_TMP, this.getDeviceMac());
				
				// On success the device's cached entry is invalidated so its next lookup refetches
				// the new version.
				if(bSendResult)
				{
					// Invalidate the cached device info
		            DeviceCache deviceCache = DeviceCache.getInstance();
		            if (deviceCache != null) {
		                deviceCache.invalidateCache(getDeviceMac());
		            }

					mUpdateCompletionCode = DFUStateCode.SUCCESS;
				}
				else
				{
					mUpdateCompletionCode = DFUStateCode.ERROR_LINK_LOSS;
				}

				// Wait for binary copy to device.
				Log.i(TAG,"Wait for image transfer complete... " + this.getDeviceMac());
				// Waits in SLEEP_TIME_MS steps while the code is still in its initial state,
				// ending with DfuCancelledException if the task is cancelled or the thread is
				// interrupted.
				while (mUpdateCompletionCode == DFUStateCode.UPDATE_INIT_STATE)
				{
					try
					{
						if (task.isCancelled())
						{
							throw new DfuCancelledException();
						}
						Thread.sleep(SLEEP_TIME_MS);
					}
					catch (InterruptedException e)
					{
						throw new DfuCancelledException();
					}
				}

				// Any code other than SUCCESS becomes an exception here; ERROR_LINK_LOSS, for
				// example, becomes DfuLinkLossException.
				if (mUpdateCompletionCode != DFUStateCode.SUCCESS)
				{
					Log.e(TAG,"Transfer failed... for device id " + this.getDeviceMac());
					throwErrorException(mUpdateCompletionCode);
				}

				// Broadcast completion if requested
				if (task.mBroadcastCompletion)
				{
					Log.i(TAG,"Transfer sucessful... for device id " + this.getDeviceMac());
					try {
						// Waits 6 seconds after the transfer before broadcasting completion.
						Thread.sleep(1000*6);
					}
					catch(InterruptedException e)
					{
						Log.i(TAG, " sleep interrupted");
						throw new DfuCancelledException();
					}
					Broadcast.sendDfuCompleted(mContext, this.getDeviceMac());
				}

				mLogger.setProgress(1);
				mLogger.reboot();
				Log.i(TAG, "SendImage done");
			}
			catch(DfuException e0)
			{
				// DfuException subtypes such as the low-battery or link-loss exceptions pass
				// through unchanged.
				Log.e(TAG,"error on update with "  + e0.toString());
				throw e0;
			}
			catch (Exception e)
			{
				Log.e(TAG, "error on update " + e.toString());
				// Any other exception is reported as a cancellation.
				throw new DfuCancelledException();	
			}
			finally
			{
				// remove the binary content
				destroyBinaryUpdate();
			}
		}
	}

	/**
	 * Little-endian: bytes {0x34, 0x12} with offset 0 and length 2 give 0x1234 = 4660. Bytes past
	 * the end of the array are skipped, and a null or empty array throws.
	 */
	private static int hexbyteArrayToInt(byte[] arr, int offset, int len) throws Exception {
	    if(null != arr && arr.length > 0) {
	        int value = 0;
	        for(int i=offset;i<(offset+len) && (i<arr.length);i++) {
	            value |= ((arr[i] & 0xFF) << ((i - offset) * 8));
	        }
	        return value;
	    } else {
	        throw new Exception("Invalid input. Byte array is null or empty");
	    }
	}		

	/**
	 * Turns each pair of hex digits into one character: "4142" gives "AB". A trailing odd digit is
	 * dropped because the loop stops at length - 1.
	 */
	private static String covertHexToString(String hex){

	  StringBuilder sb = new StringBuilder();
	  StringBuilder temp = new StringBuilder();

	  //49204c6f7665204a617661 split into two characters 49, 20, 4c...
	  for( int i=0; i<hex.length()-1; i+=2 ){

	      //grab the hex in pairs
	      String output = hex.substring(i, (i + 2));
	      //convert hex to decimal
	      int decimal = Integer.parseInt(output, 16);
	      //convert the decimal to character
	      sb.append((char)decimal);

	      // The decimal codes are joined with no separator only for the log, so "4142" logs
	      // "6566".
	      temp.append(decimal);
	  }
	  Log.i(TAG, "Converted DSN " + temp.toString());

	  return sb.toString();
	}

	// copy the binary to the local filesystem
	private void initBinaryUpdate(FirmwareImage imageToFlash) throws DfuException
	{
		Log.i(TAG, "initBinaryUpdate " + imageToFlash);
		try
		{
			// Nefario and Gelato each copy their own images; any other type copies nothing, and
			// the later send has no image in place.
			int type = DeviceType.getDeviceType(this.strMacAdddress);
			if(type == DeviceType.TYPE_NEFARIO)
			{
				initNefarioBinaryUpdate();
			}
			else if (type == DeviceType.TYPE_GELATO)
			{
				initBinaryGelatoUpdate(imageToFlash);
			}
		}
		catch(DfuException e)
		{
			// Rewrapped with the same message, so callers see a plain DfuException rather than a
			// subtype.
			throw new DfuException(e.getMessage());
		}
	}

	/**
	 * Copies the asset image for the given type to strOut, after checking that the image's name
	 * contains strPrefix; a name without it throws before anything is written.
	 */
	private void CopyBinaryFile(String strPrefix,
			String strOut,
			String assetType) throws DfuException
	{
		Log.i(TAG, "CopyBinaryFile Prefix: " + strPrefix+ " Out: " + strOut +" Image type : " +assetType);
		InputStream in = null;
		OutputStream out = null;
		try
		{
			FirmwareImage image = FirmwareImage.getFirmwareImageFromAssets(this.mContext, assetType);
			String strAssetsFile = image.getName();

			Log.i(TAG, "AssetFile is " + strAssetsFile);
			if (strAssetsFile.contains(strPrefix))
			{
				Log.i(TAG, "AssetFile is " + strAssetsFile);
			}
			else
			{
				mLogger.error("No file found with prefix : " + strPrefix);
				throw new DfuException("No file found with prefix : " + strPrefix);
			}

			in = mContext.getAssets().open(strAssetsFile);
			out = new FileOutputStream(strOut);
			Log.i(TAG, " Copy AssetFile: " + strAssetsFile + " to " + strOut);
			// Copies in 8024-byte chunks until read returns -1.
			byte[] buf = new byte[8024];
			int len;
			while ((len = in.read(buf)) != -1)
			{
				out.write(buf, 0, len);
			}

			in.close();

			out.flush();
			out.close();

			File f;

			// Readable by all users, as in prepareVersion55.
			f = new File(strOut);
			if (f != null)
			{
				// Changing the read permission for the file to allow
				// reading by other or system server
				f.setReadable(true, false);
			}
			mLogger.info("Binary copied " + strAssetsFile + " -> " + strOut);

		}
		catch (IOException e)
		{
			mLogger.error("Failed to copy binary file: " + strOut, e);
			throw new DfuException(e.getMessage());
		}				
		finally
		{
			Utils.closeStream(in);
			Utils.closeStream(out);
		}
		
	}

	/**
	 * Copies both Nefario images and gives the two temporary paths their ".atu" and ".mcu"
	 * suffixes before copying.
	 */
	private void initNefarioBinaryUpdate() throws DfuException
	{
		Log.i(TAG, "initNefarioBinaryUpdate ... Copy to cache");
		try
		{
			int type = DeviceType.getDeviceType(this.strMacAdddress);
			if(type == DeviceType.TYPE_NEFARIO)
			{
				// The suffix is added to the field's current value, so the resulting path depends
				// on how many times this has run on this instance.
				WIFI_DFU_FILE_TMP = WIFI_DFU_FILE_TMP + ".atu";
				CopyBinaryFile("NefarioGamePad_",WIFI_DFU_FILE_TMP,"NefarioGamePad");
				WIFI_DFU_FILE_TMP_2 = WIFI_DFU_FILE_TMP_2 + ".mcu";
				CopyBinaryFile("SAMD_",WIFI_DFU_FILE_TMP_2,"SAMD");
			}
			else
			{
				throw new DfuException("not nefario");
			}
		}
		catch (DfuException e)
		{
			mLogger.error("Failed to copy binary file: " + WIFI_DFU_FILE_TMP, e);
			throw new DfuException(e.getMessage());
		}				
	}
	
	private void initBinaryGelatoUpdate(FirmwareImage image) throws DfuException
	{
		try
		{
			// When an image is given, its own name becomes the prefix that CopyBinaryFile requires
			// in the asset's name; otherwise "OZ20A_" is used.
			String fileType = "OZ20A_";
			if (image == null)
				fileType = "OZ20A_";
			else
			{
				fileType = image.getName();
				new File(image.getName());
			}
			
			// The main image is copied first; prepareVersion55 then adds the version 55 image only
			// when the device is below 55.
			CopyBinaryFile(fileType,WIFI_DFU_FILE_TMP,DeviceType.DEVICE_TYPE_GELATO.imageType);
			prepareVersion55();
		}
		catch (DfuException e)
		{
			mLogger.error("Failed to copy binary file: " + WIFI_DFU_FILE_ASSETS, e);
			throw new DfuException(e.getMessage());
		}				
	}
	
	
	/**
	 * Deletes all three temporary paths whatever the device type; a file that was never created
	 * just logs status false.
	 */
	private void destroyBinaryUpdate()
	{
		Log.i(TAG,"destroyBinaryUpdate clean up enters.");
		// remove the binary content & version 55 file

		File file = null;
		boolean status = false;
		file = new File(WIFI_DFU_FILE_TMP);
		if (file != null)
		{
			status = file.delete();
			mLogger.info("Binary deleted " + WIFI_DFU_FILE_TMP + " status = "+ status);
		}

		file = null;
		file = new File(WIFI_DFU_FILE_TMP_2);
		if (file != null)
		{
			status = file.delete();
			mLogger.info("Binary deleted " + WIFI_DFU_FILE_TMP_2 + " status = "+ status);
		}
		
		file = new File(WIFI_DFU_FILE_GELATO55_TMP);
		if (file != null)
		{
			status = file.delete();
			mLogger.info("Binary deleted " + WIFI_DFU_FILE_GELATO55_TMP
					+ " status = " + status);
		}
		Log.i(TAG,"destroyBinaryUpdate clean up ends.");		
	}

	/**
	 * Returns normally only for SUCCESS. UPDATE_INIT_STATE and any other unlisted value reach the
	 * default branch and throw a generic DfuException that includes the code.
	 */
	private void throwErrorException(DFUStateCode updateCompletionCode)
		throws DfuException
	{
		switch (updateCompletionCode)
		{
			case SUCCESS:
			{
				break;
			}
			case ERROR_NOT_SUPPORTED:
			{
				throw new DfuUnsupportedDeviceException();
			}
			case ERROR_NO_MEMORY:
			{
				throw new DfuException("Error: No memory");
			}
			case ERROR_INVALID_FILE:
			{
				throw new DfuException("Error: Invalid file");
			}
			case ERROR_WRITE_FAILED:
			{
				throw new DfuException("Error: Write failed");
			}
			case ERROR_READ_FAILED:
			{
				throw new DfuException("Error: Read failed");
			}
			case ERROR_DFU_VERIFY_FAILED:
			{
				throw new DfuException("Error: DFU Verification failed");
			}
			case ERROR_LINK_LOSS:
			{
				throw new DfuLinkLossException();
			}
			case ERROR_DFU_CANCELED:
			{
				throw new DfuCancelledException();
			}
			default:
			{
				throw new DfuException("Error: DFU failed for some unknown reason. Error code = "
						+ updateCompletionCode);
			}
		}

	}
	/**
	 * Outcome of one update, held in mUpdateCompletionCode and turned into an exception by
	 * throwErrorException.
	 */
	enum DFUStateCode
	{
		  UPDATE_INIT_STATE,
		  SUCCESS,
		  ERROR_NOT_SUPPORTED,
		  ERROR_NO_MEMORY,
		  ERROR_INVALID_FILE,
		  ERROR_WRITE_FAILED,
		  ERROR_READ_FAILED,
		  ERROR_DFU_VERIFY_FAILED,
		  ERROR_LINK_LOSS,
		  ERROR_DFU_CANCELED		
	}		
	
	/**
	 * Runs "libtftpc -P" and takes the first output line containing the MAC in the form given,
	 * colons included. The first tab-separated field of that line is parsed as the ID; no output
	 * or no match gives -1.
	 */
	private static int getDeviceIDByMac(String strMac)
	{
		int nDeviceID =-1;
		String strCmd = cmdtftp + " -P";
		String strResult = runCommand(strCmd);
		String[] words = null;
		
		if(strResult == null || strResult.length() == 0)
		{
			nDeviceID =-1;
		}
		else
		{
			String[] DevicsMacs = strResult.split("\n");
			
			if (DevicsMacs.length == 0)
			{
				nDeviceID = -1;
			}
			else
			{
				for (int i = 0; i < DevicsMacs.length; i++)
				{
					if (DevicsMacs[i].contains(strMac))
					{
						// the device ID is the first tab-separated word
						words = DevicsMacs[i].split("\t");
						if (words.length == 0)
						{
							nDeviceID = -1;
						}
						else
						{
							String strID = words[0];
							Log.v(TAG, "getDeviceIDByMac has ID=" + strID);
							nDeviceID = Integer.parseInt(strID);
							break;
						}
					}
				}
			}
		}
		return nDeviceID;
	}	
	
	/**
	 * Runs the command without a shell and returns its standard output; returns "" when the client
	 * binary is missing, and wraps IO or interrupt failures in RuntimeException.
	 */
	private static String runCommand(String strCmd)
	{
		try
		{
			Log.i(TAG, "runCommand enters:" + strCmd );
			File tftpClient = new File(cmdtftp); 
			if (tftpClient.exists()) 
			{
				Process process = Runtime.getRuntime().exec(strCmd);
				BufferedReader reader = new BufferedReader( new InputStreamReader(process.getInputStream()));
                
                int read;
                char[] buffer = new char[4096];
                StringBuffer output = new StringBuffer();
                // Standard output is read to the end before waitFor, so the child cannot block on
                // a full pipe while this thread waits for it to exit.
                while ((read = reader.read(buffer)) > 0)
                {
                    output.append(buffer, 0, read);
                }
                reader.close();
                process.waitFor();
                Log.i(TAG, "runCommand returns: " + output.toString());
				return output.toString();
			}
			else
			{			
				Log.e(TAG, cmdtftp + " doesn't exist!");
				return "";
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}	
	
	/**
	 * Parses the same "libtftpc -P" listing: lines without a colon are skipped, and the second
	 * tab-separated field of each remaining line is taken as a MAC. Empty output gives null rather
	 * than an empty list.
	 */
	public static ArrayList<String> getListMacs()
	{
		ArrayList<String> listDevices = new ArrayList<String>();
		String strCmd = cmdtftp + " -P ";
		String strResult = runCommand(strCmd);		
		String[] words = null;
		if(strResult == null || strResult.length() == 0)
		{
			listDevices = null;
		}
		else
		{
			String[] DevicsMacs = strResult.split("\n");
			if (DevicsMacs.length == 0)
			{
				listDevices = null;
			}
			else
			{
				for (int i = 0; i < DevicsMacs.length; i++)
				{
					if (!DevicsMacs[i].contains(":"))
					{
						continue;
					}
					words = DevicsMacs[i].split("\t");
					if (words.length == 0)
					{
						continue;
					}	
					else
					{
						String strMacAdddress = words[1];
						Log.i(TAG, "getDeviceMacs has " + strMacAdddress);
						listDevices.add(strMacAdddress);
					}						
				}
			
			}
		}
		return listDevices;
	}	

	public static int getFirmwareVersionFromSoftwareVersion(String strMac,String softwareVersion) throws DfuException
	{
		int firmwareVersion = 0;
		DeviceType d = null;
		
		// Returns 0 when the version text matches no known device type, for example the "-1" that
		// getWifiDevices passes when no version was read.
		d = DeviceType.getDeviceTypeFromVersionText(softwareVersion, 0);

		if (d != null)
		{
			firmwareVersion = d.getVersionInt(softwareVersion);
		}
		return firmwareVersion;
	}

	/**
	 * Builds the device list by combining the provider's type for each MAC with version, DSN and
	 * battery read over libtftpc, storing each in the shared DeviceCache. Returns null when no
	 * MACs are listed.
	 */
	public static List<DeviceCache.Device> getWifiDevices(Context ctx)
	{
		HashMap<String,Integer> mapMacType = getWifiDeviceType(ctx);
		List<DeviceCache.Device> deviceList = new ArrayList<DeviceCache.Device>();
		List<String> macs = getListMacs();
		if(macs == null || macs.size() == 0)
		{
			deviceList = null;
		}
		else
		{
			for(int i = 0; i < macs.size(); i ++)
			{
				String strMac = macs.get(i);
				// default to gelato
				int nType = DeviceType.TYPE_GELATO;

				// A MAC the provider did not report keeps the Gelato default type.
				if(mapMacType.containsKey(strMac)) 
				{
					nType = mapMacType.get(strMac);
					Log.i(TAG, " getWifiDevices deviceType found " + nType + " for Mac=" + strMac);
				}
				else
				{
					Log.e(TAG, " getWifiDeviceType no device type is reported to manager for mac:" + strMac);
				}		
				// When no version pair comes back, the device is still cached with version text
				// "-1" and an empty DSN.
				String strVersion = "-1";
				String strDSN="";
				try{
					String[] gaSoftwareVersion = getSoftwareVersionDSN(getDeviceIDByMac(strMac),strMac); 
					if(gaSoftwareVersion != null && gaSoftwareVersion.length >= 2)
					{
						strVersion = gaSoftwareVersion[0];
						strDSN = gaSoftwareVersion[1];
					}
					
					int nVersion = getFirmwareVersionFromSoftwareVersion(strMac, strVersion);
					int nBattery = getBatteryLevelImp(strMac);
					Log.i(TAG, "put device with version:"+ strVersion + " dsn:" + strDSN);
					// The entry read back from the cache after the put is what goes into the list.
					DeviceCache.getInstance().put(strMac, strDSN, nVersion, 
							nBattery, nType);	
					DeviceCache.Device device = DeviceCache.getInstance().get(strMac);
					deviceList.add(device);
				}catch (Exception e)
				{
					// A failure for one device is logged and that device is left out; the loop
					// continues with the next MAC.
					Log.e(TAG, "Error: firmware version error" + e.toString());
				}
			}
		}
		return deviceList;
	}

	public static HashMap<String,Integer> getWifiDeviceType(Context context)
	{
		HashMap<String,Integer> mapDeviceType = new HashMap<String,Integer>();
		
		Uri selectAll = Uri.parse("content://com.amazon.device.controller.provider/device");
		// The projection order sets the column indexes read below: 0 is type and 1 is address.
		String[] columnsToQuery = new String[] {"type","address"};
	    ContentResolver cr = context.getContentResolver();
		
	    Cursor result = cr.query(selectAll, columnsToQuery, null, null, null);
		
	    if (result != null) {
			if (result.moveToFirst()) {
				do {
					// Keys are the addresses exactly as the provider stores them; getWifiDevices
					// looks them up with the MACs from the libtftpc listing.
					String strMacIn = result.getString(1);
					int dType = result.getInt(0);
					mapDeviceType.put(strMacIn, dType);
					Log.i(TAG, "getWifiDeviceType dType=" + dType + " macIn=" + strMacIn);
				} while (result.moveToNext());
			}
			result.close();		
		}
		return  mapDeviceType;
	}

}
