/*
 * Loads the envelope definition for one configuration instance. Its builder reacts only to a
 * parameter named ENVELOPE_FILE. It builds the EnvelopeDefinition from the file that
 * ConnectFrameworkStorage returns for the instance name, and does not read the parameter's own
 * value.
 */
package ifs.fnd.connect.config;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.views.ConfigInstanceParam;
import ifs.fnd.connect.views.ConfigInstanceParamArray;
import ifs.fnd.connect.xml.EnvelopeDefinition;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import java.util.List;

public class EnvelopesConfig extends Config {

    /**
     * Package-private, so only code in this package can create envelope configs through it.
     */
    static class Builder extends Config.Builder {

        private EnvelopeDefinition envelopeDefinition = null;

        @Override
        protected void init(ConfigInstanceParamArray params) throws IfsException {
            int size = params.size();
            for (int i = 0; i < size; i++) {
                final ConfigInstanceParam param = params.get(i);

                final String name = param.parameterName.getValue();
                // Other parameter names are ignored; with no ENVELOPE_FILE parameter, the
                // definition stays null.
                switch (name) {
                    case "ENVELOPE_FILE":
                        envelopeDefinition = new EnvelopeDefinition(instance, ConnectFrameworkStorage.getEnvelopeFile(instance));
                        List<String> warnings = envelopeDefinition.getWarnings();
                        // Warnings are joined one per line and logged only when warning logging is
                        // on; a null list logs nothing.
                        if (warnings != null) {
                            final Logger log = LogMgr.getIntegrationLogger();
                            if (log.warning) {
                                StringBuilder buf = new StringBuilder();
                                for (String line : warnings) {
                                    buf.append(line).append('\n');
                                }
                                log.warning("Warnings during initialization of envelope [&1]:\n&2\n", new Object[]{instance, buf.toString()});
                            }
                        }
                        break;
                }
            }
        }

        @Override
        protected Config newConfig() {
            return new EnvelopesConfig(this);
        }
    }

    public final EnvelopeDefinition envelopeDefinition;

    /**
     * Private, so instances come only from the builder's newConfig.
     */
    private EnvelopesConfig(Builder builder) {
        super(builder);
        envelopeDefinition = builder.envelopeDefinition;
    }

    @Override
    public String toString() {
        return "EnvelopesConfig{"
                + "envelopeDefinition=" + envelopeDefinition
                + '}';
    }
}
