/*
 * Tcat's agent manager: supplies the default agent version and writes the manager's current
 * properties to a file.
 */
package com.garletia.tcat.agent.web;

import com.garletia.common.agent.servlet.AbstractAgentManager;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgentManager extends AbstractAgentManager {

  protected String getDefaultAgentVersion() {
    return AGENT_VERSION_DEFAULT;
  }

  protected final transient Log logger = LogFactory.getLog(getClass());

  private static final String AGENT_VERSION_DEFAULT = "6.4.5";


  /**
   * Overwrites the file with all current properties under a header naming the default version. An
   * IOException is only logged, and closeQuietly also copes with fos still being null when opening
   * failed.
   */
  @Override
  public void storeAgentProperties(String agentPropsPath) {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(agentPropsPath);
      getProperties().store(fos, "Tcat Server agent " + AGENT_VERSION_DEFAULT);
    } catch (IOException e) {
      logger.error(e);
    } finally {
      IOUtils.closeQuietly(fos);
    }
  }

}
