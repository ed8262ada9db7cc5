package com.inet.shared.utils;

import com.inet.annotations.InternalApi;
import com.inet.cache.image.SerializableImage;
import com.inet.logging.LogManager;

import java.awt.Color;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * A Composite that holds a blending mode, an alpha value and optional mask and backdrop images.
 * <p>
 * The contexts created by this composite blend the source with the backdrop, or without a backdrop with the
 * destination, by the blending mode and mix the result into the destination with the alpha value of this composite
 * and of the mask. Source and destination are INT_ARGB data.
 */
@InternalApi
public class BlendComposite implements Composite {


    /**
     * Blending mode.
     */
    @InternalApi
    public enum BlendingMode {
        /**
         * This mode add the color values of both images
         */
        AVERAGE((byte)1),

        /**
         * This mode multiples the color values of each pixel of both
         * images.
         */
        MULTIPLY((byte)2),

        /**
         * As the inverse of multiply blend mode, screen desaturates the
         * colors of both images, producing a brighter and lighter image. The
         * effect of this blend mode when using white as a layer is to invert
         * the image completely.
         */
        SCREEN((byte)3),

        /**
         * This mode selects the smallest values of each pixel of both
         * images.
         */
        DARKEN((byte)4),

        /**
         * This mode selects the largest values of each pixel of both images.
         */
        LIGHTEN((byte)5),

        /**
         * Overlay blend mode combines multiply and screen modes for a result
         * that increases or decreases the colors in the superior layer while
         * preserving shadows and highlights in both of the images.
         */
        OVERLAY((byte)6),

        /**
         * Hard light blend mode combines multiply and screen modes for a
         * result that preserves the luminosity of both images, increasing
         * contrast and saturation.
         */
        HARD_LIGHT((byte)7),

        /**
         * As the opposite of hard light blend mode, soft light mode creates a
         * more subtle blend between two layers. This mode is also very useful
         * for retouching.
         */
        SOFT_LIGHT((byte)8),

        /**
         * This mode subtracts the image below from the higher layer. Like
         * always, white results in full inversion of the below layer, while
         * black results in no change.
         */
        DIFFERENCE((byte)9),

        /**
         * As the opposite of difference blend mode, negation mode results in
         * a grey image when using this blend mode.
         */
        NEGATION((byte)10),

        /**
         * This mode is the same as the DIFFERENCE mode, but with less contrast.
         */
        EXCLUSION((byte)11),

        /**
         * Color dodge blend mode divides the bottom layer by the inverted
         * what is to be above and uses that to brighten the image below.
         */
        COLOR_DODGE((byte)12),

        /**
         * Inverse color dodge blend mode divides the inverse of the bottom
         * layer by what is to be above and the result is then inverted. This
         * mode results in a very bright or faded image, unless black is used
         * as a layer.
         */
        INVERSE_COLOR_DODGE((byte)13),

        /**
         * Soft dodge is similar to color dodge mode, with the exception that
         * the results are much more subtle and smooth.
         */
        SOFT_DODGE((byte)14),

        /**
         * This mode divides the inverse of the bottom layer and then divides
         * the result by the layer above, inverting before returning the
         * result. White as a layer results in an unaltered image.
         */
        COLOR_BURN((byte)15),

        /**
         * Inverse color burn blend mode divides the image below, inverts that
         * value and divides by what\u2019s to be above. This darkens the bottom
         * layer, but doesn\u2019t have much effect unless something white is used
         * as a layer.
         */
        INVERSE_COLOR_BURN((byte)16),

        /**
         * This produces a much more subtle effect when using this blend mode
         * versus the regular burn mode.
         */
        SOFT_BURN((byte)17),

        /**
         * Reflect mode is dependent upon the higher layer. It creates a
         * reflection-like effect on that layer based on how light or dark it
         * is. The effect is much more obvious with lighter colors.
         */
        REFLECT((byte)18),

        /**
         * Glow mode is the inverse of the reflect blend mode.
         */
        GLOW((byte)19),

        /**
         * Frees the cold time colors.
         */
        FREEZE((byte)20),

        /**
         * Frees the heat colors.
         */
        HEAT((byte)21),

        /**
         * This blend mode sums up the top and bottom images. If the sum of
         * brightness exceeds the range of displayable colors, those pixels
         * overflow and remain bright white (a full white pixel in the graphic
         * above will result in a white pixel in the final rendered image).
         */
        ADD((byte)22),

