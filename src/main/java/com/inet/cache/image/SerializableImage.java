package com.inet.cache.image;

import com.inet.annotations.InternalApi;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.ImageIcon;

/**
 * An ARGB copy of an image.
 */
@InternalApi
public class SerializableImage extends BufferedImage
{

    /**
     * Create an ARGB image of the size of the given image and draw the image into it.
     *
     * @param image the image to copy; it is loaded first if needed
     * @param observer the observer of the image or null
     */
    public SerializableImage( @Nonnull Image image, @Nullable ImageObserver observer )
    {
        // Both sizes are read before the buffer exists, waiting for the image to load if needed. A
        // size of zero, or one still negative after loading, makes the BufferedImage constructor
        // throw IllegalArgumentException.
        super( size( image, observer, true ), size( image, observer, false ), TYPE_INT_ARGB );
        Graphics2D g = createGraphics();
        try {
            // Drawn unscaled at the origin into a new ARGB buffer, which starts fully transparent,
            // so transparent source pixels stay transparent.
            g.drawImage( image, 0, 0, observer );
        } finally {
            // The graphics are released even if drawing throws.
            g.dispose();
        }
    }

    /**
     * Get the width or height of an image and wait until the image is loaded if the size is not known yet.
     *
     * @param image the image
     * @param observer the observer of the image or null
     * @param width true for the width, false for the height
     * @return the size
     */
    private static int size( @Nonnull Image image, @Nullable ImageObserver observer, boolean width )
    {
        int size = width ? image.getWidth( observer ) : image.getHeight( observer );
        if( size < 0 ) {
            // for example a scaled instance that is not produced yet; ImageIcon waits until it is loaded
            ImageIcon icon = new ImageIcon( image );
            size = width ? icon.getIconWidth() : icon.getIconHeight();
        }
        return size;
    }
}
