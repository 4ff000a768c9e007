package almerix.lib.sports.dispatch.network;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.matcher.Matchers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.sports.util.InjectLoggerListener;

/**
 * Binds the settings read from the given file, the one executor and the logger injection; Guice
 * builds the rest through their constructors.
 */
public class SportsModule extends AbstractModule {
    final File settingsFile;

    public SportsModule(File settingsFile) {
        this.settingsFile = settingsFile;
    }

    @Override
    protected void configure() {
        bindListener(Matchers.any(), new InjectLoggerListener());
    }

    @Provides
    @Singleton
    SportsConfig sportsConfig() throws IOException {
        return new ObjectMapper().readValue(settingsFile, SportsConfig.class);
    }

    @Provides
    @Singleton
    ScheduledExecutorService executor() {
        return Executors.newSingleThreadScheduledExecutor();
    }
}
