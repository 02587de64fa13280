package unnamed;

/**
 * Text field that treats key code 122 reported with game action 8 as game action 10.
 * The size, constraints and the two flags given to the constructor are ignored.
 */
public final class RemappingTextField extends TextFieldItem
{
    public RemappingTextField(String label, String text, int maxSize, int constraints, String[] items, boolean horizontallyThick, boolean showText, String helpText, PropertyMap style)
	{
		// Maximum size 255, constraints 0 and the flags true and false are always passed, whatever
		// the caller supplied.
		super(label, text, 255, 0, items, true, false, helpText, style);
	}
	
    protected final boolean pressAt(int keyCode, int gameAction)
    {
        // The same remapping is applied on release, so press and release report matching game
        // actions.
        if(keyCode == 122 && gameAction == 8)
        {
            gameAction = 10;
        }
        return super.pressAt(keyCode, gameAction);
    }
    
    protected final boolean handleSelect(int keyCode, int gameAction)
    {
        if(keyCode == 122 && gameAction == 8)
        {
            gameAction = 10;
        }
        return super.handleSelect(keyCode, gameAction);
    }
}
