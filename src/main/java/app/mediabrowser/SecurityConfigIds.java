package app.mediabrowser;

/**
 * XML resource ids for the network security config and the allowed media browser callers.
 */
public final class SecurityConfigIds {

    public static final int network_security_config = 2132017155;
    /**
     * Set in the static block, so this is not a compile-time constant and cannot label a switch
     * case.
     */
    public static final int allowed_media_browser_callers;

    static {
        allowed_media_browser_callers = 2132017152;
    }
}
