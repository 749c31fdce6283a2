package net.velsario.workflow.data.persistence;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import make.util.Debug;

import net.velsario.workflow.model.Plugin;

import org.xml.sax.SAXException;

/**
 * This class provides an implementation of the plugin repository which loads
 * remote plug-in descriptors one by one.
 */
public class SimpleNetPluginRepository extends AbstractNetPluginRepository {

    /**
     * Construct a new plugin repository which loads its plug-in descriptors
     * relative to the given base URL.
     *
     * @param _base a base URL for loading plug-in descriptors and icons
     */
    public SimpleNetPluginRepository(URL _base) throws MalformedURLException {
        // The realm, vendor and owner are fixed for this repository, and no docbase is given.
        super(_base, null, "workflow", "velsario", "sys");
    }

    @Override
    public int getProtocolVersion() {
        return 1;
    }

    /**
     * Loads a list of plugin names known to the repository.
     */
    protected List loadPluginNames() throws IOException {
        URL listURL = new URL(controllerURL, "workflow_modinfo.pl?page=list");
        URLConnection c = listURL.openConnection();
        InputStream is;
        try {
            is = c.getInputStream();
        } catch (IOException e) {
            // If the server sent an error-message header, its text replaces the message. Otherwise
            // the original IOException propagates.
            String msg = c.getHeaderField(ERROR_HEADER_NAME);
            if (msg == null)
                throw e;
            else
                throw new IOException(msg);
        }
        // The list is one UTF-8 name per line. Blank lines and surrounding whitespace are dropped,
        // so "  a \n\nb" yields [a, b].
        Reader rd = new InputStreamReader(is, "utf-8");
        BufferedReader br = new BufferedReader(rd);
        List list = new LinkedList();
        String name;
        while ((name = br.readLine()) != null) {
            name = name.trim();
            if (name.length() > 0)
                list.add(name);
        }
        return list;
    }

    /**
     * Reads a descriptor and contructs a plug-in infos from it. This method
     * also attempts to create the plug-in icon.
     *
     * @param name a plugin base name (i.e. without package path and extension)
     */
    protected Plugin readPlugin(String name) throws IOException, SAXException, Exception {
        Icon icon;
        try {
            // Only an IOException from this block, such as a malformed URL, is caught. In that
            // case the plugin loads with a null icon.
            URL iconURL = new URL(controllerURL, "workflow_modinfo.pl?page=icon&name=" + name);
            icon = new ImageIcon(iconURL);
        } catch (IOException e) {
            // the icon is not neccessary for us to proceed
            icon = null;
        }

        URL infoURL = new URL(controllerURL, "workflow_modinfo.pl?page=info&name=" + name);
        // The descriptor is decoded as UTF-8 and passed with the icon to readPlugin(Reader, Icon).
        Reader rd = new InputStreamReader(infoURL.openStream(), "utf-8");
        return readPlugin(rd, icon);
    }

    /**
     * Loads the descriptors of all plugins listed by the server.
     */
    @Override
    public void reload() throws IOException {
        // A failing name list aborts the whole reload with an IOException. Names the server no
        // longer lists stay in plugins, because entries are removed only when their own load
        // fails.
        Iterator it = loadPluginNames().iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            Plugin plugin = null;
            try {
                plugin = readPlugin(name);
            } catch (Exception e) {
                Debug.report(e, "while loading plugin " + name);
            }
            // The entry is removed under the listed name but stored under plugin.getName(); both
            // must match for a failure to drop an earlier entry.
            if (plugin == null) {
                plugins.remove(name);
                continue;
            } else plugins.put(plugin.getName(), plugin);
        }
    }

}
