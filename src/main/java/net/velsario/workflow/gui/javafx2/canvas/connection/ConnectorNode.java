package net.velsario.workflow.gui.javafx2.canvas.connection;

import java.util.logging.Logger;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;

import net.velsario.workflow.gui.javafx2.canvas.StepNode;
import net.velsario.workflow.model.Connector;
import net.velsario.workflow.model.ConnectorPosition;

/**
 * Draws a connector as a 10 x 10 triangle with a larger transparent circle on top for hovering,
 * and forwards the mouse gestures of a new connection to the shared CONNECTION_EDITOR.
 */
public class ConnectorNode extends Region
{
   private static final Logger logger = Logger.getLogger(ConnectorNode.class.getName());

   /**
    * Shared by every connector node. The press, drag and release handlers call it without a null
    * check, so it must be set before any connector receives mouse input.
    */
   public static ConnectionEditor CONNECTION_EDITOR = null;

   /**
    * The active node for this connector.
    */
   private Shape hoverArea;

   /**
    * Indicates, whether the connection dragged over the connector.
    */
   private boolean isConnectionDragIn = false;

   /**
    * The connector implementation.
    */
   private Connector connector;

   /**
    * The graphical representation of the connector.
    */
   private Polygon triangle;

   /**
    * The StepNode instance.
    */
   private StepNode stepNode;

   /**
    * The ConnectorNode instance, which is the target of the current new or existing connection drag. If it is null, the connection drag is either not started
    * or 1 of the drop test(in or out) has failed.
    */
   private static ConnectorNode targetConnectorNode;

   /**
    * Only created and exposed here; this class never sets a value on it.
    */
   private ObjectProperty<Bounds> boundsInCanvasProperty;

   /**
    * Constructor adds the necessary listeners to the connector.
    */
   public ConnectorNode(Connector connector, StepNode stepNode)
   {
      super();
      this.connector = connector;
      this.boundsInCanvasProperty = new SimpleObjectProperty<Bounds>();
      this.stepNode = stepNode;
      setPrefSize(10, 10);
      setMaxSize(10, 10);

      getStyleClass().add("connector");
      getStyleClass().add(String.valueOf(connector.hashCode()));

      // build triangle as polygon
      // adjust all points by 5,5 and gravity
      double centerX = getPrefWidth() / 2;
      double centerY = getPrefHeight() / 2;
      // With the 10 x 10 size the centre is (5, 5) and the points are (0, 0), (10, 5), (0, 10): a
      // triangle pointing towards +x that fills the box.
      double[] points = {-getPrefWidth() / 2 + centerX, -getPrefHeight() / 2 + centerY, getPrefWidth() / 2 + centerX, 0 + centerY,
         -getPrefWidth() / 2 + centerX, getPrefHeight() / 2 + centerY};

      triangle = new Polygon(points);
      triangle.setFill(Color.GRAY);
      triangle.getStyleClass().add("shape");

      // A radius of 13 reaches past the 10 x 10 box, so the pointer hits the connector over a
      // wider area. It is translated to the centre (5, 5) so it surrounds the triangle.
      hoverArea = new Circle(13);
      hoverArea.setTranslateX(centerX);
      hoverArea.setTranslateY(centerY);
      hoverArea.setFill(Color.TRANSPARENT);

      // rotate the triangle according to the direction of the connector position
      if (connector != null)
      {
         // North, south, west and east turn the right-pointing triangle by 90, -90, 0 and 180
         // degrees. Any other code leaves the rotation at 0.
         switch (connector.getPosition().getDirection()) {
         case ConnectorPosition.NORTH:
            setRotate(90);
            break;
         case ConnectorPosition.SOUTH:
            setRotate(-90);
            break;
         case ConnectorPosition.WEST:
            setRotate(0);
            break;
         case ConnectorPosition.EAST:
            setRotate(180);
            break;
         default:
            break;
         }
      }

      // Output connectors get another 180 degrees, so they point the opposite way to an input at
      // the same position. For example, west ends at 180 for an output and 0 for an input.
      if (connector.isOutputConnector())
      {
         setRotate(getRotate() + 180);
      }

      setOnMousePressed(new EventHandler<MouseEvent>()
      {
         // When a new connection is started
         public void handle(MouseEvent event)
         {
            logger.finest("Connector " + this + " mouse-Pressed");
            CONNECTION_EDITOR.onNewConnectionStarted(ConnectorNode.this, event);
            // Cleared after the editor is told about the start, so a target left over from an
            // earlier drag cannot be taken as the drop target. Only onConnectionDragEntered sets
            // it again.
            ConnectorNode.targetConnectorNode = null;
            event.consume();
         }
      });

      setOnMouseDragged(new EventHandler<MouseEvent>()
      {
         // If there is a new connection dragged
         public void handle(MouseEvent event)
         {
            logger.finest("Connector " + this + " mouse-Dragged");
            CONNECTION_EDITOR.onNewConnectionDragged(ConnectorNode.targetConnectorNode, event);
            event.consume();
         }
      });

      setOnMouseReleased(new EventHandler<MouseEvent>()
      {
         // If there is a new connection dragged
         public void handle(MouseEvent event)
         {
            logger.finest("Connector " + this + " mouse-Released");
            CONNECTION_EDITOR.onNewConnectionDropped(ConnectorNode.targetConnectorNode, event);
            event.consume();
         }
      });

      setOnDragDetected(new EventHandler<MouseEvent>()
      {
         // If there is a new connection dragged
         public void handle(MouseEvent event)
         {
            logger.finest("Connector " + this + " drag-detected");
            // A full drag lets other nodes receive MouseDragEvents during this gesture. Without
            // it, a press-drag-release stays delivered to this node alone.
            ConnectorNode.this.startFullDrag();
         }
      });

      setOnMouseDragReleased(new EventHandler<MouseDragEvent>()
      {
         // If there is a new connection dragged
         public void handle(MouseDragEvent event)
         {
            logger.finest("Connector " + this + " mouse-drag-released " + event.getGestureSource());
         }
      });

      hoverProperty().addListener(new ChangeListener<Boolean>()
      {
         public void changed(ObservableValue value, Boolean oldValue, Boolean newValue)
         {
            if (newValue)
            {
               triangle.setFill(Color.ORANGE);
            }
            else
            {
               triangle.setFill(Color.GRAY);
            }
         }
      });

      // order is important
      getChildren().add(triangle);
      // The hover circle goes last so it lies above the triangle and takes the mouse events over
      // it. Its transparent fill still counts for picking, and the triangle stays visible beneath
      // it.
      getChildren().add(hoverArea);
   }

