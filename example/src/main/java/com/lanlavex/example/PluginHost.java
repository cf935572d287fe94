/*
 * Builds one host in a Jetty context from a plug-in descriptor found on the classpath by its key.
 * The constructor first fills `registry` with the host's services. It then creates each
 * `component` through constructor injection from that registry, adding each one in turn so later
 * classes can take it, and runs the `upgradeTask` entries against `activeObjects`. Last it mounts
 * the user filter, the plug-in's filters in location and weight order, the plug-in's servlets
 * under /plugins/servlet, and a catch-all servlet that reports the login state. `getContext` hands
 * the finished context to the caller to start.
 */
package com.lanlavex.example;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.host.HostUsers;
import stubs.host.MapPluginSettingsFactory;
import stubs.host.MemoryActiveObjects;
import stubs.host.UnlicensedPluginLicenseManager;
import stubs.host.VelocityTemplateRenderer;

/**
 * One host stand-in (Jira or Bamboo): the host's services, and the plug-in that its
 * atlassian-plugin.xml describes, created by constructor injection and mounted in a Jetty context.
 */
public class PluginHost {
    /** The host's filter locations, in the order a request passes them. */
    private static final List<String> FILTER_LOCATIONS = Arrays.asList("after-encoding", "before-login",
            "before-decoration", "before-dispatch");

