/*
 * Lazily creates one ServiceLocator on the first getInstance call and returns that same instance
 * on every later call.
 */
package net.velsario.workflow.model;

public class ServiceLocator {

    private static ServiceLocator uniqueInstance = null;
    
    private ServiceLocator() {}
    
    public static ServiceLocator getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new ServiceLocator();
        }
        
        return uniqueInstance;  
    }
    
    
}
