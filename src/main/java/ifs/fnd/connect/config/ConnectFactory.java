package ifs.fnd.connect.config;

/**
 * Interface to be implemented by all Factory classes.
 */
public interface ConnectFactory {

    /**
     * Supplies the builder that creates this factory's configuration.
     */
    Config.Builder newConfigBuilder();
}
