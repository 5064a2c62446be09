package com.raltetix.utils.configuration;

import com.raltetix.utils.XmlUtils;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

/**
 * This is a generic exception for configuration problems.
 * the exception can contain the configuration file that caused the
 * error and the portion of configuration file involved in the
 * error.
 */
public class ConfigurationException extends Exception {
	/**
	 * The xml code of the configuration section that cause the problem.
	 */
	private String configurationSection_;

	/**
	 * The configuration file path.
	 */
	private String configFilePath_;
	
/**
 * The basic constructor.
 */
public ConfigurationException() {
	super();
}
/**
 * Constructor.
 * @param message The error message.
 */
public ConfigurationException(String message) {
	super(message);
}
/**
 * Constructor.
 * @param message The error message.
 * @param cause The original exception that cause the error.
 */
public ConfigurationException(String message, Throwable cause) {
	super(message, cause);
}
/**
 * Constructor.
 * @param cause The original exception that cause the error.
 */
public ConfigurationException(Throwable cause) {
	super(cause);
}

/**
 * Constructor.
 * @param message The error message.
 * @param configurationSection The configuration section involved in the error.
 */
public ConfigurationException(String message, Element configurationSection) {
	super(message);
	// The element is stored as serialized text at this point, so later changes to it are not
	// reflected.
	setConfigurationSection(configurationSection);
}


/**
 * Constructor.
 * @param message The error message.
 * @param configFilePath The configuration file path.
 * @param configurationSection The configuration section involved in the error.
 */
public ConfigurationException(String message, String configFilePath, Element configurationSection) {
	super(message);
	this.setConfigFilePath(configFilePath);
	setConfigurationSection(configurationSection);
}

/**
 * Constructor.
 * @param message The error message.
 * @param cause The original exception that cause the error.
 * @param configFilePath The configuration file path.
 * @param configurationSection The configuration section involved in the error.
 */
public ConfigurationException(String message, Throwable cause, String configFilePath, Element configurationSection) {
	super(message, cause);
	setConfigFilePath(configFilePath);
	setConfigurationSection(configurationSection);
}

/**
 * @see java.lang.Object#toString()
 */
public String toString() {
	// Overrides Throwable.toString, so printStackTrace prints this multi-line text in place of the
	// class name and message. A nested ConfigurationException cause prints its own full text.
	StringBuffer message = new StringBuffer();
	if (configFilePath_ != null) {
		message.append("Error in configuration file "); 
		message.append(configFilePath_);
		message.append("\n");
	}
	message.append("Message: ");
	message.append(getMessage());
	if (configurationSection_ != null) {
		message.append("\nConfiguration section:\n");
		message.append(configurationSection_);
	}
	if (this.getCause() != null) {
		message.append("\nCause:\n");
		message.append(this.getCause());
	}
	return message.toString();
}

/**
 * Get the value of configFilePath_.
 * @return Value of configFilePath_.
 */
public String getConfigFilePath() {
	return configFilePath_;
}
/**
 * Set the value of configFilePath_.
 * @param filePath Value to assign to configFilePath_.
 */
public void setConfigFilePath(String filePath) {
	configFilePath_ = filePath;
}
/**
 * Get the value of configurationSection_.
 * @return Value of configurationSection_.
 */
public String getConfigurationSection() {
	return configurationSection_;
}
/**
 * Set the value of configurationSection_.
 * @param element Value to assign to configurationSection_.
 */
public void setConfigurationSection(Element element) {
	try {
		configurationSection_ = XmlUtils.Node2String(element);
	} catch (TransformerException e) {
		// Serialization failure is swallowed so that constructors never throw while building the
		// exception; the transformer error itself is lost.
		configurationSection_ = "Error printing configuration section";
	}
}
/**
 * Set the value of configurationSection_.
 * @param string Value to assign to configurationSection_.
 */
public void setConfigurationSection(String string) {
	configurationSection_ = string;
}

}
