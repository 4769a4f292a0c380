package com.valdelin.search;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// A place where we do ugly hacks on the query
class ValdelinHacks {
	
  // Logging
  protected static Logger LOG = LoggerFactory.getLogger(ValdelinHacks.class);

  /**
   * Called for every parsed parameter. Names are matched case-insensitively.
   */
  public static String fixParamValue(String name, String value, String subscriptionId) {
	
    String lcName = name.toLowerCase();
    
  	if (lcName.equals("numterms")) {
  		// turn a numTerms of 1 into 0
  		if (value.equals("1")) {
  			value = "0";
  			LOG.warn("[" + subscriptionId + "] numTerms changed from 1 to 0");
  		}
  	}
  	else if (lcName.equals("q")) {
  	  // remove leading {!...} local params from the query
      value = value.replaceFirst("^\\{\\![^}]*\\}", "");
      // An unclosed "{!" left at the start becomes a space: "{!foo" gives " foo", and "{!a}{!b}q"
      // gives " b}q".
      value = value.replaceFirst("^\\{\\!", " ");
    }
  	else if (lcName.equals("rows")) {
      // A non-integer rows throws, which fails the custom parse and makes the wrapper fall back to
      // the container's parameters.
      if (Integer.parseInt(value) > 200) {
        LOG.warn("[" + subscriptionId + "] rows is > 200 rows=" + value);
      }
    }
  	        
    // Sanity checks
  	if (value.length() > 500) {
      LOG.warn("[" + subscriptionId + "] length of param > 500 name=" + name + " length=" + value.length());
  	}
  	
  	return(value);
  }
}
