package wc.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import unnamed.LocaleUtil;
import unnamed.ConfigParser;

import wc.utils.logging.logging;

/**
 * Reads one .properties resource chosen by the LocaleUtil language and country, and looks keys up
 * with a caller default. The static helpers each open, read and close a fresh instance per call.
 */
public class utilProperties {
	private static final String CURRENT_CLASS_NAME = "utilProperties";

	private static final int LOOSE = 1;
	private static final int TIGHT = 2;
	/**
	 * Static, so propertyExistTight or propertyExistLoose affects every instance and thread. Under
	 * TIGHT, values found in the screen and label files get "_p" appended.
	 */
	private static int propertyExist = LOOSE;
	
	private String name = "";
    private PropertyResourceBundle bundle = null;
	private ResourceBundle rb = null;
    private InputStream in = null;


    /**
     * Same as the boolean constructor with english false, so the LocaleUtil language and country
     * still pick the file.
     */
    public utilProperties( String base_name ) {
        this(false, base_name);
    } // end constructor


    /**
     * language is appended to base_name as is, with no props jar directory or separator in front.
     * The LocaleUtil suffixes are then added to that combined name.
     */
    public utilProperties( String base_name, String language ) {
        String mthd = "constructor2";

        if (openResource(false,base_name,language)) {
            try {
                // If nothing opened or parsing fails, bundle stays null and every getString
                // returns its default. The stream stays open until close().
                bundle = new PropertyResourceBundle(in);
            } catch (IOException ioe) {
            } catch (Exception e) {
            }
        }
    } // end constructor


    public utilProperties( boolean english, String base_name ) {
    	String mthd = "constructor3";
    	
        if (openResource(english, base_name)) {
            try {
                bundle = new PropertyResourceBundle(in);
            } catch (IOException ioe) {
            } catch (Exception e) {
            }
        }
    } // end constructor


    /**
     * True only when a file was found and parsed; a file with no keys still counts.
     */
    public static boolean IsResourceAvailable( String base_name ) {
        utilProperties p = new utilProperties(base_name);

        boolean rValue = false;
        if (p.bundle != null) {
            rValue = true;
        }

        p.close();
        return( rValue );
    }


	/**
	 * df is the only argument, so it fills "{0}". Example: value "Size {0}" with df "10" gives
	 * "Size 10". A missing key yields df formatted with itself.
	 */
	public static String getFormattedPropValue(String fle, String keyword, String df) {
		final String mthd = "getFormattedPropValue";
		String rValue = "";

		utilProperties p = new utilProperties( fle );
		rValue = p.getString( keyword, df );
		p.close();

		return format( rValue, new String[] { df } );
	}


    /**
     * This method gets the value of a property or returns the default value.
     *
     * @param  fle  the properties filename (without directory path).
     * @param  keyword  the property keyword.
     * @param  df  the default value.
     * @return String value of the property.
     */
    public static String getPropValue(String fle, String keyword, String df) {
        final String mthd = "getPropValue1";
        String rValue = "";

        utilProperties p = new utilProperties( fle );
        rValue = p.getString( keyword, df );
        p.close();

        return( rValue );
    }

    /** 
     * This method gets the formatted value of a property, or returns a formatted default value. 
     * On failure an "ERROR:" text is returned instead.
     *
     * @param  fle  the properties filename (without directory path).
     * @param  keyword  the property keyword.
     * @param  df  the default value.
     * @param  pv  array of strings to embed.
     * @return String value of the property with the embedded strings.
     */
    public static String getPropValue(String fle, String keyword, String df, Object[] pv) {
        final String mthd = "getPropValue2";
        String rValue = "";
        
        try {
            utilProperties p = new utilProperties( fle );
            rValue = format( correctSingleQuotes(p.getString( keyword, df )), pv );
            p.close();
        } catch (IllegalArgumentException iae) {
            rValue = "ERROR:" + iae.toString() + ":File,Key,Argument Count(" + fle + "," 
                                               + keyword + "," + pv.length + ")";
        } catch (Exception e) {
            rValue = "ERROR:" + e.toString() + ":File,Key(" + fle + "," + keyword + ")";
        }

        return( rValue );
    }


    /**
     * This method gets the value of a property or returns the default value.
     *
     * @param  fle  the properties file path.
     * @param  language  the suffix appended to the file path.
     * @param  keyword  the property keyword.
     * @param  df  the default value.
     * @return String value of the property.
     */
    public static String getPropValue(String fle, String language, String keyword, String df) {
        final String mthd = "getPropValue3";
        String rValue = "";
        
        utilProperties p = new utilProperties( fle, language );
        rValue = p.getString( keyword, df );
        p.close();
        
        return( rValue );
    } // end getPropValue


