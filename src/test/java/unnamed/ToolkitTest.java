/*
 * Drives the toolkit on the emulator's shared canvas: each test builds a two-row screen with show,
 * then sends keys or commands on the display's event thread and checks the result through the
 * callbacks this class implements. The callbacks record what arrived in instance fields. JUnit
 * makes a new instance for each test, so these fields start null in every test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The toolkit on MicroEmulator: a screen of items on the canvas, keys, commands, text input and
 * the string bundle.
 */
public class ToolkitTest implements ButtonClickListener, ActionHandler, CommandTarget
{
    /**
     * The one canvas for every test, taken once from the MIDlet that the emulator started.
     */
    private static Clock clock;
    private ImageCommandItem clicked;
    private Command4 dispatched;
    private BaseItem commanded;
    private Thread commandThread;

    @BeforeClass
    public static void startEmulator() throws Exception
    {
        MIDlet midlet = Emulator.start();
        Translations.setInMemory(true);
        clock = Clock.getInstance(midlet);
    }

    public void onButtonClicked(ImageCommandItem button)
    {
        clicked = button;
    }

    public void dispatchCommand(Command4 command, ContentListener source)
    {
        dispatched = command;
    }

    public void onCommand(Command4 command, BaseItem item)
    {
        commanded = item;
        // Kept so the test can check that the command arrived on the display's event thread.
        commandThread = Thread.currentThread();
    }

    private static ItemList2 show(BaseItem first, BaseItem second) throws Exception
    {
        ItemList2 screen = new ItemList2("title");
        screen.addItem(first);
        screen.addItem(second);
        // Showing is asynchronous, so the loop below polls isShown for about one second at most.
        clock.setScreen(screen);
        for (int i = 0; i < 100 && !clock.isShown(); i++)
            Thread.sleep(10);
        // Hands the canvas its current size again, as a resize would, before the tests paint it or
        // send keys.
        clock.sizeChanged(clock.getWidth(), clock.getHeight());
        return screen;
    }

    @Test
    public void screenShowsItemsAndCommandsAndKeysMoveFocusAndFire() throws Exception
    {
        ImageCommandItem first = new ImageCommandItem("first", this);
        ImageCommandItem second = new ImageCommandItem("second", this);
        ItemList2 screen = show(first, second);
        Command4 back = new Command4("back", Command4.BACK, 1);
        screen.onItemAdded(back);
        // getCommands is not public, so it is reached by reflection and invoked on the canvas that
        // the screen was set on.
        Method commands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        commands.setAccessible(true);
        assertTrue(((Vector) commands.invoke(clock, new Object[0])).contains(back));
        screen.setListener(this);
        Emulator.onDisplay(() -> clock.commandAction(back, clock));
        assertSame(back, dispatched);

        Image image = Image.createImage(clock.getWidth(), clock.getHeight());
        screen.paint(image.getGraphics());
        int[] row = new int[clock.getWidth()];
        // Reads one pixel row through the vertical middle of the first item's content, which is
        // its absolute Y plus its content top plus half its content height.
        image.getRGB(row, 0, row.length, 0, first.getAbsoluteY() + first.getContentTop() + first.contentHeight / 2, row.length, 1);
        boolean text = false;
        for (int i = 0; i < row.length; i++)
            text |= (row[i] & 0xFFFFFF) != 0xFFFFFF;
        assertTrue(text);
        // The first item starts focused, so one DOWN key moves focus to the second item and FIRE
        // clicks it.
        assertSame(first, screen.itemList.getSelectedChild());

        Emulator.key(Canvas.DOWN);
        assertSame(second, screen.itemList.getSelectedChild());
        Emulator.key(Canvas.FIRE);
        assertSame(second, clicked);
    }

    /**
     * A command chosen from the soft-key menu (which the emulator hands over from its window's
     * thread) goes, on the display's event thread, to the focused row that carries it.
     */
    @Test
    public void menuCommandReachesTheFocusedRow() throws Exception
    {
        Command4 save = new Command4("save", Command4.ITEM, 1);
        TextItem first = new TextItem(null, "first");
        TextItem second = new TextItem(null, "second");
        // Both rows carry the same command, so only the focus decides which row receives it.
        first.addCommand(save);
        second.addCommand(save);
        first.setCommandListener(this);
        second.setCommandListener(this);
        show(first, second);
        Emulator.key(Canvas.DOWN);
        final Thread[] display = new Thread[1];
        // Queued before the command, so it runs first and records the event thread for the
        // comparison below.
        clock.callSerially(new Runnable()
        {
            public void run()
            {
                display[0] = Thread.currentThread();
            }
        });
        // Called from the test thread, as the emulator's window thread would call it, not from the
        // event thread; the loop below waits about one second for delivery.
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(save, clock);
        for (int i = 0; i < 100 && commanded == null; i++)
            Thread.sleep(10);
        assertSame(second, commanded);
        assertSame(display[0], commandThread);
    }

    @Test
    public void textFieldTakesInputFromItsEditor() throws Exception
    {
        TextEditor field = new TextEditor("To", "", 50, TextField.ANY, null);
        show(field, new TextItem(null, "below"));
        // FIRE on the focused field opens its editor as the current screen.
        Emulator.key(Canvas.FIRE);
        EditorBox box = TextEditor.getEditor(field);
        assertSame(box, clock.getCurrentScreen());
        box.setString("hello");
        // OK goes through the dispatcher on the event thread and copies the editor's text into the
        // field.
        Emulator.onDisplay(() -> new CommandDispatcher(field, box).commandAction(Theme.okCommand, box));
        assertEquals("hello", field.getString());

        // the symbol list, chosen from the field's menu, lists the symbols and adds the chosen one
        for (int i = 0; i < field.commands.size(); i++)
            if (((Command4) field.commands.get(i)).getLabel().equals(Translations.getString(603)))
            {
                // If no command carries that label, the cast below fails, because the current
                // screen stays the editor.
                final Command4 chosen = (Command4) field.commands.get(i);
                Emulator.onDisplay(() -> clock.commandAction(chosen, clock));
            }
        PageScreen symbols = (PageScreen) clock.getCurrentScreen();
        // Painted off-screen once, as the display would, before FIRE picks the focused symbol,
        // which the assertion expects to be "&".
        symbols.paint(Image.createImage(clock.getWidth(), clock.getHeight()).getGraphics());
        Emulator.key(Canvas.FIRE);
        assertEquals("hello&", field.getString());
    }

    /** Cancelling the editor of a password field and confirming it later keeps the password. */
    @Test
    public void passwordFieldKeepsItsTextWhenItsEditorIsCancelled() throws Exception
    {
        TextEditor field = new TextEditor("Password", "secret", 50, TextField.PASSWORD, null);
        show(field, new TextItem(null, "below"));
        Emulator.key(Canvas.FIRE);
        EditorBox box = TextEditor.getEditor(field);
        assertSame(box, clock.getCurrentScreen());
        Emulator.onDisplay(() -> new CommandDispatcher(field, box).commandAction(Theme.cancelCommand, box));
        Emulator.key(Canvas.FIRE);
        // Reopening shows the same editor instance again, so OK then confirms the text that was
        // kept through the cancel.
        assertSame(box, clock.getCurrentScreen());
        Emulator.onDisplay(() -> new CommandDispatcher(field, box).commandAction(Theme.okCommand, box));
        assertEquals("secret", field.getString());
    }
}
