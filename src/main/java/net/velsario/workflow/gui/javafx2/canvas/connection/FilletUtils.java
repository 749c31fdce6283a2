/*
 * Turns a chain of horizontal and vertical line segments into a rounded path by shortening each
 * pair of neighbouring lines at their shared corner and inserting a quarter-circle Arc between
 * them. filletLines drives the work: getDirection classifies each line, trimLineStart and
 * trimLineEnd shorten it along that direction, and createFilletArc picks the arc centre and start
 * angle from the two directions. The input Line objects are changed in place and reused in the
 * result, so callers see their own lines shortened.
 */
package net.velsario.workflow.gui.javafx2.canvas.connection;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.shape.Arc;
import javafx.scene.shape.Line;
import javafx.scene.shape.Shape;

public class FilletUtils
{
   /**
    * Direction codes returned by getDirection and compared by the trim and arc methods; only their
    * being distinct matters.
    */
   private static int HORIZONTAL_RIGHT_DIRECTION = 1;

   private static int HORIZONTAL_LEFT_DIRECTION = 2;

   private static int VERTICAL_TOP_DIRECTION = 3;

   private static int VERTICAL_BOTTOM_DIRECTION = 4;

   private static int DIAGONAL_DIRECTION = 5;

   public static List<Shape> filletLines(List<Line> lines, double radius)
   {
      List<Shape> filletedLines = new ArrayList<Shape>();
      // counter indexes the list directly so the loop can also look ahead to the following line.
      int counter = 0;
      for (@SuppressWarnings("unused") Line line : lines)
      {
         Line firstLine = lines.get(counter);
         if (firstLine != null)
         {
            // Keeps a line that was already added as the second line of the previous pair from
            // being added a second time.
            if (!filletedLines.contains(firstLine))
            {
               filletedLines.add(firstLine);
            }
            if (counter < lines.size() - 1)
            {
               // This line's start is trimmed now and its end on the next pass, when it becomes
               // firstLine, so a middle segment loses radius at both ends.
               Line secondLine = lines.get(counter + 1);
               // reduce lines by the given radius
               trimLineStart(secondLine, radius);
               trimLineEnd(firstLine, radius);
               Arc arc = createFilletArc(firstLine, secondLine, radius);
               filletedLines.add(arc);
               if (!filletedLines.contains(secondLine))
               {
                  filletedLines.add(secondLine);
               }
            }
         }
         counter++;
      }

      return filletedLines;
   }

   private static int getDirection(Line line)
   {
      int retVal;

      // A line whose start and end are the same point passes the horizontal test first and counts
      // as HORIZONTAL_RIGHT.
      if (line.getStartY() == line.getEndY() || line.getStartX() == line.getEndX())
      {
         if (line.getStartY() == line.getEndY())
         {
            if (line.getStartX() <= line.getEndX())
            {
               retVal = HORIZONTAL_RIGHT_DIRECTION;
            }
            else
            {
               retVal = HORIZONTAL_LEFT_DIRECTION;
            }
         }
         else
         {
            // JavaFX y grows downward, so a line with increasing y is reported as the bottom
            // direction.
            if (line.getStartY() <= line.getEndY())
            {
               retVal = VERTICAL_BOTTOM_DIRECTION;
            }
            else
            {
               retVal = VERTICAL_TOP_DIRECTION;
            }
         }
      }
      else
      {
         retVal = DIAGONAL_DIRECTION;
      }

      return retVal;
   }

   /**
    * Moves the start point forward along the line's own direction, shortening it by length;
    * diagonal lines throw UnsupportedOperationException.
    */
   private static void trimLineStart(Line line, double length)
   {
      int direction = getDirection(line);
      if (direction == HORIZONTAL_RIGHT_DIRECTION)
      {
         line.setStartX(line.getStartX() + length);
      }
      else if (direction == HORIZONTAL_LEFT_DIRECTION)
      {
         line.setStartX(line.getStartX() - length);
      }
      else if (direction == VERTICAL_BOTTOM_DIRECTION)
      {
         line.setStartY(line.getStartY() + length);
      }
      else if (direction == VERTICAL_TOP_DIRECTION)
      {
         line.setStartY(line.getStartY() - length);
      }
      else
      {
         throw new UnsupportedOperationException("Trimming diagonal lines is not implemented at the moment!");
      }
   }

