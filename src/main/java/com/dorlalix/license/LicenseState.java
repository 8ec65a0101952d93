package com.dorlalix.license;

public enum LicenseState {
    /**
     * The only state that makes initialize provision a trial.
     */
    UNINITIALIZED,  // No stored license — provisioning needed
    TRIAL,          // Trial license with credit
    ACTIVE,         // Activated license
    GRACE,          // Offline grace period
    EXPIRED         // No features
}
