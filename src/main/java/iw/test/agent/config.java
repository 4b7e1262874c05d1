package iw.test.agent;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class provides access to the configuration file's (config/iw-test-agent.cnf)
 * content as an IData object.
 */

public final class config
{
    // static final initialization
    static {
        // settings has to exist before loadConfig runs, because loadConfig fills it key by key and
        // the logging calls it makes can reach getSettings.
        settings = new Properties();
        try {
            // A failure is only logged, so the class still initializes with whatever keys were
            // loaded up to that point.
            loadConfig();
        } catch (Exception e) {
            logging.log("iw.test.agent.config", Level.ERROR, "Could not load configuration: " + e.getClass().getName() + ": " + e.getMessage());
        }
    }

    /**
     * This method retrieves the current configuration's name/value pairs from
     * the package's configuration file config/iw-test-agent.cnf as a pipeline,
     * plus additional keys calculated by the agent.
     *
     * @param   input   Configuration options, a central-alias may be given to trigger additional
     *                  information in the service's output.
    */
    public static final void get (IData input)
    {
        IDataMap im = new IDataMap (input);
        // Reading the central alias to be validated and the instance key expected there
        final String centralAlias = im.getAsNonEmptyString ("central-alias");
        final String centralInstanceKey = im.getAsNonEmptyString ("central-instance-key");

        // Adding all available properties to the pipeline
        Properties p = config.getSettings();
        Enumeration e = p.keys();
        String key;
        while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            // p and settings are the same object, so reading from either gives the same values.
            im.put(key, config.settings.getProperty(key));
        }

