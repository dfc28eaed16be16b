// Part of the patient-portal stand-in server (see PortalServer.java beside it).
package stubs.portal;

/**
 * One feature of the portal stand-in: its routes and its own in-memory data.
 */
public interface PortalFeature {
    /**
     * Registers the feature's routes (PortalServer.route / page); called once at start.
     */
    void register(PortalServer server);

    /**
     * Drops what was posted and loads the feature's data file again; the store was just cleared
     * (sign-in fills it with the accounts first).
     */
    void reset(PortalStore store);
}
