/*
 * Maps between display language names, language_COUNTRY locale codes, two-letter dictionary codes
 * and lower-case English language words. It also turns boolean and type strings into labels
 * through CLocalization.getTerm. Every lookup compares exactly against nine of the ten name
 * constants or their codes and falls back to English for anything else. Because English is
 * produced and accepted only through that fallback, languageToLocal and localToLanguage invert
 * each other over the ten names. A null argument throws NullPointerException from equals.
 */
package com.zenrano.xcommon.utils;

import com.zenrano.xcommon.CLocalization;

public class CLocalizationUtils {

	/**
	 * The mapping methods use these names as keys with exact, case-sensitive equals, so "français"
	 * falls through to the English default.
	 */
	public static final String EN_EN_LANGUAGE = "English";
	public static final String FR_FR_LANGUAGE = "Français";
	public static final String IT_IT_LANGUAGE = "Italian";
	public static final String ES_ES_LANGUAGE = "Español";
	public static final String DE_DE_LANGUAGE = "Deutsch";
	public static final String ZH_CN_LANGUAGE = "简体中文";
	public static final String PL_PL_LANGUAGE = "Polish";
	public static final String NL_NL_LANGUAGE = "Dutch";
	public static final String KO_KR_LANGUAGE = "한국어";
	public static final String AR_AR_LANGUAGE = "العربية";

	/**
	 * Extracts a localization object from a given local.
	 *
	 * @param resource		the resource the localization is tied to
	 * @param locale		the locale to transform into a localization object
	 *
	 * @return a localization object based on the given locale
	 */
	public static CLocalization localToLocalization(String resource, String locale) {
		// fr_FR gives language fr and country FR; any third part is ignored. Input without an
		// underscore throws ArrayIndexOutOfBoundsException.
		String[] my_tokens = locale.split("_");
		return new CLocalization(resource, my_tokens[0], my_tokens[1]);
	}
	
	/**
	 * Unrecognized names, English included, give en_US.
	 */
	public static String languageToLocal(String language){
		if(language.equals(FR_FR_LANGUAGE)){
			return "fr_FR";
		}
		else if(language.equals(IT_IT_LANGUAGE)){
			return "it_IT";
		}
		else if(language.equals(ES_ES_LANGUAGE)){
			return "es_ES";
		}
		else if(language.equals(DE_DE_LANGUAGE)){
			return "de_DE";
		}
		else if(language.equals(ZH_CN_LANGUAGE)){
			return "zh_CN";
		}
		else if(language.equals(PL_PL_LANGUAGE)){
			return "pl_PL";
		}
		else if(language.equals(NL_NL_LANGUAGE)){
			return "nl_NL";
		}
		else if(language.equals(KO_KR_LANGUAGE)){
			return "ko_KR";
		}
		else if(language.equals(AR_AR_LANGUAGE)){
			return "ar_AR";
		}
		else{
			return "en_US";
		}
	}
	
	/**
	 * Returns only the language part, with en as the fallback.
	 */
	public static String languageToDictionaryLocal(String language){
		if(language.equals(FR_FR_LANGUAGE)){
			return "fr";
		}
		else if(language.equals(IT_IT_LANGUAGE)){
			return "it";
		}
		else if(language.equals(ES_ES_LANGUAGE)){
			return "es";
		}
		else if(language.equals(DE_DE_LANGUAGE)){
			return "de";
		}
		else if(language.equals(ZH_CN_LANGUAGE)){
			return "zh";
		}
		else if(language.equals(PL_PL_LANGUAGE)){
			return "pl";
		}
		else if(language.equals(NL_NL_LANGUAGE)){
			return "nl";
		}
		else if(language.equals(KO_KR_LANGUAGE)){
			return "ko";
		}
		else if(language.equals(AR_AR_LANGUAGE)){
			return "ar";
		}
		else{
			return "en";
		}
	}
	
