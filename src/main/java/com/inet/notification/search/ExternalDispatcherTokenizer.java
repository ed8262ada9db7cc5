/*
 * Turns a user's stored notification settings, given as a JSON string, into search tokens during
 * indexing. Each notification category key that has at least one active dispatcher not used for
 * web notifications becomes a token. The web dispatcher names are looked up once from the plugin
 * manager and cached in a field. Any other tokenizer type, and a null value, yields no tokens.
 */
package com.inet.notification.search;

import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.notification.NotificationDispatcher;
import com.inet.notification.NotificationSettings;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.tokenizers.SearchTokenizer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Tokenizer for dispatchers. Collects the notification categories that are active for dispatchers which are not
 * used for web notifications.
 */
public class ExternalDispatcherTokenizer implements SearchTokenizer
{
  /**
   * Names of dispatchers that serve web notifications; filled on the first indexing call and kept
   * for the life of this instance.
   */
  private List<String> webDispatcherNames = null;

  @Override
  public Set<String> tokens( @Nullable Object value, int tokenizerType )
  {
    if( value == null )
    {
      return Collections.emptySet();
    }
    if( tokenizerType == SearchTokenizer.INDEXING )
    {
      HashSet<String> tokens = new HashSet<>();
      // Fallback used when the JSON cannot be parsed, so indexing continues with default settings
      // instead of failing.
      NotificationSettings notificationSettings = new NotificationSettings( null, true );
      try
      {
        notificationSettings = new Json().fromJson( (String)value, NotificationSettings.class );
      }
      catch( JsonException ex )
      {
        // should not happen, write default info
      }
      if( webDispatcherNames == null )
      {
        webDispatcherNames = ServerPluginManager.getInstance().get( NotificationDispatcher.class ).stream()
                                                .filter( d -> d.isForWebNotifications() )
                                                .map( NamedExtension::getExtensionName ).collect(
                                                    Collectors.toList() );
      }
      Map<String, Map<String, Boolean>> categoryMap = notificationSettings.getActiveStatesMap();
      if( categoryMap == null )
      {
        categoryMap = new HashMap<>();
      }
      // Example: with "web" as a web dispatcher, {a: {web: true, mail: false}, b: {mail: true}}
      // yields only the token b. A category with several active external dispatchers is added
      // once, since tokens is a set.
      for( Map.Entry<String, Map<String, Boolean>> categoryEntry : categoryMap.entrySet() )
      {
        String categoryKey = categoryEntry.getKey();
        Map<String, Boolean> dispatcherMap = categoryEntry.getValue();
        if( dispatcherMap == null )
        {
          dispatcherMap = new HashMap<>();
        }
        for( Map.Entry<String, Boolean> dispatcherEntry : dispatcherMap.entrySet() )
        {
          if( webDispatcherNames.contains( dispatcherEntry.getKey() ) )
          {
            // ignore internal dispatchers, they are already selected
            continue;
          }
          boolean active = dispatcherEntry.getValue().booleanValue();
          if( active )
          {
            tokens.add( categoryKey );
          }
        }
      }
      return tokens;
    }
    // no search data for other things
    return Collections.emptySet();
  }

}
