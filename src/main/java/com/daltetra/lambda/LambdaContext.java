/*
 * Gives endpoint handlers the node's server config and its demo-mode flag.
 */
package com.daltetra.lambda;

import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

public interface LambdaContext {
    LambdaServerConfig getMandatoryConfig();

    boolean isDemoMode();
}
