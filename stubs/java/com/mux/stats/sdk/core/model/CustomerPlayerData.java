// Stand-in for Mux Data's customer player data (com.mux.stats.sdk), which no registry serves:
// holds the environment key the app sets.
package com.mux.stats.sdk.core.model;

public class CustomerPlayerData {
    private String environmentKey;

    public String getEnvironmentKey() { return environmentKey; }

    public void setEnvironmentKey(String environmentKey) { this.environmentKey = environmentKey; }
}
