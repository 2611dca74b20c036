/*
 * Exposes the server address, server port, file-server port and staging flag from the Spring
 * environment, and gives the embedded web server a default port when the configured one is
 * unusable. The file-server port and the staging flag are parsed lazily and cached in fields, with
 * -1 meaning not yet read.
 */
package sw.programme.endecloudserver.configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.server.ConfigurableWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import sw.programme.endecloudserver.constant.GeneralDefines;

@Component
public class CustomServerConfiguration implements WebServerFactoryCustomizer<ConfigurableWebServerFactory> {

    /**
     * The property name matches the "--fsvr-port" argument that startup requires.
     */
    public static final String FILE_SERVER_PORT_ENV_NAME = "fsvr-port";

    private final Logger logger = LoggerFactory.getLogger(CustomServerConfiguration.class);

    @Autowired
    private Environment environment;

    /**
     * A value that fails to parse leaves this at -1, so the property is read and parsed again on
     * the next call.
     */
    private int fileServerPort = -1;

    /**
     * After the first call this holds the parsed value, or 0 when the property is absent or
     * unparsable.
     */
    private int envStaging = -1;

    @Override
    public void customize(ConfigurableWebServerFactory factory) {
        try {
            String serverPort = getServerPort();
            if (serverPort == null)
                factory.setPort(GeneralDefines.DEFAULT_SERVER_PORT);
            else {
                int port = 0;
                try {
                    port = Integer.parseInt(serverPort);
                }
                catch (Exception ignore) {}
                // The default port is used only when server.port is missing or parses to 0; for
                // example, "abc" leaves port at 0 and gives 18089. Any other value, negative ones
                // included, is left to Spring's own binding.
                if (port == 0)
                    factory.setPort(GeneralDefines.DEFAULT_SERVER_PORT);
            }
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    public String getServerAddress() {
        return environment.getProperty("server.address");
    }

    public String getServerPort() {
        return environment.getProperty("server.port");
    }

    public int getFileServerPort() {
        if (fileServerPort == -1) {
            String value = environment.getProperty(FILE_SERVER_PORT_ENV_NAME);
            if (value != null) {
                try {
                    fileServerPort = Integer.parseInt(value);
                }
                catch (Exception ignore) {}
            }
        }
        return fileServerPort;
    }

    public boolean isStagingEnvironment() {
        if (envStaging == -1) {
            String value = environment.getProperty("env-staging");
            if (value != null) {
                try {
                    envStaging = Integer.parseInt(value);
                }
                catch (Exception ignore) {
                    envStaging = 0;
                }
            }
            else
                envStaging = 0;
        }
        // Only the exact value 1 means staging; for example, "2" or "yes" gives false.
        return envStaging == 1;
    }
}
