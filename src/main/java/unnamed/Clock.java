package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Single canvas that paints BaseScreen forms itself. Other listeners are handed to the platform
 * with addFormListener.
 */
public final class Clock extends javax.microedition.lcdui.Canvas implements CommandListener {

    private UiDispatcher platform;
    private int canvasWidth;
    private int canvasHeight;
    private ContentListener currentScreen;
    protected BaseScreen currentForm;
    private ActionHandler commandHandler;
    private static Clock instance;
    private static ActivityTimer lastActivity;
    private static ContentListener blankScreen = new BackgroundAlert();
    
    /** Initial height of the canvas */
    protected int initialHeight;
    
    /**
     * Flag set while waiting for user input. Any incoming key press or pointer
     * press will set this flag to false, and notify all threads waiting on
     * this clock's monitor. 
     */
    private boolean awaitingInput;

    private Clock(MIDlet midlet, UiDispatcher platform) {
        this.platform = platform;
        this.initialHeight = super.getHeight();
        // The timer is static, so it survives across instances and is created only once.
        if (lastActivity == null) {
        	// records the time of the last user activity
        	lastActivity = new ActivityTimer();
        }
    }
    
    /**
     * Only the first call uses the midlet argument and registers the instance with Theme.
     */
    public static Clock getInstance(MIDlet midlet) {
    	if (instance == null) {
    		ScreenDisplay platform = ScreenDisplay.create(midlet);
    		instance = new Clock(midlet, platform);
    		Theme.midlet = midlet;
    		Theme.clock = instance;
    		instance.setCommandListener(new SerialCommandListener(instance));
    	}
    	return instance;
    }

    /**
     * Returns the color of the specified LCDUI role from the framework.
     * 
     * @param role the LCDUI role (colour)
     */
    public final int getColor(final int role) {
    	return platform.getColor(role);
    }

    /** Returns the timer */
    public final ActivityTimer getTimer() {
    	return lastActivity;
    }

    /**
     * Returns the active screen displayed by this clock.
     */
    public final ContentListener getCurrentScreen() {
    	return currentScreen;
    }
    
    /**
     * Sets the current screen for the clock.
     * 
     * @param listener the listener to display
     */
    public final void setScreen(final ContentListener listener) {
    	BaseScreen oldScreen;
    	// A null listener becomes blankScreen, so currentScreen is non-null after any call.
    	ContentListener screen = (listener == null ? blankScreen : listener);
    	// Re-selecting the current screen only repaints it; show and hide are not called.
    	if (screen == currentScreen) {
    		repaint();
    		return;
    	}
    	if (screen != null && (screen instanceof BaseScreen)) {
        	// screen that is painted on this canvas
    		if (screen instanceof TimeoutScreen) {
    			// previous is set only when unset, so the first return point is kept.
    			if ((currentScreen != screen) && (((TimeoutScreen) screen).previous == null)) {
    				// remember the return point
    				((TimeoutScreen) screen).previous = instance.currentScreen;
    			}
    		}
    		BaseScreen form = (BaseScreen) screen; 
    		// show and sizeChanged run here only while the canvas is visible; otherwise showNotify
    		// performs them later.
    		if (isShown()) {
    			if (commandHandler != null) {
    				commandHandler = null;
    			}
    			if (form != null) {
    				form.show();
    			}
    			if (canvasWidth != 0) {
    				screen.sizeChanged(canvasWidth, canvasHeight);
    			}
    		}
    		// The new form is installed before the old one is hidden.
    		oldScreen = currentForm;
    		currentForm = form;
    		currentScreen = screen;
    		if (oldScreen != null) {
    			oldScreen.hide();
    		}
    		if ((Theme.screen != screen) && !(screen instanceof PageScreen)) {
    			// release the theme if it isn't being used by the referenced screen  
    			Theme.screen = null;
    		}
    		if (!isShown()) {
	    		if (screen != blankScreen) {
	        		// bring this canvas to the display
	    			platform.addItemListener(this);
	    			return;
	    		}
	    		return;
    		}
    	} else {
    		// A screen that is not a BaseScreen replaces the canvas on the display, so the current
    		// form is hidden and dropped.
    		if (currentForm != null) {
    			currentForm.hide();
    			currentForm = null;
    		}
    		currentScreen = screen;
    		platform.addFormListener(screen);
    		return;
    	}
		repaint();
    }

    public final void callSerially(Runnable r) {
    	this.platform.callSerially(r);
    }

    public final boolean isGameKey(int keyCode) {
    	int action = 0;
    	try {
    		// If getGameAction throws, the action stays 0.
    		action = getGameAction(keyCode);
    	} catch (Exception e) {
    		// nop
    	}
		return isNavigationKey(keyCode, action);
    }
    
