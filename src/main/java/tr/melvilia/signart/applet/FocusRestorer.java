/*
 * Window focus listener that keeps a visible JDialog in front: when the dialog loses focus it
 * requests focus again and re-shows itself, and whenever a window gains focus it is raised.
 */
package tr.melvilia.signart.applet;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JDialog;

final class FocusRestorer implements WindowFocusListener
{
    FocusRestorer( WindowFocusListener parent )
    {
    }

    public void windowLostFocus(WindowEvent e)
    {
        Window window = e.getWindow();
        if( !(window instanceof JDialog) )
            return;
        JDialog dialog = (JDialog) window;
        if( !dialog.isVisible() )
            return;

        dialog.requestFocusInWindow();
        dialog.show();
    }
    public void windowGainedFocus(WindowEvent e)
    {
        e.getWindow().toFront();
    }
}
