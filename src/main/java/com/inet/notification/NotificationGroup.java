package com.inet.notification;

import com.inet.annotations.InternalApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.plugin.NamedExtension;

import java.net.URL;

import javax.annotation.Nullable;

/**
 * A group of notifications, named by the grouping key of the notifications, see
 * {@link NamedExtension#getExtensionName()}.
 */
@InternalApi
public interface NotificationGroup extends NamedExtension {

    /**
     * Get the parent group.
     *
     * @return the parent group, or null for a top-level group
     */
    @Nullable
    LocalizedKey getParentGroup();

    /**
     * Get the name of the group in the user interface.
     *
     * @return the display name
     */
    String getDisplayName();

    /**
     * Get the icon of the group.
     *
     * @return the URL of the icon
     */
    URL getIconURL();

    /**
     * Whether the web notifications of this group are active if the user has no setting for them.
     *
     * @return true if active by default
     */
    boolean isDefaultActiveForWebnotifications();
}
