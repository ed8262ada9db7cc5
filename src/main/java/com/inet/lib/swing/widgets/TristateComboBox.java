/*
 * Combo box that can show an undetermined third state. setTristate(true) clears the selection and
 * shows a thick colored border; the next item selection change fires a "TRISTATE" property change
 * and returns to the normal border. The item listener is removed while the selection is cleared,
 * so clearing doesn't end the state at once.
 */
package com.inet.lib.swing.widgets;

import com.inet.lib.swing.LaF;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Very simple combobox that can display the tristate value.
 */
public class TristateComboBox extends JComboBox implements TristateComponent
{

    private boolean tristate = false;
    
    /**
     * Borrowed from a plain text field so the box matches text inputs outside the tristate.
     */
    private Border defaultBorder = new JTextField().getBorder();
    
    private Border tristateBorder = BorderFactory.createLineBorder( LaF.CLR_GRADIENT, 2 );
    
    private ItemListener itemListener = new ItemListener()
    {
    
        @Override
        public void itemStateChanged( ItemEvent e )
        {
            // Old value is the current flag and new value false; property change support fires
            // nothing when both are equal, so listeners only hear about leaving tristate.
            firePropertyChange( "TRISTATE", tristate, false );
            if(tristate)
            {
                setTristate( false );
            }
        }
    };
    
    public TristateComboBox( ComboBoxModel aModel )
    {
        super( aModel );
        addItemListener( itemListener );
        setBorder( defaultBorder );
    }

    public TristateComboBox( Object[] items )
    {
        super( items );
        addItemListener( itemListener );
        setBorder( defaultBorder );
    }

    public TristateComboBox( Vector<?> items )
    {
        super( items );
        addItemListener( itemListener );
        setBorder( defaultBorder );
    }

    public TristateComboBox()
    {
        super();
        addItemListener( itemListener );
        setBorder( defaultBorder );
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTristate()
    {
        return tristate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTristate( boolean tristate )
    {
        this.tristate = tristate;
        if(tristate)
        {
            setBorder( tristateBorder );
            removeItemListener( itemListener );
            // Without the listener removal above, this deselection would fire the listener and
            // immediately reset tristate to false.
            setSelectedIndex( -1 );
            addItemListener( itemListener );
        }
        else
        {
            setBorder( defaultBorder );
        }
    }
}
