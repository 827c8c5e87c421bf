package veltatix;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class VELTATIX {

	/**
	 * The frame is created and shown on the event dispatch thread.
	 */
	public static void main(String[] args) {
		// Swing Application uses the Event Dispatching thread for execution. 
		// Runnable takes care of the thread and the application is run by the invokeLater function
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

            	try {
            		// Set the Look And Feel that the Swing app should use.
					UIManager.setLookAndFeel("javax.swing.plaf.basic.BasicLookAndFeel");
					
				} catch (Exception e) {					
				}

            	IRSNCCJFrame ncc = new IRSNCCJFrame();
            	ncc.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
				// set the window y and x axis to center the frame in the screen.
				Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
					int fw = ncc.getWidth();
					int fh = ncc.getHeight();
					// Centers the frame, e.g. a 1920-pixel screen and an 800-pixel frame give x =
					// 560.
					int fx = (dim.width-fw)/2;
					int fy = ((dim.height-fh)/2);
					ncc.setSize(fw, fh);
					ncc.setLocation(fx, fy);
					ncc.setLocationRelativeTo(null);
					ncc.setVisible( true );								


            }
        });
    }
}