        /**
         * This blend mode is pretty much the opposite of Add mode: instead of
         * adding the upper layer\u2019s brightness or darkness to colors of the
         * image below, Subtract is busy subtracting the values from each
         * other. If the subtraction results in a negative value for the pixel,
         * it is simply clamped to zero (0).
         */
        SUBTRACT((byte)23),

        /**
         * This mode adds the color values of the layer below to twice the values of the layer
         * above, less 256.
         */
        STAMP((byte)24),

        /**
         * This mode simply shows the values of the red channel from the layer
         * above
         */
        RED((byte)25),

        /**
         * This mode simply shows the values of the green channel from the
         * layer above
         */
        GREEN((byte)26),

        /**
         * This mode simply shows the values of the blue channel from the layer
         * above
         */
        BLUE((byte)27),

        /**
         * This mode colorizes the bottom layer with the hue of the top layer,
         * leaving the saturation and luminance untouched.
         */
        HUE((byte)28),

        /**
         * This mode sets the the saturation of the lower layer to the
         * saturation of the top layer, leaving the hue and luminance
         * untouched.
         */
        SATURATION((byte)29),

        /**
         * This mode sets the hue and saturation of the top layer,
         * respectively, leaving the luminance of the bottom layer untouched.
         * This has an effect similar to (but with higher quality results
         * than) the Colorize Filter.
         */
        COLOR((byte)30),

        /**
         * This mode combines the hue and saturation of the base color with
         * the luminance of the blend color. This mode is the opposite of
         * Color Blend Mode.
         */
        LUMINOSITY((byte)31),

        /**
         * This mode places the layer above directly on top of the layer
         * below, with no effect.
         */
        NORMAL((byte)32),

        /**
         * Combination of source with destination that protects the alpha area.
         */
        ADDALPHA((byte)33),

        /**
         * This composite mode ignores alpha of the resulting image
         * shows only the color.
         */
        WITHOUTALPHA((byte)34);

        private final byte id;

        /**
         * The value is stored as a byte, so ids must fit in -128..127.
         */
        BlendingMode( byte id ) {
            this.id = id;

        }

        /**
         * @return the id
         */
        public byte getId() {
            return id;
        }

        /**
         * Gets the BlendingMode by the given id.
         * @param b the id
         * @return the BlendingMode or {@code BlendingMode.NORMAL} if id not found
         */
        public static BlendingMode getBlendingMode( byte b ) {
            // Linear search; an unknown id falls back to NORMAL instead of throwing an error.
            for( BlendingMode m : values() ) {
                if( m.getId() == b ) {
                    return m;
                }
            }
            return NORMAL;
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return "BlendingMode{" + "mode=" + this.name() + '}';
        }
    }


    /**
     * Debug flag. If set, mask and backdrop images outside the drawn range are logged.
     */
    public static boolean           ISDEBUG = false;

    private final float             alpha;

    private BufferedImage           mask;
    private BufferedImage           backdrop;

    private final BlendingMode      mode;

    /**
     * Creates a BlendComposite object with the specified mode and
     * an opaque alpha.
     *
     * @param mode The blending mode of this composite
     */
    public BlendComposite( @Nonnull BlendingMode mode ) {
        this( mode, 1.0f );
    }

    /**
     * Creates a BlendComposite object with the specified blending mode
     * and the specified alpha. The alpha value must range
     * from 0.0 to 1.0.
     *
     * @param mode The blending mode of this composite
     * @param alpha The alpha level of this composite
     * @throws IllegalArgumentException If the alpha value is not comprised
     *        between 0.0 and 1.0
     */
    public BlendComposite( @Nonnull BlendingMode mode, float alpha )
            throws IllegalArgumentException {
        this.mode = mode;

        // The mode is assigned before this check, and a null mode is not rejected here.
        if( (alpha < 0.0f) || (alpha > 1.0f) ) {
            throw new IllegalArgumentException( "alpha must be comprised between 0.0f and 1.0f" );
        }

        this.alpha = alpha;
    }

    /**
     * @return the mask
     */
    public BufferedImage getMask() {
        return mask;
    }

    /**
     * @param backdrop the backdrop to set
     */
    public void setBackdrop( BufferedImage backdrop ) {
        this.backdrop = backdrop;
    }

    /**
     * @return the backdrop
     */
    public BufferedImage getBackdrop() {
        return backdrop;
    }

    /**
     * Creates a BlendComposite object with the specified mode and
     * an opaque alpha.
     *
     * @param mode The blending mode of this composite
     */
    public static BlendComposite getInstance(BlendingMode mode) {
        return new BlendComposite( mode );
    }

