package com.inet.lib.swing;

import com.inet.annotations.InternalApi;

import java.awt.Color;

/**
 * Colors of the look and feel of the Swing components.
 */
@InternalApi
public class LaF {

    /**
     * The light color of gradients and highlight borders.
     */
    public static final Color CLR_GRADIENT = new Color( 0xD6E4F2 );
}
