package com.inet.notification.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * SearchTag for notifications and fast search by offline notification dispatchers
 */
public class SearchTagExternalDispatcher extends SearchTag
{

  /**
   * The key of the notification settings search tag
   */
  public static final String KEY = "notificationsettings";

  /**
   * Create the needed SearchTag to dispatch web notifications
   */
  public SearchTagExternalDispatcher()
  {
    // The tag key doubles as the stored field name, and values are tokenized by
    // ExternalDispatcherTokenizer.
    super( KEY, SearchDataType.String, new ExternalDispatcherTokenizer(), 200, KEY, false );
  }

}
