package com.zenrano.xcommon.image;

import java.awt.image.RGBImageFilter;

/**
 * Scales the alpha of every pixel by opacity/255 (255 leaves the image as it is, 0 makes it
 * transparent).
 */
public class CFilterOpacity extends RGBImageFilter
{
	private final int opacity;

	public CFilterOpacity(int opacity)
	{
		this.opacity = Math.max(0, Math.min(255, opacity));
		canFilterIndexColorModel = true;
	}

	@Override
	public int filterRGB(int x, int y, int rgb)
	{
		int alpha = ((rgb >>> 24) * opacity) / 255;
		return (alpha << 24) | (rgb & 0x00ffffff);
	}
}
