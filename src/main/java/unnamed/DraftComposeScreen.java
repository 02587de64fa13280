/*
 * Compose screen for an email draft. setDisplay builds the recipient groups, attachment list,
 * subject and body editors, and it must run before setValue or setDefaultValue load a DraftMessage
 * into them. Edits arrive through onItemChanged and commands through dispatchCommand and
 * onCommand, and most of them set the dirty flag that decides whether closing asks to save.
 * collectDraft writes the field contents back into one shared DraftMessage, and saveDraft stores
 * it. Sending or leaving hands a route taken from the DraftMessageItem model to the controller,
 * and the dialog listener classes reach private state only through the static accessors near the
 * end.
 */
package unnamed;

import com.melreno.mail.Address;
import com.melreno.mail.Attachment;
import com.melreno.mail.DraftMessage;
import com.melreno.mail.Folder;
import com.melreno.mail.ICALAttachment;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class DraftComposeScreen extends CommandListScreen implements FieldListener {
  /**
   * Priority icons come from the style's strings. A missing string leaves an icon as it was, and a
   * failing load is only logged, so either icon may stay null and its priority choice then shows
   * no image. Both icons are static, so each construction can replace them for every instance.
   */
  public DraftComposeScreen(){
    super(Translations.getString(763), Theme.panel158);
    attachments = new Vector();
    
    PropertyMap propertyMap=getStyle();
    
    if (propertyMap.getString(32715) != null){
      try{
        highPriorityIcon = Image.createImage(propertyMap.getString(32715));
      }
      catch(IOException ex){
        Log.errorWithCause("loading email-priorityhigh-icon", ex);
      }
    }

    if (propertyMap.getString(32722) != null){
      try{
        lowPriorityIcon = Image.createImage(propertyMap.getString(32722));
      }
      catch(IOException ex){
        Log.errorWithCause("Loading email-prioritylow-icon", ex);
      }
    }
  }

/** 
 * Initializes the screen
 * 
 * @param controller The application controller
 */
  public void setDisplay(final ApplicationController controller){
    // Must run before setValue, setDefaultValue or any command, because every field they use is
    // created here. The resulting item order is To, Cc, attachments, subject row, two text items
    // and body.
    this.controller=controller;
    toList = new LabeledGroup(null, Theme.panel24);
    addItem(toList);

    ccList = new LabeledGroup(null, Theme.panel24);
    // The Cc position is kept so ensureBccVisible can insert the Bcc group directly after it.
    ccListIndex = addItem(ccList);

    // Built but not added here; ensureBccVisible inserts it once it holds a recipient or the Bcc
    // command runs.
    bccList = new LabeledGroup(null, Theme.panel24);

    attachmentList = new LabeledGroup(null, Theme.panel24);
    addItem(attachmentList);
    // Because the screen is this group's command listener, its default command reaches onCommand,
    // which removes the selected attachment.
    attachmentList.setDefaultCommand(removeAttachmentCommand);
    attachmentList.setCommandListener(this);
    attachmentList.setVisible(false);

    // Built but not added; selectPriority inserts it above the subject row the first time priority
    // is shown.
    priorityChoice = new ChoiceGroup2("", Choice.EXCLUSIVE, Theme.panel139);
    // Array order fixes the priority indexes used throughout: index 0 carries the low-priority
    // icon, 1 has none, and 2 carries the high-priority icon. model.index and the flag array in
    // setValue both rely on this order.
    ChoiceItem[] _choiceItems = new ChoiceItem[] {
        new ChoiceItem(Translations.getString(149), lowPriorityIcon, 4, Theme.panel167),
        new ChoiceItem(Translations.getString(150), null, 4, Theme.panel167),
        new ChoiceItem(Translations.getString(148), highPriorityIcon, 4, Theme.panel167)
      };
    
    for(int i = 0; i < _choiceItems.length; i++){
      priorityChoice.append(_choiceItems[i]);
    }

    // Subject is limited to 100 characters, and onItemChanged later cuts it at its first line
    // break.
    subjectField = new TextEditor(Translations.getString(153), "", 100, TextField.ANY, Theme.panel136);
    subjectField.setTraversal(3);
    subjectField.setStateListener(this);
    subjectField.setInputMode(1);

    subjectRow = new LabeledGroup(null, Theme.panel24);
    subjectRow.addItem(subjectField);

    addItem(subjectRow);
    
    addItem(new TextItem("", "", Theme.panel2));
    addItem(new TextItem("", "", Theme.panel15));

    bodyField = new TextEditor("", "", 100000, TextField.ANY, Theme.panel134);
    bodyField.setScrollHint(false);
    bodyField.enableInitialInsert(true);

    bodyField.setInputMode(1);
    addItem(bodyField);

    // Registers the screen commands; each one is handled in dispatchCommand.
    onItemAdded(sendCommand);
    onItemAdded(addToCommand);
    onItemAdded(addCcCommand);
    onItemAdded(addBccCommand);
    onItemAdded(priorityCommand);
    onItemAdded(attachCommand);
    onItemAdded(saveDraftCommand);
    onItemAdded(closeCommand);
    setListener(this);

    setItemListener(this); 
  }

  /**
   * A null argument keeps the previously set model, so the screen can be reloaded from the same
   * DraftMessageItem. Any other type, or having no model at all, throws IllegalArgumentException.
   */
  public void setValue(Object model){
    // incoming model has draftMessage
    if (model != null){
      if (model instanceof DraftMessageItem){
        this.model=(DraftMessageItem)model;
      }
      else{
        throw new IllegalArgumentException("model is of invalid type for: " + getClass().getName());
      }
    }

    if (this.model==null){
      throw new IllegalArgumentException("There is no model for: " + getClass().getName());
    }

    clearFields();
    draftMessage=this.model.draftMessage;
    populateFields(draftMessage);

    // model.index must be 0, 1 or 2. For example, index 2 gives {false, false, true}, which
    // selects the high-priority entry; any other value throws ArrayIndexOutOfBoundsException.
    boolean[] bArr = new boolean[3];
    bArr[this.model.index] = true;
    priorityChoice.setSelectedFlags(bArr);
    priorityChoice.setStateListener(this); 

    this.showItem(toList, true);
  }

  /**
   * Rebuilds every recipient group, the attachment list, the subject and the body from the given
   * draft. It empties the groups itself but does not detach their listeners; clearFields does
   * that.
   */
  private void populateFields(DraftMessage draftMessage){
    toList.clear();
    ccList.clear();
    bccList.clear();
    
    // The recipient types 0, 1 and 2 fill the To, Cc and Bcc groups, and collectDraft uses the
    // same mapping. Each group ends with at least one field, which is empty when the draft has no
    // recipients of that type.
    addAddressFields(Translations.getString(156), (byte) 0, toList, draftMessage);
    addAddressFields(Translations.getString(144), (byte) 1, ccList, draftMessage);
    addAddressFields(Translations.getString(143), (byte) 2, bccList, draftMessage);
    refreshRemoveButtons(toList);
    refreshRemoveButtons(ccList);
    refreshRemoveButtons(bccList);
    
    // addAddressFields always leaves at least one Bcc field, so getChild(0) exists. The group is
    // inserted only when it holds a recipient. A single blank field is cleared again, so the group
    // stays off screen until the Bcc command.
    if ((bccList.size() > 1) || (!StringUtil3.isWhitespaceOnly(((AddressField)bccList.getChild(0)).getText()))){
      ensureBccVisible();
    }
    else{
      bccList.clear();
    }

    // iCal attachments are skipped here but stay inside the draft, because collectDraft removes
    // and re-adds only non-iCal attachments from this Vector. Each list item is added together
    // with its matching Vector entry.
    attachments.removeAllElements();
    attachmentList.clear();
    for(Enumeration attachmentElements = draftMessage.getAttachments().elements(); attachmentElements.hasMoreElements();){
      Attachment attachment = (Attachment)attachmentElements.nextElement();
      if(!(attachment instanceof ICALAttachment)){
        TextItem attachementTextItem = new TextItem("File:", attachment.getDisplaySize(), Theme.panel136);
        attachementTextItem.setTraversal(3);
        attachementTextItem.setVisible(true);
        attachmentList.addChild(attachementTextItem);
        attachments.addElement(attachment);
      }
    }
    
    attachmentList.setVisible(attachments.size() > 0);
    subjectField.setString(draftMessage.getSubject());
    bodyField.setString(draftMessage.getBody());
    bodyField.invalidate();
  }

  private void addAddressFields(String str, byte b, LabeledGroup labeledGroup, DraftMessage draftMessage){
    Vector vector = draftMessage.getRecipients(b);
    // A null or empty recipient list still gets one empty field, 255 characters long, so the group
    // is never left without a field.
    if ((vector == null) || (vector.size() <= 0)){
      labeledGroup.addItem(createAddressField(str));
    }
    else{
      for(int i = 0; i < vector.size(); i++){
        AddressField createAddressField = createAddressField(str, (Address)vector.elementAt(i));
        labeledGroup.setVisible(true);
        labeledGroup.addItem(createAddressField);
      }

      // Loading any existing recipients marks the screen dirty, so such a draft asks to save on
      // close even if untouched.
      dirty = true;
    }
  }

  /**
   * Empty field for new input. The overload below, used for loaded recipients, allows 100
   * characters instead of 255.
   */
  private AddressField createAddressField(String title){
    AddressField addressField = new AddressField(this, title, "", 
                                                 255, 0, new String[0],
                                                 true, false, ";", Theme.panel148);
    addressField.setStateListener(this);
    addressField.setTraversal(3);
    addressField.setCommandListener(this);
    addressField.setVisible(true);
    addressField.setFocusHint(false);
    return addressField;
  }
  
  private AddressField createAddressField(String title, Address address){
    StringBuffer addressString = new StringBuffer();
    if (address != null){
      if (StringUtil3.isWhitespaceOnly(address.getDisplayName())){
        addressString.append(address.getEmail());
      }
      else{
        addressString.append(address.getDisplayName());

        if (!StringUtil3.isWhitespaceOnly(address.getEmail())){
          addressString.append(" (");
          addressString.append(address.getEmail());
          addressString.append(")");
        }
      }
    }

    AddressField addressField = new AddressField(this, title, addressString.toString(), 
                                                 100, 0, new String[0],
                                                 true, false, ";", Theme.panel148);
    addressField.setStateListener(this);
    addressField.setTraversal(3);
    addressField.setCommandListener(this);
    addressField.setFocusHint(false);
    return addressField;
  }

  /**
   * Puts the remove command on every field while a group holds two or more, and takes it off a
   * sole field, so this command cannot empty a group. For example, going from two fields to one
   * strips it from the survivor. Call it after each add or removal.
   */
  private void refreshRemoveButtons(LabeledGroup labeledGroup){
    for(int i = 0; i < labeledGroup.size(); i++){
      if ((labeledGroup.size() <= 1) && (labeledGroup.getChild(i).containsCommand(removeRecipientCommand))){
        labeledGroup.getChild(i).removeCommand(removeRecipientCommand);
      }
      else if ((labeledGroup.size() > 1) && (!labeledGroup.getChild(i).containsCommand(removeRecipientCommand))){
        labeledGroup.getChild(i).addCommand(removeRecipientCommand);
      }
    }
  }

  /**
   * Detaches each old recipient field from this screen's commands before the groups are emptied,
   * then blanks the subject and body.
   */
  private void clearFields(){
    for(int i = 0; i < toList.size(); i++){
      toList.getChild(i).setCommandListener(null);
    }

    refreshRemoveButtons(toList);
    for(int j = 0; j < ccList.size(); j++){
      ccList.getChild(j).setCommandListener(null);
    }

    refreshRemoveButtons(ccList);
    for(int k = 0; k < bccList.size(); k++){
      bccList.getChild(k).setCommandListener(null);
    }

    refreshRemoveButtons(bccList);
    toList.clear();
    ccList.clear();
    bccList.clear();
    subjectField.setString("");
    bodyField.setString("");
  }

/**
 * Returns the existing/new draft in a hash map.
 * 
 * @return "userSaved": user saved flag;
 *        "draftClientId": draft message id
 */
  public Object getValue(){
    // Saving is a side effect of reading the value: each call collects and stores the draft,
    // clears dirty, and returns the draft's uid as draftClientId. setDefaultValue accepts the same
    // Hashtable back.
    Hashtable hashtable= new Hashtable();
    hashtable.put("userSaved", new Boolean(userSaved));
    hashtable.put("draftClientId", new Integer(saveDraft(collectDraft(true))));
    return hashtable;
  }

  /**
   * Null or a non-Hashtable value is ignored. A Hashtable must carry both keys, since a missing
   * one fails on the Boolean or Integer unwrap. Later commands still rely on the model from an
   * earlier setValue.
   */
  public void setDefaultValue(Object value){
    if (value == null){
     return;
    }
    if (!(value instanceof Hashtable)){
      return;
    }

    Hashtable hashtable=(Hashtable)value;
    userSaved = ((Boolean)hashtable.get("userSaved")).booleanValue();
    int clientId=((Integer)hashtable.get("draftClientId")).intValue();
    draftMessage=(DraftMessage)ServiceLocator.getAdvancedEngine().getFullMessage(clientId, Folder.MOBILE_DRAFTS);

    // A copy that getValue stored without an explicit save is deleted again and the screen is
    // marked dirty. The draft then survives only if it is saved on close or by the save command.
    if (!userSaved){
      ServiceLocator.getAdvancedEngine().deleteMessage(clientId);
      dirty = true;
    }

    populateFields(draftMessage);
    // Unlike setValue, this path puts the priority choice on screen, preselected with the stored
    // priority.
    selectPriority(draftMessage.getPriority());
    this.showItem(toList, true);
  }

  public void dispatchCommand(Command4 command, ContentListener commandEvent2){

    if(command.equals(sendCommand)){
      try{ 
        // While an address field with suggestions is selected, Send is treated as a selection in
        // that field (key code 0, state 8), and nothing is sent. A NullPointerException during
        // this check also ends the command silently.
        BaseItem baseItem = getActiveItem();
        if ((baseItem != null) && ((baseItem instanceof LabeledGroup)) 
            && ((((LabeledGroup)baseItem).getSelectedChild() instanceof AddressField))){
          AddressField addressField = (AddressField)((LabeledGroup)baseItem).getSelectedChild();
          if (addressField.suggestions != null && addressField.suggestions.length > 0){
            addressField.handleSelect(0, 8);
            return;
          }
        }
      }
      catch(NullPointerException npe){
        return;
      }

      // Only one error is reported. Missing recipients take precedence, and the subject is checked
      // only when a recipient exists. Empty address fields produce no recipient, so a To group
      // holding only a blank field counts as none.
      DraftMessage draft=collectDraft(true);
      StringBuffer errors = new StringBuffer();
      boolean isError= false;
      if (draft.getRecipients().size() == 0){
        isError = true;
        errors.append("- ").append(Translations.getString(37)).append('\n');
      }
      else if (StringUtil3.isBlank(draft.getSubject())){
        isError = true;
        errors.append("- ").append(Translations.getString(36)).append('\n');
      }
      
      if (isError){
        new AlertDialogBuilder(Translations.getString(766)).setMessage(errors.toString()).
            addPositiveButton(Translations.getString(5), new ErrorOkListener(this)).show();
      }
      else{
        // This second check reads the field text, not the draft subject, which was cut at its
        // first line break. A whitespace-only field asks for confirmation, and SendConfirmListener
        // carries the collected draft.
        if(StringUtil3.isWhitespaceOnly(subjectField.getText())){
          new AlertDialogBuilder(Translations.getString(744)).setMessage(Translations.getString(461)).
          addPositiveButton(Translations.getString(7), new SendConfirmListener(this, draft)).
          addNegativeButton(Translations.getString(4), new CancelDialogListener(this)).show();
        }
        else{
          // collectDraft returns the same shared DraftMessage each time, so the routed message
          // holds the current field contents.
          model.keyItem.args.putObject("message", collectDraft(true));
          model.keyItem.args.putObject("folder", model.folder);
          controller.handleRoute(model.keyItem);
        }
      }
    }
    else if(command == addToCommand){
      // New fields go at the end of their group. Refreshing afterwards gives every field the
      // remove command once the group holds two or more.
      toList.addItem(createAddressField(Translations.getString(156)));
      refreshRemoveButtons(toList);
      this.showItem(toList.getChild(toList.size() - 1), true);
    }
    else if(command == addCcCommand){
      ccList.addItem(createAddressField(Translations.getString(144)));
      refreshRemoveButtons(ccList);
      this.showItem(ccList.getChild(ccList.size() - 1), true);

    }
    else if(command == addBccCommand){
      // The Bcc group may be off screen after populateFields cleared it, so it is inserted before
      // the field is added.
      ensureBccVisible();
      bccList.addItem(createAddressField(Translations.getString(143)));
      refreshRemoveButtons(bccList);
      this.showItem(bccList.getChild(bccList.size() - 1), true);

    }
    else if(command == priorityCommand){
      // Marks the draft dirty up front and scrolls to the choice. The choice is inserted only the
      // first time, above the subject row.
      dirty = true;
      selectPriority(model.index);
      this.showItem(priorityChoice, true);
      priorityChoice.selectChildAt(priorityChoice.getSelectedIndex());
      repaint();
    }
    else if(command == attachCommand){
      SapiFileUi sapiFileUi = new SapiFileUi();
      IdentifiedItem identifiedItem;
      // A file is accepted only when the picker returns an item with a non-blank path and name
      // that is not already in the attachments Vector. Otherwise the command ends without any
      // message.
      if(((identifiedItem = sapiFileUi.selectFile()) != null) && !StringUtil3.isWhitespaceOnly(identifiedItem.address) &&
          !StringUtil3.isWhitespaceOnly(identifiedItem.displayName) && !attachments.contains(identifiedItem)) {
        Attachment newAttachment = new Attachment();
        newAttachment.setFilePath(StringUtil3.replaceAll(identifiedItem.address, "\\", "/"));
        newAttachment.setName(identifiedItem.displayName);

        if(!newAttachment.fileExists()){
          new AlertDialogBuilder(Translations.getString(739)).setMessage(Translations.getString(455)).
            addPositiveButton(Translations.getString(5), new AttachmentErrorListener(this)).show();
        }
        else{
          newAttachment.setSize(((int) identifiedItem.timestamp));
          attachments.addElement(newAttachment);
          TextItem textItem = new TextItem("File", newAttachment.getDisplaySize(), Theme.panel136);
          textItem.setTraversal(3);
          textItem.setVisible(true);
          attachmentList.addChild(textItem);

          // The list becomes visible with its first entry, and onCommand hides it again when the
          // last entry is removed.
          if (attachmentList.size() == 1) {
            attachmentList.setVisible(true);
          }
        }
      }
      
      return;
    }
    else if(command == closeCommand){
      String subjStr = subjectField.getText();
      String bodyStr = bodyField.getString();
      String sigStr = "\r\n\r\n" + ServiceLocator.getSettingsStore().getConfig().getSignature();
      // With no unsaved changes, the screen leaves at once through the model's value route with
      // the current folder. Otherwise a three-button dialog offers save-and-exit, discard, and a
      // third button with no listener.
      if(!dirty){
        model.value.args.putObject("folder", model.folder);
        controller.handleRoute(model.value);
        return;
      }

      new AlertDialogBuilder(Translations.getString(749)).
              setMessage(Translations.getString(463)).
              addPositiveButton(Translations.getString(7), new SaveAndExitListener(this)).
              addNegativeButton(Translations.getString(4), new DiscardListener(this)).
              addNeutralButton(Translations.getString(3), null).show();
    }
    else if (command == saveDraftCommand){
      try{
        // userSaved is set before saving, so it stays true even if storing fails; getValue and
        // setDefaultValue use it to decide whether the stored copy is kept. Any Throwable is
        // logged and shown as a failure dialog instead of propagating.
        userSaved = true;
        saveDraft(collectDraft(true));
        new AlertDialogBuilder(Translations.getString(737)).setMessage(Translations.getString(460)).
        addPositiveButton(Translations.getString(5), new SaveSuccessListener(this)).show();
      }
      catch(Throwable th){
        Log.errorWithCause("Could not save draft", th);
        new AlertDialogBuilder(Translations.getString(739)).setMessage(Translations.getString(459)).
        addPositiveButton(Translations.getString(5), new SaveFailureListener(this)).show();
      }
    }
    else{
      super.dispatchCommand(command, commandEvent2);
    }
  }

  private void ensureBccVisible(){
    // Inserts the Bcc group just after Cc only when that slot holds something else, so repeated
    // calls add it once. This relies on nothing being inserted before Cc after ccListIndex was
    // recorded.
    int _bccIndex = ccListIndex + 1;
    if(getItem(_bccIndex) != bccList){
      insertItem(_bccIndex, bccList);
    }
  }

  private void selectPriority(int value){
    // Acts only while the choice is off screen: it then selects value and inserts the choice
    // directly above the subject row. Once the choice is shown, later calls change nothing, and
    // the selection follows the user through onItemChanged.
    if (this.itemList.indexOfChild(priorityChoice) == -1){
      priorityChoice.setSelectedIndex(value, true);
      insertItem(this.getItemList().indexOfChild(subjectRow), priorityChoice);
    }
  }

  public void onCommand(Command4 command, BaseItem baseItem){
    // A group emptied by removal gets a fresh empty field through the matching add command, so
    // each group keeps at least one field. For Bcc, that command also reinserts the group if
    // needed.
    if (command == removeRecipientCommand){
      if (toList.containsChild(baseItem)){
        toList.removeChild(baseItem);
        dirty = true;
        if (toList.size() == 0){
          dispatchCommand(addToCommand, null);
        }
        refreshRemoveButtons(toList);
      }
      else if (ccList.containsChild(baseItem)){
        ccList.removeChild(baseItem);
        dirty = true;
        if (ccList.size() == 0){
          dispatchCommand(addCcCommand, null);
        }

        refreshRemoveButtons(ccList);
      }
      else if (bccList.containsChild(baseItem)){
        bccList.removeChild(baseItem);
        dirty = true;
        if (bccList.size() == 0){
          dispatchCommand(addBccCommand, null);
        }

        refreshRemoveButtons(bccList);
      }
    }
    else if (command == removeAttachmentCommand){
      // Matches the list item's text up to its last '(', trimmed, against Attachment names;
      // "notes.txt (2 KB)" becomes "notes.txt". Only the first matching name is dropped from the
      // Vector and marks dirty, while the list item is removed regardless.
      TextItem textItem = (TextItem)attachmentList.getSelectedChild();
      if (textItem == null){
        return;
      }

      attachmentList.removeChild(textItem);
      String str = textItem.getText();
      if (str.lastIndexOf(40) != -1){
        str = str.substring(0, str.lastIndexOf(40)).trim();
      }

      for (int i = 0; i < attachments.size(); i++){
        Attachment attachment = (Attachment)attachments.elementAt(i);
        if (attachment.getName().equals(str)){
          attachments.removeElementAt(i);
          dirty = true;
          break;
        }
      }

      if (attachmentList.size() == 0){
        attachmentList.setVisible(false);
      }
    }
  }

  private DraftMessage collectDraft(boolean collectAttachments){
    // Writes the screen back into the shared draftMessage and returns that same object, so holders
    // of it see later collections too. Each recipient type is replaced, not merged. With
    // collectAttachments, non-iCal attachments are swapped for the Vector's entries while iCal
    // ones stay. Priority comes from model.index.
    storeAddresses(toList, (byte) 0);
    storeAddresses(ccList, (byte) 1);
    storeAddresses(bccList, (byte) 2);
    if (collectAttachments){
      draftMessage.removeNonIcalAttachments();
      draftMessage.addAttachments(attachments);
    }

    draftMessage.setPriority(model.index);
    draftMessage.setSubject(StringUtil3.truncateAtLineBreak(subjectField.getString()));
    draftMessage.setBody(bodyField.getString());
    return draftMessage;
  }

  private void storeAddresses(LabeledGroup labeledGroup, byte b){
    // Clears this type's recipients before adding, so fields removed on screen also disappear from
    // the draft.
    draftMessage.clearRecipients(b);
    Vector addresses=parseAddresses(labeledGroup);
    for(Enumeration address=addresses.elements(); address.hasMoreElements();){
      Address add=(Address)address.nextElement();
      draftMessage.addRecipient(b, add);
    }
  }

  private static Vector parseAddresses(LabeledGroup labeledGroup){
    BaseItem baseItem;
    String addressBody;
    Vector addresses=new Vector();
    for(int i = 0; i < labeledGroup.size(); i++){
      if (((baseItem = labeledGroup.getChild(i)) instanceof AddressField) && ((addressBody = ((AddressField) baseItem).getString()) != null) && (addressBody.length() > 0)){
        try{
          if (addressBody.indexOf(60) == -1){
            addressBody = addressBody.replace('(', '<').replace(')', '>');
          }

          addresses.addElement(Address.parseAddress2(addressBody));
        } 
        catch(Exception ex) { 
          Log.warn("Failed to parse address " + addressBody); 
          // Kept as typed, so the recipient is neither lost from the draft nor left out of a send.
          addresses.addElement(new Address(addressBody, null));
        }
      }
    }
    return addresses;
  }

/** 
 * Save/update the draft in the folder.
 * 
 * @param draft - the draft message
 * @return the UID of the message
 */
  private int saveDraft(DraftMessage draft){

    draft.setStatus(7);
    // A uid of -1 marks a draft that was never stored. Only then does it get a received date and a
    // fresh id from FolderMessageStore.nextUid(), so saving again keeps both.
    if (draft.getUid() == -1){
      draft.setReceivedDate(new Date());
    }

    if (draft.getUid() == -1){
      draft.setMessageId(FolderMessageStore.nextUid());
    }
    
    // Storing clears dirty, and the uid returned below is what getValue hands out as
    // draftClientId.
    ServiceLocator.getAdvancedEngine().storeDraftMessage(draft);
    dirty = false;
    
    return draft.getUid();
  }

  public void onItemChanged(BaseItem baseItem){
    // Null is ignored. A priority change updates model.index, which collectDraft writes as the
    // draft priority. Subject edits are cut to their first line, so a pasted two-line subject
    // keeps only the first line.
    if (baseItem==null){
      return;
    }
    
    if (baseItem == priorityChoice){
      model.index = priorityChoice.getSelectedIndex();
    }
    if (baseItem == subjectField){
      subjectField.setText(StringUtil3.truncateAtLineBreak(subjectField.getText()));
    }
    else{
      String string;
      Rfc822Parser rfc822Parser;
      String[] recipients2;
      BaseItem[] baseItems;
      // Items that are neither address fields nor TextEditors return before dirty is set, while
      // body edits fall through and mark the draft dirty.
      if (!(baseItem instanceof AddressField)){
        if (!(baseItem instanceof TextEditor)){
          return;
        }
      }
      else{
        AddressField addressField = (AddressField)baseItem;
        // A field holding several addresses is split: it keeps the first entry, and each further
        // entry goes into a new field appended to the same group through the matching add command.
        // Three entries, for example, leave the edited field with the first and add two fields.
        if ((recipients2 = (rfc822Parser = new Rfc822Parser()).splitList(string = addressField.getText())).length > 0){
          addressField.setText(recipients2[0].trim());
          for(int i = 1; i < recipients2.length; i++){
            String addressStr = recipients2[i];
            if (toList.containsChild(baseItem)){
              dispatchCommand(addToCommand, this);
              if ((baseItems = toList.getChildArray())[baseItems.length - 1] instanceof AddressField){
                ((AddressField)baseItems[baseItems.length - 1]).setText(addressStr.trim());
              }
            }
            else if (ccList.containsChild(baseItem)){
              dispatchCommand(addCcCommand, this);
              if ((baseItems = ccList.getChildArray())[baseItems.length - 1] instanceof AddressField){
                ((AddressField)baseItems[baseItems.length - 1]).setText(addressStr.trim());
              }
            }
            else{
              dispatchCommand(addBccCommand, this);
              if ((baseItems = bccList.getChildArray())[baseItems.length - 1] instanceof AddressField){
                ((AddressField)baseItems[baseItems.length - 1]).setText(addressStr.trim());
              }
            }
          }
        }

        int _length;
        // Suggestions are looked up through model.owner only for text of 1 to 7 characters. "jo"
        // triggers a lookup, while an empty field or "jonathan" (8 characters) clears the list.
        // Non-empty suggestions make Send select within the field instead of sending.
        if ((_length = addressField.getText().length()) > 0 && _length < 8){
          Vector addressMessageList;
          String[] displayName = new String[(addressMessageList = model.owner.lookupAddresses(addressField.getText(), 3)).size()];
          int i = 0;
          for(Enumeration enumeration = addressMessageList.elements(); enumeration.hasMoreElements();){
            displayName[i] = ((Address)enumeration.nextElement()).toString();
            i++;
          }

          addressField.setSuggestions(displayName);
        }
        else{
          addressField.setSuggestions((String[]) null);
        }
      }
    }

    dirty = true;
  }

  // Accessors used by the dialog listeners
  static DraftMessage getDraft(DraftComposeScreen owner){
    return owner.collectDraft(true);
  }

  static DraftMessageItem getModel(DraftComposeScreen owner){
    return owner.model;
  }

  static ApplicationController getController(DraftComposeScreen owner){
    return owner.controller;
  }

  static boolean clearDirty(DraftComposeScreen owner, boolean value){
    // Clears dirty without storing anything, so the next close leaves without prompting.
    owner.dirty = false;
    return false;
  }

  static DraftMessage collectDraft(DraftComposeScreen owner, boolean collectAttachments){
    return owner.collectDraft(true);
  }

  static int saveDraftFrom(DraftComposeScreen owner, DraftMessage draft){
    return owner.saveDraft(draft);
  }

  private TextEditor subjectField;
  private LabeledGroup subjectRow;
  private LabeledGroup toList;
  private LabeledGroup ccList;
  private LabeledGroup bccList;
  private ChoiceGroup2 priorityChoice;
  private LabeledGroup attachmentList;

  /**
   * Non-iCal attachments shown in attachmentList, in the order their items were added;
   * collectDraft writes this Vector into the draft.
   */
  private Vector attachments;

  private TextEditor bodyField;
  private final Command4 sendCommand = new Command4(Translations.getString(331), 1, 11);
  private final Command4 priorityCommand = new Command4(Translations.getString(332), 1, 107);
  private final Command4 addToCommand = new Command4(Translations.getString(291), 1, 102);
  private final Command4 addCcCommand = new Command4(Translations.getString(290), 1, 103);
  private final Command4 addBccCommand = new Command4(Translations.getString(289), 1, 104);
  private final Command4 removeRecipientCommand = new Command4(Translations.getString(321), 1, 106);
  private final Command4 attachCommand = new Command4(Translations.getString(292), 1, 108);
  private final Command4 removeAttachmentCommand = new Command4(Translations.getString(322), 1, 101);
  
  private final Command4 closeCommand = new Command4(Translations.getString(275), 7, 500);
  private final Command4 saveDraftCommand=new Command4(Translations.getString(328), 1, 200);

  private static Image lowPriorityIcon;
  private static Image highPriorityIcon;

  private ApplicationController controller;

  /**
   * Shared draft object that setValue and setDefaultValue load and that collectDraft fills in
   * place.
   */
  private DraftMessage draftMessage;
  private DraftMessageItem model;

  /**
   * Item index of the Cc group, used to place the Bcc group right after it.
   */
  private int ccListIndex;
  /**
   * Unsaved-changes flag, set by edits, loaded recipients, the priority command, removals and
   * setDefaultValue. Only saveDraft and clearDirty clear it, and close prompts only while it is
   * set.
   */
  private boolean dirty = false;
  /**
   * True after the save command, or when restored as true; while false, setDefaultValue deletes
   * the copy getValue stored.
   */
  private boolean userSaved;
}
