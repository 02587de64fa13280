/*
 * Builds the email options screen as a grouped list of five choice groups and a signature editor,
 * filled from an EmailOptionsModel passed to setValue. getValue and setDefaultValue save and
 * restore the selected indexes in a Hashtable so the screen can resume. Saving goes through
 * validateOptions: when offline it only shows an alert, and changes to rich text or the sync
 * window first open a confirmation dialog. saveOptions copies the controls into the model, reports
 * analytics and routes to the account page. setValue must run before any method that reads the
 * controls or the model.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class EmailOptionsView
  extends GroupedListView
{
  /**
   * Kept across setValue calls, so setValue(null) rebuilds from the last model.
   */
  private EmailOptionsModel model;
  /**
   * Set by setDisplay and used to follow the help and account routes, so it must be set before any
   * command or save.
   */
  private ApplicationController container;
  private Command4 helpButton;
  private ImageCommandItem saveAction;
  private ChoiceGroup2 filterTypeChoice;
  private ChoiceGroup2 alertChoice;
  private ChoiceGroup2 richTextChoice;
  private ChoiceGroup2 twoLineChoice;
  private ChoiceGroup2 saveSentChoice;
  private TextEditor signatureField;
  private AddressHeaderView filterTypeItem;
  private AddressHeaderView alertItem;
  private AddressHeaderView richTextItem;
  private AddressHeaderView twoLineItem;
  private AddressHeaderView saveSentItem;
  private AddressHeaderView signatureItem;
  private AddressHeaderView saveItem;
  
  public EmailOptionsView()
  {
    super(Translations.getString(764));
  }
  
  public final void setDisplay(ApplicationController paramScreenController)
  {
    container = paramScreenController;
    this.itemList.applyStyle(Theme.findPanel("defaultContainer"));
  }
  
  public final void clearValue()
  {
    super.clearValue();
  }
  
  /**
   * A control not yet built stores a default instead: index 0 for the sync window and 1 for the
   * alert and the two-choice groups. The signature key is left out when there is no editor.
   */
  public final Object getValue()
  {
    Hashtable localHashtable = new Hashtable();
    if (filterTypeChoice != null) {
      localHashtable.put("filterTypeselectedIndex", new Integer(filterTypeChoice.getSelectedIndex()));
    } else {
      localHashtable.put("filterTypeselectedIndex", new Integer(0));
    }
    if (alertChoice != null) {
      localHashtable.put("alertSelectedIndex", new Integer(alertChoice.getSelectedIndex()));
    } else {
      localHashtable.put("alertSelectedIndex", new Integer(1));
    }
    if (richTextChoice != null) {
      localHashtable.put("htmlSelectedIndex", new Integer(richTextChoice.getSelectedIndex()));
    } else {
      localHashtable.put("htmlSelectedIndex", new Integer(1));
    }
    if (twoLineChoice != null) {
      localHashtable.put("twoLineLayoutIndex", new Integer(twoLineChoice.getSelectedIndex()));
    } else {
      localHashtable.put("twoLineLayoutIndex", new Integer(1));
    }
    if (saveSentChoice != null) {
      localHashtable.put("saveInSentIndex", new Integer(saveSentChoice.getSelectedIndex()));
    } else {
      localHashtable.put("saveInSentIndex", new Integer(1));
    }
    if (signatureField != null) {
      localHashtable.put("signature", signatureField.getString());
    }
    return localHashtable;
  }
  
  /**
   * Each of the five index keys must be present, since a missing one makes intValue throw a
   * NullPointerException.
   */
  public final void setDefaultValue(Object paramObject)
  {
    if (paramObject == null) {
      return;
    }
    if (!(paramObject instanceof Hashtable)) {
      throw new IllegalArgumentException("hashtable required for EmailOptiosnView resume");
    }
    Hashtable localHashtable = (Hashtable)paramObject;
    int i = ((Integer)localHashtable.get("filterTypeselectedIndex")).intValue();
    int j = ((Integer)localHashtable.get("alertSelectedIndex")).intValue();
    int k = ((Integer)localHashtable.get("htmlSelectedIndex")).intValue();
    int m = ((Integer)localHashtable.get("twoLineLayoutIndex")).intValue();
    int n = ((Integer)localHashtable.get("saveInSentIndex")).intValue();
    String str = (String)localHashtable.get("signature");
    if (filterTypeChoice != null)
    {
      // Clears every selection before setting the saved one; the array length matches the six
      // choices appended by buildFilterType.
      boolean[] arrayOfBoolean = new boolean[6];
      filterTypeChoice.setSelectedFlags(arrayOfBoolean);
      filterTypeChoice.setSelectedIndex(i, true);
    }
    if (alertChoice != null)
    {
      // Two entries, matching the two choices appended to each of these groups.
      boolean[] arrayOfBoolean = new boolean[2];
      alertChoice.setSelectedFlags(arrayOfBoolean);
      alertChoice.setSelectedIndex(j, true);
    }
    if (richTextChoice != null)
    {
      boolean[] arrayOfBoolean = new boolean[2];
      richTextChoice.setSelectedFlags(arrayOfBoolean);
      richTextChoice.setSelectedIndex(k, true);
    }
    if (twoLineChoice != null)
    {
      boolean[] arrayOfBoolean = new boolean[2];
      twoLineChoice.setSelectedFlags(arrayOfBoolean);
      twoLineChoice.setSelectedIndex(m, true);
    }
    if (saveSentChoice != null)
    {
      boolean[] arrayOfBoolean = new boolean[2];
      saveSentChoice.setSelectedFlags(arrayOfBoolean);
      saveSentChoice.setSelectedIndex(n, true);
    }
    if (signatureField != null) {
      signatureField.setString(str);
    }
  }
  
  public final void setValue(Object paramObject)
  {
    if (paramObject != null)
    {
      if (!(paramObject instanceof EmailOptionsModel)) {
        throw new IllegalArgumentException("model is of invalid type for EmailOptionsView");
      }
      model = ((EmailOptionsModel)paramObject);
    }
    // setValue(null) is allowed only after a model has been given once; it then just rebuilds the
    // list.
    if (model == null) {
      throw new IllegalArgumentException("There is no model for EmailOptionsView");
    }
    // Clears the list so repeated setValue calls don't duplicate items.
    deleteAll();
    
    // Items appear in this order: two-line layout, rich text, save in sent, alert, sync window,
    // then the signature and any optional buttons.
    buildTwoLineLayout();
    buildRichText();
    buildSaveInSent();
    buildAlert();
    buildFilterType();
    
    // Signature editor limited to 500 characters, prefilled with the model's signature.
    signatureField = new TextEditor("", model.signature, 500, 0, Theme.panel142);
    
    TextEditor localTextEditor = signatureField;
    signatureItem = new AddressHeaderView(Translations.getString(254), null, localTextEditor, Theme.panel122);
    addItem(signatureItem);
    // The help button and the account save item exist only when the model has routes for them.
    // Without accountPage there is no saveAction, and a null command in dispatchCommand still
    // triggers validation.
    if (model.helpPage != null)
    {
      helpButton = new Command4(model.helpText, 7, 400, Theme.panel176);
      onItemAdded(helpButton);
    }
    setListener(this);
    if (model.accountPage != null)
    {
      saveAction = new ImageCommandItem(model.accountUrl, this, Theme.panel175);
      saveItem = new AddressHeaderView(null, null, saveAction, Theme.panel122);
      addItem(saveItem);
    }
  }
  
  private void buildTwoLineLayout()
  {
    twoLineChoice = new ChoiceGroup2("", 1, Theme.panel164);
    String[] arrayOfString = { Translations.getString(228), Translations.getString(237) };
    for (int k = 0; k < arrayOfString.length; k++) {
      twoLineChoice.append(arrayOfString[k], null, Theme.panel161);
    }
    // Index 1 is selected when the model flag is true and index 0 when it is false; isChecked
    // reads the same convention back.
    selectFlag(twoLineChoice, model.twoLineLayout);
    
    ChoiceGroup2 localChoiceGroup2 = twoLineChoice;
    twoLineItem = new AddressHeaderView(Translations.getString(256), null, localChoiceGroup2, Theme.panel122);
    addItem(twoLineItem);
  }
  
  private void buildSaveInSent()
  {
    saveSentChoice = new ChoiceGroup2("", 1, Theme.panel164);
    String[] arrayOfString = { Translations.getString(228), Translations.getString(237) };
    for (int k = 0; k < arrayOfString.length; k++) {
      saveSentChoice.append(arrayOfString[k], null, Theme.panel161);
    }
    selectFlag(saveSentChoice, model.saveInSent);
    
    ChoiceGroup2 localChoiceGroup2 = saveSentChoice;
    saveSentItem = new AddressHeaderView(Translations.getString(248), null, localChoiceGroup2, Theme.panel122);
    addItem(saveSentItem);
  }
  
  private void buildRichText()
  {
    richTextChoice = new ChoiceGroup2("", 1, Theme.panel164);
    String[] arrayOfString = { Translations.getString(228), Translations.getString(237) };
    for (int k = 0; k < arrayOfString.length; k++) {
      richTextChoice.append(arrayOfString[k], null, Theme.panel161);
    }
    selectFlag(richTextChoice, model.richText);
    
    ChoiceGroup2 localChoiceGroup2 = richTextChoice;
    richTextItem = new AddressHeaderView(Translations.getString(241), null, localChoiceGroup2, Theme.panel122);
    addItem(richTextItem);
  }
  
  private void buildFilterType()
  {
    filterTypeChoice = new ChoiceGroup2("", 1, Theme.panel164);
    String[] arrayOfString = { Translations.getString(229), Translations.getString(230), Translations.getString(233), Translations.getString(232), Translations.getString(234), Translations.getString(231) };
    for (int k = 0; k < arrayOfString.length; k++) {
      filterTypeChoice.append(arrayOfString[k], null, Theme.panel161);
    }
    // Selects the model's sync window; a filterType outside 0 to 5 throws
    // ArrayIndexOutOfBoundsException here.
    boolean[] arrayOfBoolean = { false, false, false, false, false, false };
    arrayOfBoolean[model.filterType] = true;
    filterTypeChoice.setSelectedFlags(arrayOfBoolean);
    
    ChoiceGroup2 localChoiceGroup2 = filterTypeChoice;
    filterTypeItem = new AddressHeaderView(Translations.getString(239), null, localChoiceGroup2, Theme.panel122);
    addItem(filterTypeItem);
  }
  
  private void buildAlert()
  {
    alertChoice = new ChoiceGroup2("", 1, Theme.panel164);
    String[] arrayOfString = { Translations.getString(217), Translations.getString(218) };
    for (int k = 0; k < arrayOfString.length; k++) {
      alertChoice.append(arrayOfString[k], null, Theme.panel161);
    }
    boolean[] arrayOfBoolean = { false, false };
    // alertSetting must be 0 or 1 for the same reason.
    arrayOfBoolean[model.alertSetting] = true;
    alertChoice.setSelectedFlags(arrayOfBoolean);
    
    ChoiceGroup2 localChoiceGroup2 = alertChoice;
    alertItem = new AddressHeaderView(Translations.getString(216), null, localChoiceGroup2, Theme.panel122);
    addItem(alertItem);
  }
  
  private static void selectFlag(ChoiceGroup2 paramChoiceGroup2, boolean paramBoolean)
  {
    boolean[] arrayOfBoolean = { false, false };
    // true maps to index 1 and false to index 0, so selectFlag(g, true) sets {false, true}.
    arrayOfBoolean[(paramBoolean ? 1 : 0)] = true;
    paramChoiceGroup2.setSelectedFlags(arrayOfBoolean);
  }
  
  private static boolean isChecked(ChoiceGroup2 paramChoiceGroup2)
  {
    return paramChoiceGroup2.getSelectedIndex() == 1;
  }
  
  /**
   * The help button routes to the help page, a null command validates and saves, and every other
   * command goes to the base class.
   */
  public final void dispatchCommand(Command4 paramCommand4, ContentListener paramCommandEvent2)
  {
    if (paramCommand4 != null && paramCommand4 == helpButton) {
      container.handleRoute(model.helpPage);
    } else if (paramCommand4 == null) {
      validateOptions();
    } else {
      super.dispatchCommand(paramCommand4, paramCommandEvent2);
    }
  }
  
  private void validateOptions()
  {
    // The offline check comes first, so nothing is copied into the model while offline.
    if (!EmailOptionsModel.isOnline()) {
      new AlertDialogBuilder(Translations.getString(739)).setMessage(Translations.getString(530)).addNeutralButton(Translations.getString(5), new OkListener(this)).show();
    } else {
      Vector localVector = new Vector();
      // Only rich text and sync-window changes need confirmation; alert, layout, save-in-sent and
      // signature changes save straight away. The model still holds the old values here, so
      // switching the sync window from 0 to 3 adds one line to the dialog message.
      if (model.richText != isChecked(richTextChoice)) {
        localVector.addElement(Translations.getString(503));
      }
      if (filterTypeChoice.getSelectedIndex() != model.filterType) {
        localVector.addElement(Translations.getString(502));
      }
      if (localVector.size() > 0)
      {
        // The collected messages are joined with newlines into one dialog. Saving is left to the
        // dialog's buttons, so this path returns without saving.
        AlertDialogBuilder localAlertDialogBuilder = new AlertDialogBuilder(Translations.getString(752)).setMessage(StringUtil3.joinElements(localVector.elements(), "\n").toString()).addPositiveButton(Translations.getString(5), new SaveTaskListener(this)).addNeutralButton(Translations.getString(3), new CancelListener(this));
        localAlertDialogBuilder.show();
        return;
      }
      saveOptions();
    }
  }
  
  private void saveOptions()
  {
    // The model is updated before the analytics and routing steps, so both use the new values.
    model.filterType = filterTypeChoice.getSelectedIndex();
    model.alertSetting = alertChoice.getSelectedIndex();
    model.richText = isChecked(richTextChoice);
    model.twoLineLayout = isChecked(twoLineChoice);
    model.saveInSent = isChecked(saveSentChoice);
    model.signature = signatureField.getString();
    
    Hashtable localHashtable = new Hashtable();
    localHashtable.put("2 line layout", model.twoLineLayout ? "on" : "off");
    localHashtable.put("rich text", model.richText ? "enabled" : "disabled");
    localHashtable.put("save sent messages", model.saveInSent ? "save" : "don't save");
    String str = "";
    // Maps the sync-window index to an analytics label; for example, 3 becomes "one week", and any
    // other value leaves the label empty.
    switch (model.filterType)
    {
    case 0: 
      str = "all email";
      break;
    case 1: 
      str = "one day";
      break;
    case 2: 
      str = "three days";
      break;
    case 3: 
      str = "one week";
      break;
    case 4: 
      str = "two weeks";
      break;
    case 5: 
      str = "one month";
    }
    localHashtable.put("sync window", str);
    Analytics.report("EmailView", "email options", EventType.INFO, localHashtable);
    
    container.handleRoute(model.accountPage);
  }
  
  /**
   * Only the account save item triggers validation; other image items are ignored.
   */
  public final void onButtonClicked(ImageCommandItem paramImageCommandItem)
  {
    if (paramImageCommandItem == saveAction) {
      validateOptions();
    }
  }
  
  public final void onNotification(String paramString) {}
  
  public final void onCommand(Command4 paramCommand4, BaseItem paramBaseItem) {}
  
  // Lets the confirmation dialog's listener apply the options
  static void applyOptions(EmailOptionsView view)
  {
    view.saveOptions();
  }
}
