/*
 * Turns per-criterion scores into a weighted percentage and maps that percentage to a quality
 * band, for two measures: SMART with five criteria and INVEST with six. Weights and band limits
 * are read from AppContext.applicationPropsAlt on every call, so changes there take effect at
 * once. Each measure follows the same chain: the weighted score feeds the code or label method,
 * and the code feeds the color method. Codes 10, 20, 30, 40 and 50 run from excellent to not set.
 */
package acme;

import com.zenrano.xcommon.CLocalization;
import com.zenrano.xcommon.IConstants;
import com.zenrano.xcommon.IConstantsStyle;

import java.awt.Color;

public class QualityRatings implements ReportExportable, IConstants {

	/**
	 * Returns 100 times the weighted mean of the five scores, rounded. For scores 1,1,0,1,1 with
	 * all weights 1, the result is round(100*4/5) = 80. If every weight is 0, the division yields
	 * NaN and Math.round gives 0.
	 */
	public static int weightedSmartScore(final int sScore, final int mScore, final int aScore, final int rScore,
										  final int tScore) {
		return (short) Math.round(
				100.0 * ((sScore * (double) AppContext.applicationPropsAlt.getSmartSWeight() +
						mScore * (double) AppContext.applicationPropsAlt.getSmartMWeight() +
						aScore * (double) AppContext.applicationPropsAlt.getSmartAWeight() +
						rScore * (double) AppContext.applicationPropsAlt.getSmartRWeight() +
						tScore * (double) AppContext.applicationPropsAlt.getSmartTWeight()) /
						((double) AppContext.applicationPropsAlt.getSmartSWeight() +
								AppContext.applicationPropsAlt.getSmartMWeight() +
								AppContext.applicationPropsAlt.getSmartAWeight() +
								AppContext.applicationPropsAlt.getSmartRWeight() +
								AppContext.applicationPropsAlt.getSmartTWeight())));
	}

	public static String smartQualityLabel(final int value) {
		return smartQualityLabel(value, AppContext.localization);
	}

	/**
	 * Tests the limits from the highest band down and returns the first match, so a value that
	 * meets several limits gets the best band. A value equal to a band code (10 to 40) also
	 * selects that band, which lets a stored code be relabelled. Values from 0 that miss every
	 * band are labelled not set; negative values give the literal "()".
	 */
	public static String smartQualityLabel(final int value, final CLocalization theLocalization) {
		if (value >= AppContext.applicationPropsAlt.getSmartLimitExcellent() || value == 10) {
			return theLocalization.getTerm("label.Excellent_quality");
		} else if (value >= AppContext.applicationPropsAlt.getSmartLimitGood() || value == 20) {
			return theLocalization.getTerm("label.Good_quality");
		} else if (value >= AppContext.applicationPropsAlt.getSmartLimitAcceptable() ||
				value == 30) {
			return theLocalization.getTerm("label.Acceptable_quality");
		} else if (value >= 100 || value == 40) {
			return theLocalization.getTerm("label.Poor_quality");
		} else if (value >= 0) {
			return theLocalization.getTerm("label.Not_set_quality");
		}
		return "()";
	}

	/**
	 * Follows the same cascade as smartQualityLabel but returns the band code; unlike the label,
	 * negative values fall into 50 instead of getting a separate result.
	 */
	public static short smartQualityCode(final int value) {
		if (value >= AppContext.applicationPropsAlt.getSmartLimitExcellent() || value == 10) {
			return 10;
		} else if (value >= AppContext.applicationPropsAlt.getSmartLimitGood() || value == 20) {
			return 20;
		} else if (value >= AppContext.applicationPropsAlt.getSmartLimitAcceptable() ||
				value == 30) {
			return 30;
		} else if (value >= 100 || value == 40) {
			return 40;
		} else {
			return 50;
		}
	}

