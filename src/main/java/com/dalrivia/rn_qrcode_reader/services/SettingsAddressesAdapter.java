package com.dalrivia.rn_qrcode_reader.services;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalrivia.rn_qrcode_reader.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Address list with a checkbox per row. myMap is keyed by the address text itself, so identical
 * addresses share one entry. CounterDelete counts the rows marked 1.
 */
public class SettingsAddressesAdapter extends ArrayAdapter<String> {

	public Map<String, Integer> myMap = new HashMap<String, Integer>();
	public Integer CounterDelete = 0;	 
	public boolean SelectAll = false;	

	private LayoutInflater inflater;
	private Context context;
	List<String> addresses;

	public SettingsAddressesAdapter(Context context, int layout, List<String> addresses) {
		super(context, layout, addresses);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		this.setContext(context);	
		this.addresses = addresses;
	}

	private static class ViewHolder {
		TextView txtFirstField;
		CheckBox rdbDefault;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String address = addresses.get(position);
		final ViewHolder vh;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.settings_address_row, null);
			vh = new ViewHolder();

			vh.txtFirstField = convertView.findViewById(R.id.txtFirstField);
			vh.rdbDefault = convertView.findViewById(R.id.rdbDefault);              

			// The listener reads the box's tag when it fires, so a recycled view reports the
			// address it currently shows.
			vh.rdbDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked) {
						SettingsAddressesAdapter.this.CounterDelete++;
						SettingsAddressesAdapter.this.myMap.put(vh.rdbDefault.getTag().toString(), 1);

					} else {
						SettingsAddressesAdapter.this.CounterDelete--;
						SettingsAddressesAdapter.this.myMap.put(vh.rdbDefault.getTag().toString(), 0);
					}
				}

			});    	        


			convertView.setTag(vh);

		} else {

			vh = (ViewHolder) convertView.getTag();

		} 		

		vh.txtFirstField.setText(address);

		// The tag is reset on every bind because recycled views move between rows. The listener
		// uses it as the myMap key.
		vh.rdbDefault.setTag(address);

		// In select-all mode every bound row is checked and recorded as 1. Otherwise the box shows
		// the row's recorded mark, so a recycled box keeps no other row's mark. The count is that
		// of the rows recorded as 1.
		if(SelectAll) {

			vh.rdbDefault.setChecked(true);
			myMap.put(address, 1);

		} else {

			vh.rdbDefault.setChecked(Integer.valueOf(1).equals(myMap.get(address)));

		}                       
		CounterDelete = Collections.frequency(myMap.values(), 1);

		return convertView;

	}

	/**
	 * Returns the context stored by setContext rather than the one passed to the superclass.
	 */
	@Override
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}


}
