package com.torbeto.cclibrary.MainActivityHelpers;

import android.content.Context;

import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.AppSettings;

/**
 * Every instance works on one static stack, so all of them read and write the same top entry. Each
 * setter persists the whole stack to the settings right away.
 */
public class NavigationState {

	/** One entry in the navigation stack */
	private class StateEntry {
		/** Category displayed (author, title, series, shelf, root) */
		private String category;
		/** Category display mode (list of values, sorted list of books, grid or coverflow view) */
		private int displayMode;
		/** Displayed book category value (book name, author name) or shelf name*/
		private String categoryValue;
		/** Current offset in the display, used for scrolling */
		private int displayOffset;
		/** Current first letter on the grid display */
		private String firstLetter;
		/** Current index of the book in the display */
		private int itemIndex;
		/** Current offset of tip at the top of display */
		private int itemOffset;
		
		public StateEntry() {
		}
		
		public StateEntry(StateEntry other) {
			category=other.category;
			displayMode=other.displayMode;
			categoryValue=other.categoryValue;
			displayOffset=other.displayOffset;
			firstLetter=other.firstLetter;
			itemIndex=other.itemIndex;
			itemOffset=other.itemOffset;
		}
	}
	
	/** Navigation stack, shared by all instances */
	private static Stack<StateEntry> stack = new Stack<StateEntry>();
	
	/**
	 * Keeps at least one entry so that peek() in the accessors does not throw on first use.
	 */
	public NavigationState() {
		//leave at least one item on the stack
		if(stack.size()==0)
			stack.push(new StateEntry());
	}
	
	public void setDisplayMode(Context context, int displayMode) {
		stack.peek().displayMode=displayMode;
		saveState(context);
	}
	public int getDisplayMode() {
		return stack.peek().displayMode;
	}
	public void setCategory(Context context, String category) {
		stack.peek().category=category;
		saveState(context);
	}
	public String getCategory() {
		return stack.peek().category;
	}
	public void setCategoryValue(Context context, String categoryValue) {
		stack.peek().categoryValue=categoryValue;
		saveState(context);
	}
	public String getCategoryValue() {
		return stack.peek().categoryValue;
	}
	public void setFirstLetterAndItem(Context context, String firstLetter, int itemIndex, int itemOffset){
		stack.peek().firstLetter=firstLetter;
		stack.peek().itemIndex=itemIndex;
		stack.peek().itemOffset=itemOffset;
		saveState(context);
	}
	public String getFirstLetter(){
		return stack.peek().firstLetter;
	}
	public int getItemOffset() {
		return stack.peek().itemOffset;
	}
	public int getItemIndex() {
		return stack.peek().itemIndex;
	}
	public void reset(Context context) {
		stack.peek().displayMode=0;
		stack.peek().category="";
		saveState(context);
	}

	/**
	 * Returns the navigation stack as a JSON string. 
	 * Used when saving state to the preferences.
	 */
	private String toJson() {
		// Only mode, category, category value, first letter and display offset are written.
		// itemIndex and itemOffset are left out and come back as 0 after a restore.
		JSONArray array=new JSONArray();
		int i;
		JSONObject o;
		StateEntry e;
		for(i=0; i<stack.size(); i++){
			o=new JSONObject();
			try {
				e=stack.get(i);
				o.put("currentDisplayMode", e.displayMode);
				o.put("currentCategory", e.category);
				o.put("currentCategoryValue", e.categoryValue);
				o.put("currentCategoryFirstLetter",e.firstLetter);
				o.put("currentDisplayOffset",e.displayOffset);
				array.put(i, o);
			} 
			catch (JSONException ex) {
				// A failing entry is logged and the loop moves on to the next one.
				AppUtils.logDebugException("JSON error",ex);
			}
		}
		return array.toString();
	}
	
	/**
	 * Restores navigation stack from JSON.
	 * @return false if the JSON is null or could not be parsed
	 */
	private boolean restoreFromJson(String json) {
		if (json==null)
			return false;
		try {
			// The stack is cleared before parsing. On failure it may be empty or partly filled,
			// and restoreState then replaces it.
			stack.clear();
			JSONArray array=new JSONArray(json);
			int i;
			JSONObject o;
			StateEntry entry;
			for(i=0; i<array.length(); i++){
				o=array.getJSONObject(i);
				entry=new StateEntry();
				entry.displayMode=o.optInt("currentDisplayMode");
				// put() stores no key for a null value, so a null category or value comes back
				// here as an empty string.
				entry.category=o.optString("currentCategory");
				entry.categoryValue=o.optString("currentCategoryValue");
				entry.firstLetter=o.optString("currentCategoryFirstLetter");
				entry.displayOffset=o.optInt("currentDisplayOffset");
				stack.push(entry);
			}
		} 
		catch (JSONException ex) {
			return false;
		}
		catch (Exception ex) {
			AppUtils.logDebugException("Other exception", ex);
			return false;
		}
		return true;
	}
	
	/**
	 * The serialized stack is stored in the AppSettings group-by setting.
	 */
	public synchronized void loadState(Context context) {
		restoreState(AppSettings.getGroupBy(context));
	}
	
	/**
	 * Unparsable or null input falls back to a single root entry with mode 0 and a null category.
	 */
	public synchronized void restoreState(String serializedState) {
		if(!restoreFromJson(serializedState)) {
			stack.clear();
			stack.push(new StateEntry());
			stack.peek().displayMode=0;
			stack.peek().category=null;
		}
	}
	
	/**
	 * The new level starts as a copy of its parent. It is only persisted by the next setter or
	 * pop.
	 */
	public void pushState() {
		stack.push(new StateEntry(stack.peek()));
	}
	
	/**
	 * The root entry is never popped, and the state is saved even when nothing was removed.
	 */
	public void popState(Context context) {
		if(stack.size()>1)
			stack.pop();
		saveState(context);
	}
	
	/**
	 * Not persisted; the settings keep the old stack until the next save.
	 */
	public void clearStack() {
		stack.clear();
		stack.push(new StateEntry());
	}
	
	public boolean isAtRoot() {
		return stack.size()==1;
	}
	
	public int getDepth(){
		return stack.size();
	}
	
	public synchronized String getStateJson() {
		return toJson();
	}
	
	private synchronized void saveState(Context context) {
		AppSettings.setGroupBy(context, toJson());
	}
}
