/*
 * Converts between epoch milliseconds, Date, Calendar and several text forms, and parses and
 * prints duration strings. It also finds the next weekly occurrence of a time of day and counts
 * working days in a date range. The mutable static DEFAULT_TIMEZONE sets the zone for each
 * overload that takes no zone, so setDefaultTimezone changes the results of all later such calls;
 * that setter also recomputes TIMEZONE_DECAY. The date and duration parsers report bad input as
 * null, 0 or -1 rather than throwing.
 */
package com.zenrano.xcommon.utils;

import com.zenrano.xcommon.IConstantsResults;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class CCalendarUtils implements IConstantsResults 
{
	/**
	 * Must stay declared before the two date constants below, because static fields initialise in
	 * textual order and stringToCalendar reads this zone while building them.
	 */
	public static String DEFAULT_TIMEZONE = "UTC";
	/**
	 * Example: with the JVM zone at +2h and DEFAULT_TIMEZONE "UTC", this becomes 7,200,000 ms.
	 */
	public static long TIMEZONE_DECAY = 0;  // difference between the current local offset and the default timezone's raw offset
	/**
	 * These two are built once at class load, in the zone current then; a later setDefaultTimezone
	 * doesn't rebuild them.
	 */
	public static Calendar UNKNOWN_START_DATE = CCalendarUtils.stringToCalendar("1970-01-01");
	public static Calendar UNKNOWN_STOP_DATE = CCalendarUtils.stringToCalendar("2999-12-31");

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// timezone methods
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void setDefaultTimezone(String defaultTimezone)
	{
		// The zone name is stored as given, and TimeZone.getTimeZone maps an unknown id to GMT, so
		// a mistyped name shows up only in the verification line printed next.
		System.err.println("setting global timezone to " + defaultTimezone);

		DEFAULT_TIMEZONE = defaultTimezone;

		System.err.println("verification: current time is " + CCalendarUtils.getCurrentTime());

		// Recomputed only after the new zone is stored, so that getTimezoneOffset reads the new
		// value.
		TIMEZONE_DECAY = CCalendarUtils.getCurrentOffset() - CCalendarUtils.getTimezoneOffset();
	}

	public static long getTimezoneOffset()
	{
		TimeZone tz = TimeZone.getTimeZone(DEFAULT_TIMEZONE);
 		// The raw offset leaves out daylight saving, unlike getCurrentOffset.
 		return(tz.getRawOffset()); 
	}

	public static long getCurrentOffset()
	{
		// This is the JVM default zone's full offset at this instant, daylight saving included.
		return(CCalendarUtils.getInstance().getTimeZone().getOffset(Calendar.getInstance().getTimeInMillis()));
	}

	public static long getTimezonDecay()						{return(TIMEZONE_DECAY);}
	public static Calendar getInstance()						{return(Calendar.getInstance());}
	public static Calendar getTimezonedInstance()				{return(getTimezonedInstance(DEFAULT_TIMEZONE));}

	public static Calendar getTimezonedInstance(String timezone)
	{
		return(Calendar.getInstance(TimeZone.getTimeZone(timezone)));
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// basic time functions
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static long getCurrentTimeMillis()					{return (CCalendarUtils.getTimezonedInstance().getTimeInMillis());}

	public static long getCurrentTimeMillisUTC()
	{
		return(System.currentTimeMillis());
	}

	public static String getCurrentTime()						{return(CCalendarUtils.getCurrentTime(DEFAULT_TIMEZONE));}

	public static String getCurrentTimeUTC()					{return(CCalendarUtils.getCurrentTime("UTC"));}

	public static String getCurrentTime(String timezone)		{return CCalendarUtils.calendarToString(CCalendarUtils.getTimezonedInstance(timezone));}



	public static String getCurrentLogTime()					{return CCalendarUtils.getCurrentLogTime(DEFAULT_TIMEZONE);}
	
	public static String getCurrentLogTime(String timezone)		{return CCalendarUtils.calendarToPreciseTimeOfTheDay(CCalendarUtils.getTimezonedInstance(timezone));}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// methods for converting to string
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static String calendarToVerySimpleString(Calendar calendar)
	{
		if (calendar == null)
			return("");

		SimpleDateFormat df = new SimpleDateFormat("dd/MM");
		// Each formatter takes the calendar's own zone, so the printed fields match calendar.get;
		// without this, SimpleDateFormat would use the JVM default zone.
		df.setTimeZone(calendar.getTimeZone());

		return(df.format(calendar.getTime()));
	}

	public static String calendarToExtremelySimpleString(Calendar calendar)
	{
		if (calendar == null)
			return("");

		SimpleDateFormat df = new SimpleDateFormat("dd");
		df.setTimeZone(calendar.getTimeZone());

		return(df.format(calendar.getTime()));
	}

	public static String calendarToTimeOfTheDay(Calendar calendar)
	{
		if (calendar == null)
			return("");

		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
		df.setTimeZone(calendar.getTimeZone());

		return(df.format(calendar.getTime()));
	}

	public static String calendarToPreciseTimeOfTheDay(Calendar calendar)
	{
		if (calendar == null)
			return("");

		// SSS pads milliseconds to three digits: 7 ms shows as ".007", 70 ms as ".070".
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
		df.setTimeZone(calendar.getTimeZone());

		return(df.format(calendar.getTime()));
	}

	public static String calendarToIso8601(Calendar calendar)
	{
		if (calendar == null)
			return("");

		// The Z is literal and printed whatever the calendar's zone, so the suffix is accurate
		// only for UTC calendars such as the one millisTimeUTCToIso8601String passes.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(calendar.getTimeZone());

		return(df.format(calendar.getTime()));
	}

	public static String calendarToStringForFileName(Calendar calendar)
	{
		if (calendar == null)
			return("");

		NumberFormat nf = new DecimalFormat("00");
		// Same fields as calendarToString but joined only by dashes, so the text has no spaces or
		// colons.
		return(calendar.get(Calendar.YEAR) + "-" + nf.format(calendar.get(Calendar.MONTH) + 1) + "-" + nf.format(calendar.get(Calendar.DAY_OF_MONTH)) + "-" + nf.format(calendar.get(Calendar.HOUR_OF_DAY)) + "-" + nf.format(calendar.get(Calendar.MINUTE)) + "-" + nf.format(calendar.get(Calendar.SECOND)));
	}

	public static String calendarToString(Calendar calendar)
	{
		if (calendar == null)
			return("");

		// Calendar.MONTH counts from 0, hence the +1. The "00" pattern pads each field to two
		// digits, so month field 2 and minute 7 print as "03" and "07", while the year is
		// unpadded.
		NumberFormat nf = new DecimalFormat("00");
		return(calendar.get(Calendar.YEAR) + "-" + nf.format(calendar.get(Calendar.MONTH) + 1) + "-" + nf.format(calendar.get(Calendar.DAY_OF_MONTH)) + " " + nf.format(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + nf.format(calendar.get(Calendar.MINUTE)) + ":" + nf.format(calendar.get(Calendar.SECOND)));
	}

	public static String calendarToSimpleString(Calendar calendar)
	{
		if (calendar == null)
			return("");

		NumberFormat nf = new DecimalFormat("00");
		return(calendar.get(Calendar.YEAR) + "-" + nf.format(calendar.get(Calendar.MONTH) + 1) + "-" + nf.format(calendar.get(Calendar.DAY_OF_MONTH)));
	}

	public static String dateToString(Date date)
	{
		return(dateToString(date, DEFAULT_TIMEZONE));
	}

	public static String dateToString(Date date, String timezone)
	{
		// A null date leaves the calendar at the current time, so null prints now rather than "".
		Calendar c = CCalendarUtils.getTimezonedInstance(timezone);
		if (date != null)
			c.setTime(date);

		return (CCalendarUtils.calendarToString(c));
	}
	
	public static String dateToStringNoTimezone(Date date)
	{
		// Uses the JVM default zone instead of DEFAULT_TIMEZONE.
		Calendar c = CCalendarUtils.getInstance();
		if (date != null)
			c.setTime(date);

		return (CCalendarUtils.calendarToString(c));
	}

	public static String dateToSimpleString(Date date)
	{
		return(dateToSimpleString(date, DEFAULT_TIMEZONE));
	}

	public static String dateToSimpleString(Date date, String timezone)
	{
		Calendar c = CCalendarUtils.getTimezonedInstance(timezone);
		
		if (date != null)
			c.setTime(date);

		return (CCalendarUtils.calendarToSimpleString(c));
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// methods for converting a string to java.util.Calendar object
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static Calendar stringToCalendar(String dateString)
	{
		return(stringToCalendar(dateString, true));
	}

	public static Calendar stringToCalendar(String dateString, boolean useDefaultTimezone)
	{
		Date date = null;

		try
		{
			// Patterns run from most to least detailed, and the first one that parses wins. These
			// formatters use the JVM default zone, so that zone fixes the instant, and
			// useDefaultTimezone only picks the zone of the returned calendar.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			date = df.parse(dateString);
		}
		catch (Exception e)
		{
		}

		if (date == null)
		{
			try
			{
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
				date = df.parse(dateString);
			}
			catch (Exception e)
			{
			}
		}
		if (date == null)
		{
			try
			{
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				date = df.parse(dateString);
			}
			catch (Exception e)
			{
			}
		}
		if (date == null)
		{
			try
			{
				// A bare time leaves the date fields at those of the epoch.
				DateFormat df = new SimpleDateFormat("HH:mm");
				date = df.parse(dateString);
			}
			catch (Exception e)
			{
			}
		}

		// Null when no pattern matches.
		if (date != null)
		{
			Calendar c = useDefaultTimezone ? CCalendarUtils.getTimezonedInstance() : CCalendarUtils.getInstance();
			c.setTime(date);
			return (c);
		}
		else
			return (null);
	}

	// this function will convert a time string read from the database to a nicer string
	public static String databaseTimeStringToString(String dateString)
	{
		// Reads the text in the JVM zone and reprints it as "yyyy-MM-dd HH:mm:ss"; text that no
		// pattern accepts gives "".
		return(calendarToString(stringToCalendar(dateString, false)));	
	}




	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// methods for scheduling
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static String dateTimetoDate(String datetime)
	{
		if (datetime == null)
			return ("");

		// Keeps the text before the first space, so a "yyyy-MM-dd HH:mm:ss" value gives its
		// yyyy-MM-dd part.
		String[] s = datetime.split(" ");

		if (s.length > 0)
			return (s[0]);
		else
			return (datetime.substring(0, 10));
	}

	// timeOfTheDay is expected as "hours:minutes"
	public static Calendar computeNextOccurence(String daysOfTheWeek, String timeOfTheDay)
	{
		Vector<Integer> days = CConversionUtils.delimitedStringToIntegerVector(daysOfTheWeek);

		Vector<String> bits = CConversionUtils.delimitedStringToStringVector(timeOfTheDay, ":");
		// "08:30" yields hour 8 and minute 30.
		int hOfD = Integer.parseInt((String)bits.get(0));
		int mOfH = Integer.parseInt((String)bits.get(1));

		return(computeNextOccurence(days, hOfD, mOfH));
	}


	// days are 1 (sunday) .. 7 (saturday); will return next occurence where the hours are 0..23 and minutes are 0..59
	// will return the next valid day if a valid day is found for today but the time has expired
	// returns null if no occurence is found
	public static Calendar computeNextOccurence(Vector<Integer> targetDays, int hourOfTheDay, int minuteOfTheHour)
	{
		Calendar now = CCalendarUtils.getTimezonedInstance();

		int dow = now.get(Calendar.DAY_OF_WEEK);
		int hod = now.get(Calendar.HOUR_OF_DAY);
		int moh = now.get(Calendar.MINUTE);
		// Moving the current minute one ahead means a target at the current minute doesn't count
		// for today. A minute of 60 rolls into the next hour, because Calendar is lenient by
		// default.
		moh++;


		Calendar targetDate = CCalendarUtils.getTimezonedInstance();
		// Only hour and minute are set, so the result keeps the current seconds and milliseconds
		// and stays on today until a day offset is added.
		targetDate.set(Calendar.HOUR_OF_DAY, hourOfTheDay);
		targetDate.set(Calendar.MINUTE, minuteOfTheHour);
		
		boolean found = false;
		
		// Days run from 1 to 14, twice round the week, and a target d also matches d+7, so days
		// earlier in the week are found in the next week. Example: if now is Wednesday (4) and the
		// target is Monday (2), the first match is day 9, five days ahead. A target of today whose
		// time has passed matches at dow+7, one week later.
		for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY + Calendar.SATURDAY; day++)
		{
			// is it a day not in the past?
			if (day >= dow)
			{
				// will it occur in next week?
				if (targetDays.contains(day) || targetDays.contains(day - Calendar.SATURDAY))
				{
					// target day is today, will it occur?
					if (day == dow)
					{
						// item may be scheduled later today?
						if (compareHours(hod, moh, hourOfTheDay, minuteOfTheHour) <= 0)
						{
							found = true;
							break;
						}
					}
					else if (day > dow)
					{
						// target day is in the coming week
						targetDate.add(Calendar.DAY_OF_WEEK, day - dow);
						found = true;
						break;
					}
				}
			}
		}
		if (!found)
			return(null);

		return(targetDate);
	}

	// compares two times of the day (hours between 0 and 23, minute between 0 and 59)
	// returns negative value if time1 occurs before time2
	// returns zero if time1 is equal to time2
	// returns positive value if time1 occurs after time2
	public static int compareHours(int time1hOfD, int time1mOfH, int time2hOfD, int time2mOfH)
	{
		// Both calendars carry today's date in DEFAULT_TIMEZONE, so the hour and minute decide the
		// order, and out-of-range values roll over leniently.
		Calendar cal1 = CCalendarUtils.getTimezonedInstance();
		cal1.set(Calendar.HOUR_OF_DAY, time1hOfD);
		cal1.set(Calendar.MINUTE, time1mOfH);
		
		Calendar cal2 = CCalendarUtils.getTimezonedInstance();
		cal2.set(Calendar.HOUR_OF_DAY, time2hOfD);
		cal2.set(Calendar.MINUTE, time2mOfH);

		return(cal1.compareTo(cal2));
	}


	// start and stop date are inclusive
	public static int computeWorkingDaysDuration(Vector<Integer> workingDays, Calendar startDate, Calendar stopDate)
	{
		// Null dates give 0, and so does a start after the stop date.
		if (startDate == null || stopDate == null)
			return(0);

		// Both dates are copied into default-zone calendars set to midnight plus 1 ms so the loop
		// steps by whole days.
		Calendar initDate = CCalendarUtils.getTimezonedInstance();
		initDate.setTime(startDate.getTime());
		initDate.set(Calendar.HOUR_OF_DAY, 0);
		initDate.set(Calendar.MINUTE, 0);
		initDate.set(Calendar.SECOND, 0);
		initDate.set(Calendar.MILLISECOND, 1);

		Calendar endDate = CCalendarUtils.getTimezonedInstance();
		endDate.setTime(stopDate.getTime());
		endDate.set(Calendar.HOUR_OF_DAY, 0);
		endDate.set(Calendar.MINUTE, 0);
		endDate.set(Calendar.SECOND, 0);
		endDate.set(Calendar.MILLISECOND, 1);
	
		if (initDate.compareTo(endDate) > 0)
			return(0);

		int cnt = 0;
		while (initDate.compareTo(endDate) <= 0)
		{
			// A day is counted when its weekday is one of workingDays.
			int dayOfTheWeek = initDate.get(Calendar.DAY_OF_WEEK);
			if (workingDays.indexOf(dayOfTheWeek) >= 0)
				cnt++;
			// Adding to DAY_OF_WEEK moves the calendar one day forward. Example: workingDays 2 to
			// 6, from a Friday to the next Monday, visits four days and counts Friday and Monday,
			// giving 2.
			initDate.add(Calendar.DAY_OF_WEEK, 1);
		}

		return(cnt);
	}

	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// functions for converting between different time representations
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static long calculateExtimatedTimeLeft(long actualItem, long totalItems, long timeOfActual)
	{
		// Average time per finished item, truncated, times the items left: 4 of 10 done in 2,000
		// ms gives 500 × 6 = 3,000. Zero items done gives 0, which avoids a division by zero.
		if (actualItem > 0)
			return ((totalItems - actualItem) * (timeOfActual / actualItem));
		return (0);
	}
	
	public static String millisTimeToDurationString(long time)											{return(millisTimeToDurationString(time, false, true));} 

	public static String millisTimeToDurationString(long time, boolean upToDays, boolean returnMillisecondsAsDuration)
	{
		if (time == 0)
			return ("0ms");

		// Zero units are skipped, and each printed unit except ms ends with a space, so 90,061,001
		// ms gives "1d 1h 1m 1s 1ms". upToDays stops after days, so any time under a day gives "".
		StringBuffer duration = new StringBuffer();

		// The L makes this product long, since 365 days in milliseconds is 31,536,000,000, past
		// the int range, while a day's 86,400,000 still fits.
		if (time / (1000L * 60 * 60 * 24 * 365) > 0)
		{
			duration.append("" + time / (1000L * 60 * 60 * 24 * 365) + "y ");
			time = time % (1000L * 60 * 60 * 24 * 365);
		}

		if (time / (1000 * 60 * 60 * 24) > 0)
		{
			duration.append("" + time / (1000 * 60 * 60 * 24) + "d ");
			time = time % (1000 * 60 * 60 * 24);
		}

		if (upToDays)
			return(duration.toString());

		if (time / (1000 * 60 * 60) > 0)
		{
			duration.append("" + time / (1000 * 60 * 60) + "h ");
			time = time % (1000 * 60 * 60);
		}

		if (time / (1000 * 60) > 0)
		{
			duration.append("" + time / (1000 * 60) + "m ");
			time = time % (1000 * 60);
		}

		if (time / (1000) > 0)
		{
			duration.append("" + time / (1000) + "s ");
			time = time % (1000);
		}

		if (returnMillisecondsAsDuration && time > 0)
			duration.append("" + time + "ms");

		return (duration.toString());	
	}


	public static String secondTimeToDurationString(long time, boolean upToDays)
	{
		if (time == 0)
			return ("0s");

		// There is no year unit here, and seconds are always printed: 3,600 gives "1h 0s " and
		// 90,061 gives "1d 1h 1m 1s ".
		StringBuffer duration = new StringBuffer();

		if (time / (60 * 60 * 24) > 0)
		{
			duration.append("" + time / (60 * 60 * 24) + "d ");
			time = time % (60 * 60 * 24);
		}

		if (upToDays)
			return(duration.toString());

		if (time / (60 * 60) > 0)
		{
			duration.append("" + time / (60 * 60) + "h ");
			time = time % (60 * 60);
		}

		if (time / (60) > 0)
		{
			duration.append("" + time / (60) + "m ");
			time = time % (60);
		}

		duration.append("" + time + "s ");

		return (duration.toString());	
	}


	public static String millisTimeToEstimatedDurationString(long time)
	{
		if (time == 0)
			return ("0ms");

		StringBuffer duration = new StringBuffer();

		if (time / (1000 * 60 * 60) > 0)
		{
			duration.append("" + time / (1000 * 60 * 60) + "h ");
			time = time % (1000 * 60 * 60);
		}

		if (time / (1000 * 60) > 0)
		{
			duration.append("" + time / (1000 * 60) + "m ");
			time = time % (1000 * 60);
		}

		// Seconds appear only when no hour part was written, and milliseconds never do: 3,725,000
		// ms gives "1h 2m ", and 500 ms gives "".
		if (duration.toString().indexOf("h") < 0 && time / (1000) > 0)
		{
			duration.append("" + time / (1000) + "s ");
			time = time % (1000);
		}

		return (duration.toString());
	}


	public static int millisTimeToDurationDays(long time)
	{
		if (time == 0)
			return(0);

		// Whole days, truncated, and negative times give 0.
		if (time / (1000 * 60 * 60 * 24) > 0)
			return((int)(time / (1000 * 60 * 60 * 24)));

		return(0);
	}

	// convert a duration string (d, h, m, s, ms units) into the duration in milliseconds
	// returns -1 if error occured
	public static long durationStringToMillisTime(String duration)
	{
		if (duration == null || duration.trim().length() == 0)
			return (0);

		// The padding puts a space after the last unit, so its "x " token is found, and makes
		// every real unit index greater than 0, which the > 0 checks below rely on.
		duration = " " + duration.trim() + " ";

		long time = 0;

		int d = duration.indexOf("d ");  // the day must be full "d "... otherwise conflict with ms
		int h = duration.indexOf("h ");	// same is true for hour
		int m = duration.indexOf("m ");	// same is true for minute
		int ms = duration.indexOf("ms ");
		int s = duration.indexOf("s ");

		// the "s " found is only the end of "ms "
		if (s == ms + 1)
			s = -1;

		try
		{
			// Each number is read from just after the previous unit up to its own letter, so units
			// must come in the order d, h, m, s, ms, and a number with no unit is ignored.
			// Example: "1d 2h 30s" gives 86,400,000 + 7,200,000 + 30,000 = 93,630,000, while "30s
			// 1d" fails to parse and gives -1.
			int lastPos = 0;

			if (d > 0)
			{
				time += 24L * 60 * 60 * 1000 * Integer.parseInt(duration.substring(lastPos, d).trim());
				lastPos = d + 1;
			}

			if (h > 0)
			{
				time += 60L * 60 * 1000 * Integer.parseInt(duration.substring(lastPos, h).trim());
				lastPos = h + 1;
			}
	
			if (m > 0)
			{
				time += 60L * 1000 * Integer.parseInt(duration.substring(lastPos, m).trim());
				lastPos = m + 1;
			}

			if (s > 0)
			{
				time += 1000 * Integer.parseInt(duration.substring(lastPos, s).trim());
				lastPos = s + 1;
			}

			if (ms > 0)
			{
				time += Integer.parseInt(duration.substring(lastPos, ms).trim());
				lastPos = ms + 1;
			}
		}
		catch (NumberFormatException e)
		{
			return(-1);
		}

		return (time);
	}


	// convert a duration string (y, d, h, m, s units) into the duration in seconds
	// returns -1 if error occured
	public static long durationStringToSecondTime(String duration)
	{
		if (duration == null || duration.trim().length() == 0)
			return (0);

		duration = " " + duration.trim() + " ";

		long time = 0;

		int y = duration.indexOf("y ");
		int d = duration.indexOf("d ");
		int h = duration.indexOf("h ");
		int m = duration.indexOf("m ");
		int s = duration.indexOf("s ");

		try
		{
			// Same scheme as durationStringToMillisTime, with units y, d, h, m, s in that order
			// and a year of 365 days: "1d 1h" gives 90,000.
			int lastPos = 0;

			if (y > 0)
			{
				time += 60 * 60 * 24 * 365 * Integer.parseInt(duration.substring(lastPos, y).trim());
				lastPos = y + 1;
			}

			if (d > 0)
			{
				time += 24 * 60 * 60 * Integer.parseInt(duration.substring(lastPos, d).trim());
				lastPos = d + 1;
			}

			if (h > 0)
			{
				time += 60 * 60 * Integer.parseInt(duration.substring(lastPos, h).trim());
				lastPos = h + 1;
			}
	
			if (m > 0)
			{
				time += 60 * Integer.parseInt(duration.substring(lastPos, m).trim());
				lastPos = m + 1;
			}

			if (s > 0)
			{
				time += Integer.parseInt(duration.substring(lastPos, s).trim());
				lastPos = s + 1;
			}
		}
		catch (NumberFormatException e)
		{
			return(-1);
		}

		return (time);
	}

	// round a millis time to full days 
	public static long roundMillisToDay(long time)
	{
		// Truncates to a multiple of 86,400,000 counted from the epoch, so days are UTC days, not
		// days of DEFAULT_TIMEZONE: 90,061,001 gives 86,400,000, and negative times round toward
		// zero.
		long hours24Inmilliseconds = 24l * 60l * 60l * 1000l;
		long f = time / hours24Inmilliseconds;
		return(hours24Inmilliseconds * f);	
	}

	public static Calendar millisTimeToCalendar(long millisTime)
	{
		return(millisTimeToCalendar(millisTime, DEFAULT_TIMEZONE));
	}

	public static Calendar millisTimeToCalendar(long millisTime, String timezone)
	{
		Date date = new Date(millisTime); 
		// The instant stays the same; the zone only decides which fields the string helpers print
		// later.
		Calendar calendar = CCalendarUtils.getTimezonedInstance(timezone); 			
		calendar.setTime(date);

		return(calendar);
	}


	public static String millisTimeToDateString(long millisTime)
	{
		return(millisTimeToDateString(millisTime, DEFAULT_TIMEZONE));
	}

	public static String millisTimeUTCToDateString(long millisTime)
	{
		return(millisTimeToDateString(millisTime, "UTC"));
	}

	public static String millisTimeToDateString(long millisTime, String timezone)
	{
		return(CCalendarUtils.calendarToString(millisTimeToCalendar(millisTime, timezone)));
	}

	public static String millisTimeToDateSimpleString(long millisTime)
	{
		return(millisTimeToDateSimpleString(millisTime, DEFAULT_TIMEZONE));
	}

	public static String millisTimeToDateSimpleString(long millisTime, String timezone)
	{
		return(CCalendarUtils.calendarToSimpleString(millisTimeToCalendar(millisTime, timezone)));
	}

	public static String millisTimeToTimeSimpleString(long millisTime)
	{
		return(millisTimeToTimeSimpleString(millisTime, DEFAULT_TIMEZONE));
	}

	public static String millisTimeToTimeSimpleString(long millisTime, String timezone)
	{
		return(CCalendarUtils.calendarToTimeOfTheDay(millisTimeToCalendar(millisTime, timezone)));
	}

	public static String millisTimeUTCToIso8601String(long millisTime)
	{
		return(CCalendarUtils.calendarToIso8601(millisTimeToCalendar(millisTime, "UTC")));
	}

	public static long Iso8601StringToMillisTime(String s)
	{
		Date date = null;

		// A fractional-seconds part before the literal Z is optional, and the input is read as UTC.
		// Failure returns 0, the same as the epoch itself.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		try
		{
			date = df.parse(s);
		}
		catch (ParseException e)
		{
			try
			{
				// Tried only after the pattern with milliseconds fails.
				SimpleDateFormat dfNoMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				dfNoMillis.setTimeZone(TimeZone.getTimeZone("UTC"));
				date = dfNoMillis.parse(s);
			}
			catch (ParseException e2)
			{
				return(0);
			}
		}

		return(date.getTime());
	}
}
