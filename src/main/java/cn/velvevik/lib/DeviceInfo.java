/*
 * Builds device identification strings. getSerialNumber tries three reflective lookups on
 * telephony services in turn, and each lookup's catch falls through to the next; an index of 5 or
 * more instead gives a rotating CRC32-based serial from getMailSerial. getMacAddress takes a
 * hardware address from a matching network interface on newer platforms, and otherwise the first
 * line of a command's output. Class, method, field and service names all come from
 * DictResultController.restoreGbkText, and the shared static crc is reset before each value it
 * hashes.
 */
package cn.velvevik.lib;

import android.os.Build;
import android.telephony.TelephonyManager;

import cn.velvevik.main.DictResultController;
import cn.velvevik.main.MainApp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

public class DeviceInfo {

	private static CRC32 crc = new CRC32();
	/**
	 * Returns the identifiers of the two slots joined by a newline, or just one when both match or
	 * the other is null. simIndex 1 selects the first method name; any other value below 5 selects
	 * the second.
	 */
	public static String getSerialNumber(int simIndex)
	{
		if (simIndex >= 5)
			return getMailSerial(simIndex - 5);

		byte[] pname1 = {};
		byte[] pname2 = {};
		String ret = null;
		TelephonyManager telMgr = (TelephonyManager) MainApp.appContext
				.getSystemService(DictResultController.restoreGbkText(new byte[]{}));
		try
		{
			Method method = null;
			if (simIndex == 1)
				method = TelephonyManager.class.getMethod(DictResultController.restoreGbkText(pname1), int.class);
			else
				method = TelephonyManager.class.getMethod(DictResultController.restoreGbkText(pname2), int.class);
			String ret1 = (String)method.invoke(telMgr, 1);
			String ret2 = (String)method.invoke(telMgr, 2);
			// The first strategy succeeds only when both results are longer than ten characters;
			// shorter or null results fall through to the next strategy.
			if ((ret1 != null) && (ret2 != null) && (ret1.length() > 10) && (ret2.length() > 10))
			{
				if (ret1.equals(ret2))
					return ret1;
				else
					return ret1 + "\n" + ret2;
			}
		}catch(Exception e1){}

		try
		{
			@SuppressWarnings({ "rawtypes" })
			Class clss = Class.forName(DictResultController.restoreGbkText(new byte[]{}));
			Object orgService = MainApp.appContext.getSystemService(DictResultController
					.restoreGbkText(new byte[]{}));
			if (simIndex == 1)
			{
				Method m1 = clss.getMethod(DictResultController.restoreGbkText(new byte[]{}), int.class);
				String id1 = (String)m1.invoke(orgService, 0);
				String id2 = (String)m1.invoke(orgService, 1);
				if (id1 == null)
					ret = id2;
				else if (id2 == null)
					ret = id1;
				else
					ret = id1 + "\n" + id2;
			}
			else
			{
				Method m1 = clss.getMethod(DictResultController
						.restoreGbkText(new byte[]{}),int.class);
				String id1 = (String)m1.invoke(orgService, 0);
				String id2 = (String)m1.invoke(orgService, 1);
				if (id1 == null)
					ret = id2;
				else if (id2 == null)
					ret = id1;
				else
					ret = id1 + "\n" + id2;
			}
			// Returns here even when both ids are null, so the third strategy runs only if this
			// block throws.
			return ret;
		}catch(Exception e1){}
		try
		{
			Class<?> subId2 = Class.forName(DictResultController.restoreGbkText(new byte[]{}));
			Field isf = subId2.getField(DictResultController.restoreGbkText(new byte[]{}));
			isf.setAccessible(true);
			int sim1 = (int)isf.get(null);
			isf = subId2.getField(DictResultController.restoreGbkText(new byte[]{}));
			isf.setAccessible(true);
			int sim2 = (int)isf.get(null);
			if (simIndex == 1)
			{
				Method im = TelephonyManager.class.getDeclaredMethod(DictResultController.restoreGbkText(new byte[]{}), int.class);
				String id1 = (String)im.invoke(telMgr, sim1);
				String id2 = (String)im.invoke(telMgr, sim2);
				// When the direct lookup gives nothing for both slots, per-slot TelephonyManager
				// objects are fetched and queried: subscriber ids for simIndex 1, device ids
				// otherwise.
				if ((id1 == null) && (id2 == null))
				{
					im = TelephonyManager.class.getMethod(DictResultController.restoreGbkText(new byte[]{}), int.class);
					TelephonyManager simTm1 = (TelephonyManager)im.invoke(telMgr, sim1);
					TelephonyManager simTm2 = (TelephonyManager)im.invoke(telMgr, sim2);
					id1 = simTm1.getSubscriberId();
					id2 = simTm2.getSubscriberId();
				}
				if (id1 == null)
					ret = id2;
				else if (id2 == null)
					ret = id1;
				else
					ret = id1 + "\n" + id2;
			}
			else
			{
				Method im = TelephonyManager.class.getDeclaredMethod(DictResultController.restoreGbkText(new byte[]{}), int.class);
				String id1 = (String)im.invoke(telMgr, sim1);
				String id2 = (String)im.invoke(telMgr, sim2);
				if ((id1 == null) && (id2 == null))
				{
					im = TelephonyManager.class.getMethod(DictResultController.restoreGbkText(new byte[]{}), int.class);
					TelephonyManager simTm1 = (TelephonyManager)im.invoke(telMgr, sim1);
					TelephonyManager simTm2 = (TelephonyManager)im.invoke(telMgr, sim2);
					id1 = simTm1.getDeviceId();
					id2 = simTm2.getDeviceId();
				}
				if (id1 == null)
					ret = id2;
				else if (id2 == null)
					ret = id1;
				else
					ret = id1 + "\n" + id2;
			}
		}catch(Exception e1){}
		return ret;
	}

