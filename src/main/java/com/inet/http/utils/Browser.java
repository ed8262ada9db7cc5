package com.inet.http.utils;

import com.inet.classloader.I18nMessages;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Enum for all known Browser variations that are supported
 */
public enum Browser {
    /** Firefox */
    Firefox,
    /** Chrome */
    Chrome,
    /** Internet Explorer */
    IE,
    /** Microsoft Edge */
    Edge,
    /** Opera */
    Opera,
    /** Safari */
    Safari,
    /** Java */
    Java,
    /** Helpdesk Mobile app */
    HdMobile,
    /** Helpdesk desktop application */
    HdApplication,
    /** PDF viewer application */
    PDFCNetViewer,
    /** Designer application */
    Designer,
    /** Unknown */
    Unknown;

    private static I18nMessages messages = new I18nMessages( "com.inet.http.i18n.Http", Browser.class );

    /**
     * Convert the {@link Browser} to a display name.
     * @return the name to display
     */
    public String getDisplayName() {
        // The message key is the lower-cased constant name, for example "browser.hdmobile" for
        // HdMobile.
        return messages.getMsg( "browser." + name().toLowerCase() );
    }

    /**
     * Get a {@link Browser} for the user-agent string.
     * @param userAgent string from which the best matching {@link Browser} should be returned
     * @return enum for the {@link Browser}
     */
    @Nonnull
    public static Browser parseBrowser( @Nullable String userAgent ) {
        if( userAgent == null ) {
            return Unknown;
        } else {
            String ag = userAgent.toLowerCase();
            // Order matters because user-agent strings contain the tokens of other browsers. The
            // application markers are tested first. Edge and Opera come before Chrome because
            // their agents also contain "chrome/". Chrome comes before Safari because Chrome's
            // agent contains "safari/".
            if( ag.contains( "pdfcnetviewer" ) ) {
                return PDFCNetViewer;
            } else if( ag.contains( "i-net designer" ) ) {
                return Designer;
            } else if( ag.contains( "helpdesk mobile" ) ) {
                return HdMobile;
            } else if( ag.contains( "i-net helpdesk" ) ) {
                return HdApplication;
            } else if( ag.contains( "edge/" ) ) {
                return Edge;
            } else if( ag.contains( "edg/" ) ) {
                return Edge;
            } else if( ag.contains( "trident/" ) ) {
                return IE;
            } else if( ag.contains( "firefox/" ) ) {
                return Firefox;
            } else if( ag.contains( "opr/" ) ) {
                return Opera;
            } else if( ag.contains( "chrome/" ) ) {
                return Chrome;
            } else if( ag.contains( "safari/" ) ) {
                return Safari;
            } else if( ag.contains( "java" ) ) {
                return Java;
            } else {
                return Unknown;
            }
        }
    }
}
