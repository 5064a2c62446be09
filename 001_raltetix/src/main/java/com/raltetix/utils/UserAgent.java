package com.raltetix.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * A helper class to retrieve browser name, version, platform from user agent string.
 * Here is a partial list of browsers that this class can detect:
 * <ul>
 * <li>Internet Explorer</li>
 * <li>Netscape</li>
 * <li>Opera</li>
 * <li>Mozilla</li>
 * <li>Galeon</li>
 * <li>K-Meleon</li>
 * <li>Lynx</li>
 * <li>Safari</li>
 * </ul>
 * 
 */
public class UserAgent {

  public static final String UNKNOWN_BROWSER = "unknown";
  
  public static final String UNKNOWN_VERSION = "-";
  
  public static final String UNKNOWN_PLATFORM = "unknown";

  private String userAgent;
  
  private String browserName;
  
  private String browserVersion;

  private String browserPlatform;

  /**
   * Parse the logical name, version , and platform information from user agent string.
   * 
   * @param userAgent User agent string from web client
   */
  public UserAgent(String userAgent) {
    this.userAgent = userAgent;
    browserName = UNKNOWN_BROWSER;
    browserVersion = UNKNOWN_VERSION;
    browserPlatform = UNKNOWN_PLATFORM;
    
    parseUserAgent();
  }
  
  /**
   * Parse the logical name, version , and platform information from user agent string.
   * 
   * @param request HTTP servlet request
   */
  public UserAgent(HttpServletRequest request) {
    this(request.getHeader("User-Agent"));
  }

  /**
   * Return user agent string from web client.
   * @return user agent
   */
  public String getUserAgent() {
    return userAgent;
  }
  
  /**
   * Return browser name
   * @return browser name or {@link #UNKNOWN_BROWSER} if it's not identified.
   */
  public String getBrowserName() {
    return browserName;
  }

  /**
   * Return version of the browser.
   * @return browser version or {@link #UNKNOWN_VERSION} if it's not identified
   */
  public String getBrowserVersion() {
    return browserVersion;
  }
  
  /**
   * Utility method to return browser name with version.
   * 
   * @return browser name with version (if identified)
   */
  public String getBrowser() {
    if(browserName.equals(UNKNOWN_BROWSER))
      return UNKNOWN_BROWSER;
      
    if(browserVersion.equals(UNKNOWN_VERSION))
      return browserName;
    return browserName + " " + browserVersion;
  }

  /**
   * Return client platform
   * @return platform name or {@link #UNKNOWN_PLATFORM} if it's not identified
   */
  public String getBrowserPlatform() {
    return browserPlatform;
  }

  private void parseUserAgent() {
    // no header: everything stays unknown
    if(this.userAgent == null)
      return;

    // specific browsers before mozilla, since their user agent strings also contain it
    String browserId[] = { "opera", "k-meleon", "galeon", "safari", "lynx", "netscape6", "netscape", "msie", "mozilla" };
    String browserDesc[] = { "Opera", "K-Meleon", "Galeon", "Safari", "Lynx", "Netscape", "Netscape", "Internet Explorer", "Mozilla" };
    
    String userAgent = this.userAgent.toLowerCase();
    for(int i=0; i < browserId.length; i++) {
      if(userAgent.indexOf(browserId[i]) > -1) {
        this.browserName = browserDesc[i];
        this.browserVersion = parseVersion(browserId[i]);
        break;
      }
    }

    String platformId[] = { "win", "linux", "mac", "x11", "unix", "os/2", "sun" };
    String platformDesc[] = { "Windows", "Linux", "Macintosh", "Unix", "Unix", "OS/2", "Sun" };
    for(int i = 0; i < platformId.length; i++) {
      if(userAgent.indexOf(platformId[i]) > -1) {
        this.browserPlatform = platformDesc[i];
        break;
      }
    }
  }

  private String parseVersion(String browserId) {
    String userAgent = this.userAgent.toLowerCase();
    int browserIndex = userAgent.indexOf(browserId);
    if(browserIndex < 0)
      return UNKNOWN_VERSION;

    int versionIndex = browserIndex + browserId.length() + 1;
    int versionLength = userAgent.length() - versionIndex;
    
    String version = UNKNOWN_VERSION;
    for(int i = 1; i <= 5; i++) {
      if(versionLength >= i) {
        try {
          String stringVersion = userAgent.substring(versionIndex, versionIndex + i);
          version = String.valueOf(Float.parseFloat(stringVersion));
          version = String.valueOf(Integer.parseInt(stringVersion));
        } catch(NumberFormatException nfe) {
        }
      }
    }
    
    return version;
  }
  
  
  
}
