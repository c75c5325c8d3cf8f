/*
 * Decides whether a response should be blocked by its content type or its file extension, and
 * writes its exception lists as XML. Blocked types and extensions live as keys in the inherited
 * fields map, added through setField with a value of "1". Three sets hold filename, category and
 * anonymizer exceptions. Both checks return false at once for an exempt category, then look the
 * value up in the fields map, and let a filename exception cancel a block. When the fields map is
 * empty, both checks report nothing as blocked.
 */
package wc.utils.policy;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import unnamed.BlockedContent;
import unnamed.StringUtils;
import unnamed.IntParser;

import wc.utils.logging.logging;
import wc.utils.utilBlockedContentGroupInfo;
import wc.utils.utilProductPaths;

/**
 * Blocks certain types of content based on their content type or extension.
 */
public final class policyDataBlockContent extends policyData {
  
  private static final String CURRENT_CLASS_NAME = "policyDataBlockContent";

  /**
   * Exceptions are stored trimmed and lower-cased, so they match only lower-case names returned by
   * BlockedContent.getFilename.
   */
  private final Set<String> exceptions = new TreeSet<String>();
  private final Set<Integer> categoryExceptions = new HashSet<Integer>();
  /**
   * Only whether this set is empty is ever read, by toXmlSpecific and isEmpty; the stored values
   * are never written out.
   */
  private final Set<String> anonymizerExceptions = new TreeSet<String>();
  
  
  public policyDataBlockContent() {
    super("Default", "BLOCK_CONTENT", "Web Content Policy");
  }


  /**
   * Null or blank input is ignored, and the value is stored trimmed and lower-cased.
   */
  public void exceptionsAdd(String exception) {
    String currentMethod = "exceptionsAdd";
    if ( exception != null && !exception.trim().equals("")) {
      exceptions.add(exception.trim().toLowerCase());
    }
  }
  
  /**
   * The -1 handed to IntParser is the same value the Integer overload treats as no id and skips.
   */
  public void categoryExceptionsAdd(String exceptionId) {
    categoryExceptionsAdd(Integer.valueOf(IntParser.parseInt(-1, exceptionId)));
  }
  
  public void categoryExceptionsAdd(Integer exceptionId) {
    if( exceptionId.intValue() != -1 )
      categoryExceptions.add(exceptionId);
  }
  
  public void anonymizerExceptionsAdd(String anon) {
    anonymizerExceptions.add(anon);
  }
  
  public void setBlockedContent(String contentType) {
    String currentMethod = "setBlockedContent";
    if (logging.getInstance().pmedReady()) {
      logging.getInstance().pmed(CURRENT_CLASS_NAME, currentMethod,
              "Adding (" + contentType + ") to blocked content.");
    }
    // The lookups below only test whether the key is present, so the value 1 is never read here.
    setField(contentType + "=1");
  }
  
  @Override
  public void setDefaultValues() {
    fieldsReset();
  }

  @Override
  public void setAllowAllValues() {
    fieldsReset();
  }

  @Override
  public void setBlockAllValues() {
    fieldsReset();
    // parseData must run before the iterator is read; every content entry of every group in
    // content.xml is then added as blocked.
    BlockedContent ccpo = new BlockedContent(utilProductPaths.createDbPath("content.xml"));
    ccpo.parseData();

    Iterator iter = ccpo.getContentCategoryInfoIterator();
    while (iter.hasNext()) {
      utilBlockedContentGroupInfo ccgi = (utilBlockedContentGroupInfo) iter.next();
      Iterator iter2 = ccgi.contentIteratorGet();
      while (iter2.hasNext()) {
        setField((String) iter2.next() + "=1");
      }
    }
  }

