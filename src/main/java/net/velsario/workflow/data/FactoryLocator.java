/*
 * Lazily created single instance that owns the shared EntityFactory, an XMLEntityFactory built on
 * the first getInstance call.
 */
package net.velsario.workflow.data;

import javax.xml.parsers.ParserConfigurationException;

import net.velsario.workflow.data.format.EntityFactory;
import net.velsario.workflow.data.format.xml.XMLEntityFactory;

public class FactoryLocator {

	private EntityFactory entityFactory;
	
	private static FactoryLocator uniqueInstance = null;
	
	public static FactoryLocator getInstance() {
		if(uniqueInstance == null)
			uniqueInstance = new FactoryLocator();
		
		return uniqueInstance;
	}
	
	private FactoryLocator() {
		try {
			entityFactory = new XMLEntityFactory();
		} catch (ParserConfigurationException pce) {
			// The checked parser exception becomes unchecked, so getInstance fails with a
			// RuntimeException instead of declaring it.
			throw new RuntimeException("Could not initialize XML Plugin Factory!", pce);
		}
	}
	
	public EntityFactory getEntityFactory() {
		return entityFactory;
	}
}
