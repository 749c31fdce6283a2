package net.velsario.workflow.data.persistence;

import java.io.IOException;
import java.util.Collection;

import net.velsario.workflow.model.ApplicationException;
import net.velsario.workflow.model.Workflow;

import org.xml.sax.SAXException;

/**
 * This repository is responsible for managing the creation, reading and
 * writing of workflow entities.
 */
public interface WorkflowRepository  {

    /**
     * Creates a standard workflow instance. This will also create the standard steps defined: start and end.
     * 
     * @param id of the workflow
     * @return the wokflow standard instance
     */
    Workflow create(String id);

    /**
     * Writes a workflow definition into the repository.
     */
    void write(Workflow workflow) throws ApplicationException;

    /**
     * Reads a workflow definition identified by the given id from the repository.
     * NOTE: If not found it should return a standard {@link create}, which contains 
     * the start and end steps.
     * 
     * @param id of the workflow
     * @return the workflow
     */
    Workflow read(String id) throws IOException, SAXException;

    /**
     * List all the workflows from the repository.
     * 
     * @return collection of workflows
     */
    Collection list() throws IOException;
    
    /**
     * Check if a workflow with specified id exists.
     * 
     * @param id of the workflow
     * @return true/false
     */
    boolean exists(String id) throws IOException;   
    
 
}
