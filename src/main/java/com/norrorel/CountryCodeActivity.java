/*
 * Lets the user pick a country code from a searchable list and returns it to the calling activity.
 * The full list from Utils.getCountries backs the adapter, and typing filters it in
 * afterTextChanged. Tapping a row puts that row's code in the countryCodeSelected extra, sets
 * RESULT_OK and finishes.
 */
package com.norrorel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.norrorel.adapters.CountryCodeAdapter;
import com.norrorel.utils.Utils;

import java.util.ArrayList;

public class CountryCodeActivity extends Activity {
	private CountryCodeAdapter adapter;
	private EditText countryCodeSearch;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.countrycode);
		ListView countryCodeList = (ListView)findViewById(R.id.counTryCodeList);
		final ArrayList<Utils.CountryCodes> list = Utils.getCountries();
		countryCodeSearch = (EditText) findViewById(R.id.countryCodeSearch);
		// The adapter gets the same list that the item click handler reads from.
		adapter = new CountryCodeAdapter(this,R.layout.countrycodeitem, list);  
		countryCodeList.setAdapter(adapter);
		countryCodeSearch.addTextChangedListener(new TextWatcher() {
			 
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                
            }
 
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {
 
 
            }
 
            public void afterTextChanged(Editable arg0) {
                String text = countryCodeSearch.getText().toString().trim();
                // The trimmed text goes to the adapter on every change, including when it is
                // cleared back to empty.
                adapter.filter(text);
            }
        });
		countryCodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i,long l) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("countryCodeSelected", list.get(i).getCountryCode());
				setResult(RESULT_OK,resultIntent);
				finish();
			}
		});
	}
	
}
