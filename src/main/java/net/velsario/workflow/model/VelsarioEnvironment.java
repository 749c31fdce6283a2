/*
 * Reads the editor's launch settings from a context map once, in the constructor, and keeps the
 * resolved values for the getters. Strings fall back to defaults when ParameterValidationUtils
 * rejects them, and integers fall back when they cannot be parsed. The workflow id is mandatory,
 * URLs are resolved only for the browser profile, and the locale defaults to English.
 */
package net.velsario.workflow.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.velsario.workflow.gui.javafx2.VelsarioResourceBundle;
import net.velsario.workflow.model.util.ParameterValidationUtils;

import org.apache.commons.lang.LocaleUtils;

public class VelsarioEnvironment {
    
    private static final Logger log = Logger.getLogger(VelsarioEnvironment.class.getName());

    /**
     * Kept for getParameter and isEmbed, which go on reading it after construction.
     */
    private Map context;
    
    private String owner;
    private String vendor;
    private String realm;
    private String workflowId;
    
    private URL docBaseURL;
    private URL workflowCallbackURL;
    
    private int columnsCount;
    private int rowsCount;
    private int protocolVersion;
    
    private boolean isNew;
    private boolean isEditable;
    
    private Locale locale;
    private List<Locale> supportedLocales;
    
    
    public VelsarioEnvironment(Map context) {
        this.context = context;
        
        resolve(context);
    }
    
    /**
     * Being final, this step cannot be overridden by a subclass while the constructor runs it.
     * Order matters: the callback URL is resolved against docBaseURL, and the supported-locale
     * list is built before the default locale is appended.
     */
    protected final void resolve(Map context) {
        owner = getValidParameter(ParamConstants.OWNER_PARAM_NAME, ParamConstants.DEFAULT_OWNER_PARAM_VALUE);
        vendor = getValidParameter(ParamConstants.VENDOR_PARAM_NAME, ParamConstants.DEFAULT_VENDOR_PARAM_VALUE);
        realm = getValidParameter(ParamConstants.REALM_PARAM_NAME, ParamConstants.DEFAULT_REALM_PARAM_VALUE);
        // The null default selects the String overload and makes a missing or rejected id
        // detectable.
        workflowId = getValidParameter(ParamConstants.WORKFLOW_ID_PARAM_NAME, null);
        if (workflowId == null) {
            throw new SystemException("Invalid Workflow Id! Please, specify valid value for parameter: " 
                + ParamConstants.WORKFLOW_ID_PARAM_NAME);
        }
        
        rowsCount = getValidParameter(ParamConstants.PARAM_NAME_ROWS_COUNT, ParamConstants.DEFAULT_ROWS_COUNT);
        columnsCount = getValidParameter(ParamConstants.PARAM_NAME_COLUMNS_COUNT, ParamConstants.DEFAULT_COLUMNS_COUNT);
        protocolVersion = getValidParameter(ParamConstants.PROTOCOL_VERSION_PARAM_NAME,
            ParamConstants.DEFAULT_PROTOCOL_VERSION_PARAM_VALUE);
        
        // Runs only when profile is "browser"; otherwise both URLs stay null.
        if (isEmbed()) {
            try {
                docBaseURL = getValidURL(ParamConstants.DOCBASE_URL_PARAM_NAME);

                String workflowCallbackURIParam = getParameter(ParamConstants.WORKFLOW_CALLBACK_URI_PARAM_NAME);
                workflowCallbackURL = new URL(docBaseURL, workflowCallbackURIParam);
            } catch (MalformedURLException murle) {
                log.log(Level.WARNING, "Invalid Velsario Callback URL ", murle); 
                throw new SystemException("Invalid WorkflowCallback URL! Please, specify valid value for parameter: "
                    + ParamConstants.WORKFLOW_CALLBACK_URI_PARAM_NAME);
            }
        }
        
        locale = getValidLocale(getParameter(ParamConstants.LOCALE_PARAM_NAME));
        
        isNew = ParamConstants.YES_PARAM_VALUE.equals(getValidParameter(ParamConstants.NEW_PARAM_NAME, 
            ParamConstants.NO_PARAM_VALUE));
        // Defaulting to the empty string means a missing flag reads as editable; only an explicit
        // "no" turns editing off.
        isEditable = !ParamConstants.NO_PARAM_VALUE.equals(getValidParameter(ParamConstants.EDITABLE_PARAM_NAME, ""));
        
        String velsarioLocaleCodes = getValidParameter("velsario_locales",
            "bg,en,en_GB,en_US,fr,de,de_AT,de_IT,de_LI,de_CH,ru");
         
        // A malformed code makes LocaleUtils.toLocale throw IllegalArgumentException, which
        // escapes the constructor.
        supportedLocales = parseSupportedLocales(velsarioLocaleCodes);
        
        // Appended after parsing without a duplicate check, so it can appear twice in the list.
        supportedLocales.add(VelsarioResourceBundle.VELSARIO_DEFAULT_LOCALE);
        
        StringBuilder configLog =
            new StringBuilder("Initializing Workflow Editor Service...")
                .append("\nOwner: ").append(owner)
                .append("\nVendor: ").append(vendor)
                .append("\nRealm: ").append(realm)
                .append("\nWorkflow Id: ").append(workflowId)
                .append("\nGrid Cell Height: ").append(rowsCount)
                .append("\nGrid Cell Width: ").append(columnsCount)
                .append("\nProtocol Version: ").append(protocolVersion)
                .append("\nDoc base URL: ").append(docBaseURL)
                .append("\nWorkflow Callback URL: ").append(workflowCallbackURL)
                .append("\nLocale: ").append(locale)
                .append("\nIs New: ").append(isNew)
                .append("\nIs Editable: ").append(isEditable);
        
        log.config(configLog.toString());
    }
    
