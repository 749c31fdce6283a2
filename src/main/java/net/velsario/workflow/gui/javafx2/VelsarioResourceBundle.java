package net.velsario.workflow.gui.javafx2;

import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import net.velsario.workflow.gui.base.I18nService;

/**
 * Holds the editor's message bundle: the one shipped with the program in the
 * standalone profile, or the one the Velsario server serves in the browser
 * profile. Either way getLocale() answers the locale it was initialised with.
 */
public class VelsarioResourceBundle extends ResourceBundle {

    private static final Logger logger = Logger.getLogger(VelsarioResourceBundle.class.getName());

    /**
     * Name of the bundle, locally and on the server.
     */
    public static final String BUNDLE_NAME = "velsario.workflow.Messages";

    /**
     * The locale whose texts a localized string keeps under the null key.
     */
    public static final Locale VELSARIO_DEFAULT_LOCALE = I18nService.DEFAULT_VELSARIO_LOCALE;

    private static ResourceBundle bundle;

    private Locale locale;

    private VelsarioResourceBundle(ResourceBundle messages, Locale locale) {
        setParent(messages);
        this.locale = locale;
    }

    public static ResourceBundle getBundle() {
        return bundle;
    }

    /**
     * Uses the bundle shipped with the program.
     */
    public static void initLocalBundle(Locale locale) {
        bundle = new VelsarioResourceBundle(ResourceBundle.getBundle(BUNDLE_NAME, locale), locale);
    }

    /**
     * Loads the bundle from the get_resource_bundle callback below the given URL.
     */
    public static void initVelsarioBundle(URL workflowCallbackURL, Locale locale) {
        logger.config("Loading the resource bundle via callback: " + workflowCallbackURL);
        ResourceBundle messages = I18nService.getInstance(locale, workflowCallbackURL.toString())
                .getResourceBundle(VelsarioResourceBundle.class.getClassLoader(), BUNDLE_NAME);
        bundle = new VelsarioResourceBundle(messages, locale);
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    /**
     * Every key is answered by the parent bundle.
     */
    @Override
    protected Object handleGetObject(String key) {
        return null;
    }

    @Override
    public Enumeration<String> getKeys() {
        return parent.getKeys();
    }
}
