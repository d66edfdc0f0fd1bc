package com.zenrano.xcommon;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The terms of one language, read from the resource bundle named by the resource (e.g. XSTUDIO,
 * XSTUDIO_fr_FR.properties falling back to XSTUDIO.properties). A term may hold %1 .. %7, replaced
 * by the arguments of getTerm; an argument that is itself a key is translated first.
 */
public class CLocalization
{
	private static final Pattern PLACEHOLDER = Pattern.compile("%([1-7])");

	private final ResourceBundle terms;

	public CLocalization(String resource, String language, String country)
	{
		this.terms = ResourceBundle.getBundle(resource, new Locale(language, country));
	}

	/** The term of the key, or the key itself when there is none (reported unless lenient). */
	public String getTerm(String key, boolean lenient)
	{
		if (key != null && this.terms.containsKey(key))
			return(this.terms.getString(key));
		if (!lenient)
			System.err.println("missing localization term: " + key);
		return(key);
	}

	public String getTerm(String key, String... args)
	{
		String term = getTerm(key, false);
		if (args.length == 0 || term == null)
			return(term);
		Matcher matcher = PLACEHOLDER.matcher(term);
		StringBuffer sb = new StringBuffer();
		while (matcher.find())
		{
			int index = Integer.parseInt(matcher.group(1)) - 1;
			String arg = (index < args.length) ? args[index] : "";
			if (arg != null && this.terms.containsKey(arg))
				arg = this.terms.getString(arg);
			matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(arg)));
		}
		matcher.appendTail(sb);
		return(sb.toString());
	}
}
