package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Used to manage multiple groups of message lists.
 */
public final class GroupedList extends LabeledGroup implements DataChangeListener
{
    /**
     * Maps each group key to its SelectionState. The state's index is the row of the group's
     * header, and count is the number of item rows that directly follow it.
     */
    private Hashtable groups;
    private Class groupClass;
    private ItemFilter filter;
    private GroupedDataSource dataSource;
    private GroupChangeListener changeListener;
    /**
     * Guards the list rows. The groups table is guarded by its own monitor. Where both are held,
     * lock is taken first and groups second, as in onItemRemoved and reset; keep that order.
     */
    private Object lock = new Object();

    /**
     * Creates an empty list whose group headers are instances of the given class.
     * @param listName not used.
     * @param groupClass the class instantiated for each group header.
     */
    public GroupedList(String listName, Class groupClass)
    {
        super(null, Theme.panel3);
        this.groupClass=groupClass;

        // The filter is never null, so setDataSource can always pass it on.
        filter = new EmptyItemFilter();
        groups = new Hashtable();
    }

    /**
     * Associates a data source with this list and hands it the current filter.
     * @param dataSource The data source to use.  Must not be null.
     * @param resumeNow not used.
     */
    public final void setDataSource(GroupedDataSource dataSource, boolean resumeNow)
    {
        if(dataSource == null)
        {
            throw new IllegalArgumentException();
        }

        synchronized(lock)
        {
            this.dataSource = dataSource;
            this.dataSource.setFilter(filter, false);
        }
    }

    /**
     * Selects the nearest group header after the current selection.  If there is none,
     * selects the first group header if it lies before the current selection.
     * Otherwise, it does nothing.
     */
    public final void scrollToNearestGroup()
    {
        // Integer.MAX_VALUE marks "no candidate found" for both searches below.
        int current = selectedIndex;
        int candidateMoreRecent = Integer.MAX_VALUE;
        int candidateLessRecent = Integer.MAX_VALUE;

        // scope for groups.
        synchronized(groups)
        {
            // if there are no groups, don't try to select one.
            if(groups.size() == 0)
            {
                return;
            }

            Enumeration e = groups.elements();
            while(e.hasMoreElements())
            {
                // With headers at rows 0, 4 and 9: from selection 5 this picks 9. From selection
                // 10 no header lies after it, so it falls back to row 0.
                int i = ((SelectionState) e.nextElement()).index;
                if(i > current)
                {
                    candidateMoreRecent = Math.min(candidateMoreRecent, i);
                }

                candidateLessRecent = Math.min(candidateLessRecent, i);
            }
        }

        synchronized(lock)
        {
            // The upper bound excludes the sentinel, so this branch runs only when some header
            // lies after the selection.
            if(candidateMoreRecent > current && candidateMoreRecent < Integer.MAX_VALUE)
            {
                selectChildOrDefer(6, getChildArray()[candidateMoreRecent], true);
                selectChildAt(candidateMoreRecent);
            }
            else if(candidateLessRecent < current)
            {
                selectChildOrDefer(1, getChildArray()[candidateLessRecent], true);
                selectChildAt(candidateLessRecent);
            }
        }
    }
    /**
     * Sets the <code>GroupChangeListener</code> to be notified when this
     * <code>GroupedList</code> is changed.
     * 
     * @param l the listener to notify of future changes.
     */
    public final void setChangeListener(GroupChangeListener l)
    {
        changeListener = l;
    }

    /**
     * Gets the <code>SelectionState</code> associated with a group key, creating it if needed.
     * @param key The group key to look up.
     * @return The group state.
     */
    private SelectionState getOrCreateGroup(Object key)
    {
        SelectionState retval;

        synchronized(groups)
        {
            retval = (SelectionState) groups.get(key);
            if(retval == null)
            {
                retval = new SelectionState(key);
                groups.put(key, retval);
            }
        }

        return retval;
    }

    /**
     * Selects the first item after the current group's header that does not sort before the
     * current item.  If there is no such item, selects the group header.
     * @return the selection index, or -1 if there is no current group.
     */
    public final int removeItemAndSelectNext()
    {
        synchronized(groups)
        {
            // The data source must already be set, or this call throws.
            Object groupKey = dataSource.currentGroupKey();
            SelectionState group;
            if(groupKey == null
                    || (group = (SelectionState) groups.get(groupKey)) == null)
            {
                // no current group
                return -1;
            }

            Object selectedItem;
            if((selectedItem = dataSource.currentItem()) != null)
            {
                BaseItem item;
                // The scan runs to the end of the list rather than stopping at group.count. Only
                // ImageRowRenderer rows are considered, so header rows are skipped.
                for(int i = group.index + 1; i < size(); i++)
                {
                    // A compare result of 0 or less means this row does not sort before the
                    // remembered item.
                    if((item = getChild(i)
                            ) instanceof ImageRowRenderer
                            && 0 >= dataSource.getComparator().compare(selectedItem, item))
                    {
                        if(i < size())
                        {
                            selectChildAt(i);
                        }

                        return selectedIndex;
                    }
                }
            }

            // no matching item found; fall back to the group header.
            if(group.index < size())
            {
                selectChildAt(group.index);
            }

            return selectedIndex;
        }
    }

