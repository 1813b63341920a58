package com.soltavex.tungsten.manager.api.server;

import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;

/**
 * Serves the JAX-RS resources of one package at http://listenAddress:port/context on the JDK's
 * HTTP server, with JSON written by Jackson (POJO mapping).
 */
public class APIServerLauncher
{
    private static Logger   logger          = Logger.getLogger(APIServerLauncher.class);

    private String          listenHost      = null;
    private int             port            = 0;
    private String          context         = "/";
    private String          resourcePackage = null;
    private HttpServer      server          = null;

    public APIServerLauncher()
    {
    }

    /**
     * Records where the server listens and what it serves.
     * 
     * @param listenUri host name or address to bind, or a URI such as http://host; null binds all
     *            interfaces
     * @param port the port to listen on
     * @param context the root path of the resources, for example api/v1
     * @param resourcePackage the package that holds the JAX-RS resource classes
     */
    public void setup(String listenUri, int port, String context,
            String resourcePackage)
    {
        this.listenHost = parseHost(listenUri);
        this.port = port;
        this.context = normalizeContext(context);
        this.resourcePackage = resourcePackage;
    }

    /**
     * Creates the HTTP server and starts it. Requests are served by a pool of threads, so a slow
     * request does not hold up the others.
     */
    public synchronized void startServer() throws IOException
    {
        if (server != null)
            return;
        if (resourcePackage == null)
            throw new IOException("APIServerLauncher.setup() was not called");

        ResourceConfig config = new DefaultResourceConfig(
                findResourceClasses(resourcePackage));
        config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING,
                Boolean.TRUE);
        HttpHandler handler = ContainerFactory.createContainer(
                HttpHandler.class, config);

        InetSocketAddress address = (listenHost == null)
                ? new InetSocketAddress(port)
                : new InetSocketAddress(listenHost, port);
        server = HttpServer.create(address, 0);
        server.createContext(context, handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        logger.info(String.format("API server listening on http://%s:%d%s",
                (listenHost == null ? "0.0.0.0" : listenHost), port, context));
    }

    /** Adds a handler for another context on the running server. */
    public void addContext(String path, HttpHandler handler)
    {
        server.createContext(path, handler);
    }

    /**
     * Returns the resource and provider classes of a package, found by listing the package on
     * the class path. Jersey's own package scanning cannot read class files of this Java release.
     */
    private static Set<Class<?>> findResourceClasses(String packageName)
            throws IOException
    {
        String path = packageName.replace('.', '/');
        ClassLoader loader = APIServerLauncher.class.getClassLoader();
        List<String> classNames = new ArrayList<String>();
        Enumeration<URL> urls = loader.getResources(path);
        while (urls.hasMoreElements())
        {
            URL url = urls.nextElement();
            if ("file".equals(url.getProtocol()))
            {
                File[] files = new File(URLDecoder.decode(url.getPath(),
                        StandardCharsets.UTF_8.name())).listFiles();
                if (files == null)
                    continue;
                for (File file : files)
                {
                    if (file.getName().endsWith(".class"))
                        classNames.add(packageName + "."
                                + file.getName().replace(".class", ""));
                }
            }
            else if ("jar".equals(url.getProtocol()))
            {
                JarURLConnection connection = (JarURLConnection) url
                        .openConnection();
                connection.setUseCaches(false);
                JarFile jar = connection.getJarFile();
                try
                {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements())
                    {
                        String name = entries.nextElement().getName();
                        if (name.startsWith(path + "/")
                                && name.endsWith(".class")
                                && name.indexOf('/', path.length() + 1) < 0)
                            classNames.add(name.replace(".class", "")
                                    .replace('/', '.'));
                    }
                }
                finally
                {
                    jar.close();
                }
            }
        }

        Set<Class<?>> classes = new HashSet<Class<?>>();
        for (String className : classNames)
        {
            try
            {
                Class<?> candidate = Class.forName(className, false, loader);
                if (candidate.isAnnotationPresent(Path.class)
                        || candidate.isAnnotationPresent(Provider.class))
                    classes.add(candidate);
            }
            catch (ClassNotFoundException e)
            {
                logger.warn("Unable to load class " + className, e);
            }
        }
        if (classes.isEmpty())
            throw new IOException("No JAX-RS resources found in package "
                    + packageName);
        return classes;
    }

    private static String parseHost(String listenUri)
    {
        if (listenUri == null || listenUri.trim().length() == 0)
            return null;
        String value = listenUri.trim();
        if (value.contains("://"))
            return URI.create(value).getHost();
        return value;
    }

    private static String normalizeContext(String context)
    {
        String path = (context == null) ? "" : context.trim();
        while (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        if (!path.startsWith("/"))
            path = "/" + path;
        return path;
    }
}