    public final boolean isNavigationKey(int keyCode, int action) {
    	// true only for the soft keys (-6, -7) when not mapped to a direction
		boolean direction = action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.UP || action == Canvas.DOWN;
		return !direction && (keyCode == -6 || keyCode == -7);
    }
    
	public final int getGameAction(int keyCode) {
		// Only non-positive key codes are looked up; positive codes always map to 0.
		return (keyCode <= 0 ? super.getGameAction(keyCode) : 0);
	}
	
	protected final void paint(Graphics g) {
		if (currentForm != null) {
			currentForm.paint(g);
		}
	}
	
    public final UiDispatcher getPlatform() {
    	return platform;
    }
    
	public static Clock peekInstance() {
		return instance;
	}

	public final void setCommandHandler(final ActionHandler commandHandler) {
		this.commandHandler = commandHandler;
		super.setCommandListener(new SerialCommandListener(this));
	}
	
	protected final void hideNotify() {
		if (currentForm != null) {
			currentForm.close();
		}
	}
	
	protected final void showNotify() {
        if (initialHeight == 0) {
            // store the initial height of this canvas
            initialHeight = getHeight();
        }
		// The render thread is created once. It starts only after the current form has been shown
		// and sized.
		boolean start = (Theme.loader == null);
		if (start) {
        	// create the background thread, started below
			Theme.loader = new RenderThread();
		}
    	// cache the canvas size
    	getCanvasWidth();
    	getCanvasHeight();
		if (currentForm != null) {
    		currentForm.show();
    		if (canvasWidth != 0) {
				currentForm.sizeChanged(canvasWidth, canvasHeight);
			}
		}
		if (start) {
			Theme.loader.start();
		}
	}
	
	protected final void keyPressed(int keyCode) {
		// The flag is cleared before notifying. notifyAll requires holding this monitor.
		if (awaitingInput) {
			awaitingInput = false;
			synchronized(this) {
				notifyAll();
			}
		}
		if (currentForm != null) {
			currentForm.keyPressed(keyCode);
		}
		// Activity time is recorded only for key presses, pointer presses and commands, not for
		// repeats, releases or drags.
		lastActivity.setTime(System.currentTimeMillis());
	}

	protected final void keyRepeated(int keyCode) {
		if (currentForm != null) {
			currentForm.keyRepeated(keyCode);
		}
	}
	
	protected final void keyReleased(int keyCode) {
		if (currentForm != null) {
			currentForm.keyReleased(keyCode);
		}
	}

	protected final void pointerPressed(int x, int y) {
		if (awaitingInput) {
			awaitingInput = false;
			synchronized(this) {
				notifyAll();
			}
		}
		if (currentForm != null) {
			currentForm.pointerPressed(x, y);
		}
		lastActivity.setTime(System.currentTimeMillis());
	}
	
	protected final void pointerReleased(int x, int y) {
		if (currentForm != null) {
			currentForm.pointerReleased(x, y);
		}
	}

	protected final void pointerDragged(int x, int y) {
		if (currentForm != null) {
			currentForm.pointerDragged(x, y);
		}
	}

	public final void sizeChanged(int width, int height) {
		// Cached so that getCanvasWidth and getCanvasHeight return the latest size.
		this.canvasWidth = width;
		this.canvasHeight = height;
		if (currentForm != null) {
			currentForm.sizeChanged(width, height);
		}
		repaint();
	}

	/** Returns the height of the Canvas, using a temporary canvas if there is no instance. */
	public static int getCanvasHeight() {
		int height;
		if (instance != null) {
			if ((height = instance.canvasHeight) == 0) {
				height = instance.getHeight();
				instance.canvasHeight = height;
			}
		} else {
			height = new HeightProbeCanvas().getHeight();
		}
		return height;
	}

	/** Returns the width of the Canvas, using a temporary canvas if there is no instance. */
	public static int getCanvasWidth() {
		int width;
		if (instance != null) {
			if ((width = instance.canvasWidth) == 0) {
				width = instance.getWidth();
				instance.canvasWidth = width;
			}
		} else {
			width = new WidthProbeCanvas().getWidth();
		}
		return width;
	}

	/** Repaints the specified region of the current screen */
	public final void repaintRegion(int x, int y, int width, int height) {
		repaint(x, y, width, height);
	}

	/** Repaints the screen */
	public final void requestRepaint() {
		repaint();
	}

	public final void commandAction(Command command, Displayable d) {
		// Only Command4 instances are dispatched. A set handler takes precedence over the
		// PageScreen.
		if (command instanceof Command4) {
	        if (commandHandler != null) {
	            commandHandler.dispatchCommand((Command4) command, currentScreen);
	        } else if (currentForm instanceof PageScreen) {
	            ((PageScreen) currentForm).handleCommand((Command4) command);
	        }
		}
		lastActivity.setTime(System.currentTimeMillis());
	}
	
	protected final void markAwaitingInput(boolean awaitingInput) {
		this.awaitingInput = true;
	}
}
