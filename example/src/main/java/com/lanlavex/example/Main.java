package com.lanlavex.example;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import stubs.idp.IdentityProvider;

/**
 * Does the hosts' part on localhost: the IdP stand-in, a Jira stand-in with the Jira plug-in and a
 * Bamboo stand-in with the Bamboo plug-in, each on its own port.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        Server idp = start(Integer.getInteger("idp.port", 8090), identityProvider());
        Server jira = start(Integer.getInteger("jira.port", 8080),
                new PluginHost("Jira", "/jira", "com.lanlavex.jira.sso").getContext());
        Server bamboo = start(Integer.getInteger("bamboo.port", 8085),
                new PluginHost("Bamboo", "/bamboo", "com.lanlavex.labs.bamboo").getContext());
        System.out.println("IdP metadata: http://localhost:" + port(idp) + "/idp/metadata");
        System.out.println("Jira:         http://localhost:" + port(jira) + "/jira/plugins/servlet/sso/consumer/admin");
        System.out.println("Bamboo:       http://localhost:" + port(bamboo) + "/bamboo/plugins/servlet/sso/settings");
        bamboo.join();
    }

    public static ServletContextHandler identityProvider() throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new IdentityProvider()), "/idp/*");
        return context;
    }

    /** Starts a server on localhost; port 0 takes a free one. */
    public static Server start(int port, Handler handler) throws Exception {
        Server server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(handler);
        server.start();
        return server;
    }

    public static int port(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
}
