/*
 * Checks BlendComposite and LayerGraphics2D by drawing into small ARGB images and reading the
 * pixels back. A LayerGraphics2D first gets a target Graphics2D plus its initial bounds and
 * transform. addLayer then opens a layer that takes the drawing until paintLastLayer blends it
 * into what lies below with the layer's composite. The other tests use a BlendComposite directly
 * as the composite of a plain Graphics2D, alone, with a mask or with a backdrop, and check when
 * derive keeps or replaces an instance.
 */
package com.inet.shared.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.inet.cache.image.SerializableImage;

import com.inet.shared.utils.BlendComposite.BlendingMode;

/**
 * Compositing an image with blend composites and layers.
 */
public class LayerGraphics2DTest {

    @Test
    public void layerIsBlendedIntoTheTargetWithItsModeAndAlpha() {
        BufferedImage image = new BufferedImage( 20, 20, BufferedImage.TYPE_INT_ARGB );
        LayerGraphics2D layers = new LayerGraphics2D();
        layers.setGraphics( image.createGraphics() );
        layers.setInitialInformation( new Rectangle( 0, 0, 20, 20 ), new AffineTransform() );
        layers.setColor( Color.BLUE );
        layers.fillRect( 0, 0, 20, 20 );
        // This layer blends with MULTIPLY at alpha 0.5, while the blue fill before it went
        // straight to the target.
        layers.addLayer( false, false, BlendComposite.getInstance( BlendingMode.MULTIPLY, 0.5f ) );
        assertEquals( 1, layers.getNumOfLayers() );
        layers.setColor( Color.RED );
        layers.fillRect( 0, 0, 10, 10 );
        // Closing the only layer brings the count back to zero, and a further call with no open
        // layer throws.
        layers.paintLastLayer();
        assertEquals( 0, layers.getNumOfLayers() );

        // red multiplied with blue is black, mixed half with the blue
        assertEquals( 0xFF000080, image.getRGB( 5, 5 ), Integer.toHexString( image.getRGB( 5, 5 ) ) );
        // The layer only covered 0 to 10, so the lower right quarter keeps the plain blue.
        assertEquals( 0xFF0000FF, image.getRGB( 15, 15 ) );
        // the base image holds what reached the target
        assertEquals( 0xFF000080, layers.getBaseLayer().getRGB( 5, 5 ) );
        assertThrows( IllegalStateException.class, layers::paintLastLayer );
    }

    @Test
    public void maskLimitsTheBlending() {
        BufferedImage mask = new BufferedImage( 20, 20, BufferedImage.TYPE_INT_ARGB );
        Graphics2D m = mask.createGraphics();
        // The mask is filled only over its left half, columns 0 to 9, with the graphics' default
        // color.
        m.fillRect( 0, 0, 10, 20 );
        m.dispose();
        BlendComposite screen = BlendComposite.getInstance( BlendingMode.SCREEN );
        screen.setMaskImage( new SerializableImage( mask, null ) );

        BufferedImage image = new BufferedImage( 20, 20, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = image.createGraphics();
        g.setColor( Color.BLUE );
        g.fillRect( 0, 0, 20, 20 );
        g.setComposite( screen );
        g.setColor( Color.RED );
        g.fillRect( 0, 0, 20, 20 );
        g.dispose();
        // Screen of red 255,0,0 over blue 0,0,255 gives 255,0,255 inside the mask, while column
        // 15, outside the mask, stays blue.
        assertEquals( 0xFFFF00FF, image.getRGB( 5, 5 ) );
        assertEquals( 0xFF0000FF, image.getRGB( 15, 5 ) );
    }

    /**
     * Draw a source color with a mode over a destination color.
     */
    private static int blend( BlendingMode mode, int src, int dst ) {
        // Each call draws onto a fresh 1x1 image, so the single pixel shows the result of the mode
        // alone.
        BufferedImage image = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB );
        image.setRGB( 0, 0, dst );
        Graphics2D g = image.createGraphics();
        g.setComposite( BlendComposite.getInstance( mode ) );
        g.setColor( new Color( src, true ) );
        g.fillRect( 0, 0, 1, 1 );
        g.dispose();
        return image.getRGB( 0, 0 );
    }

    @Test
    public void blendingModes() {
        int src = 0xFFC86432; // 200, 100, 50
        int dst = 0xFF6496FA; // 100, 150, 250
        // Multiply is src*dst/255 per channel, rounded down: 200*100/255=78 (0x4E), 100*150/255=58
        // (0x3A), 50*250/255=49 (0x31).
        assertEquals( 0xFF4E3A31, blend( BlendingMode.MULTIPLY, src, dst ) );
        // Screen is src+dst minus the multiply result: 300-78=222 (0xDE), 250-58=192 (0xC0),
        // 300-49=251 (0xFB).
        assertEquals( 0xFFDEC0FB, blend( BlendingMode.SCREEN, src, dst ) );
        assertEquals( 0xFF646432, blend( BlendingMode.DARKEN, src, dst ) );
        assertEquals( 0xFFC896FA, blend( BlendingMode.LIGHTEN, src, dst ) );
        assertEquals( 0xFF6432C8, blend( BlendingMode.DIFFERENCE, src, dst ) );
        // Add caps each channel at 255: the sums of 300 become 0xFF, while 250 stays 0xFA.
        assertEquals( 0xFFFFFAFF, blend( BlendingMode.ADD, src, dst ) );
        // Subtract takes dst minus src and stops at zero: 100-200 gives 0, 150-100=50 and
        // 250-50=200.
        assertEquals( 0xFF0032C8, blend( BlendingMode.SUBTRACT, src, dst ) );
        // RED takes the red channel of the source (200) and the green and blue channels of the
        // destination.
        assertEquals( 0xFFC896FA, blend( BlendingMode.RED, src, dst ) );
        assertEquals( src, blend( BlendingMode.NORMAL, src, dst ) );
        // over a transparent destination the source color is kept
        assertEquals( src, blend( BlendingMode.MULTIPLY, src, 0 ) );
        // a transparent source leaves the destination
        assertEquals( dst, blend( BlendingMode.DIFFERENCE, 0x00FFFFFF, dst ) );
    }