	/**
	 * Any other code, including en_US and en_GB, gives English.
	 */
	public static String localToLanguage(String local){
		if(local.equals("fr_FR")){
			return FR_FR_LANGUAGE;
		}
		else if(local.equals("it_IT")){
			return IT_IT_LANGUAGE;
		}
		else if(local.equals("es_ES")){
			return ES_ES_LANGUAGE;
		}
		else if(local.equals("de_DE")){
			return DE_DE_LANGUAGE;
		}
		else if(local.equals("zh_CN")){
			return ZH_CN_LANGUAGE;
		}
		else if(local.equals("pl_PL")){
			return PL_PL_LANGUAGE;
		}
		else if(local.equals("nl_NL")){
			return NL_NL_LANGUAGE;
		}
		else if(local.equals("ko_KR")){
			return KO_KR_LANGUAGE;
		}
		else if(local.equals("ar_AR")){
			return AR_AR_LANGUAGE;
		}
		else{
			return EN_EN_LANGUAGE;
		}
	}

	/**
	 * Returns a lower-case English word for the language, with english as the fallback.
	 */
	public static String localToAIPromptLanguage(String local){
		if(local.equals("fr_FR")){
			return "french";
		}
		else if(local.equals("it_IT")){
			return "italian";
		}
		else if(local.equals("es_ES")){
			return "spanish";
		}
		else if(local.equals("de_DE")){
			return "german";
		}
		else if(local.equals("zh_CN")){
			return "simplified chinese";
		}
		else if(local.equals("pl_PL")){
			return "polish";
		}
		else if(local.equals("nl_NL")){
			return "dutch";
		}
		else if(local.equals("ko_KR")){
			return "korean";
		}
		else if(local.equals("ar_AR")){
			return "arabic";
		}
		else{
			return "english";
		}
	}

	/**
	 * Accepts 1 or true and 0 or false, ignoring case; anything else, such as yes or an empty
	 * string, gives the error.Not_Applicable term.
	 */
	public static String stringToLocalizedBoolean(CLocalization localization, String bool_string){

		if(bool_string.equalsIgnoreCase("1") || bool_string.equalsIgnoreCase("true")){
			return localization.getTerm("label.true");
		}

		if(bool_string.equalsIgnoreCase("0") || bool_string.equalsIgnoreCase("false")){
			return localization.getTerm("label.false");
		}

		return localization.getTerm("error.Not_Applicable");
	}

	public static String booleanToLocalizedBoolean(CLocalization localization, boolean boolean_bool){
		if(boolean_bool){
			return localization.getTerm("label.true");
		}
		if(!boolean_bool){
			return localization.getTerm("label.false");
		}
		return localization.getTerm("error.Not_Applicable");
	}

	/**
	 * Compares against the localized true and false labels, ignoring case; text that matches
	 * neither gives "0", the same as false.
	 */
	public static String localizedBooleanToStringInteger(CLocalization localization, String bool_string_localized){

		if(bool_string_localized.equalsIgnoreCase(localization.getTerm("label.true"))){
			return "1";
		}

		if(bool_string_localized.equalsIgnoreCase(localization.getTerm("label.false"))){
			return "0";
		}

		return "0";
	}

	/**
	 * Same comparison, returning a boolean; unmatched text gives false.
	 */
	public static boolean localizedBooleanToStringBoolean(CLocalization localization, String bool_string_localized){

		if(bool_string_localized.equalsIgnoreCase(localization.getTerm("label.true"))){
			return true;
		}

		if(bool_string_localized.equalsIgnoreCase(localization.getTerm("label.false"))){
			return false;
		}

		return false;
	}
	
	/**
	 * Maps boolean, integer and string, ignoring case, to their type.* terms; any other type gives
	 * error.Not_Applicable.
	 */
	public static String stringTypeToLocalizedType(CLocalization localization, String db_type){

		if(db_type.equalsIgnoreCase("boolean")){
			return localization.getTerm("type.boolean");
		}

		if(db_type.equalsIgnoreCase("integer")){
			return localization.getTerm("type.integer");
		}

		if(db_type.equalsIgnoreCase("string")){
			return localization.getTerm("type.string");
		}

		return localization.getTerm("error.Not_Applicable");
	}
}
