import com.webobjects.appserver.WOComponent;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Shows at most numberToDisplay items of list, plus the real count when truncated.
 */
public class MySimpleArrayDisplay extends WOComponent {
    NSArray			list;
    int				numberToDisplay; // Can be reset by application, default = 5
    String			itemDisplayKey;  // Key path used to get the display string of each item
    String			listAction;	// Parent action to perform on the list
    String			listActionString; // Label of the list action, defaults to "Inspect"

    public EOEnterpriseObject   _item;  // Contains result of performing "item" binding through component.

	private int			_realSize; // Count of items in list. Useful if we are displaying a subset...
    private NSArray             __subList; // Truncated list


    public MySimpleArrayDisplay() {
        super();
        numberToDisplay = 5;
    }

    public int realSize() {
        return _realSize;
    }

    /**
     * Built on every call, so each row and each change of list shows its own items; with 7 items
     * and the default 5, it holds items 0 to 4 and realSize is 7.
     */
    public NSArray _subList() {
    	    _realSize = list.count();
            if (_realSize > numberToDisplay) {
                NSMutableArray s = new NSMutableArray();
                for (int i = 0; i < numberToDisplay; i++) {
                	s.addObject(list.objectAtIndex(i));
                }
                __subList = s; 
            } else {
                __subList = list;
            }
        return __subList;
    }

    /**
     * Setter does nothing, so a binding cannot replace the cached sublist.
     */
    public void set_subList(final Object sublist) {
    }


    /**
     * Falls back to the item's own string when the key path yields null; returns null when no key
     * is bound.
     */
    public String displayStringForItem() {
        if (itemDisplayKey != null) {
             Object obj = _item.valueForKeyPath(itemDisplayKey);
             if (obj != null) {
                String retString = obj.toString();
                if (retString != null) {
                    return retString;
                } else {
                	return _item.toString();
               }
             } else {
                return _item.toString();
             }
        } 
        return null;
    }

    /**
     * Meaningful only after _subList has run, since _realSize is set there.
     */
    public boolean isDisplayingSubset() {
    	if (_realSize > numberToDisplay) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    			
    public Object _listAction() {
        return performParentAction(listAction);
    }

    public String _listActionString() {
        if (listActionString == null) listActionString = "Inspect";
        return listActionString;
    }
    	
    public boolean hasItems() {
    	if (list == null || list.count() == 0) return false; else return true;    
    }

}