    /**
     * Updates the selection state (item and group) from the current selection index
     */
    public final void updateSelection()
    {
        synchronized(groups)
        {
            SelectionState incoming;
            SelectionState selState = null;
            Enumeration e = groups.elements();
            while(e.hasMoreElements())
            {
                incoming = (SelectionState) e.nextElement();
                // Picks the header with the largest index that is not past the selection. With
                // headers at 0 and 4 and selection 6, the header at 4 wins.
                if(incoming.index <= selectedIndex
                        && (selState == null
                        || incoming.index >= selState.index))
                {
                    selState = incoming;
                }
            }

            if(selState == null)
            {
                dataSource.setCurrentGroupKey(null);
                dataSource.setCurrentItem(null);
            }
            else
            {
                dataSource.setCurrentGroupKey(selState.item);

                // When the header itself is selected, there is no current item.
                if(selState.index == selectedIndex)
                {
                    dataSource.setCurrentItem(null);
                }
                else
                {
                    dataSource.setCurrentItem(getSelectedChild());
                }
            }
        }
    }

    // Moves every group starting after pivotPoint by shiftDistance rows.
    private void shiftGroupsAfter(int pivotPoint, int shiftDistance)
    {
        // Callers hold lock. The comparison is strictly greater than the pivot, so the pivot
        // group's own header keeps its row.
        Enumeration e = groups.elements();
        while(e.hasMoreElements())
        {
            SelectionState selState = (SelectionState) e.nextElement();
            int start = selState.index;
            if(start > pivotPoint)
            {
                // Example: inserting into the group whose header is at 3 moves a header at 7 to 8.
                selState.index = start + shiftDistance;
            }
        }
    }

    // Inserts the item into its active group in sorted order, unless it is already present.
    // Unknown groups cause a full reset.
    public final void onItemAdded(Object groupKey, Object item, ObjectComparator comparer)
    {
        try
        {
            SelectionState group;
            int index = 0;
            boolean listAdjusted = false;

            if(groupKey == null)
            {
                throw new IllegalArgumentException("groupKey may not be null");
            }

            synchronized(groups)
            {
                group = (SelectionState) groups.get(groupKey);
            }

            if(group != null && group.isActive())
            {
                synchronized(lock)
                {
                    // The group's items occupy rows index+1 through index+count and are kept in
                    // comparer order.
                    index = group.index + 1;
                    int comparedValue;
                    for(int i = 0; i < group.count; i++)
                    {
                        // The first larger row ends the search, and the item is inserted before
                        // it. An equal row means the item is already shown, so nothing is
                        // inserted.
                        if((comparedValue = comparer.compare(item, (BaseItem) getChild(index))) < 0)
                        {                            
                            break;
                        }
                        else if(comparedValue == 0)
                        {
                            listAdjusted = true;
                            break;
                        }
                        else
                        {
                            index++;
                        }
                    }
                                        
                    if(!listAdjusted)
                    {
                        // The listener is told before the row exists; changeListener must be set
                        // by now.
                        changeListener.onItemAdded(groupKey, (BaseItem) item);
                        insertChild(index, (BaseItem) item);
                        // Uses the header row as the pivot, so only later groups move. The new
                        // item row sits inside this group.
                        shiftGroupsAfter(group.index, 1);
                        group.count++;
                    }
                }

                // Only relayout when an item was actually inserted.
                if(!listAdjusted)
                {
                    invalidate();
                    repaint();
                }
            }
            else if(group == null)
            {
                // doesn't exist - refresh to force a get.
                reset();
            }
            // exists but not active - ignore.
        }
        catch(Throwable t)
        {
            // Every failure, including a null key, is logged rather than thrown, so the caller
            // never sees an exception.
            Log.errorWithCause("Error processing added on UI thread", t);
        }
    }

    // Removes the item from its active group; an emptied group loses its header too.
    public final void onItemRemoved(Object groupKey, Object item, ObjectComparator comparer)
    {
        try
        {
            SelectionState group;
            int index = 0;
            boolean removed = false;
            boolean listAdjusted = false;

            if(groupKey == null)
            {
                throw new IllegalArgumentException("groupKey may not be null");
            }

            synchronized(groups)
            {
                group = (SelectionState) groups.get(groupKey);
            }

            if(group == null || !group.isActive())
            {
                return;
            }            

            synchronized(lock)
            {
                index = group.index + 1;
                for(int i = 0; i < group.count; i++)
                {
                    // Only a compare result of exactly 0 identifies the row to remove.
                    if(comparer.compare(item, (BaseItem) getChild(index)) == 0)
                    {
                        removed = true;
                        break;
                    }
                    else
                    {
                        index++;
                    }
                }
                if(removed)
                {
                    // remove the object
                    removeChildAt(index);
                    // Shift before touching group.index again, so later headers match the rows
                    // that remain.
                    shiftGroupsAfter(group.index, -1);
                    group.count--;

                    // if list is empty, remove group
                    if(group.count == 0)
                    {
                        listAdjusted = true;
                        // group.index is still valid here because shifting never moves the pivot
                        // group's own header.
                        removeChildAt(group.index);                  
                        shiftGroupsAfter(group.index, -1);                        

                        synchronized(groups)
                        {
                            groups.remove(groupKey);
                        }
                    }
                }
            }
            
            // listAdjusted is true only when the group was emptied and its header removed.
            if(listAdjusted)
            {
                synchronized(groups)
                {
                    groups.remove(groupKey);
                }
            }

            // Only relayout when an item was actually removed.
            if(removed)
            {
                invalidate();
                repaint();
            }
        }
        catch(Throwable t)
        {
            Log.errorWithCause("Error processing removed on UI thread", t);
        }
    }

