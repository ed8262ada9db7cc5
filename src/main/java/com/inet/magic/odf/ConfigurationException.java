/*
 * Checked exception that carries only a message, with no cause.
 */
package com.inet.magic.odf;

public class ConfigurationException extends Exception {
    
	private static final long serialVersionUID = 8794828035169117941L;
	
	public ConfigurationException(String message) {
        super(message);
    }
    
}
