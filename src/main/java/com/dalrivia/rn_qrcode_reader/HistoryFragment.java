/*
 * Shows scan history rows from the content provider in a list, and lets the user switch into an
 * edit mode to delete chosen rows or all of them. Rows arrive through a loader: fillData builds a
 * fresh adapter, sets its checkbox and select-all flags, and calls initLoader, whose
 * onLoadFinished swaps the cursor into whichever adapter is current at that moment. The Edit,
 * Completed and Delete buttons and the select-all checkbox toggle each other's visibility, then
 * call fillData again so the rows redraw in the new mode. Deleting removes both the provider rows
 * and the matching files in internal storage, then returns to view mode.
 */
package com.dalrivia.rn_qrcode_reader;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.dalrivia.rn_qrcode_reader.contentprovider.MainContentProvider;
import com.dalrivia.rn_qrcode_reader.services.HistoryItemsAdapter;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class HistoryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private HistoryItemsAdapter adapter;
	private ListView historyList;
	private Button btnDelete=null;
	private Button btnEdit=null;
	private CheckBox SelectAllCheckBox=null;
	private Button btnCompleted=null;
    public final static int CHOICE_MODE_MULTIPLE = ListView.CHOICE_MODE_MULTIPLE;
	private static final String TAG = HistoryFragment.class.getSimpleName();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Logs the files in the app's internal storage at debug level; when listFiles returns
		// null, Arrays.toString prints "null".
		Log.d(TAG, "File internal storage:"+ Arrays.toString(getActivity().getFilesDir().listFiles()));
		
		View view = inflater.inflate(R.layout.history_fragment, container, false);
		// The listeners below read the adapter field when they are clicked, so they always see the
		// adapter most recently set by fillData, not necessarily this one.
		adapter = new HistoryItemsAdapter(getActivity(),R.layout.history_item_row);
		
		//get elements from layout
		SelectAllCheckBox = view.findViewById(R.id.SelectAllCheckBox);
		btnEdit = view.findViewById(R.id.historyEditButton);
		btnCompleted = view.findViewById(R.id.historyCompletedButton);
		btnDelete = view.findViewById(R.id.historyDeleteButton);
		
		
		//declare listeners and properties
		
		//hide checkbox
		SelectAllCheckBox.setVisibility(View.GONE);
		//select or deselect all elements
		SelectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking rebuilds the rows with checkboxes shown and every row marked;
                // unchecking keeps the checkboxes but clears the marks.
                if (isChecked) 
                {
                	fillData(true, true);
                }else{
                	
                	fillData(true, false);
                }
            }    
        });
		
		//edit button
		btnEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Enters edit mode. The select-all box always starts unticked, so a delete that
				// follows removes only the rows marked by hand.
				adapter.CounterDelete=0;
				btnDelete.setVisibility(View.VISIBLE);
				btnCompleted.setVisibility(View.VISIBLE);
				btnEdit.setVisibility(View.INVISIBLE);
				adapter.CheckBoxVisibility=true;
				SelectAllCheckBox.setVisibility(View.VISIBLE);
				SelectAllCheckBox.setChecked(false);
				
				fillData(true,false);

			}
		});
		
		//completed button
		btnCompleted.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnDelete.setVisibility(View.INVISIBLE);
				btnCompleted.setVisibility(View.INVISIBLE);
				btnEdit.setVisibility(View.VISIBLE);
				adapter.CheckBoxVisibility=false;
				SelectAllCheckBox.setVisibility(View.GONE);
				
				fillData(false, false);
			}
		});
		
		//delete button
		btnDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int CounterDelete=0;
				
				// With select-all ticked, the provider delete runs with no selection, so every
				// history row goes and the returned count feeds the toast; all files in internal
				// storage are removed too.
				if (SelectAllCheckBox.isChecked()){
					
					CounterDelete=getActivity().getContentResolver().delete(MainContentProvider.HISTORY_ITEMS_URI, null, new String[] {});
					Utils.DeleteAllFileFromInternalStorage(getActivity());
				}
				else{
					// Otherwise each map key is a row id as a string, and only entries whose value
					// is 1 are deleted, the file first and then the row matched by _id. A row is
					// counted only when the provider reports exactly one deletion, so an id that
					// is already gone adds nothing.
					Iterator<Map.Entry<String, Integer>> myVeryOwnIterator = adapter.myMap.entrySet().iterator();
					  while(myVeryOwnIterator.hasNext()) { 
						  Map.Entry<String, Integer> e = myVeryOwnIterator.next(); 
						  String s = e.getKey(); 
						  Integer n = e.getValue(); // get value
						  if (n.intValue()==1){
							  
							  Utils.DeleteFileFromInternalStorage(getActivity(), Long.valueOf(s));
							  int i=getActivity().getContentResolver().delete(MainContentProvider.HISTORY_ITEMS_URI, "_id = " + s, new String[] {});
							  if (i==1){
								  Log.d(TAG, "Cancellato elemento id:"+ s);
								  CounterDelete=CounterDelete+1;
							  }
						  }
					  }
				}
				String msg = getString(R.string.delete_all_history);
				// Every "xxx" in the message becomes the count, so deleting 3 rows shows the text
				// with 3 in place of xxx.
				msg = msg.replaceAll("xxx", Integer.toString(CounterDelete));
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
				// Resets the selection map and puts the buttons back in view mode before the list
				// reloads without checkboxes.
				adapter.myMap.clear();
		    	btnDelete.setVisibility(View.INVISIBLE);
				btnCompleted.setVisibility(View.INVISIBLE);
				btnEdit.setVisibility(View.VISIBLE);
				SelectAllCheckBox.setVisibility(View.GONE);
				SelectAllCheckBox.setChecked(false);
				
				fillData(false, false);
			}
		});
		
		//initialize buttons
		btnDelete.setVisibility(View.INVISIBLE);
		btnCompleted.setVisibility(View.INVISIBLE);
		

		
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		fillData(false,false);
		historyList = getListView();
		//select item from list
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// The id the list passes for the tapped row is used to rebuild its payload; the
				// dialog is told not to save it again and that it came from history.
				ScanPayload selectedHistoryPayload = Utils.getScanPayloadByHistoryItemId(getActivity(), id);
				ScanResultDialog resultDialog = new ScanResultDialog(getActivity());
				resultDialog.setSaveHistory(false);
				resultDialog.setFromHistory(true);
				resultDialog.setScanPayload(selectedHistoryPayload);
				resultDialog.show();
			}
		});
	}
	
	private void fillData(boolean checkvisibility, boolean SelectAll) {
		// Each call makes a new adapter. initLoader with the same id 0 reuses the existing loader,
		// which delivers its current cursor to onLoadFinished and so to this new adapter.
		adapter = new HistoryItemsAdapter(getActivity(),R.layout.history_item_row);
		setListAdapter(adapter);
		
		adapter.CheckBoxVisibility=checkvisibility;
		adapter.SelectAll=SelectAll;
		historyList = getListView();
		historyList.setChoiceMode(CHOICE_MODE_MULTIPLE);
		getLoaderManager().initLoader(0, null, this);
	}
	  
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = MainContentProvider.HISTORY_ITEMS_URI;
		String[] projection = null;
		String selection = null;
		String[] selectionArgs = null;
		// Orders by _id descending, so a row with id 42 is listed above one with id 41.
		String sortOrder = "_id desc";
		CursorLoader cursorLoader = new CursorLoader(getActivity(),
				uri, projection, selection, selectionArgs, sortOrder);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The cursor goes to the adapter that the latest fillData set on the list.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor when the loader resets, so the adapter stops reading from it.
		adapter.swapCursor(null);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
    }
}
