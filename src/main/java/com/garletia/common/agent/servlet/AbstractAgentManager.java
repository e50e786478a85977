package com.garletia.common.agent.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;

/**
 * Holds the agent properties. The getters read the properties on every call, so changes made
 * through getProperties() are seen at once.
 */
public abstract class AbstractAgentManager
{

    private final Properties properties = new Properties();
    private String propertiesFile;
    private String webappPath;

    public void setPropertiesFile(String propertiesFile)
    {
        this.propertiesFile = propertiesFile;
    }

    /**
     * Loads the properties file when it exists and defaults agentVersion. The web application's
     * real path is kept for resolving relative store paths.
     */
    public void initialize(ServletContext servletContext) throws IOException
    {
        // getRealPath returns null when the application has no directory on disk. resolve then
        // leaves relative paths as they are.
        webappPath = servletContext.getRealPath("/");
        // A missing file is not an error. The properties then hold only the default agentVersion.
        if (propertiesFile != null && new File(propertiesFile).isFile())
        {
            InputStream in = new FileInputStream(propertiesFile);
            try
            {
                // The stream is closed even when load fails, and the IOException is thrown to the
                // caller.
                properties.load(in);
            }
            finally
            {
                in.close();
            }
        }
        // Only a missing value is defaulted. A value from the file is kept, even a blank one.
        if (properties.getProperty("agentVersion") == null)
        {
            properties.setProperty("agentVersion", getDefaultAgentVersion());
        }
    }

    public Properties getProperties()
    {
        return properties;
    }

    public int getSecurePort()
    {
        // A blank value counts as unset. A non-numeric value throws NumberFormatException.
        String port = StringUtils.trimToNull(properties.getProperty("securePort"));
        if (port == null)
        {
            throw new IllegalStateException("The agent property securePort is not set");
        }
        return Integer.parseInt(port);
    }

    /**
     * @return the address the secure connector binds to, or null when none was recorded
     */
    public String getSecureAddress()
    {
        return StringUtils.trimToNull(properties.getProperty("secureAddress"));
    }

    public String getKeystoreLocation()
    {
        return resolve(properties.getProperty("keystoreLocation"));
    }

    public String getTrustStoreLocation()
    {
        return resolve(properties.getProperty("trustStoreLocation"));
    }

    public String getTrustStorePassword()
    {
        return properties.getProperty("trustStorePassword");
    }

    public String getTrustStoreType()
    {
        String type = StringUtils.trimToNull(properties.getProperty("trustStoreType"));
        // A blank or missing type falls back to JKS.
        return type != null ? type : "JKS";
    }

    public String getCertificateAlias()
    {
        return properties.getProperty("certificateAlias");
    }

    protected abstract String getDefaultAgentVersion();

    public abstract void storeAgentProperties(String agentPropsPath);

    /**
     * Resolves a relative path against the web application's real path.
     */
    private String resolve(String path)
    {
        path = StringUtils.trimToNull(path);
        // Blank paths become null. Absolute paths, and all paths when no real path is known, come
        // back trimmed but not resolved. Example: "conf/ks.jks" with real path "/srv/app" gives
        // "/srv/app/conf/ks.jks".
        if (path == null || webappPath == null || new File(path).isAbsolute())
        {
            return path;
        }
        return new File(webappPath, path).getPath();
    }

}
