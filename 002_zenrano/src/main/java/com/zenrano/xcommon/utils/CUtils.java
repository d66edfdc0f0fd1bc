package com.zenrano.xcommon.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import javax.swing.JOptionPane;

/**
 * General helpers. Result codes: 0 not executed, 1 success, 2 failure, 3 indefinite, 4 not
 * executable.
 */
public class CUtils
{
	private static final String[] RESULT_STRINGS = {"not executed", "success", "failure", "indefinite", "not executable"};
	private static final String[] RESULT_USER_STRINGS = {"NOT_EXECUTED", "PASS", "FAIL", "INDEFINITE", "NOT_EXECUTABLE"};
	// rank of each result code from the best (success) to the worst (failure); not executed has none
	private static final int[] RESULT_BADNESS = {0, 1, 4, 2, 3};

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// results
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static String resultToString(short result)
	{
		return ((result >= 0 && result < RESULT_STRINGS.length) ? RESULT_STRINGS[result] : "unknown (" + result + ")");
	}

	public static String resultToUserString(short result)
	{
		return ((result >= 0 && result < RESULT_USER_STRINGS.length) ? RESULT_USER_STRINGS[result] : "UNKNOWN_" + result);
	}

	/**
	 * Reads a result word (PASS, FAIL, ... or the resultToString labels, any case). Any other
	 * word gives 2 (failure).
	 */
	public static short resultUserStringToShort(String text)
	{
		for (short i = 0; i < RESULT_USER_STRINGS.length; i++)
		{
			if (RESULT_USER_STRINGS[i].equalsIgnoreCase(text) || RESULT_STRINGS[i].equalsIgnoreCase(text)) return i;
		}
		return 2;
	}

	/**
	 * True when the current status should replace the stored one under the "best status" merge:
	 * a stored not executed is always replaced, a current not executed never replaces, and of two
	 * equal statuses the later one wins.
	 */
	public static boolean isTestcaseStatusBetter(short storedStatus, short currentStatus, long storedTimestamp, long currentTimestamp)
	{
		return compareStatuses(storedStatus, currentStatus, storedTimestamp, currentTimestamp, 1);
	}

	/**
	 * The same as isTestcaseStatusBetter under the "worst status" merge.
	 */
	public static boolean isTestcaseStatusWorst(short storedStatus, short currentStatus, long storedTimestamp, long currentTimestamp)
	{
		return compareStatuses(storedStatus, currentStatus, storedTimestamp, currentTimestamp, -1);
	}

