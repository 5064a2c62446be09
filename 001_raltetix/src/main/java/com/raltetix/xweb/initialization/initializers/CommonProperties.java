/*
 * Holds the application-wide default locale, language and encoding in a single instance, created
 * on the first getInstance call. XWebInitializationListener finds that static getInstance and
 * calls init with the component element. Before init, or for attributes left out, the getters keep
 * the values taken at construction.
 */
package com.raltetix.xweb.initialization.initializers;

import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.utils.configuration.XmlConfigurationHelper;
import com.raltetix.xweb.i18n.I18nSystem;
import com.raltetix.xweb.initialization.Initializable;

import java.util.Locale;

import javax.servlet.ServletContext;

import org.w3c.dom.Element;

/**
 * Application-wide settings read from the <commonProperties> element of the start configuration:
 * <code>&lt;commonProperties language="it" encoding="UTF-8" defaultLocale="it_IT"/&gt;</code>.
 * Until init runs (and for attributes left out) the JVM default locale and UTF-8 are used.
 */
public class CommonProperties implements Initializable
{
  private static CommonProperties instance_;

  private Locale defaultLocale_ = Locale.getDefault();

  /**
   * Derived once from the JVM default locale. It changes only in init.
   */
  private String language_ = defaultLocale_.getLanguage();

  private String encoding_ = "UTF-8";

  public static CommonProperties getInstance ()
  {
    if (instance_ == null)
    {
      instance_ = new CommonProperties();
    }

    return instance_;
  }

  private CommonProperties ()
  {
  }

  public void init (Element element, ServletContext context)
    throws ConfigurationException
  {
    // The settings sit in a <commonProperties> child of the component element. Without that child,
    // init fails and the application does not start.
    Element properties = XmlConfigurationHelper.getChildElementByTagName(
      element, "commonProperties"
    );

    if (properties == null)
    {
      throw new ConfigurationException(
        "Section root must be <commonProperties>", element
      );
    }

    // Order matters: defaultLocale sets the language first, then an explicit language attribute
    // overrides it. For example, defaultLocale="it_IT" with language="en" gives locale it_IT and
    // language "en".
    if (properties.hasAttribute("defaultLocale"))
    {
      defaultLocale_ = I18nSystem.parseLocale(properties.getAttribute("defaultLocale"));
      language_ = defaultLocale_.getLanguage();
    }

    if (properties.hasAttribute("language"))
    {
      language_ = properties.getAttribute("language");
    }

    if (properties.hasAttribute("encoding"))
    {
      encoding_ = properties.getAttribute("encoding");
    }
  }

  public void terminate (ServletContext context) throws Exception
  {
  }

  public String getLanguage ()
  {
    return language_;
  }

  public String getEncoding ()
  {
    return encoding_;
  }

  public Locale getDefaultLocale ()
  {
    return defaultLocale_;
  }
}
