package com.zenrano.xcommon.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Text helpers: escaping for XML, JSON, CDATA, SQL literals, regular expressions and URLs, plus
 * small string and password-policy checks. The escaping methods give "" for null.
 */
public class CTextUtils
{
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// escaping
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static String escapeAttributeString(String text)		{return (text == null ? "" : StringEscapeUtils.escapeXml10(text));}
	public static String unescapeAttributeString(String text)	{return (text == null ? "" : StringEscapeUtils.unescapeXml(text));}
	public static String escapeJsonValue(String text)			{return (text == null ? "" : StringEscapeUtils.escapeJson(text));}

	/**
	 * The text is put between "<![CDATA[" and "]]>" by the callers: an inner "]]>" is split over
	 * two CDATA sections.
	 */
	public static String escapeStringForCDATA(String text)		{return (text == null ? "" : text.replace("]]>", "]]]]><![CDATA[>"));}

	/**
	 * For a value put between single quotes in SQL: a quote is doubled.
	 */
	public static String escapeStringForDatabase(String text)	{return (text == null ? "" : text.replace("'", "''"));}

	/**
	 * Puts a backslash before every regex metacharacter. The result works both as a pattern and
	 * as a replacement string of String.replaceAll.
	 */
	public static String escapeStringforRegex(String text)
	{
		if (text == null) return "";
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (char c : text.toCharArray())
		{
			if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * A query parameter value (form encoding: a space gives "+").
	 */
	public static String escapeURIParameters(String text)		{return (text == null ? "" : URLEncoder.encode(text, StandardCharsets.UTF_8));}

	/**
	 * A URI component: every character but letters, digits and "-_.*" is percent-encoded, a
	 * space gives "%20".
	 */
	public static String escapeURIString(String text)			{return escapeURIParameters(text).replace("+", "%20");}

	/**
	 * A whole URL or URL part: only the characters a URL cannot hold are percent-encoded (UTF-8),
	 * the URL delimiters (":/?#@!$&'()*+,;=") are kept.
	 */
	public static String escapeURLString(String text)
	{
		if (text == null) return "";
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (byte b : text.getBytes(StandardCharsets.UTF_8))
		{
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~:/?#@!$&'()*+,;=".indexOf(c) >= 0) sb.append(c);
			else sb.append(String.format("%%%02X", (int) c));
		}
		return sb.toString();
	}

	/**
	 * Turns any label into a legal XML attribute name: characters other than letters, digits,
	 * '_', '-' and '.' give '_', and a name not starting with a letter or '_' gets a leading '_'.
	 */
	public static String encodeAttributeName(String name)
	{
		String encoded = name.replaceAll("[^A-Za-z0-9_.\\-]", "_");
		return ((encoded.length() == 0 || !(Character.isLetter(encoded.charAt(0)) || encoded.charAt(0) == '_')) ? "_" + encoded : encoded);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// string helpers
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Index of the first match of regex in text, or -1.
	 */
	public static int indexOfRegex(String text, String regex)
	{
		Matcher matcher = Pattern.compile(regex).matcher(text);
		return (matcher.find() ? matcher.start() : -1);
	}

	/**
	 * The first length characters (the whole text when shorter).
	 */
	public static String left(String text, int length)
	{
		if (text == null || text.length() <= length) return text;
		return text.substring(0, length);
	}

	/**
	 * length characters from start, both bounded to the text.
	 */
	public static String middle(String text, int start, int length)
	{
		if (text == null) return null;
		int from = Math.max(0, Math.min(start, text.length()));
		return text.substring(from, Math.min(text.length(), from + Math.max(0, length)));
	}

	public static String removeCrLfAndSpaceCharacters(String text)	{return (text == null ? "" : text.replaceAll("[\\r\\n ]", ""));}

	/**
	 * Removes the control characters other than tab, CR and LF, which a database text column or
	 * an XML export cannot hold.
	 */
	public static String removeInvisibleCharacters(String text)	{return (text == null ? null : text.replaceAll("[\\p{Cntrl}&&[^\\t\\r\\n]]", ""));}

	/**
	 * Makes a safe item name: the path separators, the characters that break XML and the control
	 * characters give '_'. '/' in particular separates the folders of imported paths.
	 */
	public static String replaceForbiddenCharacters(String text)	{return (text == null ? "" : text.replaceAll("[/\\\\<>\"|\\p{Cntrl}]", "_"));}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// password policy
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static boolean doesTextHasMimumLength(String text, int minimumLength)	{return (text != null && text.length() >= minimumLength);}
	public static boolean doesTextHasLowercaseCharacters(String text)				{return (text != null && text.chars().anyMatch(Character::isLowerCase));}
	public static boolean doesTextHasUppercaseCharacters(String text)				{return (text != null && text.chars().anyMatch(Character::isUpperCase));}
	public static boolean doesTextHasNumberCharacters(String text)					{return (text != null && text.chars().anyMatch(Character::isDigit));}
	public static boolean doesTextHasSpecialCharacters(String text)				{return (text != null && text.chars().anyMatch(c -> !Character.isLetterOrDigit(c) && !Character.isWhitespace(c)));}
}
