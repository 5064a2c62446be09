/*
 * Extends the session record with client details: after the base class fills the session fields,
 * trackInfo reads the user agent, browser, platform, screen-size cookie and remote IP. Each of
 * these extra fields is written only while it is still null, so on a repeated call the first
 * captured values stay while the inherited session fields are refreshed.
 */
package com.raltetix.xweb.tracking.hibernateentities;

import com.raltetix.utils.UserAgent;
import com.raltetix.xweb.servlets.CookieParser;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class UserSystemInfo extends SessionInfo
{

    private static final long serialVersionUID = 9094736994700530282L;
    
    private String ip_;
    private String platform_;
    private String screenSize_;
    private String browser_;
    private String userAgent_;
    private String browserName_;
    private String browserVersion_;
 
    @Override
    public void trackInfo(HttpServletRequest request)
    {
        super.trackInfo(request);
        
        UserAgent userAgent = new UserAgent(request);
        
        String userAgentString = userAgent.getUserAgent();
        
        if(getUserAgent() == null)
            setUserAgent(userAgentString);
        
        String browser = userAgent.getBrowser();
        
        if(getBrowser() == null)
            setBrowser(browser);
        
        String browserName = userAgent.getBrowserName();
        
        if(getBrowserName() == null)
            setBrowserName(browserName);
        
        String browserVersion = userAgent.getBrowserVersion();
        
        if(getBrowserVersion() == null)
            setBrowserVersion(browserVersion);
        
        String platform = userAgent.getBrowserPlatform();
        
        if(getPlatform() == null)
            setPlatform(platform);
        
        CookieParser cookies = new CookieParser(request);
        
        // If the lookup yields null the field stays null, and a later call can still fill it.
        String screenSize = cookies.getCookieValue("screensize", null);
        
        if(getScreenSize() == null)
            setScreenSize(screenSize);
        
        // getRemoteAddr gives the address of the immediate peer, which is a proxy's address when
        // one sits in front.
        String clientIP = request.getRemoteAddr();
        
        if(getIp() == null)
            setIp(clientIP);
    }
    
    public String getBrowser()
    {
        return browser_;
    }
    public void setBrowser(String browser)
    {
        this.browser_ = browser;
    }
    public String getBrowserName()
    {
        return browserName_;
    }
    public void setBrowserName(String browserName)
    {
        this.browserName_ = browserName;
    }
    public String getBrowserVersion()
    {
        return browserVersion_;
    }
    public void setBrowserVersion(String browserVersion)
    {
        this.browserVersion_ = browserVersion;
    }
    public String getIp()
    {
        return ip_;
    }
    public void setIp(String ip)
    {
        this.ip_ = ip;
    }
    public String getPlatform()
    {
        return platform_;
    }
    public void setPlatform(String platform)
    {
        this.platform_ = platform;
    }
    public String getScreenSize()
    {
        return screenSize_;
    }
    public void setScreenSize(String screenSize)
    {
        this.screenSize_ = screenSize;
    }
    public String getUserAgent()
    {
        return userAgent_;
    }
    public void setUserAgent(String userAgent)
    {
        // abbreviate caps the value at 150 characters: a 200-character agent becomes its first 147
        // characters plus three dots, and null stays null.
        userAgent_ = StringUtils.abbreviate(userAgent, 150);
    }
    

}
