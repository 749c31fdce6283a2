package net.velsario.workflow.gui.javafx2.canvas.connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Shape;

import net.velsario.workflow.gui.base.connection.layout.smart.impl.CanvasTileBasedMap;
import net.velsario.workflow.gui.base.connection.layout.smart.impl.PathFindingMover;
import net.velsario.workflow.gui.base.connection.layout.smart.impl.StepNodeTileBasedSprite;
import net.velsario.workflow.gui.base.connection.layout.smart.impl.TileBasedSprite;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.AStarHeuristic;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.AStarPathFinder;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.PathFinder;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.PathStep;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.TileBasedPath;
import net.velsario.workflow.gui.base.connection.layout.smart.pathfinder.heuristics.ManhattanHeuristic;
import net.velsario.workflow.gui.javafx2.canvas.CanvasListener2;
import net.velsario.workflow.gui.javafx2.canvas.StepNode;
import net.velsario.workflow.gui.javafx2.canvas.WorkflowCanvas;
import net.velsario.workflow.model.Workflow;

/**
 * Routes connections around step nodes with an A* search over a grid of 14-pixel tiles and draws
 * the path with rounded corners. It listens to the canvas to keep the grid in step with the steps.
 */
public class SmartConnectionLayout extends ConnectionLayout implements CanvasListener2
{
   public class SmartConnectionShape extends Group
   {
      public SmartConnectionShape(ConnectionNode connectionNode)
      {
         super();
         getStyleClass().add("shape");
      }

      /**
       * Replaces every child. Each segment must be a Shape because of the casts below.
       */
      public final void rebuild(List<Shape> segments)
      {
         getChildren().clear();
         getChildren().addAll(segments);
         for (Node node : getChildren())
         {
            node.getStyleClass().add("segment");
            ((Shape) node).setStroke(Color.DARKGRAY);
            ((Shape) node).setStrokeWidth(3d);
         }
      }
   }

   private static final Logger logger = Logger.getLogger(SmartConnectionLayout.class.getName());

   /**
    * Reference to the canvas.
    */
   private WorkflowCanvas canvas;

   /**
    * If true, debug info is enabled.
    */
   private boolean debugFlag;

   /**
    * Simplified tile-based maps of the canvas.
    */
   private CanvasTileBasedMap map;

   /**
    * The AStar implementation of the PathFinder interface.
    */
   private PathFinder pathFinder;

   /**
    * The mover, which needs to be passed to the pathfinder implementation to calculate the paths.
    */
   private PathFindingMover unitMover;

   /**
    * The number of subdivisions(cells) in a step. The existing steps exclude an area, which belongs to more than one table cell in the map grid, however a
    * connection may need to be routed at that area. Therefore each step is subdivided.
    */
   public static int STEP_SUBDIVISIONS = 5;

   /**
    * The TileBasedMapNode implementation, which is a visible debug node.
    */
   private TileBasedMapNode debugMapNode;

   /**
    * Map, which holds to a single canvas node the associated pathfinding node(implementing the TileBasedSprite interface).
    */
   private Map nodeToSpriteLookupMap;

   /**
    * The calculated straight connected segments.
    */
   private List<Line> straightSegments = new ArrayList<Line>();

   private static final String ID = "smart-layout";

   public SmartConnectionLayout(WorkflowCanvas canvas, boolean debugFlag)
   {
      this.canvas = canvas;
      this.debugFlag = debugFlag;

      // Registering here is what delivers nodeAdded, nodeRemoved and canvasResized to this layout.
      canvas.addCanvasListener(this);

      nodeToSpriteLookupMap = new HashMap();

      // the tile map shall have the size of the canvas right at the moment, when the layout implementation
      // has been created
      logger.fine("Creating new routing tile based map for canvas size: " + canvas.getBoundsInLocal().getWidth() + ":"
         + canvas.getBoundsInLocal().getHeight());

      // tiles are 14 pixels wide
      map = new CanvasTileBasedMap((int) (canvas.getBoundsInLocal().getWidth() / 14.0),
         (int) (canvas.getBoundsInLocal().getHeight() / 14.0));

      // create new algorithm, new mover
      final AStarHeuristic heuristic = new ManhattanHeuristic(2f);
      // The path finder searches this same map object, so later resizes and sprite changes apply
      // to it. The starting size truncates: a 700 x 421 canvas gives 50 x 30 tiles.
      pathFinder = new AStarPathFinder(map, 500, false, heuristic);
      unitMover = new PathFindingMover();

      if (debugFlag)
      {
         debugMapNode = new TileBasedMapNode(map, 14.0f);
      }
   }

   public void canvasResized()
   {
      // After a resize the grid is sized from canvas columns and rows, not pixels. For example, 8
      // columns give 5 * 8 = 40 tile columns.
      int tileColumns = SmartConnectionLayout.STEP_SUBDIVISIONS * canvas.getColumns();
      int tileRows = SmartConnectionLayout.STEP_SUBDIVISIONS * canvas.getRows();
      logger.info("Resizing the map of tiles to: " + tileColumns + ", " + tileRows);
      // always change the tile map size
      map.resize(tileColumns, tileRows);
   }

   public SmartConnectionShape connectionAdded(ConnectionNode connectionNode)
   {
      SmartConnectionShape shape = new SmartConnectionShape(connectionNode);
      connectionNode.addShape(getLayoutId(), shape);
      return shape;
   }

