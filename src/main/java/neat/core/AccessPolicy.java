package neat.core;

/**
 * Which page addresses a restricted program may use: local addresses always, others from level 1 up.
 */
public final class AccessPolicy {

    private AccessPolicy() {
    }

    public static boolean allows(String location, int level) throws java.net.MalformedURLException {
        return "file".equals(new java.net.URL(location).getProtocol()) || level > 0;
    }
}
