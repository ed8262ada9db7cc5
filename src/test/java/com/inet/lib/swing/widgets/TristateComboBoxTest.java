/*
 * Checks the tristate combo box. Its first item starts selected. Entering the undetermined state
 * clears the selection and swaps in a line border without firing an event. Choosing an item
 * restores the original border and fires one TRISTATE change.
 */
package com.inet.lib.swing.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import org.junit.jupiter.api.Test;

import com.inet.lib.swing.LaF;

/**
 * The combo box with a value or the undetermined state.
 */
public class TristateComboBoxTest {

    @Test
    public void switchesBetweenValuesAndTheUndeterminedState() {
        TristateComboBox box = new TristateComboBox( new Object[] { "yes", "no" } );
        List<PropertyChangeEvent> events = new ArrayList<>();
        // Only changes of the TRISTATE property are recorded, so the empty list below means
        // entering the state fired none of them.
        box.addPropertyChangeListener( "TRISTATE", events::add );
        // Kept so the test can check later, by identity, that the very same border object comes
        // back rather than an equal one.
        Border normal = box.getBorder();
        assertFalse( box.isTristate() );
        assertEquals( "yes", box.getSelectedItem() );

        box.setTristate( true );
        assertTrue( box.isTristate() );
        assertNull( box.getSelectedItem() );
        assertEquals( LaF.CLR_GRADIENT, ((LineBorder)box.getBorder()).getLineColor() );
        assertTrue( events.isEmpty() );

        // choosing a value leaves the undetermined state
        box.setSelectedItem( "no" );
        assertFalse( box.isTristate() );
        assertSame( normal, box.getBorder() );
        // Exactly one change is expected, going from true to false as the state is left.
        assertEquals( 1, events.size() );
        assertEquals( Boolean.TRUE, events.get( 0 ).getOldValue() );
        assertEquals( Boolean.FALSE, events.get( 0 ).getNewValue() );
    }
}
