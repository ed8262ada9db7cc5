package com.inet.lib.swing.widgets;

import com.inet.annotations.InternalApi;

/**
 * A component that can show an undetermined state, e.g. when it edits several values that differ.
 */
@InternalApi
public interface TristateComponent {

    /**
     * Check if the component is in the undetermined state.
     *
     * @return true if undetermined
     */
    boolean isTristate();

    /**
     * Set or leave the undetermined state.
     *
     * @param tristate true for the undetermined state
     */
    void setTristate( boolean tristate );
}