   public ObjectProperty<Bounds> boundsInCanvasProperty()
   {
      return boundsInCanvasProperty;
   }

   /**
    * Returns the active(hover) area for this connector.
    * 
    * @return The hover area component.
    */
   public Node getActiveNode()
   {
      return hoverArea;
   }

   /**
    * Returns the connector, this connector node is a representative of and which connects it to the model.
    * 
    * @return The connector implementation.
    */
   public Connector getConnector()
   {
      return connector;
   }

   /**
    * Returns the parent StepNode of this ConnectorNode.
    * 
    * @return The parent StepNode.
    */
   public StepNode getStepNode()
   {
      return this.stepNode;
   }

   /**
    * Returns the current connector node, which is the target of the drag to or from. (Drag to it or drag from it.)
    * 
    * @return The ConnectorNode instance.
    */
   public static ConnectorNode getTargetConnectorNode()
   {
      return ConnectorNode.targetConnectorNode;
   }

   /**
    * Adjust visual representation.
    */
   public void onConnectionDragEntered()
   {
      // The flag turns repeated enter calls into no-ops. Only the first call records this node as
      // the shared drop target.
      if (!isConnectionDragIn)
      {
         logger.config("Drag entered");
         isConnectionDragIn = true;
         targetConnectorNode = this;
         triangle.setFill(Color.ORANGE);
      }
   }

   /**
    * Adjust visual representation.
    */
   public void onConnectionDragExited()
   {
      // Clears the shared target to null whichever node it holds at that moment, but only if this
      // node had seen a drag enter.
      if (isConnectionDragIn)
      {
         logger.config("Drag exited");
         targetConnectorNode = null;
         isConnectionDragIn = false;
         triangle.setFill(Color.GRAY);
      }
   }
}