    /**
     * Objects that `create` can pass to constructors, searched in insertion order: the host
     * services come first, then each component in descriptor order.
     */
    private final List<Object> registry = new ArrayList<>();
    /**
     * The store given to `upgrade`, and the service in the registry, are the same instance, so
     * upgrade tasks change what the components see.
     */
    private final MemoryActiveObjects activeObjects;
    /**
     * Built with session support, so the plug-in's servlets can keep per-user state between
     * requests.
     */
    private final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);

    /**
     * Uses a new, empty `MemoryActiveObjects`, so each host made this way starts with no stored
     * records.
     */
    public PluginHost(String product, String contextPath, String pluginKey) throws Exception {
        this(product, contextPath, pluginKey, new MemoryActiveObjects());
    }

    /**
     * Takes a prepared store, so a caller can seed records and a model version before the upgrade
     * tasks run.
     */
    public PluginHost(String product, String contextPath, String pluginKey, MemoryActiveObjects activeObjects)
            throws Exception {
        this.activeObjects = activeObjects;
        HostUsers users = new HostUsers();
        // The lambda implements `ApplicationProperties` with only the product name, so it must be
        // that interface's single abstract method.
        registry.addAll(Arrays.asList(new MapPluginSettingsFactory(), activeObjects, new VelocityTemplateRenderer(),
                users, (ApplicationProperties) () -> product, new UnlicensedPluginLicenseManager()));
        // Throws when no descriptor on the classpath has this key, before any context setup.
        Element plugin = descriptor(pluginKey);

        // Each component can only get the services and the components registered before it, so
        // descriptor order matters for dependencies.
        for (Element component : children(plugin, "component")) {
            registry.add(create(component.getAttribute("class")));
        }
        // Tasks run in descriptor order, each compared with the model version the previous task
        // left.
        for (Element task : children(plugin, "upgradeTask")) {
            upgrade((ActiveObjectsUpgradeTask) create(task.getTextContent().trim()));
        }

        // Every path mounted below is relative to this context path, e.g. "/jira" plus
        // "/plugins/servlet/sso/settings".
        context.setContextPath(contextPath);
        // Servlet containers give each context a temporary directory; the upload code stores under it.
        context.setAttribute("javax.servlet.context.tempdir", Files.createTempDirectory(product.toLowerCase()).toFile());
        // Added before the plug-in filters, so the host's user filter runs first for each request.
        context.addFilter(new FilterHolder(users), "/*", EnumSet.of(DispatcherType.REQUEST));
        List<Element> filters = children(plugin, "servlet-filter");
        // Orders by position in FILTER_LOCATIONS and then by numeric weight. An unknown location
        // gives index -1 and sorts first, and a missing weight makes `parseInt` throw. For
        // example, before-login with weight 10 comes ahead of before-dispatch with weight 5.
        Collections.sort(filters, Comparator.comparing((Element f) -> FILTER_LOCATIONS.indexOf(f.getAttribute("location")))
                .thenComparing(f -> Integer.parseInt(f.getAttribute("weight"))));
        for (Element filter : filters) {
            // Each plug-in filter is mapped to every path, and its `PatternFilter` wrapper decides
            // whether it runs.
            context.addFilter(new FilterHolder(new PatternFilter(urlPattern(filter), (Filter) create(filter.getAttribute("class")))),
                    "/*", EnumSet.of(DispatcherType.REQUEST));
        }
        for (Element servlet : children(plugin, "servlet")) {
            // A url-pattern "/sso/settings" is served at "/plugins/servlet/sso/settings" inside
            // the context.
            context.addServlet(new ServletHolder((Servlet) create(servlet.getAttribute("class"))),
                    "/plugins/servlet" + urlPattern(servlet));
        }
        // Mapped to "/", so it answers any path that no plug-in servlet claims, e.g. "/browse" or
        // "/userLogout.action".
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // Asks the same users object that the first filter sets up, so the text shows who
                // that filter logged in.
                String user = users.getRemoteUsername();
                response.setContentType("text/plain;charset=UTF-8");
                response.getWriter().println(product + (user == null ? ": not logged in" : ": logged in as " + user));
            }
        }), "/");
    }

    public ServletContextHandler getContext() {
        return context;
    }

    /** Runs an upgrade task as Active Objects does: only when the stored model version is older. */
    private void upgrade(ActiveObjectsUpgradeTask task) {
        // Compares against the version stored before this task, which may be the result of an
        // earlier task.
        ModelVersion stored = activeObjects.getModelVersion();
        // Worked case: a stored "2" and a task model "3" run the task; a stored "3" and a task
        // model "3" skip it.
        if (stored.isOlderThan(task.getModelVersion())) {
            task.upgrade(stored, activeObjects);
            // Stores the task's version after it runs, so a later task with the same or older
            // version is skipped.
            activeObjects.setModelVersion(task.getModelVersion());
        }
    }

    /** Creates the class through its constructor, with the host's services and the plug-in's components. */
    private Object create(String className) throws Exception {
        // Takes the first public constructor that reflection reports. A class with no public
        // constructor fails here with an index error.
        Constructor<?> constructor = Class.forName(className).getConstructors()[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] arguments = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            // Each parameter gets the first registry entry that is an instance of its type, so a
            // host service wins over a later component of the same type. No match throws, naming
            // the class and the type.
            arguments[i] = registry.stream().filter(type::isInstance).findFirst()
                    .orElseThrow(() -> new IllegalStateException(className + " needs a " + type.getName()));
        }
        return constructor.newInstance(arguments);
    }

    private static Element descriptor(String pluginKey) throws Exception {
        // Looks at every resource of that name visible to the class loader, not only the first.
        for (URL url : Collections.list(PluginHost.class.getClassLoader().getResources("atlassian-plugin.xml"))) {
            try (InputStream in = url.openStream()) {
                Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                // Matches on the root element's key attribute; other descriptors are read and
                // dropped.
                if (pluginKey.equals(plugin.getAttribute("key"))) {
                    return plugin;
                }
            }
        }
        throw new IllegalStateException("No atlassian-plugin.xml with the key " + pluginKey);
    }

    private static List<Element> children(Element parent, String name) {
        // `getElementsByTagName` returns all descendants in document order, not only direct
        // children.
        NodeList nodes = parent.getElementsByTagName(name);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private static String urlPattern(Element module) {
        // Uses the first url-pattern element; a module without one makes `get(0)` throw.
        return children(module, "url-pattern").get(0).getTextContent().trim();
    }

    /** Runs the plug-in's filter on the paths its url-pattern matches, where * stands for any text. */
    private static final class PatternFilter implements Filter {
        private final Pattern pattern;
        private final Filter filter;

        PatternFilter(String urlPattern, Filter filter) {
            this.pattern = Pattern.compile(("\\Q" + urlPattern + "\\E").replace("*", "\\E.*\\Q"));
            this.filter = filter;
        }

        @Override
        public void init(FilterConfig filterConfig) throws ServletException {
            // Passes Jetty's config through, so the wrapped filter initialises as if it were
            // mounted directly.
            filter.init(filterConfig);
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            HttpServletRequest http = (HttpServletRequest) request;
            // Strips the context path and matches the whole remainder, e.g.
            // "/bamboo/userLogout.action" is tested as "/userLogout.action". The query string is
            // not part of `getRequestURI`.
            if (pattern.matcher(http.getRequestURI().substring(http.getContextPath().length())).matches()) {
                filter.doFilter(request, response, chain);
            } else {
                // A request outside the pattern skips only this filter and continues down the
                // chain.
                chain.doFilter(request, response);
            }
        }

        @Override
        public void destroy() {
            // Lets the wrapped filter release what it set up in init when the context stops.
            filter.destroy();
        }
    }
}
