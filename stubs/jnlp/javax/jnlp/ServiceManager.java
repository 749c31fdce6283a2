/*
 * Stand-in for the JNLP (Java Web Start) ServiceManager, which no registry serves any more.
 * It holds only the lookup that the workflow editor calls.
 */
package javax.jnlp;

public final class ServiceManager {

    private ServiceManager() {
    }

    /**
     * Answers a FileSaveService for "javax.jnlp.FileSaveService" and null for any other name.
     */
    public static Object lookup(String name) {
        return "javax.jnlp.FileSaveService".equals(name) ? new FileSaveService() : null;
    }
}
