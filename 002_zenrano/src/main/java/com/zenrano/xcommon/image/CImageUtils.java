/*
 * Builds image variants and converts between AWT image types. The HSB and opacity filters pass an
 * image through an AWT producer with CFilterHSB or CFilterOpacity and redraw the result into a new
 * ARGB BufferedImage. merge and concat draw onto copies made by the two cloneBufferedImage
 * overloads. Other helpers load classpath icons, write PNG or base64 payloads to files, and scale
 * one HSB component of a Color.
 */
package com.zenrano.xcommon.image;

import com.zenrano.xcommon.IConstantsLogSettings;
import com.zenrano.xcommon.utils.CTraceUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class CImageUtils implements IConstantsLogSettings {

    /**
     * The four presets differ only in the saturation and brightness shifts handed to filterHSB,
     * and all pass 0 for hue. Even buildNoFocus, with every shift at zero, returns a new ARGB
     * copy.
     */
    public static Image buildDisabled(BufferedImage img) {
        return filterHSB(img, 0, -0.8f, -0.08f);
    }

    public static Image buildNoFocus(BufferedImage img) {
        return filterHSB(img, 0, -0.0f, 0.0f);
    }

    public static Image buildFocus(BufferedImage img) {
        return filterHSB(img, 0, 0f, -0.1f);
    }

    public static Image buildSidebar(BufferedImage img) {
        return filterHSB(img, 0, 0.9f, -0.05f);
    }

    /**
     * @param baseImage image to enhance, used as base image.
     * @param overlayImage image to add to base image
     * @param transparency (between 0 and 1) - 0 means 100 % transparency, 1 means no transparency at all.
     * @param centered if true overlay is centered on base image: then overlayImage should be smaller than baseImage.
     *            If false overlay is top-left aligned.
     * @return an enhanced image buit
     */
    public static BufferedImage merge(BufferedImage baseImage, BufferedImage overlayImage, float transparency, boolean centered) {

        // Both inputs are copied so drawing leaves the caller's images untouched; the base copy
        // keeps its colour model and is what gets returned.
        BufferedImage buffImage = cloneBufferedImage(baseImage);
        BufferedImage buffOverlayImage = cloneBufferedImage(overlayImage);

        Graphics2D overlayGraphics = buffImage.createGraphics();
        overlayGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // AlphaComposite.getInstance throws IllegalArgumentException for a transparency outside 0
        // to 1.
        overlayGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency));
        if (centered) {
            // Offsets are integer halves, so a 16x16 overlay on a 32x32 base lands at (8,8). A
            // larger overlay gets negative offsets and is clipped at the edges.
            overlayGraphics.drawImage(buffOverlayImage, (baseImage.getWidth() - overlayImage.getWidth()) / 2,
                    (baseImage.getHeight() - overlayImage.getHeight()) / 2, null);
        } else {
            overlayGraphics.drawImage(buffOverlayImage, 0, 0, null);
        }
        overlayGraphics.dispose();
        return buffImage;
    }

    public static BufferedImage concat(BufferedImage firstImage, BufferedImage secondImage, float transparency, boolean centered) {

        int firstWidth = firstImage.getWidth();
        int firstHeight = firstImage.getHeight();
        int secondWidth = secondImage.getWidth();
        int secondHeight = secondImage.getHeight();
        // Widths add and the taller height wins: 16x16 and 32x24 give a 48x24 canvas.
        int concatenatedWidth = firstWidth + secondWidth;
        int concatenatedHeight = Math.max(firstHeight, secondHeight);

        // The first image is always drawn vertically centred at full opacity, whatever centered
        // and transparency say, because both flags only affect the second image at x = firstWidth.
        // In the 16x16 and 32x24 case the first lands at y = 4 and the second at y = 0.
        BufferedImage buffConcatImage = cloneBufferedImage(firstImage, concatenatedWidth, concatenatedHeight);
        BufferedImage buffOverlayImage = cloneBufferedImage(secondImage);

        Graphics2D concatGraphics = buffConcatImage.createGraphics();
        concatGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        concatGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency));
        if (centered) {
            concatGraphics.drawImage(buffOverlayImage, firstWidth, (concatenatedHeight - secondHeight) / 2, null);
        } else {
            concatGraphics.drawImage(buffOverlayImage, firstWidth, 0, null);
        }
        concatGraphics.dispose();
        return buffConcatImage;
    }

    public static BufferedImage overlayCentered(BufferedImage originalImage, BufferedImage overlay) {
        return merge(originalImage, overlay, 1, true);
    }

    public static BufferedImage concat(BufferedImage firstImage, BufferedImage secondImage) {
        return concat(firstImage, secondImage, 1, true);
    }

    public static BufferedImage grey(BufferedImage image) {
        // Clone image to preserve it
        BufferedImage buffImage = cloneBufferedImage(image);
        // Convert to grey
        RenderingHints hints = new RenderingHints(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
        hints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DEFAULT);

        // With a null colour model, the op builds a destination of the source's size in the grey
        // colour space, and filter then fills it.
        ColorSpace gray = ICC_ColorSpace.getInstance(ColorSpace.CS_GRAY);
        ColorConvertOp convertOp = new ColorConvertOp(gray, hints);
        BufferedImage targetImage = convertOp.createCompatibleDestImage(buffImage, null);
        convertOp.filter(buffImage, targetImage);
        return targetImage;
    }

    public static BufferedImage filterHSB(BufferedImage in, float hShift, float sShift, float bShift) {
        CFilterHSB filter = new CFilterHSB(hShift, sShift, bShift);
        FilteredImageSource prod = new FilteredImageSource(in.getSource(), filter);
        return imageToBufferedImage(Toolkit.getDefaultToolkit().createImage(prod));
    }

    public static BufferedImage filterOpacity(BufferedImage originalImage, int opacity) {
        CFilterOpacity filter = new CFilterOpacity(opacity);
        FilteredImageSource prod = new FilteredImageSource(originalImage.getSource(), filter);
        return imageToBufferedImage(Toolkit.getDefaultToolkit().createImage(prod));
    }

    /**
     * An image that is already a BufferedImage comes back as is, so changes to the result show in
     * the icon. Any other image is drawn into a new ARGB image of the same size.
     */
    public static BufferedImage imageIconToBufferedImage(ImageIcon icon) {
        Image image = icon.getImage();
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }
        BufferedImage bufferedimage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics2d = bufferedimage.createGraphics();
        graphics2d.drawImage(image, 0, 0, null);
        graphics2d.dispose();
        return bufferedimage;
    }

    public static BufferedImage cloneBufferedImage(BufferedImage originalImage) {
        ColorModel colorModel = originalImage.getColorModel();
        boolean preMultiplied = colorModel.isAlphaPremultiplied();
        WritableRaster reuseRaster = null;
        // copyData with null allocates a fresh raster holding a copy of the pixels. The clone
        // therefore shares no pixel storage with the original while keeping its colour model and
        // premultiplication, but image properties are not carried over.
        WritableRaster raster = originalImage.copyData(reuseRaster);
        return new BufferedImage(colorModel, raster, preMultiplied, null);
    }

    public static BufferedImage cloneBufferedImage(BufferedImage img, int width, int height) {
        // The canvas is ARGB whatever the source type, with the image at x 0 and centred
        // vertically by integer halves. Anything beyond the given size is clipped, so a smaller
        // height crops the top and bottom.
        BufferedImage targetImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics graphics = targetImage.createGraphics();
        graphics.drawImage(img, 0, (height - img.getHeight()) / 2, null);
        graphics.dispose();
        return targetImage;
    }

    public static BufferedImage imageToBufferedImage(Image image) {
        // getWidth and getHeight with no observer return -1 while the size is unknown, and
        // BufferedImage rejects such sizes with IllegalArgumentException, so the image's size must
        // already be known here.
        BufferedImage result = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics2D = result.createGraphics();
        graphics2D.drawImage(image, 0, 0, null);
        graphics2D.dispose();
        return result;
    }

    public static BufferedImage getBufferedImage(String imageName) {
        CTraceUtils.trace((short) 3, (short) 3, true, "[image         ]  ", "getting buffered image " + imageName + " ...");
        // Looks for resources/icons/<name> first, then falls back to IconUnknown.png under
        // resources/icons and then under src/resources/icons.
        URL URL = CImageUtils.class.getClassLoader().getResource("resources/icons/" + imageName);
        if (null == URL) {
            URL = CImageUtils.class.getClassLoader().getResource("resources/icons/IconUnknown.png");
            if (null == URL)
                URL = CImageUtils.class.getClassLoader().getResource("src/resources/icons/IconUnknown.png");
        }

        // If every lookup misses, URL is null and the trace call throws. Like any read failure,
        // this prints a stack trace and the method returns null, and ImageIO.read itself returns
        // null when no reader knows the format.
        try {
            CTraceUtils.trace((short) 4, (short) 3, true, "[image         ]  ", "got buffered image URL " + URL.getPath() + "/" + URL.getFile());
            return ImageIO.read(URL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The icon is always redrawn into a new ARGB image before writing. A write failure is printed
     * and then rethrown as UncheckedIOException.
     */
    public static void imageIconToPng(ImageIcon icon, File target) {
        Image image = icon.getImage();
        BufferedImage bufferedimage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics2d = bufferedimage.createGraphics();
        graphics2d.drawImage(image, 0, 0, null);
        graphics2d.dispose();
        try {
            ImageIO.write(bufferedimage, "png", target);
        } catch (IOException e) {
            System.err.println("couldn't generate image");
            throw new UncheckedIOException("couldn't generate image", e);
        }
    }

    /**
     * Each of the six colour helpers converts to HSB, scales one component by (1 + pc) or (1 -
     * pc), clamps it to 0..1 and converts back. The result is always opaque, so any alpha in the
     * input is lost. For example, brightness 0.5 raised by 0.2 becomes 0.6.
     */
    public static Color increaseHueColor(Color color, float pcTeintesIncrease) {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);

        // Greys have hue 0, which scaling leaves at 0. A hue clamped to 1.0 gives the same colour
        // as hue 0, since getHSBColor uses only the fractional part of the hue.
        hsb[0] = Math.min(1.0f, hsb[0] * (1.0f + pcTeintesIncrease));
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
    }

    public static Color decreaseHueColor(Color color, float pcTeintesDecrease) {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);

        hsb[0] = Math.max(0.0f, hsb[0] * (1.0f - pcTeintesDecrease));
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
    }

    public static Color increaseSaturationColor(Color color, float pcSaturationIncrease) {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);

        hsb[1] = Math.min(1.0f, hsb[1] * (1.0f + pcSaturationIncrease));
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
    }

    public static Color decreaseSaturationColor(Color color, float pcSaturationDecrease) {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);

        // A percentage of 1 or more drives saturation to 0, which yields a grey of the same
        // brightness.
        hsb[1] = Math.max(0.0f, hsb[1] * (1.0f - pcSaturationDecrease));
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
    }

    public static Color increaseBrightnessColor(Color color, float pcBrightnessIncrease) {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);

        hsb[2] = Math.min(1.0f, hsb[2] * (1.0f + pcBrightnessIncrease));
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
    }

    public static Color decreaseBrightnessColor(Color color, float pcBrightnessDecrease) {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);

        hsb[2] = Math.max(0.0f, hsb[2] * (1.0f - pcBrightnessDecrease));
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
    }

    public static void base64ToImage(String base64, File outputFile) {
        // The input must contain a comma, as in a data URI, and only the text between the first
        // comma and any second one is decoded. Without a comma this indexing throws
        // ArrayIndexOutOfBoundsException, which nothing here catches.
        String base64Code = base64.split(",")[1];
        base64Code = base64Code.trim();

        try {
            // The basic decoder rejects any character outside the base64 alphabet, so line breaks
            // inside the payload fail, while trim only strips the ends. Decoding and writing
            // errors are printed, not thrown.
            byte[] decodedBytes = Base64.getDecoder().decode(base64Code);
            try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
                // The decoded bytes are written unchanged, so the file holds whatever format the
                // payload had.
                fileOutputStream.write(decodedBytes);
                System.out.println("Image generated successfully!");
            }
        } catch (IllegalArgumentException e) {
            System.err.println("Decoding error: " + e.getMessage());
        } catch (IOException e) {
            System.err.println("Writing error : " + e.getMessage());
        }
    }
}
