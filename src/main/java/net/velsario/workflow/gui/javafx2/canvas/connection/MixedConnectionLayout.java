package net.velsario.workflow.gui.javafx2.canvas.connection;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

/**
 * The MixedConnectionLayout represents 2 layout implementations, one fast(used primary), the other slow. The slow layout is responsible
 * for more complex routing between StepNodes and only invoked when the connection is static.
 * 
 */
public class MixedConnectionLayout extends ConnectionLayout
{
   private static final Logger logger = Logger.getLogger(MixedConnectionLayout.class.getName());

   /**
    * Fast(not optimized) layout invoked every time the canvas changes.
    */
   private ConnectionLayout fastLayout;

   /**
    * Slow(more optimized) layout invoked only when no changes on the canvas occur.
    */
   private SmartConnectionLayout slowLayout;

   /**
    * Constructor.
    * 
    * @param fastLayout
    *           Fast(not optimized) layout invoked every time the canvas changes.
    * @param slowLayout
    *           Slow(more optimized) layout invoked only when no changes on the canvas occur.
    */
   public MixedConnectionLayout(ConnectionLayout fastLayout, SmartConnectionLayout slowLayout)
   {
      this.fastLayout = fastLayout;
      this.slowLayout = slowLayout;
   }

   /**
    * Registers the connection with both layouts. isStaticProperty then decides which of the two
    * shapes is visible. The listener reacts only to changes, so the state right after adding is
    * set separately.
    */
   public Node connectionAdded(final ConnectionNode connectionNode)
   {
      // register the fast layout
      fastLayout.connectionAdded(connectionNode);
      // The fast shape starts hidden. It becomes visible only once isStaticProperty changes to
      // false.
      connectionNode.getShape(fastLayout.getLayoutId()).setVisible(false);

      // register the slow layout
      slowLayout.connectionAdded(connectionNode);

      // add a change listener
      connectionNode.isStaticProperty().addListener(new ChangeListener<Boolean>()
      {
         public void changed(ObservableValue value, Boolean oldValue, Boolean newValue)
         {
            if (newValue)
            {
               connectionNode.getShape(fastLayout.getLayoutId()).setVisible(false);
               connectionNode.getShape(slowLayout.getLayoutId()).setVisible(true);
            }
            else
            {
               connectionNode.getShape(fastLayout.getLayoutId()).setVisible(true);
               connectionNode.getShape(slowLayout.getLayoutId()).setVisible(false);
            }
         }
      });

      // you can return either one of the 2 layouts
      return null;
   }

   public void connectionRemoved(ConnectionNode connectionNode)
   {
   }

   public String getLayoutId()
   {
      return "mixed-layout";
   }

   public void layoutConnection(ConnectionNode connectionNode)
   {
      // the fast layout runs every time, the slow layout only when the connection is static
      try
      {
         // The slow layout runs first. If it throws, the catch below also skips the fast layout
         // for this call.
         if ((connectionNode.isStaticProperty().getValue()))
         {
            slowLayout.layoutConnection(connectionNode);
         }
         fastLayout.layoutConnection(connectionNode);
      }
      catch (Exception e)
      {
         // Exceptions, such as those thrown by FilletUtils for unsupported corners, are logged at
         // INFO and not passed on to the caller.
         logger.log(Level.INFO, "Exception while calculating layout for connection: " + connectionNode.toString(), e);
      }
   }
}
