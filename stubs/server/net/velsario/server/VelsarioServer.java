/*
 * Stand-in for the Velsario server, which cannot be had. It answers the editor's HTTP callbacks
 * from a site folder (the one the standalone profile reads): plug-in definitions from
 * grid/velsario/workflow/stepdefs, workflows from grid/velsario/workflow/data, and the editor's
 * own message bundle from its class path. It listens on 127.0.0.1 only.
 *
 * Start: java -cp target/classes stubs/server/net/velsario/server/VelsarioServer.java <port> <site> [--lost-login]
 * With --lost-login it answers every save with the X-Velsario-Login header instead of storing it.
 */
package net.velsario.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VelsarioServer {

    static final String ERROR_HEADER = "X-Velsario-Errormsg";
    static final String LOGIN_HEADER = "X-Velsario-Login";
    static final String BOUNDARY = "velsario-plugin-boundary";

    private final Path stepdefs;
    private final Path data;
    private final boolean lostLogin;

    VelsarioServer(Path site, boolean lostLogin) {
        stepdefs = site.resolve("grid/velsario/workflow/stepdefs");
        data = site.resolve("grid/velsario/workflow/data");
        this.lostLogin = lostLogin;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]),
                args.length > 2 && args[2].equals("--lost-login"));
        System.out.println("Velsario stand-in server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Starts the server on the port of 127.0.0.1; port 0 takes a free one.
     */
    public static HttpServer start(int port, Path site, boolean lostLogin) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        VelsarioServer velsario = new VelsarioServer(site, lostLogin);
        server.createContext("/", exchange -> {
            try {
                velsario.handle(exchange);
            } catch (Exception e) {
                velsario.refuse(exchange, 500, e.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /**
     * The action is the path segment named like one; a workflow id may follow it.
     */
    void handle(HttpExchange exchange) throws Exception {
        String[] segments = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        for (int i = 0; i < segments.length; i++) {
            String id = i + 1 < segments.length ? segments[i + 1] : null;
            switch (segments[i]) {
                case "get_plugin_list":
                    pluginList(exchange);
                    return;
                case "get_sublist":
                    sublist(exchange, query.get("name"), query.get("list"));
                    return;
                case "get_workflow_xml":
                    readWorkflow(exchange, id);
                    return;
                case "save_workflow_xml":
                    saveWorkflow(exchange, id);
                    return;
                case "get_workflow_list":
                    send(exchange, "text/plain; charset=utf-8", String.join("\n", names(data)).getBytes(StandardCharsets.UTF_8));
                    return;
                case "get_resource_bundle":
                    resourceBundle(exchange, query.get("class"));
                    return;
                case "workflow_modinfo.pl":
                    modinfo(exchange, query.get("page"), query.get("name"));
                    return;
                default:
            }
        }
        refuse(exchange, 404, "Unknown action: " + exchange.getRequestURI().getPath());
    }

    /**
     * All plug-in definitions in one multipart response, a part per plug-in.
     */
    void pluginList(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String name : names(stepdefs)) {
            body.write(("\r\n--" + BOUNDARY + "\r\nContent-Id: " + name + ".info\r\n"
                    + "Content-Type: text/xml; charset=utf-8\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            body.write(Files.readAllBytes(stepdefs.resolve(name + ".xml")));
        }
        body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        send(exchange, "multipart/mixed; boundary=" + BOUNDARY, body.toByteArray());
    }

    /**
     * The options of a plug-in parameter: a map of the definition's dialog as "key TAB value"
     * lines, or a list as plain lines.
     */
    void sublist(HttpExchange exchange, String plugin, String list) throws Exception {
        Path definition = stepdefs.resolve(plugin + ".xml");
        if (!Files.isRegularFile(definition)) {
            refuse(exchange, 404, "Unknown plug-in: " + plugin);
            return;
        }
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(definition.toFile()).getDocumentElement();
        for (Element dialog : children(root, "dialog")) {
            for (Element lists : children(dialog, "list")) {
                for (Element options : children(lists, null)) {
                    if (!list.equals(options.getAttribute("name"))) {
                        continue;
                    }
                    StringBuilder lines = new StringBuilder();
                    boolean map = options.getTagName().equals("map");
                    for (Element option : children(options, null)) {
                        if (map) {
                            lines.append(option.getAttribute("source")).append('\t');
                        }
                        lines.append(option.getTextContent().trim()).append('\n');
                    }
                    send(exchange, (map ? "text/x-velsario-map" : "text/plain") + "; charset=utf-8",
                            lines.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
        }
        refuse(exchange, 404, "Plug-in " + plugin + " has no list " + list);
    }

    void readWorkflow(HttpExchange exchange, String id) throws IOException {
        Path file = data.resolve(id + ".xml");
        if (!Files.exists(file)) {
            refuse(exchange, 404, "Workflow " + id + " does not exist");
            return;
        }
        send(exchange, "text/xml; charset=utf-8", Files.readAllBytes(file));
    }

    void saveWorkflow(HttpExchange exchange, String id) throws IOException {
        byte[] xml = exchange.getRequestBody().readAllBytes();
        if (lostLogin) {
            exchange.getResponseHeaders().set(LOGIN_HEADER, "lost");
        } else {
            try {
                Files.write(data.resolve(id + ".xml"), xml);
            } catch (IOException e) {
                refuse(exchange, 500, "Cannot store workflow " + id + ": " + e);
                return;
            }
        }
        send(exchange, "text/plain", new byte[0]);
    }

    /**
     * A properties bundle from the class path, such as the editor's velsario.workflow.Messages.
     */
    void resourceBundle(HttpExchange exchange, String name) throws IOException {
        try (InputStream in = VelsarioServer.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".properties")) {
            if (in == null) {
                refuse(exchange, 404, "Unknown resource bundle: " + name);
                return;
            }
            send(exchange, "text/plain; charset=iso-8859-1", in.readAllBytes());
        }
    }

    /**
     * Protocol 1: the list of plug-in names, a plug-in's definition, or its icon.
     */
    void modinfo(HttpExchange exchange, String page, String name) throws IOException {
        if ("list".equals(page)) {
            send(exchange, "text/plain; charset=utf-8", String.join("\n", names(stepdefs)).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = stepdefs.resolve(name + ("icon".equals(page) ? ".png" : ".xml"));
        if (!"info".equals(page) && !"icon".equals(page) || !Files.isRegularFile(file)) {
            refuse(exchange, 404, "No " + page + " for " + name);
            return;
        }
        send(exchange, "icon".equals(page) ? "image/png" : "text/xml; charset=utf-8", Files.readAllBytes(file));
    }

    /**
     * The names of the XML files in the folder, without the extension, sorted.
     */
    static List<String> names(Path folder) throws IOException {
        List<String> names = new ArrayList<String>();
        try (var files = Files.list(folder)) {
            files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".xml")).sorted()
                    .forEach(name -> names.add(name.substring(0, name.length() - 4)));
        }
        return names;
    }

    /**
     * The child elements of the given tag, or all of them for null.
     */
    static List<Element> children(Element parent, String tag) {
        List<Element> children = new ArrayList<Element>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && (tag == null || tag.equals(child.getNodeName()))) {
                children.add((Element) child);
            }
        }
        return children;
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int idx = pair.indexOf('=');
                if (idx > 0) {
                    query.put(pair.substring(0, idx), URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    void refuse(HttpExchange exchange, int status, String message) throws IOException {
        exchange.getResponseHeaders().set(ERROR_HEADER, message);
        exchange.sendResponseHeaders(status, -1);
    }
}