    /**
     * Creates a BlendComposite object with the specified mode and
     * the specified alpha.
     *
     * @param mode The blending mode of this composite
     * @param alpha The alpha level of this composite
     */
    public static BlendComposite getInstance(BlendingMode mode, float alpha) {
        return new BlendComposite( mode, alpha );
    }

    /**
     * Creates a new composite based on this composite but with the
     * specified blending mode.
     *
     * @param mode The blending mode of the new composite
     * @return A new composite that uses the specified blending
     *         mode and the alpha value of this composite
     */
    @Nonnull
    public BlendComposite derive(@Nonnull BlendingMode mode) {
        if( this.getMode() == mode ) {
            return this;
        } else {
            return new BlendComposite( mode, this.getAlpha() );
        }
    }

    /**
     * Creates a new composite based on this composite but with the
     * mask image scaled to the specified size.
     *
     * @param width  width of the mask image to scale
     * @param height height of the mask image to scale
     * @return A new composite with the scaled mask, or this composite if there is no mask
     *         or it has already the specified size
     */
    @Nonnull
    public BlendComposite derive(int width, int height) {
        // A null mask or a mask of the same size returns this instance, so callers may receive a
        // shared object.
        if((mask==null) || ((mask.getWidth()==width)&&(mask.getHeight()==height))) {
            return this;
        } else {
            // The copy keeps only the scaled mask; the backdrop is not copied.
            BlendComposite bm = new BlendComposite(this.getMode(), alpha);
            bm.setMaskImage(new SerializableImage(mask.getScaledInstance(width, height, Image.SCALE_SMOOTH), null));
            return bm;
        }
    }

    /**
     * Creates a new composite based on this composite but with the
     * specified alpha value.
     *
     * @param alpha The alpha value of the new composite
     * @return A new BlendComposite object with the specified alpha value
     *         and the blendcomposite of this composite
     */
    @Nonnull
    public BlendComposite derive(float alpha) {
        if(this.alpha==alpha) {
            return this;
        } else {
            BlendComposite obj = new BlendComposite( this.getMode(), alpha );
            // The mask is shared, not copied; the backdrop is dropped.
            obj.setMaskImage(this.getMask());
            return obj;
        }
    }

    /**
     * Returns the alpha value of this composite.
     * @return composite alpha value, between 0.0 and 1.0
     */
    public float getAlpha() {
        return alpha;
    }

    /**
     * Returns the blending mode of this composite.
     * @return composite blending mode
     */
    public BlendingMode getMode() {
        return mode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The hash ignores mask and backdrop, matching equals.
        return Float.floatToIntBits( alpha ) * 31 + mode.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if( ! (obj instanceof BlendComposite) ) {
            return false;
        }

        BlendComposite bc = (BlendComposite)obj;

        // Modes are compared through their hash codes, and alpha with ==, so NaN never equals
        // itself; mask and backdrop are ignored.
        return (this.mode.hashCode() == bc.mode.hashCode()) && (this.alpha == bc.alpha);
    }

    /**
     * Set the image the alpha channel to mask the blend composite
     * @param mask the mask
     */
    public void setMaskImage( BufferedImage mask ) {
        this.mask = mask;
    }

    private BlendComposite.BlendContext blendContext = null;

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public CompositeContext createContext(@Nonnull ColorModel srcColorModel,
                                          @Nonnull ColorModel dstColorModel,
                                          @Nonnull RenderingHints hints) {
        if( blendContext == null ) {
            // the context reads alpha, mask and backdrop from this composite on each compose
            BlendContext context = new BlendContext();
            context.composite = this;
            context.blender = createBlender( mode );
            blendContext = context;
        }
        return blendContext;
    }

