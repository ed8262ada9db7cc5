package com.inet.search.analyzer;

import com.inet.base.logging.INetLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.commons.io.IOUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

/**
 * Analyzer for English text, based on a standard analyzer with English stop words.
 */
public class EnglishAnalyzer
    extends Analyzer
{
  static final INetLogger logger = INetLogger.getLogger(EnglishAnalyzer.class);
  /**
   * The wrapped standard analyzer of this instance.
   */
  private StandardAnalyzer analyzer;
  /**
   * Stop words loaded from the classpath resource.
   */
  private static String[] ENGLISH_STOP_WORDS = null;

  /**
   * Default constructor.
   */
  public EnglishAnalyzer()
  {
    // Loads the shared stop word array before the standard analyzer is built from it.
    initStopWords();
    // Each instance keeps its own analyzer, so a later instance with other stop words does not
    // change it.
    analyzer = new StandardAnalyzer(ENGLISH_STOP_WORDS);
  }

  /**
   * Creates the analyzer with the given stop words.
   *
   * @param stopwords the stop words to use
   */
  public EnglishAnalyzer(String[] stopwords)
  {
    // Stop words are still loaded here so getStopWords stays filled, even though the given list is
    // what the analyzer uses.
    initStopWords();
    analyzer = new StandardAnalyzer(stopwords);
  }

  /**
   * @return the English stop words
   */
  public static final String[] getStopWords()
  {
    if (ENGLISH_STOP_WORDS == null)
    {
      initStopWords();
    }
    
    return ENGLISH_STOP_WORDS; 
  }
  
  /**
   * Processes a reader.
   * 
   * @param fieldName String.
   * @param reader java.io.Reader.
   * @return TokenStream.
   */
  public TokenStream tokenStream(String fieldName, Reader reader)
  {
    return analyzer.tokenStream(fieldName, reader);
  }

  /**
   * Loads the stop words once from the classpath resource.
   */
  private static synchronized void initStopWords()
  {
    // Loading happens at most once while the array is non-null; a failed load leaves it null, so
    // the next call tries again.
    if (ENGLISH_STOP_WORDS == null)
    {
      InputStream is = null;
      try
      {
        is = EnglishAnalyzer.class.getResourceAsStream("/META-INF/search/english.stop");
        if ( is != null)
        {
          // Splits only on CRLF, so a file with bare LF line endings yields a single entry holding
          // every word.
          ENGLISH_STOP_WORDS = IOUtils.toString(is, "iso_8859_1").split("\r\n");
        }
        else
        {
          // A missing resource gives an empty list, meaning no stop words, and is never retried.
          ENGLISH_STOP_WORDS = new String[0];
        }
      }
      catch(Exception e)
      {
        // After this error ENGLISH_STOP_WORDS stays null, and the default constructor passes that
        // null to StandardAnalyzer.
        logger.error("Could not initialization the stop words, message: [" + e.getMessage() + "]", e);
      }
      finally
      {
        if (is != null)
        {
          try
          {
            is.close();
          }
          catch (IOException e)
          {
          }
        }
      }
    }
  }
}
