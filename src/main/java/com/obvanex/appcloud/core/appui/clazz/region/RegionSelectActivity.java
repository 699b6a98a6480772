/*
 * Screen with three cascading spinners for province, city and county, filled from RegionProvider.
 * Selecting a province calls loadCities, which rebuilds the city spinner. Selecting a city calls
 * loadCounties, which rebuilds the county spinner. Selecting a county calls saveCounty. These
 * methods share the name and index fields with the OK handler. OK checks that every level has a
 * valid choice and returns JSON with province, city, district and status 1 under the extra
 * "result". Cancel returns status 0 the same way.
 */
package com.obvanex.appcloud.core.appui.clazz.region;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.obvanex.appcloud.app_imusicapp6091.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionSelectActivity extends Activity {

	private ArrayAdapter<String> provinceAdapter;
	private ArrayAdapter<String> cityAdapter;
	private ArrayAdapter<String> countyAdapter;

	Context context;

	Spinner provinceSpinner;
	Spinner citySpinner;
	Spinner countySpinner;

	// 确定,取消按钮
	private Button okButton;
	private Button cancelButton;

	/**
	 * Selected names; district is cleared whenever the county list is rebuilt.
	 */
	String province;
	String city;
	String district;
	
	/**
	 * An index of -1 means that level was reset and nothing is selected yet; the load and save
	 * methods write these.
	 */
	Integer provinceIndex;
	Integer cityIndex;
	Integer countyIndex;

	private RegionProvider regionProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		setContentView(R.layout.layout_region_selector);

		okButton = (Button) findViewById(R.id.btn_ok);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean isCountyValid = false;
				boolean isCityValid = false;
				boolean isProvinceValid = false;

				// Rule per level: with more than one entry the index must be above 0, so position
				// 0 does not count as a choice; with exactly one entry it must be 0; with no
				// entries it must be 0 or less. For example, 5 counties and countyIndex 0 is
				// invalid, while an empty county list with the reset value -1 is valid.
				int countySpinnerSize = countySpinner.getAdapter().getCount();
				if (countySpinnerSize > 1) {
					isCountyValid = (countyIndex > 0) ? true : false;
				} else if (countySpinnerSize == 0) {
					isCountyValid = (countyIndex <= 0) ? true : false;
				} else {
					isCountyValid = (countyIndex == 0) ? true : false;
				}

				int citySpinnerSize = citySpinner.getAdapter().getCount();
				if (citySpinnerSize > 1) {
					isCityValid = (cityIndex > 0) ? true : false;
				} else if (citySpinnerSize == 0) {
					isCityValid = (cityIndex <= 0) ? true : false;
				} else {
					isCityValid = (cityIndex == 0) ? true : false;
				}
				int provinceSpinnerSize = provinceSpinner.getAdapter().getCount();
				if (provinceSpinnerSize > 1) {
					isProvinceValid = (provinceIndex > 0) ? true : false;
				} else if (provinceSpinnerSize == 0) {
					isProvinceValid = (provinceIndex <= 0) ? true : false;
				} else {
					isProvinceValid = (provinceIndex == 0) ? true : false;
				}

				// Any level failing keeps the screen open and shows a toast instead of returning.
				if (!isCountyValid || !isCityValid || !isProvinceValid) {
					Toast.makeText(context, "请选择完整信息", Toast.LENGTH_SHORT)
							.show();
					return;
				}

				JSONObject obj = new JSONObject();
				try {
					// Null names are sent as empty strings; district is null when the county list
					// was rebuilt but no county has been selected since.
					obj.put("province", province == null ? "" : province);
					obj.put("city", city == null ? "" : city);
					obj.put("district", district == null ? "" : district);
					obj.put("status", 1);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// 返回选择的省市县
				Intent data = new Intent();
				data.putExtra("result", obj.toString());
				// Both buttons report RESULT_OK, so the caller tells confirm from cancel only by
				// the "status" field in the JSON.
				setResult(RESULT_OK, data);
				finish();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				JSONObject obj = new JSONObject();
				try {
					obj.put("status", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent data = new Intent();
				data.putExtra("result", obj.toString());
				setResult(RESULT_OK, data);
				finish();
			}
		});

		// Must exist before the province adapter below asks it for names.
		regionProvider = new RegionProvider(this);

		provinceSpinner = (Spinner) findViewById(R.id.province_spinner);
		provinceSpinner.setPromptId(R.string.province);
		provinceAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item, regionProvider.getProvinceNames());
		provinceAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		// A Spinner reports its initial selection to the listener after layout, so the province,
		// city and county cascade runs once on open without user input.
		provinceSpinner.setAdapter(provinceAdapter);

		provinceSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int i, long l) {
						loadCities();
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {

					}
				});
	}

	public final void saveCounty() {
		// Records the chosen county name and position that the OK handler checks and returns.
		district = countySpinner.getSelectedItem().toString();
		countyIndex = countySpinner.getSelectedItemPosition();
	}

	public final void loadCounties() {
		// cityIndex is read before getCountyNames so the county list matches the current city; the
		// county state is reset because the old choice belongs to the previous city.
		cityIndex = citySpinner.getSelectedItemPosition();
		countyIndex = -1;
		district = null;
		city = citySpinner.getSelectedItem().toString();
		countySpinner = (Spinner) findViewById(R.id.county_spinner);
		countySpinner.setPromptId(R.string.district);

		// The adapter is rebuilt from scratch on every city change rather than updating the old
		// list.
		countyAdapter = new ArrayAdapter<String>(context,
				R.layout.simple_spinner_item, regionProvider.getCountyNames(
						provinceIndex, cityIndex));
		countyAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		countySpinner.setAdapter(countyAdapter);

		// The listener is set after the new adapter, so its first call records the county the new
		// list starts on.
		countySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int i, long l) {
						saveCounty();
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {

					}
				});
	}

	public final void loadCities() {
		// provinceIndex must be set before getCityNames uses it; city and county indices go back
		// to -1 so a choice from the previous province cannot pass validation.
		provinceIndex = provinceSpinner.getSelectedItemPosition();
		cityIndex = -1;
		countyIndex = -1;
		province = provinceSpinner.getSelectedItem().toString();
		citySpinner = (Spinner) findViewById(R.id.city_spinner);
		// Looked up here so the OK handler can read the county spinner even before any city has
		// been chosen.
		countySpinner = (Spinner) findViewById(R.id.county_spinner);
		citySpinner = (Spinner) findViewById(R.id.city_spinner);
		citySpinner.setPromptId(R.string.city);

		cityAdapter = new ArrayAdapter<String>(context,
				R.layout.simple_spinner_item,
				regionProvider.getCityNames(provinceIndex));
		cityAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		citySpinner.setAdapter(cityAdapter);

		// Each city selection, including the first automatic one, rebuilds the county spinner
		// through loadCounties.
		citySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int i, long l) {
						loadCounties();
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {

					}
				});
	}
}