        // Adding output-only information
        IDataUtil.merge (buildAliasInfo(centralAlias, centralInstanceKey), input);
    }

    /**
     * This method sets a new configuration.
     *
     * @param   input   Actual configuration as name/value pairs.
     */
    public static final void set (IData input)
    {
        // Every field is optional. A field that is not supplied leaves the stored value unchanged.
        IDataMap im = new IDataMap (input);
        String storageLocation = im.getAsNonEmptyString ("record.storage.location");
        String servicesSignature = im.getAsNonEmptyString ("record.services.use.service.signature");
        String stubsSignature = im.getAsNonEmptyString ("record.stubs.use.service.signature");
        String sampleInterval = im.getAsNonEmptyString ("record.sample.interval.ms");
        String loggerLevel = im.getAsNonEmptyString ("agent.logger.level");
        String maxHistory  = im.getAsNonEmptyString ("agent.logger.retention.days");
        String coverageEnabled = im.getAsNonEmptyString ("execute.coverage.enabled");
        String setterAlias = im.getAsNonEmptyString ("$alias");
        
        String validationError = null;
        String success = "true"; // assume success for now

        // Validating/setting settings
        if (storageLocation != null)
        {
            if (record_.ensureStorageDir(storageLocation)) {
                settings.put("record.storage.location", storageLocation);
            } else {
                // When several fields fail, success is "false" and only the last failing field's
                // message is reported.
                success = "false";
                validationError = String.format(logging.getMessage("ca14"), storageLocation);
            }
        }
        // Signature flags are stored without any check on their value.
        if (servicesSignature != null) settings.put("record.services.use.service.signature", servicesSignature);
        if (stubsSignature != null) settings.put("record.stubs.use.service.signature", stubsSignature);
        if (sampleInterval != null) {
            try {
                // The value is parsed only to reject non-integers. The string is stored exactly as
                // given, e.g. "500".
                Integer.parseInt(sampleInterval);
                settings.put("record.sample.interval.ms", sampleInterval);
            } catch (NumberFormatException e) {
                success = "false";
                validationError = String.format(logging.getMessage("ca15"), sampleInterval);
            }
        }
        if (loggerLevel != null)
        {
            // The level is stored even when it equals the current one. The change message is
            // logged only when the logger's level actually changes.
            settings.put("agent.logger.level", loggerLevel);
            if (logging.applyLevelToDefault(loggerLevel)) {
                logging.log("iw.test.agent.config", Level.INFO, String.format(logging.getMessage("m12"), loggerLevel));
            }
        }
        if (maxHistory != null)
        {
            try {
                int maxHistInt = Integer.parseInt(maxHistory);
                if (!settings.getProperty("agent.logger.retention.days").equals(maxHistory)) {
                    settings.put("agent.logger.retention.days", maxHistory);
                    logging.updateMaxHistory(maxHistInt);
                }
            } catch (NumberFormatException e) {
                success = "false";
                validationError = String.format(logging.getMessage("ca16"), maxHistory);
            }
        }
        // Only the exact strings "true" and "false" are accepted. Any other value is ignored
        // without marking failure.
        if ("true".equals(coverageEnabled) || "false".equals(coverageEnabled)) {
            settings.put("execute.coverage.enabled",  coverageEnabled);
            Config.setProperty("iw.test.agent.config.coverage.enabled", coverageEnabled);
        }

        // Attempt to save config
        String saveError = saveConfig();
        if (saveError != null) {
            success = "false";
            validationError = saveError;
        }

        im.put("$success", success);
        if (validationError == null) {
            validationError = String.format(logging.getMessage("ca12"));
            // The remote-confirmation message replaces the default only when a setter alias is
            // given and it does not contain "local".
            if (setterAlias != null && !setterAlias.contains("local")) validationError = String.format(logging.getMessage("ca13"), setterAlias);
        }
        im.put("$message", validationError);
    }

    /**
     * Builds IData object with optional central.alias content.
     *
     * @param centralAlias string
     * @param centralInstanceKey Product instance key expected at the central alias
     * @return IData object with optional central.alias content.
     */
    private static IData buildAliasInfo (String centralAlias, String centralInstanceKey)
    {
        IDataMap aliasInfo = new IDataMap();
            // Adding agent version info
            aliasInfo.put("agent.version", PackageManager.getPackage ("IwTestAgent").getProperty("version"));
            if (centralAlias != null) {
                // ... also set central.alias.valid key
                String validationResult;
                // A null result from validation means the alias is valid.
                if ((validationResult = validateCentralAlias(centralAlias, centralInstanceKey)) == null) {
                    aliasInfo.put("central.alias.valid", "true");
                } else {
                    aliasInfo.put("central.alias.valid", "false");
                    aliasInfo.put("central.alias.message", validationResult);
                }
            }
            try {
                // Determining all system aliases
                IDataMap aliasesResponse = new IDataMap (Service.doInvoke (NSName.create ("wm.server.remote:getServerAliases"), IDataFactory.create()));
                final String[] serverAliases = aliasesResponse.getAsStringArray("servers");
                final ArrayList<String> aliasList = new ArrayList<String>();
                for (final String alias: serverAliases) {
                    // Any alias containing "local" anywhere in its name is excluded.
                    if (alias.indexOf("local") < 0) {
                        aliasList.add(alias);
                    }
                }
                aliasInfo.put ("system.aliases", aliasList.toArray (new String[aliasList.size()]));
            } catch (Exception ex) {
                // On failure only "error" is added. Version, alias-validity and host keys are
                // still returned.
                aliasInfo.put ("error", ex.getMessage());                    
            }

            // Adding host info
            IDataMap hostInfo = new IDataMap();
                String httpUrl = System.getProperty ("watt.net.primaryListener");
                // The prefix check is case-sensitive.
                boolean isTls = httpUrl.startsWith ("HTTPS");
                String protocol = isTls ? "https" : "http";
                // The port is taken as the text after the first "@".
                String[] httpEntry = httpUrl.split ("@");
                hostInfo.put ("server", getHostname());
                hostInfo.put ("port", httpEntry[1]);
                hostInfo.put ("protocol", protocol);
                aliasInfo.put ("host", hostInfo.getIData());
            // End: host info
        return aliasInfo.getIData();    
    }

    /**
     * Tries to extract hostname from underlying system.
     *
     * @return Hostname, "unknown" on error.
     */
    private static String getHostname()
    {
        String result = "unknown";
        try {
            Runtime rt = Runtime.getRuntime();
            Process cmd = rt.exec ("hostname");
            // The process is awaited before its output is read. Only the first line is used.
            cmd.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(cmd.getInputStream()));
            result = reader.readLine();
            reader.close();
        } catch (Exception e) {
            logging.log("iw.test.agent.config", Level.ERROR, "Could not establish hostname: " + e.getClass().getName() + ": " + e.getMessage());
        }
        return result;
    }

    /**
     * Checks a remote alias for general accessibility.
     *
     * @param centralAlias Remote/central alias to be checked.
     * @param centralInstanceKey Product instance key to be verified
     * @return null if remote alias accessible, error documented otherwise.
     */
    public static String validateCentralAlias (String centralAlias, String centralInstanceKey)
    {
        String result = null; // assume success
        // With no alias given, the check covers only whether the local IwTest package is installed
        // and enabled.
        if (centralAlias == null || "".equals(centralAlias))
        {
            com.wm.app.b2b.server.Package testPkg = PackageManager.getPackage ("IwTest");
            if (testPkg == null) {
                result = logging.getMessage("ca6");
            } else if (!testPkg.isEnabled()) {
                result = logging.getMessage("ca7");
            }
        } else {
            // checking to see if a remote execution with central.alias gets us an agent with an 'info' service
            IDataMap reqMap = new IDataMap();
            reqMap.put("$alias", centralAlias);
            reqMap.put("$service", "iw.test.admin:info");
            reqMap.put("$scope", "GLOBAL");
            try {
                IData response = Service.doInvoke (NSName.create ("pub.remote:invoke"), reqMap.getIData());
                // if response contains 'product' key, its 'instance-key' is compared with the requested one
                IDataMap respMap = new IDataMap (response);
                IData product;
                // A response without a "product" entry counts as success.
                if ((product = respMap.getAsIData ("product")) != null) {
                    IDataMap productMap = new IDataMap (product);
                    String instanceKey = productMap.getAsNonEmptyString("instance-key"); // extracted key from central alias
                    logging.log("iw.test.agent.config", Level.DEBUG, "Comparing instance keys: requested key: " + centralInstanceKey + "; key of central.alias '" + centralAlias + "': " + instanceKey);
                    // an error is reported only if both keys are present and differ
                    if (centralInstanceKey == null || instanceKey == null || centralInstanceKey.equals(instanceKey)) {
                        // no errors
                    } else {
                        result = String.format(logging.getMessage("ca11"), centralAlias);
                    }
                }
            } catch (Exception ex) {
                // an UnknownServiceException means the alias can be contacted, but the service is unavailable
                if (ex instanceof ServiceException) {
                    // UnknownServiceException means the alias was reached but has no
                    // iw.test.admin:info service. Every other failure is reported as ca8.
                    if ("com.wm.app.b2b.server.UnknownServiceException".equals(((ServiceException)ex).getErrorType())) {
                        result = String.format(logging.getMessage("ca9"), centralAlias);
                    } else {
                        result = String.format(logging.getMessage("ca8"), centralAlias, ex.getMessage() + ": " + ex.getClass().getName());
                    }
                } else {
                    result = String.format(logging.getMessage("ca8"), centralAlias, ex.getMessage() + ": " + ex.getClass().getName());
                }
                logging.log("iw.test.agent.config", Level.ERROR, "Error when calling iw.test.admin:info: " + ex.getMessage() + ": " + ex.getClass().getName());
            }
        }
        return result;
    }

    /**
     * This method writes the configuration values to the configuration file
     * 'config/iw-test-agent.cnf'.
     *
     * @return null when saved, else the message telling why the file could not be written.
     */
    private static String saveConfig()
    {
        OutputStream out = null; // lexically scoped in order to help with exception handling
        try {
            // These keys are removed from the in-memory settings as well, not just from the file.
            settings.remove("central.alias"); // no central.alias property allowed
            settings.remove("logger.level"); // no global logger.level property allowed
            settings.remove("logger.retention.days"); // no global logger.retention.days property allowed
            out = new FileOutputStream("config/iw-test-agent.cnf");
            // The second argument is only the comment header. Properties.store writes ISO-8859-1
            // with escapes for other characters.
            settings.store(out, "utf-8");
            // convenience: log current configuration
            out.close();
            for (final String key: settings.stringPropertyNames()) {
                logging.log("iw.test.agent.config", Level.DEBUG, String.format(logging.getMessage("ca2"), key, settings.getProperty(key)));
            }
            logging.log("iw.test.agent.config", Level.DEBUG, String.format(logging.getMessage("ca3")));
        } catch (IOException io) {
            // A write error is reported by set in place of its validation result.
            io.printStackTrace();
            return String.format(logging.getMessage("ca10"), io.getMessage());
        } finally {
            if (out != null) {
                try { out.close(); } catch (IOException ignore) { }
            }
        }
        return null;
    }

    /**
     * Getter for the current configuration. Missing values are filled with
     * default values.
     */
    public static Properties getSettings()
    {
        // The file is reloaded only while settings is empty. After that the in-memory values are
        // used.
        if (settings.size() == 0) {
            loadConfig();
        }
        // Defaults are applied on every call, which also re-reads maxHistory from logback.xml each
        // time.
        applyDefaults();

        // prevent the central.alias setting from actually being saved
        settings.remove("central.alias");

        // This is the shared live object, so changes made by a caller change the agent's
        // configuration.
        return settings;
    }

    /**
     * This method loads the settings from the configuration file
     * 'config/iw-test-agent.cnf'.
     */
    private static void loadConfig()
    {
        final File configFile = new File("config/iw-test-agent.cnf");
        if (configFile.exists()) {
            Properties fileProps = new Properties();
            try {
                try (InputStream is = new FileInputStream(configFile)) {
                    fileProps.load(is);
                }
                // apply update on key names after introducing namespacing:
                // logger.level -> agent.logger.level
                // logger.retention.days -> agent.logger.retention.days
                for (String key : fileProps.stringPropertyNames()) {
                    // Legacy key names are stored under their namespaced names. saveConfig drops
                    // the legacy names, so the next save writes only the new ones. Only the
                    // namespaced retention key reaches the logback.xml check below.
                    if (key.equals("logger.level")) {
                        settings.put("agent.logger.level", fileProps.getProperty("logger.level"));
                    } else if (key.equals("logger.retention.days")) {
                        settings.put("agent.logger.retention.days", fileProps.getProperty("logger.retention.days"));
                    } else {
                        // put all other settings directly
                        settings.put(key, fileProps.getProperty(key));
                    }
                    
                    // retention days setting read from config require specific handling
                    if (key.equals("agent.logger.retention.days")) {
                        final String maxHistory = fileProps.getProperty("agent.logger.retention.days");
                        // logback.xml is rewritten only when its maxHistory differs from the file
                        // value. A non-numeric value throws here, which lands in the catch below,
                        // so keys read before it stay in settings and the defaults fill the rest.
                        if (!maxHistory.equals(logging.readMaxHistory())) {
                            logging.updateMaxHistory(Integer.parseInt(maxHistory));
                        }
                    }
                    if (key.equals("execute.coverage.enabled")) {
                        Config.setProperty("iw.test.agent.config.coverage.enabled", fileProps.getProperty(key));
                    }
                }
                logging.log("iw.test.agent.config", Level.DEBUG, String.format(logging.getMessage("ca4")));
            } catch (Exception e) {
                // When config is malformed, apply the defaults
                logging.log("iw.test.agent.config", Level.ERROR, String.format(logging.getMessage("ca5"), e.getMessage()));
                // The defaults are applied over whatever keys were already loaded before the
                // exception.
                applyDefaults();
                return;
            }
        }
        else {
            // Config file does not exist, apply the defaults
            applyDefaults();
            logging.log("iw.test.agent.config", Level.INFO, String.format(logging.getMessage("ca1")));
        }
    }

    /**
     * This method applies default values to any missing settings.
     */
    private static void applyDefaults()
    {
        if (!settings.containsKey("record.sample.interval.ms")) settings.put("record.sample.interval.ms", "2000");
        if (!settings.containsKey("record.storage.location")) settings.put("record.storage.location", "pipeline");
        if (!settings.containsKey("record.services.use.service.signature")) settings.put("record.services.use.service.signature", "true");
        if (!settings.containsKey("record.stubs.use.service.signature")) settings.put("record.stubs.use.service.signature", "true");
        if (!settings.containsKey("agent.logger.level")) settings.put("agent.logger.level", "info");
        if (!settings.containsKey("agent.logger.retention.days")) settings.put("agent.logger.retention.days", "30");
        if (!settings.containsKey("execute.coverage.enabled")) {
            settings.put("execute.coverage.enabled",  "false");
            // The server property is set only when the default is applied. A configured value is
            // pushed by loadConfig or set.
            Config.setProperty("iw.test.agent.config.coverage.enabled", "false");
        }
        // This runs on every call, so the retention value always mirrors logback.xml, even over a
        // value read from the config file. It is "unknown" if logback.xml cannot be read.
        settings.put("agent.logger.retention.days", logging.readMaxHistory()); // reflect actual value in settings
    }

    /** Controls access to the agent's settings. */
    private static Properties settings;
}
