/*
 * Stands in as an AWT component for a display window that is positioned and shown through
 * SDWrapper rather than painted by AWT. Position, size and visibility requests go out through
 * SetPosition, while bounds are read back from the byte buffer last passed to setWindowEvent or
 * setComponentEvent, which also forward each event to the listeners registered here. addNotify
 * finds the top-level JFrame, passes its title to the wrapper and attaches listeners to the frame
 * and every ancestor so that moves re-send the screen position; removeNotify detaches them. Layout
 * managers are always given a fixed 5x5 size.
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.NativeRenderer;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewInfo;
import com.zenvotro.sharedlet.SharedletViewManager;
import com.zenvotro.util.misc.LogManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFrame;

public class SDNativeRenderer extends Component implements NativeRenderer		
{
	private SDWrapper sdWrapper;
	private SDControlView controlView;
	/**
	 * Reused on every call, so getLocation and getDimension return the same objects each time and
	 * values a caller holds on to change on the next read.
	 */
	private Point location = new Point();	
	private Dimension dimension = new Dimension();
	/**
	 * Listeners kept here are called only from setWindowEvent and setComponentEvent, not by AWT's
	 * own event dispatch.
	 */
	private Vector componentListeners = new Vector();
	private Vector windowListeners = new Vector();
	private SharedletViewManager viewManager;
	private SharedletInfo sharedletInfo;
	private Container parent;
	private JFrame mainFrame;
	/**
	 * The three listeners are kept in fields so removeNotify can remove the same instances that
	 * addNotify attached.
	 */
	private ComponentListener mainFrameListener;
	private ComponentListener parentsListener;
	private WindowListener mainFrameWindowListener;
	private byte[] eventData;
	
	public SDNativeRenderer(SDWrapper wrapper)
	{
		sdWrapper = wrapper;
		
		// Zero-filled until the first event arrives, so getLocation and getDimension yield 0
		// values before then.
		eventData = new byte[80];
		if (sdWrapper == null)
			log("### SDNativeRenderer: could not get the SDWrapper ");
			
		// The boolean result is ignored; on failure the error is logged and controlView stays
		// null.
		getControlView();
	}
	
	public void setLocation(Point pt)
	{
		// The -1 width and height are the values the other setters also pass for fields they are
		// not changing.
		if (sdWrapper != null)
			sdWrapper.SetPosition(pt.x, pt.y, -1, -1, true);
	}
	
	public void setDimension(Dimension dim)
	{
		if (sdWrapper != null)
			sdWrapper.SetPosition(-1, -1, dim.width, dim.height, true);
	}
	
	public void setVisible(boolean b)
	{
		// All four coordinates are -1, so only the visible flag is sent; the failure message is
		// also logged when there is no wrapper.
		if(sdWrapper == null || !sdWrapper.SetPosition(-1, -1, -1, -1, b))		
		{
			log("!!!!!!!!!!!!!!!! SetVisible failed !!!!!!!!!!!!!!!!!");
		}
	}

	 public void addComponentListener(ComponentListener cl)
	 {
		 // A Vector allows duplicates, so a listener added twice is called twice per event, and
		 // removeElement drops only the first copy.
		 componentListeners.addElement(cl);
	 }

	/**
	 * Removes the specified ComponentListener
	 */
	public void removeComponentListener(ComponentListener cl)	
	{
		componentListeners.removeElement(cl);
	}

	public void addWindowListener(WindowListener wl)
	{
		windowListeners.addElement(wl);

	}

	public void removeWindowListener(WindowListener wl)
	{
		windowListeners.removeElement(wl);
		
	}
	
	public Object getRendering()
	{
		return this;
	}

	public Point getLocation()
	{
		// x and y are the little-endian ints at byte offsets 14 and 18 of the last event buffer.
		location.x = byteArrToInt(eventData, 14);
		location.y = byteArrToInt(eventData, 18);
		return location;
	}

	public Dimension getDimension()
	{
		int x1, y1, x2, y2;
		x1 = byteArrToInt(eventData, 14);
		y1 = byteArrToInt(eventData, 18);
		x2 = byteArrToInt(eventData, 22);
		y2 = byteArrToInt(eventData, 26);
		// Offsets 22 and 26 hold the far edges, so the size is a difference: x1=100 and x2=740
		// give a width of 640.
		dimension.width = x2 - x1;
		dimension.height = y2 - y1;
		return dimension;
	}
	
	public void toFront()
	{
		// Needs parent to have been set by addNotify or setBounds, and getLocationOnScreen throws
		// while the parent is not showing.
		setLocation(parent.getLocationOnScreen());
	}

	void setWindowEvent(WindowEvent e, byte[] bEventData)
	{
		// Stored before dispatch so listeners that call getLocation or getBounds see this event's
		// data.
		eventData = bEventData;
		switch (e.getID())
		{
			case WindowEvent.WINDOW_OPENED:
			for (Enumeration l = windowListeners.elements(); l.hasMoreElements();) ((WindowListener)l.nextElement()).windowOpened(e);
			break;
			
			case WindowEvent.WINDOW_CLOSING:
			for (Enumeration l = windowListeners.elements(); l.hasMoreElements();) ((WindowListener)l.nextElement()).windowClosing(e);
			break;
				
			case WindowEvent.WINDOW_CLOSED:
			for (Enumeration l = windowListeners.elements(); l.hasMoreElements();) ((WindowListener)l.nextElement()).windowClosed(e);
			break;
				
			case WindowEvent.WINDOW_ICONIFIED:
			for (Enumeration l = windowListeners.elements(); l.hasMoreElements();) ((WindowListener)l.nextElement()).windowIconified(e);
			break;
				
			case WindowEvent.WINDOW_DEICONIFIED:
			for (Enumeration l = windowListeners.elements(); l.hasMoreElements();) ((WindowListener)l.nextElement()).windowDeiconified(e);
			break;
				
			case WindowEvent.WINDOW_ACTIVATED:
			// Activation shows the main frame before the listeners are told.
			if (mainFrame != null)
				mainFrame.setVisible(true);
			for (Enumeration l = windowListeners.elements(); l.hasMoreElements();) ((WindowListener)l.nextElement()).windowActivated(e);
			break;
				
			case WindowEvent.WINDOW_DEACTIVATED:
			for (Enumeration l = windowListeners.elements(); l.hasMoreElements();) ((WindowListener)l.nextElement()).windowDeactivated(e);
			break;
				
			default:
			// Unknown IDs are only logged; the buffer has still been replaced.
			log("!!!!!!!!!!!!!!!!!!!!!!!! Unknown wnd event got in Renderer !!!!!!!!!!!!!!!!!!!!!!!");
		}// switch		
	}

	void setComponentEvent(ComponentEvent e, byte[] bEventData)
	{
		eventData = bEventData;

		switch (e.getID())
		{
			case ComponentEvent.COMPONENT_MOVED:
			for (Enumeration l = componentListeners.elements(); l.hasMoreElements();) ((ComponentListener)l.nextElement()).componentMoved(e);
			break;
			
			case ComponentEvent.COMPONENT_RESIZED:
			for (Enumeration l = componentListeners.elements(); l.hasMoreElements();) ((ComponentListener)l.nextElement()).componentResized(e);
			break;
			
			case ComponentEvent.COMPONENT_SHOWN:
			for (Enumeration l = componentListeners.elements(); l.hasMoreElements();) ((ComponentListener)l.nextElement()).componentShown(e);
			break;
			
			case ComponentEvent.COMPONENT_HIDDEN:
			for (Enumeration l = componentListeners.elements(); l.hasMoreElements();) ((ComponentListener)l.nextElement()).componentHidden(e);
			break;
			
			default:
			log("!!!!!!!!!!!!!!!!!!!!!!!! Unknown componenet event got in Renderer !!!!!!!!!!!!!!!!!!!!!!!");
		}//switch
	}

	/**
	 * Also returns true when getMyView returns null, leaving controlView null.
	 */
	boolean getControlView()
	{
		try
		{
			controlView = (SDControlView)getMyView("Shared Display");
			return true;
		}
		catch (Exception e)
		{
			logError ("getControlView: Err:", e);
			return false;
		}
	}

	// Reads a little-endian 32-bit int starting at offset
	static int byteArrToInt(byte[] array, int offset)
	{
		int value = 0;
		int iShiftSize = 0;
		for (int i = offset; i < offset + 4; ++i)
		{
			iShiftSize = i - offset;
			iShiftSize *= 8;
			// The 0xFF mask stops sign extension: without it byte -1 would OR in all 32 bits.
			// Example: bytes 0x10, 0x02, 0, 0 give 0x10 | 0x0200 = 528. Needs offset + 3 to be
			// inside the array.
			value |= ((array[i] & 0x000000FF) << iShiftSize);
		}
		return value;
	}
	/////////////////////////////// Overrideen Methods /////////////////////
	
	public void doLayout()
	{
		// Only logs, since this component lays out no children.
		log ("<<<<<<<<<<<<< doLayout called >>>>>>>>>>>>>>>>");
	}

	public float getAlignmentX()
	{
		log ("<<<<<<<<<<<<< getAlignmentX called >>>>>>>>>>>>>>>>");
		return super.getAlignmentX();	
	}
	
	public float getAlignmentY()
	{
		return super.getAlignmentY();	
	}

	public Rectangle getBounds()
	{
		// Built from the event buffer, not from bounds stored by AWT.
		Point pt = getLocation();
		Dimension dim = getDimension();
		return new Rectangle(pt, dim);
	}
	
	public void setBounds(int x, int y, int width, int height)
	{
		// The parent is cached on the first call. If there is no parent yet, the call is ignored,
		// because the position is taken from the parent's screen location, not from x and y. While
		// the parent is not showing only the size is set; the main frame listener places the window
		// when the frame is shown.
		if(parent == null)
		{
			parent = getParent();
			if(parent == null)
			{
				log ("<<<<<<<<<<<<< Could not get parent >>>>>>>>>>>>>>");
				return;
			}
		}
			
		if(parent.isShowing())
			setLocation(parent.getLocationOnScreen());
		// The size is sent even when the parent is not showing.
		setDimension( new Dimension(width, height));
	}

	public int getHeight()
	{
		log("<<<<<<<<<<<<< getHeight called >>>>>>>>>>>>>>>>");
		// The fixed 5 values here and in the size getters below are what layout managers see; the
		// real window size goes out separately through setDimension.
		return 5;
	}


	public int getWidth()
	{
		log("<<<<<<<<<<<<< getWidth called >>>>>>>>>>>>>>>>");
		return 5;
	}

	public Dimension getMaximumSize()
	{
		return new Dimension(5, 5);
	}

	public Dimension getMinimumSize()
	{
		return new Dimension(5, 5);
	}
 
	public Dimension getPreferredSize()
	{
		return new Dimension(5, 5);
	}

	public Dimension getSize()
	{
		log("<<<<<<<<<<<<< getSize-1 called >>>>>>>>>>>>>>>>");
		return new Dimension(5, 5);
	}

	public Dimension getSize(Dimension rv)
	{
		log("<<<<<<<<<<<<< getSize-2 called >>>>>>>>>>>>>>>>");
		// Fills the caller's Dimension when one is given, as the Component contract expects.
		if (rv == null)
			return new Dimension(5, 5);

		rv.width = 5;
		rv.height = 5;
		return rv;
	}

	public void addNotify()
	{
		log ("<<<<<<<<<<<<< addNotify called >>>>>>>>>>>>>>>>");
		// super.addNotify comes first so the parent hierarchy is attached before getParent and
		// getLocationOnScreen are used. getLocationOnScreen throws if the parent is not showing, as
		// when the frame is packed before it is shown, so the position then waits for the frame.
		super.addNotify();
		parent = getParent();
		mainFrame = getMainFrame(this);
		
		if(sdWrapper != null && parent.isShowing())
		{
			Rectangle rect = parent.getBounds();
			Point pt = parent.getLocationOnScreen();
			LogManager.log("SDNativeRenderer", "pt - " + pt + "rect - " + rect);
			// Sends the parent's full width and height, so the window is sized to cover the
			// parent.
			sdWrapper.SetPosition(pt.x, pt.y, rect.width, rect.height, true);
		}
		else
			LogManager.log("SDNativeRenderer" , "Failed to set SD Position");
		
		// The top-level frame's title is passed to the native side to identify the parent window.
		// This requires getMainFrame to have found a JFrame. Without a wrapper nothing is set.
		String cap = mainFrame.getTitle();
		if(sdWrapper == null || !sdWrapper.setParent(cap))
			log("********** cannot set parent in native ***********");
		else
			log("********** parent set in native successfully ***********");
		log("************ Main Frame Caption ["+cap+"] ***************");
		
		// Re-sends the parent's screen position when the frame moves or is shown; resizes are not
		// forwarded by this listener.
		mainFrameListener = new ComponentAdapter(	)
		{
			public void componentHidden(ComponentEvent e)
			{
			}
			public void componentMoved(ComponentEvent e)
			{
				setLocation( parent.getLocationOnScreen());
			}
			public void componentResized(ComponentEvent e)
			{
			}
			public void componentShown(ComponentEvent e)
			{
				setLocation(parent.getLocationOnScreen());
			}
		};//anonymous class
		mainFrame.addComponentListener(mainFrameListener);


		parentsListener = new ComponentAdapter(	)
		{
			public void componentHidden(ComponentEvent e)
			{
			}
			public void componentMoved(ComponentEvent e)
			{
				setLocation(parent.getLocationOnScreen());
			}
			public void componentResized(ComponentEvent e)
			{
			}
			public void componentShown(ComponentEvent e)
			{
				log ("************* [componentShown][2] ****************");
			}
		};//anonymous class
		// The frame is the last ancestor reached, so it gets this listener too, and a frame move
		// sends the location twice.
		addListenersToParents(parentsListener);
		log ("<<<<<<<<<<<< added listener to the parents >>>>>>>>>>>>>");

		// Iconifying hides the native window; deiconifying or activating shows it again.
		mainFrameWindowListener = new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				log ("************* windowOpened ****************");
			}
			public void windowClosing(WindowEvent e)
			{
			}
			public void windowClosed(WindowEvent e)
			{
				log ("************* windowClosed ****************");
			}
			public void windowIconified(WindowEvent e)
			{
				log ("************* windowIconified ****************");
				setVisible(false);
			}
			public void windowDeiconified(WindowEvent e)
			{
				log ("************* windowDeiconified ****************");
				setVisible(true);
			}
			public void windowActivated(WindowEvent e)
			{
				 setVisible(true);
			}
			public void windowDeactivated(WindowEvent e)
			{
			}
		};//WindowAdapter
		mainFrame.addWindowListener(mainFrameWindowListener);

	} //addNotify()

	public void removeNotify()
	{
		log ("<<<<<<<<<<<<< removeNotify called >>>>>>>>>>>>>>>>");
		// Uses the parent cached by addNotify or setBounds, so listeners come off the ancestors
		// seen then.
		super.removeNotify();
		mainFrame.removeComponentListener(mainFrameListener);
		// The parents' listener comes off every ancestor that addListenersToParents put it on.
		for (Container p = parent; p != null; p = p.getParent()) p.removeComponentListener(parentsListener);
		mainFrame.removeWindowListener(mainFrameWindowListener);
	}
	/**
	 * Does nothing.
	 */
	void refresh(){}

	
	void addListenersToParents(ComponentListener cl)
	{
		Component c = this;
		// This local shadows the parent field, which the walk leaves unchanged.
		Container parent = null;
		while( (parent = c.getParent()) != null)
		{
			parent.addComponentListener(cl);
			c = parent;
		}
	}
	
	// Returns the top-level ancestor of the component
	static JFrame getMainFrame(Component c)
	{
		Component parent = null;
		while( c != null && (parent = c.getParent()) != null )
		{
			c = parent;
		}
		// The cast throws ClassCastException when the top ancestor is not a JFrame; a null
		// argument returns null.
		return (JFrame)c;
	}	
	
	private boolean initViewManager() throws Exception
	{
		// Looks up the manager by name through the initial context on each call.
		SharedletManager smanager = (SharedletManager)ContextManager.
																					getInitialContext().
																					lookup("services/SharedletManager");
		String	 mimetype = "application/x-sharedlet-sd";
		// A missing entry throws, while a null view manager only returns false; sharedletInfo is
		// kept in either case.
		sharedletInfo = smanager.getInfo(mimetype);
		if (sharedletInfo == null)
		{
			throw new Exception("### getMyViewInfo: cannot get sharedlet info for [" + mimetype + "]");
		}
		
		viewManager = smanager.getViewManager();
		if(viewManager != null)
			return true;
		return false;
	}
	
	SharedletView getMyView(String viewName) throws Exception
	{		
		SharedletViewInfo viewInfo = null;
		// Initialisation runs until both fields are set, so a failed lookup is retried on the next
		// call.
		if ((sharedletInfo == null) || (viewManager == null))
		{
			if(initViewManager() == false)
			{
				log("==========>> 1 : " + sharedletInfo + ", " + viewManager + "<<======");
				return null;
			}
		}
	
		
		Vector viewInfoVector = sharedletInfo.getViewInfos();
		if (viewInfoVector == null)
		{
			throw new Exception("### getMyView: cannot get views for [application/x-sharedlet-sd]");
		}
		 
		Enumeration i = viewInfoVector.elements();
		while(i.hasMoreElements())
		{
			SharedletViewInfo vi = (SharedletViewInfo)i.nextElement();
			// Takes the first view whose ID exactly equals viewName; if none matches, an exception
			// is thrown below.
			if(vi.getID().equals(viewName))
			{
				viewInfo = vi;
				break;
			}
		}//while

		if (viewInfo == null)
		{
			throw new Exception("### getMyView: cannot get view named [" + viewName+ "]");
		}
		
		return viewManager.getView(viewInfo);
	}// getMyView
	
	
	private void logError(String str, Exception excep)
	{
		// Errors and plain logs carry the same tag, so both appear under one source.
		LogManager.err("SDSharedlet::SDNativeRenderer", str, excep);
	}

	private void log(String str)
	{
		LogManager.log("SDSharedlet::SDNativeRenderer", str);
	}

}//SDNativeRenderer
