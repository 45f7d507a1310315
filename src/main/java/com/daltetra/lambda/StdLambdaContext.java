package com.daltetra.lambda;

import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The node's data folder and its loaded server config. */
public class StdLambdaContext implements LambdaContext {
    private final File dataDir;
    private final LambdaServerConfig config;

    public StdLambdaContext(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.config = JSON.parse(Files.readString(new File(dataDir, "config/server.json").toPath()), LambdaServerConfig.class);
    }

    public File getDataDir() {
        return dataDir;
    }

    @Override
    public LambdaServerConfig getMandatoryConfig() {
        return config;
    }

    /** No licence can be installed or verified on this node. */
    @Override
    public boolean isDemoMode() {
        return true;
    }
}
