package com.inet.notification;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;

/**
 * Default grouping for system notifications
 */
public class SystemNotificationGroup implements NotificationGroup
{

  /**
   * The grouping key used for system notifications
   */
  public static final String GROUPINGKEY = "system";

  @Override
  public String getExtensionName()
  {
    return GROUPINGKEY;
  }

  @Override
  public LocalizedKey getParentGroup()
  {
    // Null makes this a top-level group.
    return null;
  }

  /**
   * @return the name of the notification group in the user interface
   */
  @Override
  public String getDisplayName()
  {
    return NotificationManager.I18N.getMsg( "notificationgroup.system" );
  }

  /**
   * @return the icon of the notification group, the logo of the application
   */
  @Override
  public URL getIconURL()
  {
    // Fails with an exception if no ApplicationDescription instance is registered.
    return ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class ).getRemoteGuiInformation()
                              .getLogoURL();
  }

  @Override
  public boolean isDefaultActiveForWebnotifications()
  {
    return true;
  }
}