   public void connectionRemoved(ConnectionNode connectionNode)
   {
      connectionNode.removeShape(getLayoutId());
   }

   private TileBasedPath findPath(double originX, double originY, double targetX, double targetY)
   {
      // The cast applies before the division, so the pixel value is truncated and then divided as
      // an integer. For example, 27.9 becomes 27 and then tile 1.
      int sourceGridX = (int) originX / 14;
      int sourceGridY = (int) originY / 14;
      int targetGridX = (int) targetX / 14;
      int targetGridY = (int) targetY / 14;

      // we get the start and the end positions of the connection
      map.clearVisited();
      return pathFinder.findPath(unitMover, sourceGridX, sourceGridY, targetGridX, targetGridY);
   }

   public String getLayoutId()
   {
      return ID;
   }

   public void layoutConnection(ConnectionNode connectionNode)
   {
      if (debugFlag)
      {
         debugMapNode.update();
      }

      SmartConnectionShape shape = (SmartConnectionShape) connectionNode.getShape(getLayoutId());

      // A field reused on every call, so layouts must not run concurrently. The Line objects are
      // new each time, so clearing the list leaves the previous shape untouched.
      straightSegments.clear();

      TileBasedPath path = findPath(connectionNode.getOriginX(), connectionNode.getOriginY(), connectionNode.getTargetX(), connectionNode.getTargetY());
      // When no path is found, the shape keeps its previous segments.
      if (path != null)
      {
         TileBasedPath relaxedPath = path.getRelaxedPath();
         int length = relaxedPath.getLength();
         // A path of n steps yields n - 1 segments. A path of 0 or 1 steps yields none, and
         // rebuild then empties the shape.
         for (int i = 0; i < length - 1; i++)
         {
            PathStep currentStep = relaxedPath.getStep(i);
            PathStep nextStep = relaxedPath.getStep(i + 1);

            // segments run through the centers of the tiles
            Line segment = new Line((currentStep.getX() * 14 + 7),
               (currentStep.getY() * 14 + 7),
               (nextStep.getX() * 14 + 7),
               (nextStep.getY() * 14 + 7));

            // Tile (3, 2) maps to the centre pixel (3*14+7, 2*14+7) = (49, 35).
            straightSegments.add(segment);
         }
         // Consecutive segments must be axis-aligned and turn by 90 degrees, otherwise FilletUtils
         // throws. The radius of 5 is less than half of one 14-pixel tile step.
         shape.rebuild(FilletUtils.filletLines(straightSegments, 5));
      }
   }

   public void layoutChanged()
   {
   }

   public void nodeAdded(final Node node)
   {
      if (node instanceof StepNode)
      {
         // Same truncate-then-divide rule. A translation of (140, 70) gives tile (10, 5), and the
         // sprite covers STEP_SUBDIVISIONS tiles in each direction.
         int absoluteX = (int) ((StepNode) node).getTranslateX() / 14;
         int absoluteY = (int) ((StepNode) node).getTranslateY() / 14;

         final TileBasedSprite tileBasedSprite = new StepNodeTileBasedSprite(map, absoluteX, absoluteY, SmartConnectionLayout.STEP_SUBDIVISIONS,
            SmartConnectionLayout.STEP_SUBDIVISIONS);

         logger.fine("StepNode has been added to the canvas: {canvasNode} at [position: {absoluteX}:{absoluteY}");

         // register the sprite to the map
         map.addTileBasedSprite(tileBasedSprite);

         // add a listener
         node.boundsInParentProperty().addListener(new ChangeListener<Bounds>()
         {
            public void changed(ObservableValue value, Bounds oldValue, Bounds newBounds)
            {
               // the bounds are always relative to the canvas, we need only the 2 coordinates
               tileBasedSprite.canvasNodeMoved((float) newBounds.getMinX(), (float) newBounds.getMinY());
            }
         });

         // nodeRemoved looks the sprite up here. Only step nodes are ever entered.
         nodeToSpriteLookupMap.put(node, tileBasedSprite);

      }
      else if (node instanceof ConnectionNode)
      {
         // ignore for now
      }
      else
      {
         logger.config("Unknown CanvasNode has been added to the canvas: {canvasNode}");
      }
   }

   public void nodeRemoved(Node node)
   {
      // The lookup comes before the type checks. Any node without a sprite, which is every node
      // other than a registered StepNode, only gets logged.
      TileBasedSprite proxy = (TileBasedSprite) nodeToSpriteLookupMap.get(node);
      if (node instanceof StepNode)
      {
         logger.config("StepNode has been removed from the canvas: {canvasNode}");
      }
      else if (node instanceof ConnectionNode)
      {
         logger.config("ConnectionNode has been removed from the canvas: {canvasNode}");
      }
      else
      {
         logger.config("Unknown Sprite has been removed from the canvas: {canvasNode}");
      }
      if (proxy != null)
      {
         logger.config("Currently we have {nodeToSpriteLookupMap.size()} proxies.");
         map.removeTileBasedSprite(proxy);
         nodeToSpriteLookupMap.remove(node);
         logger.config("Currently we have {nodeToSpriteLookupMap.size()} proxies(after removal)!");
      }
   }

   public void workflowChanged(Workflow newWorkflow)
   {
      // debugMapNode exists only when debugFlag is true. It is added again on every workflow
      // change.
      if (debugFlag)
      {
         canvas.addHelperNode(debugMapNode);
      }
   }
}
