package net.velsario.workflow.data.persistence;

import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import make.mime.MIMEUtil;
import make.mime.Message;
import make.mime.MultiPartDecoder;
import make.mime.URLConnectionMessage;
import make.util.Debug;

import net.velsario.workflow.model.Plugin;

/**
 * This class provides an implementation of the plugin repository which loads all
 * plug-in descriptors in one multipart response from the controller.
 */
public class OptimizedNetPluginRepository extends AbstractNetPluginRepository {

    private static final Logger log = Logger.getLogger(OptimizedNetPluginRepository.class.getName());

    protected String loadPluginsCallbackURL = URLUtils.constructControllerURL(controllerURL.toString(), "get_plugin_list");

    /**
     * Construct a new plugin repository which loads its plug-in descriptors
     * through the given controller URL.
     */
    public OptimizedNetPluginRepository(URL _controllerURL, URL _docbase, String _realm, String _vendor, String _owner) throws MalformedURLException {
        super(_controllerURL, _docbase, _realm, _vendor, _owner);
    }



    @Override
    public int getProtocolVersion() {
        // Version 2 marks loading every descriptor in one multipart request; the one-by-one
        // repository reports 1.
        return 2;
    }

    /**
     * Loads all plugin descriptors via the plugin list callback.
     */
    @Override
    public void reload() throws IOException {
        URL listURL = new URL(loadPluginsCallbackURL);
        log.info("Loading plugins via callback: " + listURL.toString());

        URLConnection pluginsListCallbackConnection = listURL.openConnection();
        Message fullMsg = new URLConnectionMessage(pluginsListCallbackConnection);

        // parse the MIME
        MultiPartDecoder decoder = new MultiPartDecoder(fullMsg);
        // buffer all descriptor readers before processing them
        Map infos = new HashMap();
        Map icons = new HashMap();
        while (decoder.hasMoreParts()) {
            Message msg = decoder.nextPart();
            String id = msg.getHeader("Content-Id");
            // The Content-Id is split at its last dot, so "a.b.info" gives name "a.b" and type
            // "info". Ids without a dot are skipped.
            int dotIdx = id.lastIndexOf('.');
            if (dotIdx == -1)
                continue;
            String name = id.substring(0, dotIdx);
            String type = id.substring(dotIdx+1);
            // "info" parts are kept as readers and "icon" parts as icons. A repeated name
            // overwrites the earlier part.
            if (type.equals("info"))
                infos.put(name, MIMEUtil.getReader(msg));
            else if (type.equals("icon"))
                icons.put(name, new ImageIcon(msg.getInputStream().readAllBytes()));
        }

        // now process all read descriptors and apply icons
        Iterator it = infos.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            Reader rd = (Reader) entry.getValue();
            Icon icon = (Icon) icons.get(name);
            Plugin plugin = null;
            // A failing descriptor is reported and does not stop the remaining ones.
            try {
                plugin = readPlugin(rd, icon);
            } catch (Exception e) {
                Debug.report(e, "while loading plugin " + name);
            }
            // A failure removes the entry under the Content-Id name, but a success stores it under
            // plugin.getName(). Both keys must agree for a stale entry to be dropped.
            if (plugin == null) {
                plugins.remove(name);
                continue;
            } else plugins.put(plugin.getName(), plugin);
        }
        log.config("Plugins reload() exited");
    }

}