   /**
    * Moves the end point back along the line's direction; diagonal lines throw
    * IllegalArgumentException here.
    */
   private static void trimLineEnd(Line line, double length)
   {
      int direction = getDirection(line);
      if (direction == HORIZONTAL_RIGHT_DIRECTION)
      {
         line.setEndX(line.getEndX() - length);
      }
      else if (direction == HORIZONTAL_LEFT_DIRECTION)
      {
         line.setEndX(line.getEndX() + length);
      }
      else if (direction == VERTICAL_BOTTOM_DIRECTION)
      {
         line.setEndY(line.getEndY() - length);
      }
      else if (direction == VERTICAL_TOP_DIRECTION)
      {
         line.setEndY(line.getEndY() + length);
      }
      else
      {
         throw new IllegalArgumentException("Trimming diagonal lines is not implemented at the moment!");
      }
   }

   /**
    * The centre takes x from the horizontal line and y from the vertical one after trimming, and
    * the start angle is chosen so the arc joins both trimmed ends. For example (0,0)-(20,0) then
    * (20,0)-(20,30) with radius 5 become (0,0)-(15,0) and (20,5)-(20,30); the centre is (15,5) and
    * the arc runs from angle 0 at (20,5) to 90 at (15,0).
    */
   private static Arc createFilletArc(Line firstLine, Line secondLine, double radius)
   {
      int firstLineDirection = getDirection(firstLine);
      int secondLineDirection = getDirection(secondLine);
      double startAngle = 0d;
      double length = 90d;
      double centerX;
      double centerY;
      if (firstLineDirection == HORIZONTAL_RIGHT_DIRECTION && secondLineDirection == VERTICAL_BOTTOM_DIRECTION)
      {
         centerX = firstLine.getEndX();
         centerY = secondLine.getStartY();
      }
      else if (firstLineDirection == HORIZONTAL_RIGHT_DIRECTION && secondLineDirection == VERTICAL_TOP_DIRECTION)
      {
         startAngle = 270d;
         centerX = firstLine.getEndX();
         centerY = secondLine.getStartY();
      }
      else if (firstLineDirection == HORIZONTAL_LEFT_DIRECTION && secondLineDirection == VERTICAL_BOTTOM_DIRECTION)
      {
         startAngle = 90d;
         centerX = firstLine.getEndX();
         centerY = secondLine.getStartY();
      }
      else if (firstLineDirection == HORIZONTAL_LEFT_DIRECTION && secondLineDirection == VERTICAL_TOP_DIRECTION)
      {
         startAngle = 180d;
         centerX = firstLine.getEndX();
         centerY = secondLine.getStartY();
      }
      else if (firstLineDirection == VERTICAL_TOP_DIRECTION && secondLineDirection == HORIZONTAL_RIGHT_DIRECTION)
      {
         startAngle = 90d;
         centerX = secondLine.getStartX();
         centerY = firstLine.getEndY();
      }
      else if (firstLineDirection == VERTICAL_TOP_DIRECTION && secondLineDirection == HORIZONTAL_LEFT_DIRECTION)
      {
         centerX = secondLine.getStartX();
         centerY = firstLine.getEndY();
      }
      else if (firstLineDirection == VERTICAL_BOTTOM_DIRECTION && secondLineDirection == HORIZONTAL_RIGHT_DIRECTION)
      {
         startAngle = 180d;
         centerX = secondLine.getStartX();
         centerY = firstLine.getEndY();
      }
      else if (firstLineDirection == VERTICAL_BOTTOM_DIRECTION && secondLineDirection == HORIZONTAL_LEFT_DIRECTION)
      {
         startAngle = 270d;
         centerX = secondLine.getStartX();
         centerY = firstLine.getEndY();
      }
      else
      {
         // Reached for two lines on the same axis or for any pairing with a diagonal line.
         throw new UnsupportedOperationException("Unsupported line configuration: first line direction: " + firstLineDirection
            + ", second line direction: " + secondLineDirection);
      }
      // length stays at 90, so every fillet is a quarter circle of the given radius.
      Arc filletArc = new Arc(centerX, centerY, radius, radius, startAngle, length);
      return filletArc;
   }
}