	/**
	 * Returns "" when the matching interface has no hardware address. Returns null when no
	 * interface matches or enumeration throws, which lets getMacAddress fall back.
	 */
	private static String getMacFromHardware() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            byte []pname1 = {};
            String nname = DictResultController.restoreGbkText(pname1);
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase(nname)) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("", b));
                }

                return res1.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
	
	/**
	 * Hashes the manufacturer, the model and MainApp.deviceId with CRC32, then XORs each hash with
	 * the hash of a ten-day bucket. Example: 19000 days since the epoch with N 0 gives bucket
	 * 1900, while N 5 gives 18995/10 = 1899, so N can reach back into the previous window.
	 */
	public static String getMailSerial(int N)
	{
		int seed1, seed2, seed3;
		crc.reset();
		crc.update(Build.MANUFACTURER.getBytes());
		seed1 = (int)crc.getValue();
		crc.reset();
		crc.update(Build.MODEL.getBytes());
		seed2 = (int)crc.getValue();
		crc.reset();
		crc.update(MainApp.deviceId.getBytes());
		seed3 = (int)crc.getValue();
		long ct = System.currentTimeMillis();
		int dy = (int) (ct / (3600 * 1000 * 24) - N) / 10;
		crc.reset();
		crc.update(String.format("", dy).getBytes());
		int dynN = (int)crc.getValue();

		seed1 ^= dynN;
		seed2 ^= dynN;
		seed3 ^= dynN;
		return String.format("", seed1, seed2,
				seed3);
	}

	/**
	 * On API 24 and above, a non-null hardware result, including "", is returned at once.
	 * Otherwise the first non-null line of the command output, trimmed, is used, and an
	 * IOException leaves null.
	 */
	public static String getMacAddress() {
		String ret = null;
        if (Build.VERSION.SDK_INT >= 24) {
            ret = getMacFromHardware();
            if (ret != null) return ret;
        }
		try {
			Process process = Runtime.getRuntime().exec(DictResultController.restoreGbkText(new byte[]{}));
			InputStreamReader ir = new InputStreamReader(process.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			String line = "";
			while (line != null) {
				line = input.readLine();
				if (line != null) {
					ret = line.trim();
					break;
				}
			}
		} catch (IOException ex) {
		}
		return ret;
	}
}
