/*
 * Callback through which AppLicense reports license state transitions to listeners.
 */
package org.jallavex.desktop.license;

import org.jallavex.license.State;

public interface ILicenseListener {
    void licenseChanged(AppLicense s, State prevState, State newState);
}