	private static boolean compareStatuses(short storedStatus, short currentStatus, long storedTimestamp, long currentTimestamp, int direction)
	{
		if (currentStatus == 0) return false;
		if (storedStatus == 0) return true;
		int stored = (storedStatus > 0 && storedStatus < RESULT_BADNESS.length) ? RESULT_BADNESS[storedStatus] : 0;
		int current = (currentStatus > 0 && currentStatus < RESULT_BADNESS.length) ? RESULT_BADNESS[currentStatus] : 0;
		if (stored == current) return (currentTimestamp >= storedTimestamp);
		return ((stored - current) * direction > 0);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// dialogs (traced instead when there is no display)
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void showErrorMessage(Component parent, String title, String content, int messageType)
	{
		showErrorMessage(parent, title, content, null, messageType);
	}

	/**
	 * messageType is a JOptionPane message type (0 error, 1 information, 2 warning).
	 */
	public static void showErrorMessage(Component parent, String title, String content, String resolution, int messageType)
	{
		if (GraphicsEnvironment.isHeadless())
		{
			CTraceUtils.trace((short) (messageType == 0 ? 1 : messageType == 2 ? 2 : 3), (short) 3, true, "[dialog        ]  ", title + ": " + content + (resolution == null ? "" : " - " + resolution));
			return;
		}
		JOptionPane.showMessageDialog(parent, toHtml(content, resolution), title, messageType);
	}

	/**
	 * Returns the index of the button chosen, or -1 when the dialog is closed or cannot be shown.
	 */
	public static int showSqlErrorMessage(String title, String content, String resolution, String[] buttonLabels)
	{
		if (GraphicsEnvironment.isHeadless())
		{
			CTraceUtils.trace((short) 1, (short) 3, true, "[dialog        ]  ", title + ": " + content + " - " + resolution);
			return -1;
		}
		return JOptionPane.showOptionDialog(null, toHtml(content, resolution), title, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, buttonLabels, buttonLabels[0]);
	}

	private static String toHtml(String content, String resolution)
	{
		return "<html><b>" + content + "</b>" + (resolution == null ? "" : "<br/><br/>" + resolution) + "</html>";
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// process and environment
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private static boolean isWindows()								{return (System.getProperty("os.name").startsWith("Windows"));}
	public static String getCurrentLocation()						{return (System.getProperty("user.dir"));}
	public static char getClasspathDelimiterChar()					{return (File.pathSeparatorChar);}
	public static String getExecutableName(String name)				{return (isWindows() ? name + ".exe" : name);}

	/**
	 * Whether a process runs whose executable is named processName (".exe" optional, any case on
	 * Windows).
	 */
	public static boolean isProcessRunning(String processName)
	{
		return ProcessHandle.allProcesses().anyMatch(p -> isNamed(p, processName));
	}

	/**
	 * Kills every process whose executable is named processName.
	 */
	public static void killIfNeeded(String processName)
	{
		ProcessHandle.allProcesses().filter(p -> isNamed(p, processName)).forEach(p -> {
			CTraceUtils.trace((short) 3, (short) 3, true, "[utils         ]  ", "killing process " + p.pid() + " (" + processName + ")");
			p.destroyForcibly();
		});
	}

	private static boolean isNamed(ProcessHandle process, String processName)
	{
		String command = process.info().command().orElse(null);
		if (command == null) return false;
		String name = new File(command).getName();
		if (name.toLowerCase().endsWith(".exe")) name = name.substring(0, name.length() - 4);
		String wanted = processName.toLowerCase().endsWith(".exe") ? processName.substring(0, processName.length() - 4) : processName;
		return (isWindows() ? name.equalsIgnoreCase(wanted) : name.equals(wanted));
	}

	/**
	 * The Main-Class of the jar's manifest, or null.
	 */
	public static String getMainClassName(URL jarUrl)
	{
		try (JarInputStream jar = new JarInputStream(jarUrl.openStream()))
		{
			Manifest manifest = jar.getManifest();
			return (manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS));
		}
		catch (IOException e)
		{
			CTraceUtils.trace((short) 1, (short) 3, true, "[utils         ]  ", "cannot read the manifest of " + jarUrl + ": " + e);
			return null;
		}
	}

	/**
	 * Sets Java VM options given as "-Dname=value -Dname2=value2" (the "-D" is optional) as
	 * system properties.
	 */
	public static void setJavaVMProperties(String options)
	{
		for (String option : options.trim().split("\\s+"))
		{
			if (option.startsWith("-D")) option = option.substring(2);
			int i = option.indexOf('=');
			if (option.length() > 0) System.setProperty(i < 0 ? option : option.substring(0, i), i < 0 ? "" : option.substring(i + 1));
		}
	}

	/**
	 * Makes sure the configuration file exists before it is read: a missing file is created
	 * empty, so every setting takes its default.
	 */
	public static void updateConf(String confFileName)
	{
		File confFile = new File(confFileName);
		try
		{
			if (confFile.createNewFile()) CTraceUtils.trace((short) 2, (short) 3, true, "[utils         ]  ", "created missing configuration file " + confFile.getAbsolutePath());
		}
		catch (IOException e)
		{
			CTraceUtils.trace((short) 1, (short) 3, true, "[utils         ]  ", "cannot create configuration file " + confFile.getAbsolutePath() + ": " + e);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// sorting and collections
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Natural order when both objects are comparable to each other, else the order of their text.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static final Comparator<Object> ORDER = (a, b) -> {
		if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
		return String.valueOf(a).compareTo(String.valueOf(b));
	};

	public static Vector<String> sortStringVector(Vector<String> vector)
	{
		Vector<String> sorted = new Vector<String>(vector);
		Collections.sort(sorted, ORDER);
		return sorted;
	}

	public static Vector<Integer> sortIntegerVector(Vector<Integer> vector)
	{
		Vector<Integer> sorted = new Vector<Integer>(vector);
		Collections.sort(sorted, ORDER);
		return sorted;
	}

	public static <T> Enumeration<T> sortEnumeration(Enumeration<T> enumeration)
	{
		List<T> list = Collections.list(enumeration);
		list.sort(ORDER);
		return Collections.enumeration(list);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Map sortMapByKey(Map map)
	{
		TreeMap sorted = new TreeMap(ORDER);
		sorted.putAll(map);
		return sorted;
	}

	/**
	 * The entries in the order of their values (ties in the order of their keys).
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Map sortMapByValue(Map map)
	{
		List<Map.Entry> entries = new ArrayList<Map.Entry>(map.entrySet());
		entries.sort((a, b) -> {
			int c = ORDER.compare(a.getValue(), b.getValue());
			return (c != 0 ? c : ORDER.compare(a.getKey(), b.getKey()));
		});
		LinkedHashMap sorted = new LinkedHashMap();
		for (Map.Entry entry : entries) sorted.put(entry.getKey(), entry.getValue());
		return sorted;
	}

	/**
	 * The items of first that second also holds, in the order of first.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Vector vectorIntersection(Vector first, Vector second)
	{
		Vector result = new Vector(first);
		result.retainAll(second);
		return result;
	}

	/**
	 * The items of first that second does not hold, in the order of first.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Vector vectorMinus(Vector first, Vector second)
	{
		Vector result = new Vector(first);
		result.removeAll(second);
		return result;
	}

	/**
	 * Appends to target each item of added that target does not hold yet.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void vectorMergeUnique(Vector target, Vector added)
	{
		for (Object item : added)
		{
			if (!target.contains(item)) target.add(item);
		}
	}

	/**
	 * The number of entries of all the collections the table holds (any other value counts one).
	 */
	@SuppressWarnings("rawtypes")
	public static int countNumberOfEntries(Hashtable table)
	{
		int count = 0;
		for (Object value : table.values()) count += (value instanceof Collection ? ((Collection) value).size() : 1);
		return count;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// numbers and colors
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static double roundTo2Decimals(double value)				{return (Math.round(value * 100.0) / 100.0);}

	/**
	 * "rrggbb" (callers add the '#').
	 */
	public static String getColorHexHtmlRepresentation(Color color)	{return (String.format("%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue()));}
}
