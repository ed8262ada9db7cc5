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

import com.inet.shared.utils.BlendComposite.BlendingMode;

/**
 * Compositing an image with blend composites and layers.
 */
public class LayerGraphics2DTest {

    @Test
    public void layerIsCompositedIntoTheTargetWithItsAlpha() {
        BufferedImage image = new BufferedImage( 20, 20, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = image.createGraphics();
        g.setColor( Color.WHITE );
        g.fillRect( 0, 0, 20, 20 );

        LayerGraphics2D layers = new LayerGraphics2D();
        layers.setGraphics( g );
        layers.setInitialInformation( new Rectangle( 0, 0, 20, 20 ), new AffineTransform() );
        layers.addLayer( false, false, BlendComposite.getInstance( BlendingMode.MULTIPLY, 0.5f ) );
        assertEquals( 1, layers.getNumOfLayers() );
        layers.setColor( Color.RED );
        layers.fillRect( 0, 0, 10, 10 );
        layers.paintLastLayer();
        assertEquals( 0, layers.getNumOfLayers() );

        Color mixed = new Color( image.getRGB( 5, 5 ), true );
        assertEquals( 255, mixed.getRed() );
        assertEquals( 128, mixed.getGreen(), 1 );
        assertEquals( 0xFFFFFFFF, image.getRGB( 15, 15 ) );
        // the base image holds only what was drawn through the layers
        assertEquals( 0x80FF0000, layers.getBaseLayer().getRGB( 5, 5 ) );
        assertThrows( IllegalStateException.class, layers::paintLastLayer );
    }

    @Test
    public void deriveKeepsOrReplacesTheComposite() {
        BlendComposite composite = BlendComposite.getInstance( BlendingMode.SCREEN, 0.5f );
        assertSame( composite, composite.derive( BlendingMode.SCREEN ) );
        assertEquals( BlendingMode.DARKEN, composite.derive( BlendingMode.DARKEN ).getMode() );
        assertEquals( 0.25f, composite.derive( 0.25f ).getAlpha() );
        assertEquals( BlendingMode.NORMAL, BlendingMode.getBlendingMode( (byte)99 ) );
        assertEquals( BlendingMode.HUE, BlendingMode.getBlendingMode( BlendingMode.HUE.getId() ) );
        assertThrows( IllegalArgumentException.class, () -> BlendComposite.getInstance( BlendingMode.ADD, 2f ) );

        BufferedImage mask = new BufferedImage( 4, 4, BufferedImage.TYPE_INT_ARGB );
        mask.setRGB( 0, 0, 0xFF00FF00 );
        composite.setMaskImage( mask );
        assertSame( composite, composite.derive( 4, 4 ) );
        BufferedImage scaled = composite.derive( 8, 6 ).getMask();
        assertEquals( 8, scaled.getWidth() );
        assertEquals( 6, scaled.getHeight() );
        assertEquals( 0xFF00FF00, scaled.getRGB( 0, 0 ) );
    }
}
