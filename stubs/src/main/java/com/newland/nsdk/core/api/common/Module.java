/* Stand-in for the payment terminal's device SDK (not the device's own code). */
package com.newland.nsdk.core.api.common;

/** A device module, looked up by name from the module manager. */
public interface Module {
}