    /**
     * Creates the blender of a blending mode. Over a transparent destination pixel the source color is kept, over an
     * opaque one the blended color is used, in between both are mixed by the destination alpha.
     *
     * @param mode the blending mode
     * @return the blender
     */
    private static PixelBlender createBlender( BlendingMode mode ) {
        return ( src, dst, res ) -> {
            switch( mode ) {
                case RED:
                case GREEN:
                case BLUE:
                    for( int i = 0; i < 3; i++ ) {
                        res[i] = i == mode.ordinal() - BlendingMode.RED.ordinal() ? src[i] : dst[i];
                    }
                    break;
                case HUE:
                case SATURATION:
                case COLOR:
                case LUMINOSITY:
                    float[] s = Color.RGBtoHSB( src[0], src[1], src[2], null );
                    float[] d = Color.RGBtoHSB( dst[0], dst[1], dst[2], null );
                    boolean hue = mode == BlendingMode.HUE || mode == BlendingMode.COLOR;
                    boolean saturation = mode == BlendingMode.SATURATION || mode == BlendingMode.COLOR;
                    boolean luminosity = mode == BlendingMode.LUMINOSITY;
                    int rgb = Color.HSBtoRGB( hue ? s[0] : d[0], saturation ? s[1] : d[1], luminosity ? s[2] : d[2] );
                    res[0] = (rgb >> 16) & 0xFF;
                    res[1] = (rgb >> 8) & 0xFF;
                    res[2] = rgb & 0xFF;
                    break;
                default:
                    for( int i = 0; i < 3; i++ ) {
                        res[i] = Math.max( 0, Math.min( 255, blendChannel( mode, src[i], dst[i] ) ) );
                    }
            }
            for( int i = 0; i < 3; i++ ) {
                res[i] = src[i] + (res[i] - src[i]) * dst[3] / 255;
            }
        };
    }

    /**
     * Blends one color channel.
     *
     * @param mode the blending mode
     * @param s the source value, 0 to 255
     * @param d the destination value, 0 to 255
     * @return the blended value, may be outside of 0 to 255
     */
    private static int blendChannel( BlendingMode mode, int s, int d ) {
        switch( mode ) {
            case AVERAGE:             return (s + d) / 2;
            case MULTIPLY:            return s * d / 255;
            case SCREEN:              return 255 - (255 - s) * (255 - d) / 255;
            case DARKEN:              return Math.min( s, d );
            case LIGHTEN:             return Math.max( s, d );
            case OVERLAY:             return d < 128 ? 2 * s * d / 255 : 255 - 2 * (255 - s) * (255 - d) / 255;
            case HARD_LIGHT:          return s < 128 ? 2 * s * d / 255 : 255 - 2 * (255 - s) * (255 - d) / 255;
            case SOFT_LIGHT:          return s * d / 255 + d * (255 - (255 - s) * (255 - d) / 255 - s * d / 255) / 255;
            case DIFFERENCE:          return Math.abs( d - s );
            case NEGATION:            return 255 - Math.abs( 255 - d - s );
            case EXCLUSION:           return d + s - 2 * d * s / 255;
            case COLOR_DODGE:         return s == 255 ? 255 : d * 255 / (255 - s);
            case INVERSE_COLOR_DODGE: return d == 255 ? 255 : s * 255 / (255 - d);
            case SOFT_DODGE:          return d + s < 256 ? (s == 255 ? 255 : d * 128 / (255 - s)) : (d == 0 ? 0 : 255 - (255 - s) * 128 / d);
            case COLOR_BURN:          return s == 0 ? 0 : 255 - (255 - d) * 255 / s;
            case INVERSE_COLOR_BURN:  return d == 0 ? 0 : 255 - (255 - s) * 255 / d;
            case SOFT_BURN:           return d + s < 256 ? (d == 255 ? 255 : s * 128 / (255 - d)) : (s == 0 ? 0 : 255 - (255 - d) * 128 / s);
            case REFLECT:             return s == 255 ? 255 : d * d / (255 - s);
            case GLOW:                return d == 255 ? 255 : s * s / (255 - d);
            case FREEZE:              return s == 0 ? 0 : 255 - (255 - d) * (255 - d) / s;
            case HEAT:                return d == 0 ? 0 : 255 - (255 - s) * (255 - s) / d;
            case ADD:                 return s + d;
            case SUBTRACT:            return d - s;
            case STAMP:               return d + 2 * s - 256;
            default:                  return s; // NORMAL, ADDALPHA and WITHOUTALPHA show the source color
        }
    }

    private interface PixelBlender {

        /**
         * Blends two pixels.
         *
         * @param pix1 first pixel as [R, G, B, A]
         * @param pix2 second pixel as [R, G, B, A]
         * @param res receives the blended pixel
         */
        public void blendPixel( int[] pix1, int[] pix2, int[] res );

    }

    /**
     * Composite context based on the rules specified by Porter-Duff.
     */
    private class BlendContext implements CompositeContext {

        private PixelBlender blender;

        private BlendComposite composite;