    // Forwards the update to the change listener.
    public final void onItemUpdated(Object groupKey, Object item)
    {
        try
        {
            changeListener.onItemUpdated(groupKey, (BaseItem) item);
        }
        catch(Throwable t)
        {
            Log.errorWithCause("Error processing updated on UI thread", t);
        }
    }

    // Rebuilds the whole list from the data source.
    public final void onReset()
    {
        reset();
    }

    /**
     * Clears the list and repopulates it with all groups and items from the data source,
     * then restores the previous selection where possible.
     */
    private void reset()
    {
        try
        {
            synchronized(lock)
            {
                Object groupKey;
                // Top row and selection are captured before the rows are cleared, so they can be
                // restored afterwards.
                int oldIndex = getScrollOffset();
                int startingGroupSelection = selectedIndex;
                SelectionState group;
                ObjectField topContainer;
                
                if(groups != null)
                {

                    // Trigger item deletion callbacks, then clear local data.
                    if(this.dataSource != null)
                    {
                        synchronized(groups)
                        {
                            for(Enumeration e = dataSource.groupKeys();
                                changeListener != null && e.hasMoreElements();)
                            {
                                groupKey = e.nextElement();
                                for(Enumeration i = dataSource.itemsForGroup(groupKey);
                                    i.hasMoreElements();)
                                {
                                    changeListener.onItemDeleted((BaseItem) i.nextElement());
                                }
                            }

                            super.clear();
                            groups.clear();
                        }
                    }
                }

                // Add a header for each group, followed by its items if the group is active
                Enumeration enumeration = dataSource.groupKeys();
                while(enumeration.hasMoreElements())
                {
                    groupKey = enumeration.nextElement();

                    try
                    {
                        // groupClass needs an accessible no-argument constructor. A group whose
                        // header cannot be built is logged and skipped. A class that is not an
                        // ObjectField ends the whole reset via the outer catch.
                        topContainer = (ObjectField) groupClass.newInstance();
                    }
                    catch(IllegalAccessException e)
                    {
                        Log.errorWithCause("Unable to create new group container for group "+groupKey.toString(), e);
                        continue;
                    }
                    catch(InstantiationException e)
                    {
                        Log.errorWithCause("Unable to create new group container for group "+groupKey.toString(), e);
                        continue;
                    }

                    topContainer.setValue(groupKey);

                    // check group state
                    group = getOrCreateGroup(groupKey);
                    if(group.isActive())
                    {
                        // active-expanded
                        group.index = size();
                        addItem(topContainer);
                        int i = 0;
                        // Add each item to the list
                        Enumeration items = dataSource.itemsForGroup(groupKey);
                        while(items.hasMoreElements())
                        {
                            BaseItem item = (BaseItem) items.nextElement();
                            changeListener.onItemAdded(groupKey, item);
                            addItem(item);
                            i++;
                        }
                        // Counts only the items actually added, so count matches the rows that
                        // follow the header.
                        group.count = i;
                    }
                    else
                    {
                        // nonactive header only
                        group.index = size();
                        addItem(topContainer);
                    }
                }

                // Restores the old selection if it still fits. Otherwise the last row is selected,
                // which is -1 when the list is empty.
                if(startingGroupSelection < size())
                {
                    selectChildAt(startingGroupSelection);
                    scrollTo(oldIndex, false);
                }
                else
                {
                    selectChildAt(size() - 1);
                }
            }

            invalidate();
            repaint();
        }
        catch(Throwable t)
        {
            Log.errorWithCause("Error processing reset on UI thread", t);
        }
    }

    /**
     * Applies a filter to the list.  If the filter is null,
     * clears any previous filter settings.
     * @param filter The new filter setting.
     * @param resumeNow not used; the data source is always asked to refresh.
     */
    public final void setFilter(ItemFilter filter, boolean resumeNow)
    {
        // A null argument is stored as an EmptyItemFilter, but the data source receives the
        // argument exactly as given.
        this.filter = filter == null ? new EmptyItemFilter() : filter;
        dataSource.setFilter(filter, true);
    }
    
    public final void paintItem(int x, int y, int w, int h, Graphics g)
    {
        // Painting holds lock so rows cannot be added or removed mid-paint.
        synchronized(lock)
        {
            super.paintItem(x, y, w, h, g);
        }
    }
}