    /** 
     * This method gets the formatted value of a property, or returns a formatted default value. 
     * On failure an "ERROR:" text is returned instead.
     * 
     * @param  fle  the properties file path.
     * @param  language  the suffix appended to the file path.
     * @param  keyword  the property keyword.
     * @param  df  the default value.
     * @param  pv  array of strings to embed.
     * @return String value of the property with the embedded strings.
     */
    public static String getPropValue(String fle, String language, String keyword, String df, Object[] pv) {
        final String mthd = "getPropValue4";
        String rValue = "";
        
        try {
            utilProperties p = new utilProperties( fle, language );
            rValue = format( correctSingleQuotes(p.getString( keyword, df )), pv );
            p.close();
        } catch (IllegalArgumentException iae) {
            rValue = "ERROR:" + iae.toString() + ":File,Key,Argument Count(" + language + "," 
                                               + keyword + "," + pv.length + ")";
        } catch (Exception e) {
            rValue = "ERROR:" + e.toString() + ":File,Key(" + language + "," + keyword + ")";
        }

        return( rValue );
    }


    /**
     * This method gets the value of a property from the base property file, 
     * ignoring the configured language and country.
     * 
     * @param  fle  the properties filename (without directory path).
     * @param  keyword  the property keyword.
     * @param  df  the default value.
     * @return String value of the property.
     */
    public static String getEnglishPropValue(String fle, String keyword, String df) {
        final String mthd = "getPropValue5";
        String rValue = "";

        utilProperties p = new utilProperties( true, fle );

        rValue = p.getString( keyword, df );

        p.close();

        return( rValue );

    } // end getEnglishPropValue


	/**
	 * Each map value is the default for its key and is replaced by the value found. Keys and
	 * values must be Strings, or the cast throws.
	 */
	public static void getPropValues(String fle, HashMap entries) {
		final String mthd = "getPropValues";
		utilProperties p = new utilProperties( fle );
		
		// Replacing the values of existing keys is not a structural change to the HashMap, so
		// putting while iterating keySet does not throw ConcurrentModificationException.
		for ( Object key : entries.keySet() ) {
			entries.put( key, p.getString( (String) key, (String) entries.get( key ) ) );
		}
		
		p.close();
		
		return;
	}


    /** 
     * This method gets the value of a property, or returns the default value.  This method 
     * is called by the other methods in this class.
     *
     * @param  keyword  the property keyword.
     * @param  df  the default (formatted) value.
     * @return String value of the property.
     */
	public String getString(String keyword, String df) {
		final String mthd = "getString";
		// Starting from df means any failure below returns the default.
		String rValue = df;

		try {
			// A null bundle throws NullPointerException here, and the handler below reports it as
			// a missing file.
			rValue = bundle.getString(keyword);
			// TIGHT mode marks every value found in these three files with "_p". The suffix makes
			// the value differ from df, so for the browser screens and labels files the mismatch
			// check below always fires.
			if ( ( propertyExist == TIGHT ) &
	   		   ( ( name.indexOf( "webServerBarfinScreens" ) > -1 ) |
	   		     ( name.indexOf( "webServerBrowserScreens" ) > -1 ) |
	   		     ( name.indexOf( "webServerLabels") > -1 ) )) {
	   		    	
			    rValue += "_p";
			}

            // A found value that differs from the caller's default is logged for the browser
            // screens and labels files only. A null df throws here, ends in the
            // NullPointerException handler and returns null.
            if (!df.equals(rValue)) {
			    if (name.indexOf("webServerBrowserScreens") > -1 | name.indexOf("webServerLabels") > -1) {
				    // Values over 100 characters are logged at pmed without their text.
				    if (rValue.length() > 100) {
					    if (logging.getInstance().pmedReady( )) {
						    logging.getInstance().pmed( CURRENT_CLASS_NAME, mthd, 
													    "ERROR:DEFAULT:\"" + name + 
													    "{" + keyword + "} found(" + 
													    "TOO LARGE TO LIST)" +
												        " default(" + "TOO LARGE TO LIST)" );
					    }
				    } else {
				    	// A default beginning with "ERROR" suppresses the mismatch log.
				    	if (!df.startsWith("ERROR")) {
							if (logging.getInstance().perrReady( )) {
								logging.getInstance().perr( 
														  CURRENT_CLASS_NAME, mthd,
														  "ERROR:DEFAULT:\"" + name + 
								  					 	  "{" + keyword + "} found(" + rValue +
														  ") default(" + df + ")" );
							}
				    	}
				    }
			    }
			}

		} catch (MissingResourceException mre) {
			//
		    //  Missing keywords in testing property files are not reported.
		    //
		    if (!name.endsWith("TESTING.properties")) {
		        if (logging.getInstance().perrReady( )) {
				    logging.getInstance().perr( 
												CURRENT_CLASS_NAME, 
												mthd,
												"ERROR:PROPS:\""+ name + 
												"{" + keyword + "}\" keyword not found." );
			    }
			}
			// rValue is never assigned when the key is missing, so this is still df.
			return( rValue = df );
		} catch (NullPointerException npe) {
			rValue = df;

			//
		    //  Missing testing property files are not reported.
		    //
			if (!name.endsWith("TESTING.properties")) {
				if (logging.getInstance().perrReady( )) {
					logging.getInstance().perr( 
											CURRENT_CLASS_NAME, 
											mthd,
											"ERROR:\"" + name + "\" " +
											"file not found. " + 
											"keyword(" + keyword + ")" );
				}
			}

		} catch (Exception ex) {
			if (logging.getInstance().perrReady( )) {
				logging.getInstance().perr( 
										CURRENT_CLASS_NAME, 
										mthd,
										"Exception->\n\t" + keyword + ":" + ex.toString() );
			}
		}

		return rValue;
		
	} // end getString