        /**
         * {@inheritDoc}
         */
        @Override
        public void dispose() {

            // Do nothing
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void compose(@Nonnull Raster src, @Nonnull Raster dstIn, @Nonnull WritableRaster dstOut) {

            // Only the overlap of source and destination is processed.
            final int w = Math.min( src.getWidth(), dstIn.getWidth() );
            final int h = Math.min( src.getHeight(), dstIn.getHeight() );
            float a = composite.getAlpha();
            BufferedImage m = composite.getMask();
            BufferedImage b = composite.getBackdrop();
            Raster mRaster = null;
            Raster bRaster = null;

            if( m != null ) {
                // The absolute translation is used as the mask offset in image coordinates.
                int mTranslateX = Math.abs( dstIn.getSampleModelTranslateX() );
                int mTranslateY = Math.abs( dstIn.getSampleModelTranslateY() );
                // A mask that does not cover the whole area is ignored rather than clipped, so
                // drawing goes on unmasked.
                if( (m.getWidth() < mTranslateX + w) || (m.getHeight() < mTranslateY + h) ) {
                    if( ISDEBUG ) {
                        LogManager.getApplicationLogger().warn( "Mask Image outside the range. Mask size is " + m.getWidth() + "x" + m.getHeight() + "\t" + //
                                "Maxposition is " + (mTranslateX + w) + "(" + w + "):" + (mTranslateY + h) + "(" + h + ")\n" + //
                                "Src Bounds => " + src.getBounds() + "\tDst Bounds => " + dstIn.getBounds() + "\n" + //
                                Arrays.toString( Thread.currentThread().getStackTrace() ) );
                    }
                } else {
                    mRaster = m.getSubimage( mTranslateX, mTranslateY, w, h ).getRaster();
                }
            }
            if( b != null ) {
                int bTranslateX = Math.abs( dstIn.getSampleModelTranslateX() );
                int bTranslateY = Math.abs( dstIn.getSampleModelTranslateY() );
                if( (b.getWidth() < bTranslateX + w) || (b.getHeight() < bTranslateY + h) ) {
                    // A backdrop that reaches into the area is padded onto a larger transparent
                    // image; one that lies wholly outside it is not used.
                    if( (b.getWidth() > bTranslateX) && (b.getHeight() > bTranslateY) ) {
                        if( ISDEBUG ) {
                            LogManager.getApplicationLogger().warn( "Backdrop Image outside the range. Mask size is " + b.getWidth() + "x" + b.getHeight() + "\t" + //
                                    "Maxposition is " + (bTranslateX + w) + "(" + w + "):" + (bTranslateY + h) + "(" + h + ")\n" + //
                                    "Src Bounds => " + src.getBounds() + "\tDst Bounds => " + dstIn.getBounds() + "\n" + //
                                    Arrays.toString( Thread.currentThread().getStackTrace() ) );
                        }
                        // The padded image covers the offset plus the area, so the sub-image below
                        // is always in bounds.
                        BufferedImage nb = new BufferedImage( w + bTranslateX, h + bTranslateY, BufferedImage.TYPE_INT_ARGB );
                        Graphics2D g2D = nb.createGraphics();
                        g2D.drawImage( b, 0, 0, null );
                        g2D.dispose();
                        bRaster = nb.getSubimage( bTranslateX, bTranslateY, w, h ).getRaster();
                    } else if( ISDEBUG ) {
                        LogManager.getApplicationLogger().warn( "Backdrop Image outside the range. Mask size is " + b.getWidth() + "x" + b.getHeight() + "\t" + //
                                "Maxposition is " + (bTranslateX + w) + "(" + w + "):" + (bTranslateY + h) + "(" + h + ")\n" + //
                                "Src Bounds => " + src.getBounds() + "\tDst Bounds => " + dstIn.getBounds() + "\n" + //
                                Arrays.toString( Thread.currentThread().getStackTrace() ) );
                    }
                } else {
                    bRaster = b.getSubimage( bTranslateX, bTranslateY, w, h ).getRaster();
                }
            }

            int[] result = new int[4];
            int[] srcPixel = new int[4];
            int[] dstPixel = new int[4];
            int[] bPixel = new int[4];
            // Defaults to an opaque value when there is no mask; the default is restored for every
            // pixel.
            int[] mPixel = { 0, 0, 0, 255 };

            int[] srcPixels = new int[w];
            int[] dstPixels = new int[w];
            int[] bPixels = new int[w];

            for( int y = 0; y < h; y++ ) {
                src.getDataElements( 0, y, w, 1, srcPixels );
                dstIn.getDataElements( 0, y, w, 1, dstPixels );

                if( bRaster != null ) {
                    bRaster.getDataElements( 0, y, w, 1, bPixels );
                }

                for( int x = 0; x < w; x++ ) {

                    // pixels are stored as INT_ARGB
                    // our arrays are [R, G, B, A]
                    int pixel = srcPixels[x];
                    srcPixel[0] = (pixel >> 16) & 0xFF;
                    srcPixel[1] = (pixel >> 8) & 0xFF;
                    srcPixel[2] = (pixel) & 0xFF;
                    srcPixel[3] = (pixel >> 24) & 0xFF;

                    // Without a backdrop bPixels stays all zeros, and that value is unpacked but
                    // never used.
                    pixel = bPixels[x];
                    bPixel[0] = (pixel >> 16) & 0xFF;
                    bPixel[1] = (pixel >> 8) & 0xFF;
                    bPixel[2] = (pixel) & 0xFF;
                    bPixel[3] = (pixel >> 24) & 0xFF;

                    pixel = dstPixels[x];
                    dstPixel[0] = (pixel >> 16) & 0xFF;
                    dstPixel[1] = (pixel >> 8) & 0xFF;
                    dstPixel[2] = (pixel) & 0xFF;
                    dstPixel[3] = (pixel >> 24) & 0xFF;

                    mPixel[0] = mPixel[1] = mPixel[2] = 0;
                    mPixel[3] = 255;

                    if( !(bRaster == null || srcPixel[3] == 0) ) {
                        // Copies rather than aliases, so blendPixel cannot change the shared
                        // backdrop buffer.
                        dstPixel = Arrays.copyOf( bPixel, bPixel.length );
                    }

                    blender.blendPixel( srcPixel, dstPixel, result );

                    if( mRaster != null ) {
                        mRaster.getPixel( x, y, mPixel );
                        // The mask alpha replaces the source alpha only after blending, so it
                        // affects only the mix with the destination.
                        srcPixel[3] = mPixel[3];
                    }

                    // mixes the result with the opacity
                    if( a * srcPixel[3] / 255f * dstPixel[3] / 255f == 1 ) {
                        dstPixels[x] = ((mPixel[3] & 0xFF) << 24) |
                                ((result[0] & 0xFF) << 16) |
                                ((result[1] & 0xFF) << 8) |
                                 (result[2] & 0xFF);
                    } else {
                        // This is the standard alpha union: alpha times source alpha, plus the
                        // rest times destination alpha.
                        mPixel[3] = combinedAlpha( a, srcPixel[3] / 255f, dstPixel[3] / 255f );
                        dstPixels[x] = ((mPixel[3] & 0xFF) << 24) |
                                ((blendChannel( a, srcPixel[3] / 255f, dstPixel[3] / 255f, dstPixel[0], result[0] ) & 0xFF) << 16) |
                                ((blendChannel( a, srcPixel[3] / 255f, dstPixel[3] / 255f, dstPixel[1], result[1] ) & 0xFF) << 8) |
                                 (blendChannel( a, srcPixel[3] / 255f, dstPixel[3] / 255f, dstPixel[2], result[2] ) & 0xFF);
                    }
                }

                dstOut.setDataElements( 0, y, w, 1, dstPixels );
            }
        }

        private int blendChannel( float alpha, float alphaSrc, float alphaDst, int dst, int src ) {
            // Multiplies the composite alpha by the source alpha to get the source's weight.
            return blendChannelWithAlpha( alphaSrc * alpha, alphaDst, dst, src );
        }

        private int blendChannelWithAlpha( float alphaRatio, float alphaDst, int dst, int src ) {
            // standard rule : (Sc * Sa * (1 - Da)) + ((1 - Sa) * Da * Dc) + (Sa * Da * f(Sc, Dc))
            // here the blending function source is the zero (plain color) and based on the destination
            return Math.round( (1 / (alphaRatio + ((1 - alphaRatio) * alphaDst))) * ((alphaRatio * src) + ((1 - alphaRatio) * alphaDst * dst)) );
        }

        private int combinedAlpha( float alpha, float alphaSrc, float alphaDst ) {
            return alphaProduct( alphaSrc * alpha, alphaDst );
        }

        private int alphaProduct( float alphaRatio, float alphaDst ) {
            // combined alpha scaled to 0..255
            return Math.round( 255 * (alphaRatio + (1 - alphaRatio) * alphaDst) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "BlendComposite{" + "alpha=" + alpha + ", mode=" + mode + ", mask=" + mask + '}';
    }
}