    @Test
    public void deriveKeepsOrReplacesTheComposite() {
        BlendComposite composite = BlendComposite.getInstance( BlendingMode.SCREEN, 0.5f );
        assertSame( composite, composite.derive( BlendingMode.SCREEN ) );
        assertEquals( BlendingMode.DARKEN, composite.derive( BlendingMode.DARKEN ).getMode() );
        assertEquals( 0.25f, composite.derive( 0.25f ).getAlpha() );
        // An unknown id such as 99 maps to NORMAL, while a known id maps back to its own mode.
        assertEquals( BlendingMode.NORMAL, BlendingMode.getBlendingMode( (byte)99 ) );
        assertEquals( BlendingMode.HUE, BlendingMode.getBlendingMode( BlendingMode.HUE.getId() ) );
        // An alpha above 1 is rejected.
        assertThrows( IllegalArgumentException.class, () -> BlendComposite.getInstance( BlendingMode.ADD, 2f ) );

        BufferedImage mask = new BufferedImage( 4, 4, BufferedImage.TYPE_INT_ARGB );
        mask.setRGB( 0, 0, 0xFF00FF00 );
        composite.setMaskImage( mask );
        // Deriving to the mask's own size keeps the instance. Another size gives a composite whose
        // mask is scaled to that size, with the green corner pixel still in place.
        assertSame( composite, composite.derive( 4, 4 ) );
        BufferedImage scaled = composite.derive( 8, 6 ).getMask();
        assertEquals( 8, scaled.getWidth() );
        assertEquals( 6, scaled.getHeight() );
        assertEquals( 0xFF00FF00, scaled.getRGB( 0, 0 ) );
    }

    @Test
    public void nestedLayerUnderATransformKeepsTheClip() {
        BufferedImage image = new BufferedImage( 20, 20, BufferedImage.TYPE_INT_ARGB );
        LayerGraphics2D layers = new LayerGraphics2D();
        layers.setGraphics( image.createGraphics() );
        layers.setInitialInformation( new Rectangle( 0, 0, 20, 20 ), new AffineTransform() );
        // The translation applies to everything after it, so the outer layer's clip lies 4 pixels
        // further right and down in device space.
        layers.translate( 4, 4 );
        layers.addLayer( false, false, BlendComposite.getInstance( BlendingMode.NORMAL ) );
        layers.clipRect( 0, 0, 8, 8 ); // device 4..12
        layers.addLayer( false, false, BlendComposite.getInstance( BlendingMode.NORMAL ) );
        layers.setColor( Color.RED );
        layers.fillRect( -4, -4, 16, 16 ); // device 0..16
        // Closing the nested layer writes the red into the outer layer over the whole image area,
        // so device pixel 2,2, outside the outer clip, is red.
        layers.paintLastLayer();
        // the nested layer is drawn within the image bounds, not within them shifted by the transform
        assertEquals( 0xFFFF0000, layers.getCurrentState().getRGB( 2, 2 ) );
        // afterwards the parent draws with its own clip again
        layers.setColor( Color.BLUE );
        layers.fillRect( -4, -4, 24, 24 );
        BufferedImage state = layers.getCurrentState();
        assertEquals( 0xFF0000FF, state.getRGB( 10, 10 ) );
        // Only 10,10, inside the clip, turns blue, while 2,2 and 14,14 keep the red of the nested
        // layer.
        assertEquals( 0xFFFF0000, state.getRGB( 2, 2 ) );
        assertEquals( 0xFFFF0000, state.getRGB( 14, 14 ) );
        layers.paintLastLayer();
        assertEquals( 0xFF0000FF, image.getRGB( 10, 10 ) );
        // When the outer layer is painted into the image only the clipped area arrives, so 14,14
        // stays fully transparent although the layer holds red there.
        assertEquals( 0, image.getRGB( 14, 14 ) );
    }

    @Test
    public void backdropPartlyOverlappingTheAreaIsUsed() {
        BufferedImage image = new BufferedImage( 4, 1, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = image.createGraphics();
        g.setColor( Color.BLUE );
        g.fillRect( 0, 0, 4, 1 );
        BufferedImage backdrop = new BufferedImage( 2, 1, BufferedImage.TYPE_INT_ARGB );
        backdrop.setRGB( 0, 0, 0xFFFFFFFF );
        backdrop.setRGB( 1, 0, 0xFFFFFFFF );
        BlendComposite multiply = BlendComposite.getInstance( BlendingMode.MULTIPLY );
        // The white 2x1 backdrop overlaps the filled columns 1 to 3 only at column 1.
        multiply.setBackdrop( backdrop );
        g.setComposite( multiply );
        g.setColor( Color.RED );
        g.fillRect( 1, 0, 3, 1 );
        g.dispose();
        // red multiplied with the white backdrop, not with the blue destination
        assertEquals( 0xFFFF0000, image.getRGB( 1, 0 ), Integer.toHexString( image.getRGB( 1, 0 ) ) );
        // Column 0 lies outside the fill and keeps the blue.
        assertEquals( 0xFF0000FF, image.getRGB( 0, 0 ) );
    }
}