	public String getStringAndFormat(String keyword, String df, Object[] pv) {
		final String mthd = "getStringAndFormat";
		String fvalue = getString(keyword, df);

		return format( fvalue, pv );
	}
	

	/**
	 * Uses ResourceBundle.getBundle with the JVM default locale, not the LocaleUtil language and
	 * country. A MissingResourceException reaches the caller.
	 */
	public static void displayValue(String fle, String keyword ) {
		ResourceBundle rb = ResourceBundle.getBundle( fle );
		String value = rb.getString( keyword );
		
		System.out.println( keyword + "=" + value );
	}
	

	/**
	 * Prints every key of the bundle to stdout. Lookup failures are printed rather than thrown.
	 */
	public static void dumpResource(String fle) {
		final String mthd = "dumpResource";
		System.out.println( mthd + ":BEGIN..." );	

		String value;
		String enumkey; 
		Enumeration enumKeys;
		
		try {
			ResourceBundle rb = ResourceBundle.getBundle( fle );
			enumKeys = rb.getKeys();
			
			while( enumKeys.hasMoreElements() ) {
				enumkey = (String) enumKeys.nextElement();
				value = rb.getString( enumkey );
				System.out.println( enumkey + "=" + value );
			}
		} catch ( MissingResourceException mre ) {
			System.out.println( mthd + ":getString:MissingResourceException->\n\t" + mre.toString() );
			System.out.println( mre.toString() );
		} catch ( Exception ex ) {
			System.out.println( mthd + ":getString:Exception->\n\t" + ex.toString() );
			System.out.println( ex.toString() );
		}
		
		return;
	}


	public static String format(String template, Object... pv) {
		return format( template, pv, false );
	}

	
	//
	//  Replaces each "{n}" (n of one or two characters) with the n-th argument;
	//  a doubled "{{n}}" is unescaped to "{n}".
	//
	public static String format(String template, Object[] pv, boolean English) {
		// Example: "{0} of {1}" with pv {"3","7"} gives "3 of 7", and "{{0}}" gives "{0}" with no
		// substitution.
		int pos = -1;
		StringBuffer buff = new StringBuffer(template);
		int braces = 0;
		
		while ( ( pos = buff.indexOf( "{", pos + 1 ) ) > -1) {
			// A doubled opening brace marks an escape. It only counts if the closing brace is
			// doubled too.
			if (pos < (buff.length() - 1) && buff.charAt(pos + 1 ) == '{') {
				braces = 1;
			}
			int end = buff.indexOf("}", pos + 1);
			
			// With no closing brace left, the rest of the template is returned unchanged.
			if (end == -1) {
				break;
			}
			
			//
			//  Ignore if invalid index position.
			//
			if (end - pos <= 1 || end - pos > 3) {
				// "{}" and contents over two characters are skipped, so indexes run from 0 to 99.
				continue;
			}
			
			//
			//  Embed the true "{x}" braces.
			//
			if (end < (buff.length() - 1) && buff.charAt(end + 1 ) == '}') {
				braces &= 1;
			} else {
				braces = 0;
			}
			
			if (braces == 0) {
				int indx = ConfigParser.parseOrDefault(-1, buff.substring(pos + 1, end));
				// An index outside pv leaves the placeholder text in place.
				if (indx >= 0 && indx < pv.length) {
					Object v = pv[indx];
					
					if (v != null) {
						buff.replace(pos, end + 1, v.toString());
						// Scanning resumes just after the inserted text, so braces inside an
						// argument are never substituted. A pv[0] of "{1}" stays literal.
						pos += v.toString().length();
						pos--;
					} else {
						// A null argument leaves "{n}" in place, and scanning resumes after it.
						pos = end;
					}
				}
			} else {
				// "{{0}}" becomes "{0}". pos then lands on the new closing brace, so "{0}" itself
				// is not substituted.
				StringBuilder keyBuff = new StringBuilder(buff.substring(pos + 1, end + 1));
				buff.replace(pos, end + 2, keyBuff.toString());
				pos += keyBuff.toString().length();
				pos--;
			}
		}
		return buff.toString();
	}

	
    private static String correctSingleQuotes(String s) {
        return( s );
    }


