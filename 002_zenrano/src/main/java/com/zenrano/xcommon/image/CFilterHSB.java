/*
 * An RGBImageFilter whose per-pixel callback goes through the HSB colour model and back.
 */
package com.zenrano.xcommon.image;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

/**
 * Shifts the hue, saturation and brightness of every pixel (each result kept within 0..1),
 * keeping its alpha.
 */
public class CFilterHSB extends RGBImageFilter
{
	private final float hueShift, saturationShift, brightnessShift;

	public CFilterHSB(float hueShift, float saturationShift, float brightnessShift)
	{
		this.hueShift = hueShift;
		this.saturationShift = saturationShift;
		this.brightnessShift = brightnessShift;
		// filterRGB ignores x and y, so an indexed-colour image can be filtered through its
		// palette alone.
		canFilterIndexColorModel = true;
	}

	@Override
	public int filterRGB(int x, int y, int rgb)
	{
		float[] hsb = Color.RGBtoHSB((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, null);
		// Hue is not clamped: HSBtoRGB keeps only its fractional part, so a shift of 1.0 leaves
		// the hue unchanged.
		int shifted = Color.HSBtoRGB(hsb[0] + hueShift, clamp(hsb[1] + saturationShift), clamp(hsb[2] + brightnessShift));
		return (rgb & 0xff000000) | (shifted & 0x00ffffff);
	}

	private static float clamp(float value)
	{
		return Math.max(0f, Math.min(1f, value));
	}
}