  /**
   * category may be null; a null is simply not found in the HashSet, so no category exemption
   * applies.
   */
  public boolean isContentTypeBlocked(String contentType, String fileType, Integer category) {
    String currentMethod = "isContentTypeBlocked";
    boolean b = false;
    if(logging.getInstance().pproxyReady()) {
      logging.getInstance().pproxy(CURRENT_CLASS_NAME, currentMethod, "Checking if (" + contentType + ") is a blocked content type");
    }
    if (contentType != null) {
      if (categoryExceptions.contains(category)) {
        if( logging.getInstance().pproxyReady() ) {
          logging.getInstance().pproxy(CURRENT_CLASS_NAME, currentMethod,
                  "Content-Type (" + contentType + ") is part of exempt category: " + category);
        }
        return false;
      }
      
      // An empty fields map means nothing is configured, so the method leaves b false and returns
      // false.
      if (!fieldsGet().isEmpty()) {
        int end = -1;
        // Parameters after ";" are dropped, so "text/html; charset=utf-8" is looked up as
        // "text/html".
        if ((end = contentType.indexOf(";")) > -1) {
          contentType = contentType.substring(0, end);
        }

        b = fieldsGet().containsKey(contentType.toLowerCase());
        if (!b) {
          if (logging.getInstance().pproxyReady()) {
            logging.getInstance().pproxy(CURRENT_CLASS_NAME, currentMethod, "Checking if Content-Type (" + contentType.toLowerCase() + ") is Blocked");
          }
          // The fallback key keeps the slash. "image/png" is retried as "image/", so one "image/"
          // entry blocks the whole family.
          int index = contentType.indexOf('/');
          if (index != -1) {
            if (logging.getInstance().pproxyReady()) {
              logging.getInstance().pproxy(CURRENT_CLASS_NAME, currentMethod,
                      "It Wasn't so lets try its root (" + contentType.toLowerCase().substring(0, index + 1) + ")");
            }
            b = fieldsGet().containsKey(contentType.toLowerCase().substring(0, index + 1));
          }
        }

        if (b) {
          // The filename exception is consulted only after a type match, so it can cancel a block
          // but never cause one.
          String filename = BlockedContent.getFilename(fileType);
          if (exceptions.contains(filename)) {
            if (logging.getInstance().pproxyReady()) {
              logging.getInstance().pproxy(CURRENT_CLASS_NAME, currentMethod,
                      "Content-type (" + contentType.toLowerCase() + ") blocked but filename (" + filename + ") is exempt.");
            }
            b = false;
          }
        }
        if(logging.getInstance().pproxyReady()) {
          logging.getInstance().pproxy(CURRENT_CLASS_NAME, currentMethod, "ContentType (" 
              + contentType + ") is blocked (" + b + ")");
        }
      } else {
        if(logging.getInstance().pproxyReady()) {
          logging.getInstance().pproxy(CURRENT_CLASS_NAME, currentMethod, "WARNING: No blocked content.");
        }
      }
    }
    return b;
  }
  
  public boolean isExtensionBlocked(String fileName, Integer category){
    String currentMethod = "isExtensionBlocked";
    boolean b = false;
    if(logging.getInstance().pproxyReady()) {
      logging.getInstance().pproxy(CURRENT_CLASS_NAME, currentMethod, "Checking if (" + fileName + ") has a blocked extension");
    }
    if( fileName != null ) {
      if( categoryExceptions.contains(category) ) {
        if( logging.getInstance().pproxyReady() ) {
          logging.getInstance().pproxy(CURRENT_CLASS_NAME, currentMethod,
            "Extension (" + fileName + ") is part of exempt category: " + category);
        }
        return false;
      }
      
      if (!fieldsGet().isEmpty()) {
        // Here the filename exception is checked before the extension. When the name is exempt,
        // the extension lookup is skipped entirely.
        boolean allowed = false;
        if( ! exceptions.isEmpty() ) {
          String filename = BlockedContent.getFilename(fileName);
          if (exceptions.contains(filename)) {
            if (logging.getInstance().pproxyReady()) {
              logging.getInstance().pproxy(CURRENT_CLASS_NAME, currentMethod, "Filename (" + filename + ") is explicitly allowed (" + b + ")");
            }
            allowed = true;
            b = false;
          } 
        } 
        
        /*
         * First check the exceptions key, if still false, then we check the extension
         */
        if( !allowed ) {
          String extension = BlockedContent.getExtension(fileName);
          // The extension is used exactly as BlockedContent.getExtension returns it; no
          // lower-casing happens here.
          b = fieldsGet().containsKey(extension);
          if(logging.getInstance().pproxyReady()) {
            logging.getInstance().pproxy(CURRENT_CLASS_NAME, currentMethod, "Extension (" + extension + ") is blocked (" + b + ")");
          }
        }
        
      } else {
        if(logging.getInstance().pproxyReady()) {
          logging.getInstance().pproxy(CURRENT_CLASS_NAME, currentMethod, "WARNING: No blocked extensions.");
        }
      }
    }
    return b;
  }
  
  public boolean isAnonymousProxyBlocked(String domain) {
    // The method returns false for every domain and ignores anonymizerExceptions.
    return false;
  }

  @Override
  public String toXmlSpecific() {
    StringBuffer xml = new StringBuffer();
    for(String str : exceptions)
      xml.append("\t\t<add exceptions=\"").append(StringUtils.encodeHtmlAmpersand(str)).append("\"/>\n");
    for(Integer str : categoryExceptions)
      xml.append("\t\t<add categoryExceptions=\"").append(str).append("\"/>\n");
    
    // The individual anonymizer values are not serialized; only a single "true" flag records that
    // the set is not empty.
    if( ! anonymizerExceptions.isEmpty()) {
      xml.append("\t\t<add anonymizerExceptions=\"true\"/>\n");
    }
    return xml.toString();
  }

  /**
   * Filename and category exceptions are ignored here, so a policy holding only those still counts
   * as empty.
   */
  public boolean isEmpty() {
    return fieldsGet().isEmpty() && anonymizerExceptions.isEmpty();
  }

  /**
   * The live set is returned, not a copy, so a caller's changes alter this policy directly.
   */
  final public Set<String> exceptionsGet() {
      return exceptions;
  }
  
  final public Set<Integer> categoryExceptionsGet() {
      return categoryExceptions;
  }

  final public void categoryExceptionsClear() {
    categoryExceptions.clear();
  }

}