	/**
	 * Maps a band code to its style color; any value other than the five codes returns null.
	 */
	public static Color smartQualityColor(final short quality) {
		Color color = null;
		switch (quality) {
			case 10:
				color = IConstantsStyle.COLOR_QUALITY_EXCELLENT;
				break;
			case 20:
				color = IConstantsStyle.COLOR_QUALITY_GOOD;
				break;
			case 30:
				color = IConstantsStyle.COLOR_QUALITY_ACCEPTABLE;
				break;
			case 40:
				color = IConstantsStyle.COLOR_QUALITY_POOR;
				break;
			case 50:
				color = IConstantsStyle.COLOR_QUALITY_NOT_SET;
				break;
			default:
		}
		return color;
	}

	// ----
	// ---- INVEST quality measure
	// ----

	public static int weightedInvestScore(final int iScore, final int nScore, final int vScore, final int eScore,
										   final int sScore, final int tScore) {
		// Same weighted mean as the SMART score, over six criteria: scores 1,1,1,0,1,1 with equal
		// weights give round(100*5/6) = 83.
		return (short) Math.round(
				100.0 * ((iScore * (double) AppContext.applicationPropsAlt.getInvestIWeight() +
						nScore * (double) AppContext.applicationPropsAlt.getInvestNWeight() +
						vScore * (double) AppContext.applicationPropsAlt.getInvestVWeight() +
						eScore * (double) AppContext.applicationPropsAlt.getInvestEWeight() +
						sScore * (double) AppContext.applicationPropsAlt.getInvestSWeight() +
						tScore * (double) AppContext.applicationPropsAlt.getInvestTWeight()) /
						((double) AppContext.applicationPropsAlt.getInvestIWeight() +
								AppContext.applicationPropsAlt.getInvestNWeight() +
								AppContext.applicationPropsAlt.getInvestVWeight() +
								AppContext.applicationPropsAlt.getInvestEWeight() +
								AppContext.applicationPropsAlt.getInvestSWeight() +
								AppContext.applicationPropsAlt.getInvestTWeight())));
	}

	public static String investQualityLabel(final int value) {
		return investQualityLabel(value, AppContext.localization);
	}

	/**
	 * Same cascade as the SMART label, using the INVEST limits; negative values give "()".
	 */
	public static String investQualityLabel(final int value, final CLocalization theLocalization) {
		if (value >= AppContext.applicationPropsAlt.getInvestLimitExcellent() || value == 10) {
			return theLocalization.getTerm("label.Excellent_quality");
		} else if (value >= AppContext.applicationPropsAlt.getInvestLimitGood() ||
				value == 20) {
			return theLocalization.getTerm("label.Good_quality");
		} else if (value >= AppContext.applicationPropsAlt.getInvestLimitAcceptable() ||
				value == 30) {
			return theLocalization.getTerm("label.Acceptable_quality");
		} else if (value >= 100 || value == 40) {
			return theLocalization.getTerm("label.Poor_quality");
		} else if (value >= 0) {
			return theLocalization.getTerm("label.Not_set_quality");
		}
		return "()";
	}

	/**
	 * Mirrors the bands of investQualityLabel but yields 50 for every value that misses them,
	 * negatives included.
	 */
	public static short investQualityCode(final int value) {
		if (value >= AppContext.applicationPropsAlt.getInvestLimitExcellent() || value == 10) {
			return 10;
		} else if (value >= AppContext.applicationPropsAlt.getInvestLimitGood() || value == 20) {
			return 20;
		} else if (value >= AppContext.applicationPropsAlt.getInvestLimitAcceptable() ||
				value == 30) {
			return 30;
		} else if (value >= 100 || value == 40) {
			return 40;
		} else {
			return 50;
		}
	}

	/**
	 * Same code-to-color table as smartQualityColor; unknown codes give null.
	 */
	public static Color investQualityColor(final short quality) {
		Color color = null;
		switch (quality) {
			case 10:
				color = IConstantsStyle.COLOR_QUALITY_EXCELLENT;
				break;
			case 20:
				color = IConstantsStyle.COLOR_QUALITY_GOOD;
				break;
			case 30:
				color = IConstantsStyle.COLOR_QUALITY_ACCEPTABLE;
				break;
			case 40:
				color = IConstantsStyle.COLOR_QUALITY_POOR;
				break;
			case 50:
				color = IConstantsStyle.COLOR_QUALITY_NOT_SET;
				break;
			default:
		}
		return color;
	}

}