    public String getParameter(String paramName) {
        log.fine("Found Environment Parameter: " + paramName + ": " + context.get(paramName));
        
        // Values must be Strings; any other type throws ClassCastException on this cast.
        return (String) context.get(paramName);
    }
    
    /**
     * Returns the raw value only when ParameterValidationUtils accepts it, and the given default
     * otherwise.
     */
    protected String getValidParameter(String paramName, String defaultValue) {
        final String paramValue = getParameter(paramName);
        
        if (ParameterValidationUtils.isValidParameter(paramValue)) {
            return paramValue;
        } else {
            return defaultValue;
        }
    }
    
    /**
     * A missing key passes null to Integer.parseInt, which throws NumberFormatException just as
     * malformed text does, so both yield the default: an absent or "abc" gridheight gives 15.
     */
    protected int getValidParameter(String paramName, int defaultValue) {
        try {
            return Integer.parseInt(getParameter(paramName));
        } catch (NumberFormatException nfe) {
            log.fine("Invalid integer value of paramter: " + paramName + ". Using default value: " + defaultValue);
            return defaultValue;
        }
    }
    
    public URL getValidURL(String paramName) throws MalformedURLException {
        String URLParamValue = getParameter(paramName);

        if (URLParamValue != null) {
            if (!URLParamValue.endsWith("/")) {
                URLParamValue += "/";     
            }
        
            return new URL(URLParamValue);
        } else {
            return null;
        }
    }
    
    /**
     * A null string yields null from LocaleUtils and a malformed one throws, and both end as
     * English. So "en_GB" gives a UK locale but "english" gives English.
     */
    public Locale getValidLocale(String localeString) {
        try {
            Locale locale = LocaleUtils.toLocale(localeString);
            
            return locale == null ? Locale.ENGLISH : locale;
        } catch (IllegalArgumentException iae) {
            return Locale.ENGLISH;
        }
    }

    public String getOwner() {
        return owner;
    }

    public String getVendor() {
        return vendor;
    }

    public String getRealm() {
        return realm;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public URL getDocBaseURL() {
        return docBaseURL;
    }

    public URL getWorkflowCallbackURL() {
        return workflowCallbackURL;
    }

    public int getColumnsCount() {
        return columnsCount;
    }

    public int getRowsCount() {
        return rowsCount;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }
    
    public Locale getLocale() {
        return locale;
    }
    
    public List<Locale> getSupportedLocales() {
        return supportedLocales;
    }
    
    public boolean isNew() {
        return isNew;
    }
    
    public boolean isEditable() {
        return isEditable;
    }
    
    /**
     * True only when the profile entry equals the string "browser"; a missing profile means not
     * embedded.
     */
    public boolean isEmbed() {
        return ((context.get("profile") != null) 
            && context.get("profile").equals("browser"));
    }
    
    /**
     * Splits on commas without trimming, so "en, fr" passes " fr" to toLocale, which rejects it.
     */
    private List<Locale> parseSupportedLocales(String supportedLocalesCodes) {
        List<Locale> mySupportedLocales = new ArrayList<Locale>();
        
        String[] codes = supportedLocalesCodes.split(",");
        
        for (int i = 0; i < codes.length; i++) {
            mySupportedLocales.add(LocaleUtils.toLocale(codes[i]));
        }
        
        return mySupportedLocales;
    }
}
