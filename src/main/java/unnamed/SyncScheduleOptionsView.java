package unnamed;

import java.util.Hashtable;

/**
 * <p>A view for editing the schedule of automatic synchronization: the start
 * and end of the peak time, the days of the week on which the peak time
 * applies, the check intervals for peak and off-peak time, the heartbeat
 * interval and the behaviour while roaming.</p>
 *
 * <p>The values are written to the model when the view is saved. The current
 * state of the fields can be taken with {@link SyncScheduleOptionsView#getValue()}
 * and restored with {@link SyncScheduleOptionsView#setDefaultValue(Object)}.</p>
 */
public class SyncScheduleOptionsView
   extends GroupedListView implements FieldListener
{
   private ApplicationController navigator;
   
   private SyncScheduleModel model;
   /**
    * Editor for the start of the peak time interval.
    */
   private TimeEditor peakStartTime;
   /**
    * Editor for the end of the peak time interval.
    */
   private TimeEditor peakEndTime;
   
   /**
    * Checks list for checking the days of week on which to apply
    * peak sync interval.
    */
   private ChoiceGroup2 peakDaysList;
   
   /**
    * Checks list for defining sync check intervals during the peak
    * time.
    */
   private ChoiceGroup2 peakCheckList;
   
   /**
    * Checks list for defining sync check intervals during the offpeak
    * time.
    */
   private ChoiceGroup2 offPeakCheckList;
   
   /**
    * Text field containing the number of minutes between heartbeat
    * attempts. Not created in legacy mode.
    */
   private TextEditor heartbeatField;
   
   /**
    * Checks list containing a value indicating the synchronization
    * level to apply during roaming periods.
    */
   private ChoiceGroup2 roamingList;
   
   /**
    * Form index of the heartbeat interval setting.
    */
   private int heartbeatIndex;
   
   /**
    * A group item that holds the editor for the start of the peak
    * synchronization time span.
    */
   private AddressHeaderView peakStartItem;
   /**
    * A group item that holds the editor for the end of the peak
    * synchronization time span.
    */
   private AddressHeaderView peakEndItem;
   /**
    * A group item that holds the user interface controls for applying
    * peak time spans in certain days of the week.
    */
   private AddressHeaderView peakDaysItem;
   /**
    * A group item holding the checks for peak sync check intervals.
    */
   
   private AddressHeaderView peakCheckItem;
   /**
    * A group item holding the checks for offpeak sync check intervals.
    */
   private AddressHeaderView offPeakCheckItem;
   
   /**
    * A group item that holds the user interface controls for the heartbeat
    * settings.
    */
   private AddressHeaderView heartbeatItem;
   
   /**
    * A group item that holds the roaming checks.
    */
   private AddressHeaderView roamingItem;
   /**
    * Menu command that cancels: back to the options index without saving.
    */
   private Command4 cancelCommand;
   
   /**
    * A link that saves the settings and routes to the save step.
    */
   private ImageCommandItem saveLink;
   
   /**
    * A group item holding the save link.
    */
   private AddressHeaderView saveItem;
   
   /**
    * Legacy mode as reported by the platform: the heartbeat setting is
    * hidden and fewer check intervals are offered.
    */
   private boolean isLegacyMode = false;
   
   /**
    * Creates a new sync schedule options view and sets its title.
    */
   public SyncScheduleOptionsView( )
   {
      // The title comes from the translation table, so it follows the current language.
      super( Translations.getString( 777 ) );
   }
   
   public final void setDisplay( ApplicationController navigator )
   {
      this.navigator = navigator;
      // Selecting the default container panel here fixes the look of the whole form before any
      // item is built.
      this.itemList.applyStyle( Theme.findPanel( "defaultContainer" ) );
   }
   
   public final void setValue( Object value )
   {
      // A null value keeps the model from an earlier call, so the form can be rebuilt without
      // passing the model again.
      if ( value != null )
      {
         if ( value instanceof SyncScheduleModel )
         {
            this.model = ( SyncScheduleModel )value;
         }
         else
         {
            throw new IllegalArgumentException( "model is of invalid type for SyncScheduleOptionsView" );
         }
      }
      
      // The form cannot be built without a schedule, so a first call with null fails here.
      if ( this.model == null )
      {
         throw new IllegalArgumentException( "There is no model for SyncScheduleOptionsView" );
      }

      // The form is rebuilt from scratch on every call; items from an earlier call would otherwise
      // appear twice.
      this.deleteAll( );
      
      // Legacy mode must be known before the check lists are built, since it changes how many
      // entries they hold and how a stored interval maps to an entry.
      this.isLegacyMode = ( new PlatformInfo( ) ).isMultiSim( );
  
      // Peak start is stored as minutes from midnight; 615 gives 10 hours and 15 minutes. The hour
      // is taken modulo 24, so 1440 shows as 00:00.
      this.peakStartTime =
         new TimeEditor( this.model.schedule.getPeakStart( ) / 60 % 24,
                         this.model.schedule.getPeakStart( ) % 60,
                         Theme.panel165 );
      
      this.peakStartItem = new AddressHeaderView( Translations.getString( 250 ), null,
                                                  this.peakStartTime, Theme.panel122 );
      this.addItem( this.peakStartItem );

      // Peak end uses the same minutes-from-midnight scale as the start.
      this.peakEndTime = new TimeEditor( this.model.schedule.getPeakEnd() / 60 % 24,
                                         this.model.schedule.getPeakEnd() % 60, Theme.panel165 );
      this.peakEndItem = new AddressHeaderView( Translations.getString( 249 ), null,
                                                this.peakEndTime, Theme.panel122 );
      this.addItem( this.peakEndItem );
      
      // The order of these seven entries must match the bit order used in applyPeakDays and
      // getPeakDaysMask: entry 0 is bit 64, entries 1 to 6 are bits 1 to 32.
      ChoiceGroup2 peakDays = new ChoiceGroup2( "", 2,
                                           Theme.panel177 );
      peakDays.append( Translations.getString( 262 ), null, Theme.panel159 );
      peakDays.append( Translations.getString( 215 ), null, Theme.panel159 );
      peakDays.append( Translations.getString( 266 ), null, Theme.panel159 );
      peakDays.append( Translations.getString( 269 ), null, Theme.panel159 );
      peakDays.append( Translations.getString( 263 ), null, Theme.panel159 );
      peakDays.append( Translations.getString( 157 ), null, Theme.panel159 );
      peakDays.append( Translations.getString( 260 ), null, Theme.panel159 );
      
      applyPeakDays (peakDays, model.schedule.getPeakDaysOfWeek( ));
      peakDaysList = peakDays;
      
      peakDaysItem = new AddressHeaderView( Translations.getString(
         253 ), null, peakDaysList, Theme.panel122 );
      addItem( peakDaysItem );
      
      // in all modes expose the sync checks intervals schedule
      peakCheckList = buildCheckList( "", model.schedule.getPeakSync( ) );
      peakCheckItem = new AddressHeaderView( Translations.getString(
         252 ), null, peakCheckList, Theme.panel122 );
      addItem( peakCheckItem );
      
      // Both check lists share the same entries, so a selected index means the same interval in
      // either list.
      this.offPeakCheckList = buildCheckList( "", this.model.schedule.getOffPeakSync( ) );
      offPeakCheckItem =
         new AddressHeaderView( Translations.getString( 251 ), null,
                                this.offPeakCheckList, Theme.panel122 );
      this.addItem( this.offPeakCheckItem );
      
      ChoiceGroup2 roaming = new ChoiceGroup2( "", 1,
                                          Theme.panel164 );
      roaming.append( Translations.getString( 244 ), null,
                           Theme.panel161 );

      roaming.append( Translations.getString( 243 ), null,
                           Theme.panel161 );

      roaming.append( Translations.getString( 258 ), null,
                           Theme.panel161 );

      // The stored roaming value is used directly as the index of the three entries above, and
      // saveSettings writes the index back, so the order must not change.
      roaming.setSelectedIndex( model.schedule.getRoaming( ), true );
      roamingList = roaming;
      roamingItem = new AddressHeaderView( Translations.getString(
         247 ), null, roamingList, Theme.panel122 );
      addItem( roamingItem );

      // The cancel command is only offered when the model has a place to route to.
      if ( model.cancelTarget != null )
      {
         cancelCommand = new Command4(
            Translations.getString( 277 ),
            7, 400,
            Theme.panel176 );
         onItemAdded( cancelCommand );
      }
      
      // The save link is only shown when the model has a save destination.
      if ( model.saveTarget != null )
      {
         saveLink = new ImageCommandItem(
            Translations.getString( 378 ),
            this,
            Theme.panel175 );
         saveItem = new AddressHeaderView( null, null, saveLink, Theme.panel122 );
         addItem( saveItem );
      }
      
      // this is the last index in the form
      this.heartbeatIndex = size( ) - 1;
      // in legacy mode the heartbeat setting is not exposed at all
      if ( !this.isLegacyMode )
      {
         // setup the heartbeat value
         heartbeatField = new TextEditor( "",
            String.valueOf( this.model.heartbeatMinutes ),
            2,
            2,
            Theme.panel142 );
         
         // The heartbeat item is always created outside legacy mode but only inserted while a
         // check list has its first entry selected; onItemChanged adds or removes it later.
         heartbeatItem = new AddressHeaderView( Translations.getString( 226 ), null, heartbeatField, Theme.panel122 );
            
         if ( isAnyCheckEnabled( ) )
         {
            insertItem( this.heartbeatIndex, this.heartbeatItem );
         }
      }
      setListener( ( ActionHandler )this );
   }
   
   /**
    * Leaving for the save step first validates and saves, so edits on this form are not
    * lost.
    */
   public final void onButtonClicked( ImageCommandItem generator )
   {
      if ( generator == saveLink )
      {
         if ( validate( ) )
            saveSettings( );
      }
   }
   
   /**
    * Every field is written to the schedule before routing to the save step.
    */
   private void saveSettings( )
   {
      int minutes = toMinutes( peakStartTime );
      model.schedule.setPeakStart( minutes );
      
      minutes = toMinutes( peakEndTime );
      model.schedule.setPeakEnd( minutes );
       
      minutes = getIntervalMinutes( this.peakCheckList );
      model.schedule.setPeakSync( minutes );
      
      minutes = this.getIntervalMinutes( this.offPeakCheckList );
      model.schedule.setOffPeakSync( minutes );
      
      minutes = getPeakDaysMask( );
      model.schedule.setPeakDaysOfWeek( minutes );

      if ( !this.isLegacyMode )
      {
         // Outside legacy mode with no first entry selected, validate does not check the heartbeat
         // field, so text that does not parse keeps the stored value.
         try
         {
            minutes = Integer.valueOf( heartbeatField.getString( ) ).intValue( );
            this.model.heartbeatMinutes = minutes;
         }
         catch( NumberFormatException e )
         {
         }
      }
      
      int roaming = roamingList.getSelectedIndex( );
      model.schedule.setRoaming( roaming );
      
      // The route always goes to the save step, even when the save was started by a
      // command with no target.
      navigator.handleRoute( model.saveTarget );
   }
   
   /**
    * A null command is treated as the save action. Other commands go to the base class.
    */
   public final void dispatchCommand( Command4 cmd, ContentListener displayable )
   {
      if ( cmd != null && cmd == cancelCommand )
      {
         navigator.handleRoute( model.cancelTarget );
         return;
      }
      if ( cmd == null )
      {
         if ( validate( ) )
         {
            saveSettings( );
         }
      }
      else
      {
         super.dispatchCommand( cmd, displayable );
      }
   }
   
   /**
    * Outside legacy mode the list has seven entries, and index 6 stands for a stored value of 0.
    * In legacy mode it has three entries, and index 2 stands for 0.
    */
   private ChoiceGroup2 buildCheckList( String prompt, int intervalMinutes )
   {
      ChoiceGroup2 checkList = new ChoiceGroup2( prompt,
                                            1,
                                            Theme.panel164 );
      checkList.setStateListener( ( FieldListener )this );
      if ( !this.isLegacyMode )
      {
         checkList.append( Translations.getString( 225 ), null,
                           Theme.panel161 );
         checkList.append( Translations.getString( 257 ), null,
                           Theme.panel161 );
         checkList.append( Translations.getString( 240 ), null,
                           Theme.panel161 );
         checkList.append( Translations.getString( 238 ), null,
                           Theme.panel161 );
      }
      checkList.append( Translations.getString( 255 ), null,
                        Theme.panel161 );
      checkList.append( Translations.getString( 246 ), null,
                        Theme.panel161 );
      checkList.append( Translations.getString( 243 ), null,
                        Theme.panel161 );
      
      // -1 selects the first entry and 0 the last one; other values pick the
      // nearest interval
      if ( !this.isLegacyMode )
      {
         if ( intervalMinutes == -1 )
         {
            checkList.setSelectedIndex( 0, true );
         }
         else
         {
            if( intervalMinutes == 0 )
            {
               checkList.setSelectedIndex( 6, true );
            }
            else
            {
               // Values round up to the next offered interval: 3 to 5 gives 5, 6 to 15 gives 15,
               // 16 to 30 gives 30, and anything above gives 60. Values of 1 or 2, and negatives
               // other than -1, give 2.
               if( intervalMinutes > 2 )
               {
                  if( intervalMinutes <= 5 )
                  {
                     checkList.setSelectedIndex( 2, true );
                  }
                  else if( intervalMinutes <= 15 )
                  {
                     checkList.setSelectedIndex( 3, true );
                  }
                  else if( intervalMinutes <= 30 )
                  {
                     checkList.setSelectedIndex( 4, true );
                  }
                  else
                  {
                     checkList.setSelectedIndex( 5, true );
                  }
               }
               else
               {
                  checkList.setSelectedIndex( 1, true );
               }
            }
         }
      }
      else
      {
         if ( intervalMinutes == 0 )
         {
            checkList.setSelectedIndex( 2, true );
         }
         else
         {
            // Legacy mode offers only 30 and 60 minutes; for example, 10 is shown as 30 and 45 as
            // 60.
            if ( intervalMinutes <= 30 )
            {
               checkList.setSelectedIndex( 0, true );
            }
            else
            {
               checkList.setSelectedIndex( 1, true );
            }
         }
      }
      
      return checkList;
   }
   
   /**
    * The selections are only ever set and never cleared, so a bit that is missing from the mask
    * leaves an earlier selection in place.
    */
   private static void applyPeakDays (ChoiceGroup2 peakDays, int peakDaysMask)
   {
      if ( ( peakDaysMask & 0x40 ) == 64 )
      {
         peakDays.setSelectedIndex ( 0, true );
      }
      if ( ( peakDaysMask & 1 ) == 1 )
      {
         peakDays.setSelectedIndex ( 1, true );
      }
      if ( ( peakDaysMask & 2 ) == 2 )
      {
         peakDays.setSelectedIndex ( 2, true );
      }
      if ( ( peakDaysMask & 4 ) == 4 )
      {
         peakDays.setSelectedIndex ( 3, true );
      }
      if ( ( peakDaysMask & 8 ) == 8 )
      {
         peakDays.setSelectedIndex ( 4, true );
      }
      if ( ( peakDaysMask & 0x10 ) == 16 )
      {
         peakDays.setSelectedIndex ( 5, true );
      }
      if ( ( peakDaysMask & 0x20 ) == 32 )
      {
         peakDays.setSelectedIndex ( 6, true );
      }
   }

   /**
    * The heartbeat value is only checked while its item can be shown. It must parse as a number
    * from 1 to 60, and any text that does not parse counts as 0 and fails.
    */
   private boolean validate( )
   {
      if ( !this.isLegacyMode )
      {
         if ( isAnyCheckEnabled( ) )
         {
            int minutes = 0;
            try
            {
               minutes = Integer.valueOf( heartbeatField.getString( ) ).intValue( );
            }
            catch( Exception e )
            {
               minutes = 0;
            }
            
            if ( minutes <= 0 || minutes > 60 )
            {
               new AlertDialogBuilder( Translations.getString( 739 ) )
                  .setMessage( Translations.getString( 504 ) )
                  .addPositiveButton( Translations.getString( 367 ), new ErrorDialogListener( this ) )
                  .show( );
                return false;
            }
         }
      }
      
      return true;
   }
   
   public final void onNotification(String notification)
   {
   }
   
   /**
    * For example, 9:30 gives 570 minutes.
    */
   private static int toMinutes( TimeEditor editor )
   {
      return editor.getHours( ) * 60 + editor.getMinutes( );
   }
   
   /**
    * Hours are not wrapped, so 1500 minutes sets the hours to 25.
    */
   private static void setTimeFromMinutes( TimeEditor editor,
                                           int minutes )
   {
      int hours = minutes / 60;
      minutes %= 60;
      editor.setHours( hours );
      editor.setMinutes( minutes );
   }
   
   /**
    * This is the reverse of the mapping in buildCheckList. Index 0 outside legacy mode gives -1.
    * The last entry, and any index not listed, gives 0.
    */
   private int getIntervalMinutes( ChoiceGroup2 checkList )
   {
      if ( !this.isLegacyMode )
      {
         switch ( checkList.getSelectedIndex( ) )
         {
            case 0:
               return -1;
            case 1:
               return 2;
            case 2:
               return 5;
            case 3:
               return 15;
            case 4:
               return 30;
            case 5:
               return 60;
         }
      }
      else
      {
         switch ( checkList.getSelectedIndex( ) )
         {
            case 0:
               return 30;
            case 1:
               return 60;
         }
      }
      
      return 0;
   }
   
   /**
    * For example, selecting only entries 0 and 1 gives 64 | 1 = 65.
    */
   private int getPeakDaysMask()
   {
      int peakDaysMask = 0;
      
      if ( peakDaysList.isSelected( 0 ) )
         peakDaysMask |= 64;
      if ( peakDaysList.isSelected( 1 ) )
         peakDaysMask |= 1;
      if ( peakDaysList.isSelected( 2 ) )
         peakDaysMask |= 2;
      if ( peakDaysList.isSelected( 3 ) )
         peakDaysMask |= 4;
      if ( peakDaysList.isSelected( 4 ) )
         peakDaysMask |= 8;
      if ( peakDaysList.isSelected( 5 ) )
         peakDaysMask |= 0x10;
      if ( peakDaysList.isSelected( 6 ) )
         peakDaysMask |= 0x20;
      
      return peakDaysMask;
   }

   /**
    * The check lists are stored as indexes, not minutes, so the state can only be restored into a
    * form built in the same legacy mode.
    */
   public final Object getValue( )
   {
      Hashtable values =
         new Hashtable( );
      values.put( "peakStart",
                  new Integer( toMinutes( peakStartTime ) ) );
      values.put( "peakEnd",
                  new Integer( toMinutes( peakEndTime ) ) );
      values.put( "peakCheck",
                  new Integer( peakCheckList.getSelectedIndex( ) ) );
      values.put( "offPeakCheck",
                  new Integer( offPeakCheckList.getSelectedIndex( ) ) );
      values.put( "peakDays", 
                  new Integer( getPeakDaysMask() ) );
      if ( !this.isLegacyMode )
         values.put( "heartbeat", heartbeatField.getString( ) );
      values.put( "roaming",
                  new Integer( roamingList.getSelectedIndex( ) ) );
      return values;
   }

   public final void setDefaultValue( Object value )
   {
      // Each stored key must be present with the type written by getValue, or the casts and
      // unboxing below fail.
      if ( value == null || !( value instanceof Hashtable ) )
         throw new IllegalArgumentException( "Paused state was null or of incorrect type: "
                                             + value );
      
      Hashtable values = ( Hashtable )value;
      setTimeFromMinutes( peakStartTime,
                          ( ( Integer )values.get( "peakStart" ) ).intValue( ) );
      setTimeFromMinutes( peakEndTime,
                          ( ( Integer )values.get( "peakEnd" ) ).intValue( ) );
      peakCheckList.setSelectedIndex( ( Integer )values.get( "peakCheck" ),
                                      true );
      offPeakCheckList.setSelectedIndex( ( Integer )values.get( "offPeakCheck" ),
                                         true );
      for ( int i = 0; i < 7; i++ )
         peakDaysList.setSelectedIndex( i, false );
      applyPeakDays( peakDaysList, ( ( Integer )values.get( "peakDays" ) ).intValue( ) );
      if ( !this.isLegacyMode )
         heartbeatField.setString( ( String )values.get( "heartbeat" ) );
      roamingList.setSelectedIndex( ( Integer )values.get( "roaming" ),
                                    true );
   }
   
   /**
    * The heartbeat item sits at heartbeatIndex and is added or removed as the check lists change,
    * so the index must not move while the form is shown.
    */
   public final void onItemChanged( BaseItem container )
   {
      if ( !this.isLegacyMode )
      {
         boolean isEnabled = isAnyCheckEnabled( );
         Container ol = getItemList( );
         if ( isEnabled && ol.indexOfChild( this.heartbeatItem ) < 0 )
         {
            insertItem( this.heartbeatIndex, this.heartbeatItem );
         }
         else if ( !isEnabled && ol.indexOfChild( this.heartbeatItem ) >= 0 )
         {
            delete( this.heartbeatIndex );
         }
      }
   }
   
   /**
    * Returns true if the first entry is selected in the peak or the
    * offpeak check list.
    */
   private boolean isAnyCheckEnabled( )
   {
      // An interval of -1, the first entry, is the only case that enables the heartbeat setting.
      boolean isEnabled = false;
      
      if ( this.peakCheckList.getSelectedIndex( ) == 0 )
      {
         isEnabled = true;
      }
      
      if ( this.offPeakCheckList.getSelectedIndex( ) == 0 )
      {
         isEnabled = true;
      }
      
      return isEnabled;
   }
}
