/*
 * Gives the servlet tests one shared embedded Jetty server and two assertions, each sending one
 * GET and checking its status. startWebapp must run before get, which reads the bound port from
 * the server's first connector.
 */
package org.selveno.migration.render;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;

/**
 * Starts the webapp of src/main/webapp once, under /selveno on a free loopback port, with the
 * repository filled from src/test/resources/content.xml.
 */
public abstract class WebappTestBase {

    private static Server server;

    @BeforeClass
    public static void startWebapp() throws Exception {
        // The static server outlives each test class, so later subclasses reuse it; the content
        // property is set before start so the repository can read it.
        if (server == null) {
            System.setProperty("selveno.content", "src/test/resources/content.xml");
            // Port 0 lets the system pick a free port, which get reads back after start.
            server = new Server(new InetSocketAddress("127.0.0.1", 0));
            WebAppContext webapp = new WebAppContext("src/main/webapp", "/selveno");
            webapp.setParentLoaderPriority(true);
            server.setHandler(webapp);
            server.start();
        }
    }

    private static HttpURLConnection get(String path) throws IOException {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http", "127.0.0.1", port, "/selveno" + path)
                .openConnection();
        // Without this, the 301 would be followed and the target's status reported instead.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    protected static void assertRedirect(String path, String location) throws IOException {
        HttpURLConnection connection = get(path);
        // The path is the assertion message, so a failure names its URL.
        assertEquals(path, HttpURLConnection.HTTP_MOVED_PERM, connection.getResponseCode());
        assertEquals(path, location, connection.getHeaderField("Location"));
    }

    protected static void assertNotFound(String path) throws IOException {
        assertEquals(path, HttpURLConnection.HTTP_NOT_FOUND, get(path).getResponseCode());
    }

}
