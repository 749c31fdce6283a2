package net.velsario.workflow.gui.javafx2;

import javafx.scene.control.Labeled;
import javafx.scene.text.Text;

/**
 * a grab bag of useful static helper methods
 */
public class Utils {

  /**
   * os.name is read once and reused by both checks.
   */
  private static String osName = null;
  /**
   * One shared Text is used for measuring, so isWrapped must not run from several threads at once.
   */
  private static Text helper = new Text();

  private Utils () {
    //utility class, no constructor
  }
  
  public static boolean isMacOS() {
    if (osName == null) {
      osName = System.getProperty("os.name");
    }
    return osName != null && osName.indexOf("Mac") != -1;
  }

  public static boolean isUnix() {
    if (osName == null) {
      osName = System.getProperty("os.name");
    }
    // Linux matches through "nux".
    return osName.indexOf("nix") >= 0 || osName.indexOf("nux") >= 0 || osName.indexOf("aix") > 0 ;
  }

  public static boolean isWrapped(final Labeled labeled) {
    helper.setText(labeled.getText());
    helper.setFont(labeled.getFont());
    
    // Rounded up, so a width of 120.3 needs 121.
    double requiredSpace = Math.ceil(helper.getLayoutBounds().getWidth()); // necessary space to show the whole text before wrapping
    // the text wraps if the horizontal space required for rendering it is more than what the labeled node currently offers,
    // i.e. its width minus the label padding
    double availableSpace = labeled.getLayoutBounds().getWidth() - (labeled.getLabelPadding().getLeft() + labeled.getLabelPadding().getRight());
    return requiredSpace > availableSpace;
  }

  public static String reportErrorMessage(final Throwable t) {
    return reportErrorMessage(t, true);
  }

  /**
   * Appends the throwable and then each cause in turn, outermost first. Frames are included only
   * when verbose is set.
   */
  public static String reportErrorMessage(final Throwable t, final boolean verbose) {
    StringBuilder stackTrace = new StringBuilder();

    stackTrace.append(formatStackTrace(t, verbose));
    Throwable cause = t;
    while ((cause = cause.getCause()) != null) {
      stackTrace.append(formatStackTrace(cause, verbose));
    }
    return stackTrace.toString();
  }

  private static String formatStackTrace(final Throwable t, final boolean verbose) {
    StringBuilder stackTrace = new StringBuilder();
    stackTrace.append(t.toString()).append("\n"); //$NON-NLS-1$
    if (verbose) {
      for ( StackTraceElement ste : t.getStackTrace() ) {
        stackTrace.append(ste.toString()).append("\n"); //$NON-NLS-1$
      }
    }
    return stackTrace.toString();
  }
}
