/*
 * Contract for creating the workflow model objects. A workflow is built from its id, realm, vendor
 * and owner, or from a plugin repository plus raw data. A plugin is read from a Reader with a
 * fallback icon, and a step is created for a plugin. Plugin creation may throw any exception.
 */
package net.velsario.workflow.data.format;

import java.io.Reader;

import javax.swing.Icon;

import net.velsario.workflow.data.persistence.PluginRepository;
import net.velsario.workflow.model.Plugin;
import net.velsario.workflow.model.Workflow;
import net.velsario.workflow.model.step.Step;

public interface EntityFactory {

	public Workflow createWorkflowEntity(String id,String realm,String vendor,String owner);
	
	public Workflow createWorkflowEntity(PluginRepository pluginRepository,Object pdata);
	
	public Plugin createPluginEntity(PluginRepository pluginRepository,Reader reader,Icon defaultIcon) throws Exception;
	
	public Step createStepEntity(Plugin pluginEntity);
}
