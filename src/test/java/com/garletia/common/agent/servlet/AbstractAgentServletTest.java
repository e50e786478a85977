/*
 * Checks that GET on an agent servlet reports a failed secure connector creation as a 500 carrying
 * the exception message, and later answers 200 with the created URL. An anonymous subclass stubs
 * the abstract hooks; only doCreateSecureConnector has behaviour. get runs one request through
 * proxies and leaves status and body in fields for the asserts.
 */
package com.garletia.common.agent.servlet;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class AbstractAgentServletTest {
    private int created;
    private int status;
    private StringWriter body;

    private final AbstractAgentServlet servlet = new AbstractAgentServlet() {
        protected String doCreateSecureConnector(HttpServletRequest req, HttpServletResponse resp) {
            // Pre-increment makes exactly the first call fail and every later call return the URL.
            if (++created == 1) {
                throw new IllegalStateException("The agent property securePort is not set");
            }
            return "https://agent.test:51443/agent";
        }

        protected AbstractAgentManager createAgentManager() {
            return null;
        }

        protected void configureManager(AbstractAgentManager manager) {
        }

        protected void doShutdownSecureConnector() {
        }

        protected Hashtable<String, String> getServiceMetadata() {
            return null;
        }

        protected int getPort() {
            return 0;
        }

        protected String getServiceType() {
            return null;
        }

        protected String getSystemPropertyPrefix() {
            return null;
        }

        protected String getProductName() {
            return null;
        }
    };

    private void get() throws Exception {
        // Reset before each call, so a call that never sets a status reads as 200.
        status = 200;
        body = new StringWriter();
        // Autoflush covers println only, which is why get flushes again after doGet.
        final PrintWriter writer = new PrintWriter(body, true);
        HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setStatus")) {
                        status = (Integer) args[0];
                    }
                    return method.getName().equals("getWriter") ? writer : null;
                });
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> null);
        servlet.doGet(req, resp);
        writer.flush();
    }

    @Test
    public void pairingAnswersConnectorFailureThenCreatedUrl() throws Exception {
        get();
        assertEquals(500, status);
        // The exact match means the failure body holds the message and nothing else.
        assertEquals("The agent property securePort is not set", body.toString());
        get();
        get();
        assertEquals(200, status);
        assertEquals("https://agent.test:51443/agent", body.toString());
        // Three GETs yet only two creations are expected, so one of the later GETs must be
        // answered without calling doCreateSecureConnector.
        assertEquals(2, created);
    }
}