    /**
     * Puts the props jar directory and the jar file separator in front of base_name.
     */
    public boolean openResource(boolean English, String base_name) {
    	return( openPropfile( English, utilProductPaths.getPropsJarDirectory() + utilProductPaths.getJarFileSeparator() + base_name ) );
    }


    /**
     * Joins the two names with no separator in between.
     */
    public boolean openResource(boolean English, String base_name, String base_name2) {
    	return( openPropfile( English, base_name + base_name2 ) );
    }

    
    /**
     * Tries the most specific file first. Example with language "fr" and country "CA":
     * "x_fr_CA.properties", then "x_fr.properties", then "x.properties". English goes straight to
     * the last. A path without a leading "/" resolves relative to this class's package.
     */
    private boolean openPropfile( boolean English, String file ) {
        final String mthd = "openPropfile";
        boolean rValue = false;
        
		//
		//  English specified or language and country are empty so use the base_name.
		//
		if ( ( English | 
			 ( LocaleUtil.getLanguage().equals( "" ) & LocaleUtil.getCountry().equals( "" ) ) ) ) {
			// name always holds the last path tried. getString uses it in log messages and to
			// recognize the testing and screen files.
			name = file + ".properties";
			in = utilProperties.class.getResourceAsStream( name );
			if ( in != null ) rValue = true;
		} else { 
       		//
       		//  Language is set, country is empty.
       		//
       		if ( ( !LocaleUtil.getLanguage().equals( "" ) & 
       			   LocaleUtil.getCountry().equals( "" ) ) ) {
       			
       			//
       			//  First see if there is a language file else don't use the language.
       			//
        		name = file + "_" + LocaleUtil.getLanguage() + ".properties";
        		in = utilProperties.class.getResourceAsStream( name );

        		if( in == null ) {
        			name = file + ".properties";
        			in = utilProperties.class.getResourceAsStream( name );
        			if( in != null ) rValue = true;
        		} else {
       				rValue = true;
       			}
        	} else {       	
        		//
        		//  Both language and country are set.
        		//
        		if ( ( !LocaleUtil.getLanguage().equals( "" ) & 
        			   !LocaleUtil.getCountry().equals( "" ) ) ) {
		
        			//
        			//  First see if there is both a language and country specific file 
        			//  else don't use the country.
        			//
            		name = file + "_" + LocaleUtil.getLanguage() + 
            				"_" + LocaleUtil.getCountry() + ".properties";
            		in = utilProperties.class.getResourceAsStream( name );
    				
            		if ( in == null ) {
            			//
            			//  First see if there is a language specific file else don't use the language.
            			//
                		name = file + "_" + LocaleUtil.getLanguage() + ".properties";
                		in = utilProperties.class.getResourceAsStream( name );
        				
                		if ( in == null ) {
                			name = file + ".properties";
                			in = utilProperties.class.getResourceAsStream( name );
                			if ( in != null ) rValue = true;
                		} else {
               				rValue = true;
               			}
    				} else {
    					rValue = true;
               		}
    			}
    		}
    	}
		
        // A country with an empty language matches no branch, so nothing is opened and every
        // lookup returns its default.
        return rValue;
    }
   
    
    /**
     * The constructors leave the stream open; the owner of the instance closes it here.
     * PropertyResourceBundle reads the whole stream in its constructor, so lookups still work
     * after close.
     */
    public void close( ) {
    	final String mthd = "close";

    	try {
    		if (in != null) {
    			in.close( );
    		}
    	} catch (Exception ex) {
    		if (logging.getInstance().perrReady()) {
    			logging.getInstance().perr(CURRENT_CLASS_NAME, mthd, "ERROR: unable to close InputStream to property file(" + name + ")");
    		}
    		if (logging.getInstance().perrReady()) {
    			logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, mthd, ex);
    		}
    	}
    }


    /**
     * Global setting for all instances; see propertyExist.
     */
    public static void propertyExistLoose( ) {
        propertyExist = LOOSE;
    }


    public static void propertyExistTight( ) {
        propertyExist = TIGHT;
    }

    
} // end class utilProperties
