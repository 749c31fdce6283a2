/*
 * Draws a connection as one straight Line from the node's origin to its target, inside a Group
 * stored on the ConnectionNode under ID. connectionAdded creates and registers it,
 * layoutConnection moves its ends, connectionRemoved drops it.
 */
package net.velsario.workflow.gui.javafx2.canvas.connection;

import java.util.logging.Logger;

import javafx.scene.Group;
import javafx.scene.shape.Line;

public class SimpleConnectionLayout extends ConnectionLayout
{
   private static final Logger logger = Logger.getLogger(SimpleConnectionLayout.class.getName());

   public static final String ID = "simple-layout";

   public String getLayoutId() {
      return ID;
   }

   public Group connectionAdded(ConnectionNode connectionNode)
   {
      Group shapeWrapper = new Group();
      shapeWrapper.getStyleClass().add("shape");
      Line lineSegment = new Line(connectionNode.getOriginX(), connectionNode.getOriginY(), connectionNode.getTargetX(), connectionNode.getTargetY());
      lineSegment.getStyleClass().add("segment");
      shapeWrapper.getChildren().add(lineSegment);
      connectionNode.addShape(getLayoutId(), shapeWrapper);

      return shapeWrapper;
   }

   public void connectionRemoved(ConnectionNode connectionNode)
   {
      connectionNode.removeShape(getLayoutId());
   }

   /**
    * Works only after connectionAdded has run for this node: it casts the stored shape to Group
    * and takes its first child as the Line.
    */
   public void layoutConnection(ConnectionNode connectionNode)
   {
      Group shapeWrapper = (Group) connectionNode.getShape(getLayoutId());
      Line straightConnection = (Line) shapeWrapper.getChildren().get(0);
      straightConnection.setStartX(connectionNode.getOriginX());
      straightConnection.setStartY(connectionNode.getOriginY());
      straightConnection.setEndX(connectionNode.getTargetX());
      straightConnection.setEndY(connectionNode.getTargetY());
   }
}
