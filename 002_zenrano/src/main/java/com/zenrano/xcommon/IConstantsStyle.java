/*
 * Holds shared AWT fonts and colours as interface constants. Such fields are implicitly public
 * static final, so each object is built once, when the interface is initialised, and every class
 * that uses it shares it. Fonts use Java's logical family names ("Dialog", "SansSerif",
 * "Monospaced"), which the runtime maps to installed fonts, and their sizes are in points.
 */
package com.zenrano.xcommon;

import java.awt.Color;
import java.awt.Font;

/** Fonts and colours of the user interface, the charts and the status/priority/risk/quality labels. */
public interface IConstantsStyle
{
	/**
	 * Names give size then style; sizes run 9, 11, 12, 13, 14, 18 and 24 points.
	 */
	Font FONT_VERY_SMALL_PLAIN = new Font("Dialog", Font.PLAIN, 9);
	Font FONT_VERY_SMALL_BOLD = new Font("Dialog", Font.BOLD, 9);
	Font FONT_SMALL_PLAIN = new Font("Dialog", Font.PLAIN, 11);
	Font FONT_SMALL_BOLD = new Font("Dialog", Font.BOLD, 11);
	Font FONT_SMALL_ITALIC = new Font("Dialog", Font.ITALIC, 11);
	Font FONT_NORMAL_PLAIN = new Font("Dialog", Font.PLAIN, 12);
	Font FONT_NORMAL_BOLD = new Font("Dialog", Font.BOLD, 12);
	Font FONT_NORMAL_ITALIC = new Font("Dialog", Font.ITALIC, 12);
	Font FONT_NORMAL_BOLDITALIC = new Font("Dialog", Font.BOLD | Font.ITALIC, 12);
	Font FONT_NORMAL_CODE = new Font("Monospaced", Font.PLAIN, 12);
	Font FONT_DESC = new Font("Dialog", Font.ITALIC, 11);
	Font FONT_ADS = new Font("Dialog", Font.BOLD, 13);
	Font FONT_BIGGER_PLAIN = new Font("Dialog", Font.PLAIN, 14);
	Font FONT_BIG_BOLD = new Font("Dialog", Font.BOLD, 14);
	Font FONT_VERY_BIG_PLAIN = new Font("Dialog", Font.PLAIN, 18);
	Font FONT_VERY_BIG_BOLD = new Font("Dialog", Font.BOLD, 18);
	Font FONT_HUGE_PLAIN = new Font("Dialog", Font.PLAIN, 24);
	Font FONT_HUGE_BOLD = new Font("Dialog", Font.BOLD, 24);
	/**
	 * Chart fonts use "SansSerif" rather than "Dialog", at 10 points plain and 12 points bold.
	 */
	Font FONT_CHART_LABELS = new Font("SansSerif", Font.PLAIN, 10);
	Font FONT_CHART_BIG_LABELS = new Font("SansSerif", Font.BOLD, 12);

	Color COLOR_PANEL_BACKGROUND = new Color(238, 238, 238);
	Color COLOR_DARK_ORANGE = new Color(255, 140, 0);
	Color COLOR_VERY_DARK_BLUE = new Color(0, 0, 102);
	Color COLOR_EXTREMELY_DARK_GREY = new Color(32, 32, 32);
	Color COLOR_PARAM = new Color(0, 102, 204);

	/**
	 * Status, priority and quality labels reuse one red (204,0,0), one orange (255,153,0) and one
	 * green (0,153,0), so matching levels look alike across label kinds.
	 */
	Color COLOR_STATUS_NEW = new Color(204, 0, 0);
	Color COLOR_STATUS_ACKNOWLEDGED = new Color(255, 153, 0);
	Color COLOR_STATUS_APPROVED = new Color(0, 153, 0);

	Color COLOR_PRIORITY_LOW = new Color(0, 153, 0);
	Color COLOR_PRIORITY_NORMAL = new Color(255, 153, 0);
	Color COLOR_PRIORITY_HIGH = new Color(204, 0, 0);

	/**
	 * Unset risk and unset quality share the grey (153,153,153); risk runs green, yellow, orange,
	 * red as it rises.
	 */
	Color COLOR_RISK_NOT_SET = new Color(153, 153, 153);
	Color COLOR_RISK_MINIMUM = new Color(0, 153, 0);
	Color COLOR_RISK_MODERATE = new Color(204, 204, 0);
	Color COLOR_RISK_HIGH = new Color(255, 102, 0);
	Color COLOR_RISK_MAXIMUM = new Color(204, 0, 0);

	Color COLOR_QUALITY_NOT_SET = new Color(153, 153, 153);
	Color COLOR_QUALITY_POOR = new Color(204, 0, 0);
	Color COLOR_QUALITY_ACCEPTABLE = new Color(255, 153, 0);
	Color COLOR_QUALITY_GOOD = new Color(102, 204, 0);
	Color COLOR_QUALITY_EXCELLENT = new Color(0, 153, 0);
}
