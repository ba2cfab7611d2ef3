/*
 * Shows a family member's health measurements from a device as a list of line charts, one per
 * measure such as weight, body fat, blood pressure, steps or ear temperature. onCreate reads the
 * device handle and member data from the intent and sends a query through CLib; the result event
 * reaches CallbackHandler, which pulls the record list and hands it to setCharVal. setCharVal
 * rebuilds the eleven chart slots with initChars, fills up to six points per chart from the
 * records, and setRange drops empty charts and fixes each Y axis before the adapter redraws. Date
 * pickers narrow the query, the search button resends it, and tapping a chart opens a detail
 * screen for that measure.
 */
package com.galmevo.giearth;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.HealthMeasureData;
import com.ixnezo.clib.HealthMeasureQuery;
import com.ixnezo.clib.HealthPointData;
import com.ixnezo.clib.Timer;
import com.ixnezo.utils.Coordinates;
import com.ixnezo.utils.Coordinates.mPointBaseListener;
import com.ixnezo.utils.Coordinates.pointData;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 体检仪  测量结果图表显示
 * 
 */
public class HealthMeasurCharActivity extends BaseActivity {
	/**
	 * Last record array returned by CLib.ClMeasureListGet; setCharVal clamps fields of these
	 * records in place, so after charting they hold the clamped values.
	 */
	HealthMeasureData[] measure_data;

	// 设备句柄和用户id标识
	int dev_handle, member_id;
	/**
	 * One query object shared by onCreate, which sets fm_id, and both date listeners, which set
	 * the time range; each search resends this same object.
	 */
	HealthMeasureQuery query;

	private Bundle Extras;

	// 用于存储折线数据的封装类的列表：weight，fat....
	private ArrayList<HealthPointData> PointDataList;
	private MeasurListAdapter myCharAdapter;

	// 用户信息
	private String name;
	int height;
	boolean sex;
	int age;

	// list/图表相关变量
	@ViewInject(R.id.listview_measure_page)
	ListView char_list;
	
	/**
	 * Scroll base of each chart, indexed by adapter position rather than by measure type;
	 * initChars resets all eleven entries to -1 and the Coordinates listener writes changes back
	 * so a rebuilt row keeps its place.
	 */
	private float[] mPointBase;

	@ViewInject(R.id.date_set_measure_page_start)
	TextView date_start;
	@ViewInject(R.id.date_set_measure_page_end)
	TextView date_end;

	@ViewInject(R.id.RelativeLayout_page_list_no_content)
	private RelativeLayout layout_no_content;// 无内容布局
	@ViewInject(R.id.TextView_page_list_no_content)
	private TextView text_no_content;// 无内容文本

	/**
	 * Indexes into PointDataList in the order initChars adds the charts; they hold only while
	 * setCharVal fills points, because setRange later removes empty charts and shifts the
	 * positions.
	 */
	static final int WEIGHT = 0;
	static final int FAT = 1;
	static final int WATER = 2;
	static final int MUSCEL = 3;
	static final int VISUAL_FAT = 4;
	static final int PRESSUR = 5;
	static final int PULSE = 6;
	static final int BLOOD_SURGA = 7;
	static final int BLOOD_OXYGN = 8;
	static final int STEP = 9;
	static final int EAR_TEMP = 10;

	/**
	 * monthOfYear is zero based, so one is added; the text is built without zero padding, which is
	 * why it is parsed back with the "yyyy-M-d" pattern rather than "yyyy-MM-dd".
	 */
	public DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String time_str = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;

			date_start.setText(time_str);

			query.begin_time = Timer.getTime(time_str, "yyyy-M-d");
		}
	};

	/**
	 * Same as the start listener but sets the end of the range; onClickSerch compares the two
	 * times before querying.
	 */
	public DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String time_str = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;

			date_end.setText(time_str);
			query.end_time = Timer.getTime(time_str, "yyyy-M-d");
		}
	};

	/**
	 * Step data per day, keyed by the day's start time in epoch seconds from dateSub; the entry
	 * for a day is set only once, so the first record that covers a day wins.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Object> pedometerMap = new HashMap<Integer, Object>();
	// 日期按从新到旧排序
	private Set<Integer> pedometerDateSet = new TreeSet<Integer>(
			new Comparator<Integer>() {
				@Override
				public int compare(Integer c1, Integer c2) {
					return c2.compareTo(c1);
				}
			});

	/**
	 * Renders one row per entry of PointDataList; the list and mPointBase are read directly from
	 * the activity, so both must be rebuilt together before notifyDataSetChanged.
	 */
	private class MeasurListAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;
		private final Context mContext;

		private MeasurListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// Before the first result arrives PointDataList is null and the list shows no rows.
			return PointDataList == null ? 0 : PointDataList.size();
		}

		@Override
		public Object getItem(int i) {
			return PointDataList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Each call inflates a fresh row and injects a new holder into it; the passed-in view
			// is not reused.
			View row = mInflater.inflate(R.layout.liststyle_health_chart,
					null);
			ViewHolder holder = new ViewHolder();
			ViewUtils.inject(holder, row, mContext);
			row.setTag(holder);
			
			HealthPointData point_data = PointDataList.get(i);
			holder.coordinates.addPointData(point_data.points, point_data.paints[0]);
			// 血压图表添加第二组点
			if(point_data.char_name.equals(getString(R.string.health_press_data))){
				holder.coordinates.addPointData(point_data.points_another, point_data.paints[1]);
			}
			
			holder.coordinates.setScaleXY(1, 1);							
			// The X axis runs 0 to 6 in steps of 1, which fits the at most six points setCharVal
			// keeps per chart; the Y range and step come from setRange.
			holder.coordinates.setXAxisValue(0, 6, 1f);				
			holder.title.setText(point_data.char_name);
			holder.img.setVisibility(View.GONE);		
			holder.coordinates.setYAxisValue(point_data.min, point_data.max, point_data.grap);
			holder.coordinates.setTitleHeight(20);
			holder.coordinates.setAxisNamePrickleXY(point_data.XYname[0],point_data.XYname[1], point_data.XYname[2], point_data.XYname[3]);
			holder.coordinates.setCoordinatesPadding(0, 0, 0, 0);
			
			//如果mPointBase = -1  就设置一个默认值
			if(mPointBase[i] == -1 && point_data.points != null && point_data.points.size() > 6){
				mPointBase[i] = point_data.points.size()-3;
			}
			holder.coordinates.setmPointBase(mPointBase[i]);
			// The listener receives the row position, so the changed base is stored back into
			// mPointBase at the same index used here.
			holder.coordinates.setmPointBaseListener(mPointBaseListener, i);
			
			addClickListener(holder, i);
			addLongClickListener(holder, i);
			holder.coordinates.setmPointBase(mPointBase[i]);
			
			return row;
		}

		private void addClickListener(ViewHolder holder, final int position) {				
			holder.coordinates.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Opens the detail screen for the tapped chart, passing the user data from the
					// intent plus the chart's type, a combined title and the collected step map.
					Intent it = new Intent(HealthMeasurCharActivity.this,
							HealthMeasurDataActivity.class);
					Bundle bundleSerializable = new Bundle();

					bundleSerializable.putInt("handle", dev_handle);
					bundleSerializable.putInt("id", member_id);
					bundleSerializable.putInt("height", height);
					// The chart object is looked up by position in the current list, so the type
					// stays correct after setRange has removed empty charts.
					bundleSerializable.putInt("type", PointDataList.get(position).hdt);
					bundleSerializable.putBoolean("sex", sex);
					bundleSerializable.putInt("age", age);
					bundleSerializable.putString("name", name + "-" + PointDataList.get(position).char_name);
					bundleSerializable.putSerializable("metermap",	(Serializable) pedometerMap);
					it.putExtras(bundleSerializable);
					startActivity(it);
				}
			});
		}

		private void addLongClickListener(ViewHolder holder, final int position) {

		}
	}

	// mPointBase 变化时的回调
	private mPointBaseListener mPointBaseListener = new mPointBaseListener() {
		@Override
		public void onmPointBaseChanged(int position, float	mPointBaseValue) {
			mPointBase[position] = mPointBaseValue;
		}
	};
	
	/**
	 * Fields are filled by ViewUtils.inject from the ids in the annotations when getView binds a
	 * row.
	 */
	public class ViewHolder {
		@ViewInject(R.id.rel_list_defualt)
		RelativeLayout bar;
		@ViewInject(R.id.list_style7_title)
		TextView title;
		@ViewInject(R.id.list_style7_title_img)
		ImageView img;
		@ViewInject(R.id.list_style7_coordinates)
		Coordinates coordinates;
	}

	@OnClick(R.id.button_measure_page_serch)
	public void onClickSerch(View v) {
		// 检查查询条件
		if(date_start.getText().toString().isEmpty() || date_end.getText().toString().isEmpty()){
			AlertToast.showAlert(this, getString(R.string.health_emputy_date));
			return;
		}
			
		// Equal start and end times pass, so a single day can be searched.
		if (query.begin_time > query.end_time) {// 如果开始时间大于结束时间 弹出提示
			AlertToast.showAlert(this, getString(R.string.health_erro_date));
			return;
		}
		// The results come back through CallbackHandler.
		CLib.ClMeasureQuery(dev_handle, query);
	}	

	/**
	 * Loads user data from the intent and sends the first query with only the member id set;
	 * without extras no query is sent and no adapter is set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.health_measure_data);
		setTitleVisibility(true);
		setTitle(getString(R.string.health_measure_his));
		Extras = getIntent().getExtras();
		
		// 默认不显示空布局
		showLayoutNoContent(false, getString(R.string.health_no_data));

		if (Extras != null) {
			dev_handle = Extras.getInt("handle", 0);
			member_id = Extras.getInt("id", 0);
			name = Extras.getString("name");
			height = Extras.getInt("height");
			sex = Extras.getBoolean("sex");
			age = Extras.getInt("age");
			query = new HealthMeasureQuery();
			query.fm_id = member_id;
			CLib.ClMeasureQuery(dev_handle, query);
			
			// The adapter must exist before a result event calls getMeasureData, which calls
			// notifyDataSetChanged on it.
			myCharAdapter = new MeasurListAdapter(this);
			char_list.setAdapter(myCharAdapter);
		}
		
		// Replaces the title set above with one that starts with the member's name.
		setTitle(name + "-" + getString(R.string.health_measure_his));		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();		
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void OnClickDateSetStart(View v) {
		// Opens the picker at today; Calendar.MONTH is zero based, as DatePickerDialog expects.
		new DatePickerDialog(this, startDateListener, Calendar.getInstance().get(
				Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH),
				Calendar.getInstance().get(Calendar.DATE)).show();
	}

	public void OnClickDateSetEnd(View v) {
		new DatePickerDialog(this, endDateListener, Calendar.getInstance().get(
				Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH),
				Calendar.getInstance().get(Calendar.DATE)).show();
	}

	// 初始化点数据集
	public void initChars() {
		// Charts are added in the order the WEIGHT to EAR_TEMP constants assume; each gets a type
		// number, a title and axis names with units in XYname.
		PointDataList = new ArrayList<HealthPointData>(); 

		PointDataList.add(new HealthPointData(1,
				getString(R.string.health_weight_data), new String[] {
						getString(R.string.health_date_unit), "day",
						getString(R.string.health_weight_unit), "kg" }));
		
		PointDataList.add(new HealthPointData(2,
				getString(R.string.health_fat_data), new String[] {
						getString(R.string.health_date_unit), "day",
						getString(R.string.health_fat_unit), "%" }));
		
		PointDataList.add(new HealthPointData(2,
				getString(R.string.health_water_data), new String[] {
						getString(R.string.health_date_unit), "day",
						getString(R.string.health_water_unit), "%" }));
		
		PointDataList.add(new HealthPointData(2,
				getString(R.string.health_mu_data), new String[] {
						getString(R.string.health_date_unit), "day",
						getString(R.string.health_muscle_unit), "kg" }));
		
		PointDataList.add(new HealthPointData(2,
				getString(R.string.health_v_fat_data), new String[] {
						getString(R.string.health_date_unit), "day",
						getString(R.string.health_v_fat_unit), "lev" }));
		
		
		PointDataList.add(new HealthPointData(3,
				getString(R.string.health_press_data), new String[] {
						getString(R.string.health_date_unit), "day",
						getString(R.string.health_press_unit), "mmHg" }));
		
		PointDataList.add(new HealthPointData(3,
				getString(R.string.health_plus_data), new String[] {
						getString(R.string.health_date_unit), "day",
						getString(R.string.health_plus_unit), getString(R.string.health_plus_num) }));
		
		PointDataList.add(new HealthPointData(5,
				getString(R.string.health_blood_sugar), new String[] {
						getString(R.string.health_date_unit), "day",
						getString(R.string.health_sugar_unit), "mmol/L" }));
		
		PointDataList.add(new HealthPointData(6,
				getString(R.string.health_blood_oxygn), new String[] {
						getString(R.string.health_date_unit), "day",
						getString(R.string.health_oxygn_unit), "%" }));
		
		PointDataList.add(new HealthPointData(4,
				getString(R.string.health_step_data), new String[] {
						getString(R.string.health_date_unit), "day",
						getString(R.string.health_step_unit), getString(R.string.health_step_num)}));
		
		PointDataList.add(new HealthPointData(7,
				getString(R.string.health_ear_temp), new String[] {
						getString(R.string.health_date_unit), "day",
						getString(R.string.health_ear_temp_unit), "℃" }));
		
		// One base per chart slot, all unset, so every result starts with default scroll
		// positions.
		mPointBase = new float[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		// The step days of the previous result go, so that a new result charts its own days.
		pedometerMap.clear();
		pedometerDateSet.clear();
	}

	// 获取最大值和最小值
	public int[] getLimite(ArrayList<pointData> point) {
		int[] limite = new int[2];
		if (point != null) {
			float max = point.get(0).Data;
			float min = max;
			for (int i = 0; i < point.size(); i++) {
				float temp = point.get(i).Data;
				if (temp > max) {
					max = temp;
				} else if(temp < min){
					min = temp;
				}
			}
			// The cast drops the fraction, e.g. 72.8 becomes 72, which is why most callers add 1
			// to the max.
			limite[0] = (int) max;
			limite[1] = (int) min;
			return limite;
		}
		return limite;
	}

	/**
	 * Removes charts with no points and sets max, min and grap for the others so the Y axis spans
	 * a multiple of ten steps.
	 */
	public void setRange() {
		if(PointDataList == null)
			return ;
		// Walking backwards keeps the indexes of unvisited charts valid while entries are removed.
		for (int m = PointDataList.size()-1; m >= 0 ; m--) {	
			if(PointDataList.get(m).points == null || PointDataList.get(m).points.size() == 0){
				PointDataList.remove(m);
				continue;
			}
			
			int max = 0;
			int min = 0;

			float grap = 0;
			ArrayList<pointData> point = PointDataList.get(m).points;
			String name = PointDataList.get(m).char_name;				

			// Example: weights 62.3 to 70.8 give max 71 and min 62; the loop raises max to 72 for
			// a span of 10, and the steps below then give a grap of 1.
			if (name.equals(getString(R.string.health_weight_data))) {
				int [] limite = getLimite(point);
				max = limite[0] + 1;
				min = limite[1];
				grap = 10;
				while ((max - min) % grap != 0 && (max - min) % grap != 2
						&& (max - min) % grap != 5) {
					max++;
				}
			} else if (name.equals(getString(R.string.health_fat_data))) {
				// Fat, water and blood sugar always use a fixed 0 to 100 axis.
				max = 100;
				min = 0;
			} else if (name.equals(getString(R.string.health_water_data))) {
				max = 100;
				min = 0;
			} else if (name.equals(getString(R.string.health_mu_data))) {
				int [] limite = getLimite(point);
				max = limite[0] + 1;
				min = limite[1];
			} else if (name.equals(getString(R.string.health_v_fat_data))) {
				// Example: values 4.5 to 8.0 give max 8, raised to 9 and then to 10; min 4 is
				// above max minus 10, so it becomes 0 and the axis runs 0 to 10.
				int [] limite = getLimite(point);
				max = limite[0];
				min = limite[1];
				if (max < 15)
					max += 1;
				if (max < 10)
					max = 10;
				if (min > max - 10) { // 间距保持在10格
					if (max - 10 >= 0)
						min = max - 10;
					else
						min = 0;
				}
				if (min > 0)
					min -= 1;
			} else if (name.equals(getString(R.string.health_press_data))) {
				//获取两组点的最大和最小值
				int [] limite = getLimite(point);
				// Both pressure sets share one axis, so the range takes the highest and lowest of
				// either set, with 10 added on top.
				int [] limite_b = getLimite(PointDataList.get(m).points_another);
				
				if(limite[0] > limite_b[0])
					max = limite[0];
				else
					max = limite_b[0];
				
				if(limite[1] < limite_b[1])
					min = limite[1];
				else
					min = limite_b[1];
					
				max += 10;
			} else if (name.equals(getString(R.string.health_plus_data))) {
				int [] limite = getLimite(point);
				max = limite[0] + 1;
				min = limite[1];
			} else if (name.equals(getString(R.string.health_blood_sugar))) {
				max = 100;
				min = 0;
			} else if (name.equals(getString(R.string.health_blood_oxygn))) {
				int [] limite = getLimite(point);
				max = limite[0] + 1;
				min = limite[1];
			}else if (name.equals(getString(R.string.health_step_data))) {				
				int [] limite = getLimite(point);
				max = limite[0] + 1;
				min = limite[1];				
			}else if (name.equals(getString(R.string.health_ear_temp))) {				
				int [] limite = getLimite(point);
				max = limite[0] + 1;
				min = limite[1];				
			}
			
			// The max is rounded up so the span is a multiple of ten: span 27 has remainder 7, so
			// max rises by 3 for a span of 30.
			grap = 10;
			int mod = (int) ((max - min) % grap);
			if (mod != 0) {
				max = (int) (max + grap - mod);
			}

			// A span above ten is split into ten steps, e.g. 30 gives a grap of 3; a span of ten
			// or less uses a step of 1.
			if (max - min > grap)
				grap = (max - min)/grap;
			else {
				grap = 1;
			}

			PointDataList.get(m).max = max;
			PointDataList.get(m).min = min;
			PointDataList.get(m).grap = grap;
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public int dateSub(String date, int day){  
		int result = 0;
        try{  
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
          Date d = sdf.parse(date);  
          Calendar c = Calendar.getInstance();  
          c.setTime(d);
          c.add(Calendar.DATE, -day);// 日期减去 day 天
          Date temp_date = c.getTime();
          result = (int)(temp_date.getTime()/1000);
        }catch(Exception ex){  
          ex.printStackTrace();  
        }
        return result;
      } 

	// 填充数据
	@SuppressLint("SimpleDateFormat")
	public void setCharVal(HealthMeasureData[] measure_data) {
		initChars();	// 初始化点数据集

		for (int i = 0; i < measure_data.length; i++) {	
			HealthMeasureData data = measure_data[i];			
			String date = Timer.getTime(data.mtime, "M-d");
			int type = data.hdt;
			int fm_id = data.fm_id;
			
			// Weight is clamped to 0..3000, charted as 0 to 300.0.
			if (data.hdt == 1) {				
				pointData a_point = new pointData();
				a_point.Date = date;a_point.type = type;a_point.fm_id = fm_id;
				if(data.weight > 3000)
					data.weight = 3000;
				else if(data.weight < 0)
					data.weight = 0;
				
				a_point.Data = data.weight / 10.f;
				a_point.name = getString(R.string.health_weight_unit);
				if(PointDataList.get(WEIGHT).points == null)
					PointDataList.get(WEIGHT).points = new ArrayList<pointData>();
				if (PointDataList.get(WEIGHT).points.size() < 6)//保留6个数据
					PointDataList.get(WEIGHT).points.add(a_point);				
			} else if (data.hdt == 2) {
				if(PointDataList.get(FAT).points == null)
					PointDataList.get(FAT).points = new ArrayList<pointData>();
				if (PointDataList.get(FAT).points.size() < 6) {					
					pointData a_point = new pointData();
					a_point.Date = date;a_point.type = type;a_point.fm_id = fm_id;
					if(data.fat > 1000)
						data.fat = 1000;
					else if(data.fat < 0)
						data.fat = 0;
					
					a_point.Data = data.fat / 10.f;
					a_point.name = getString(R.string.health_fat_unit);
					PointDataList.get(FAT).points.add(a_point);
				}

				if(PointDataList.get(WATER).points == null)
					PointDataList.get(WATER).points = new ArrayList<pointData>();
				if (PointDataList.get(WATER).points.size() < 6) {					
					pointData b_point = new pointData();
					b_point.Date = date;b_point.type = type;b_point.fm_id = fm_id;
					if(data.water > 1000)
						data.water = 1000;
					else if(data.water < 0)
						data.water = 0;
					
					b_point.Data = data.water / 10.f;
					b_point.name = getString(R.string.health_water_unit);
					PointDataList.get(WATER).points.add(b_point);
				}

				if(PointDataList.get(MUSCEL).points == null)
					PointDataList.get(MUSCEL).points = new ArrayList<pointData>();
				if (PointDataList.get(MUSCEL).points.size() < 6) {
					pointData c_point = new pointData();
					c_point.Date = date;c_point.type = type;c_point.fm_id = fm_id;
					if(data.muscle > 3000)
						data.muscle = 3000;
					else if(data.muscle < 0)
						data.muscle = 0;
					
					c_point.Data = data.muscle / 10.f;
					c_point.name = getString(R.string.health_muscle_unit);
					PointDataList.get(MUSCEL).points.add(c_point);
				}

				if(PointDataList.get(VISUAL_FAT).points == null)
					PointDataList.get(VISUAL_FAT).points = new ArrayList<pointData>();
				if (PointDataList.get(VISUAL_FAT).points.size() < 6) {
					pointData d_point = new pointData();
					d_point.Date = date;d_point.type = type;d_point.fm_id = fm_id;
					// Visceral fat is clamped to 0..150, so its chart stays within 0 to 15.0.
					if(data.visual_fat > 150)
						data.visual_fat = 150;
					else if(data.visual_fat < 0)
						data.visual_fat = 0;
					
					d_point.Data = data.visual_fat / 10.f;
					d_point.name = getString(R.string.health_v_fat_unit);
					PointDataList.get(VISUAL_FAT).points.add(d_point);
				}
			} else if (data.hdt == 3) {
				if(PointDataList.get(PRESSUR).points == null)
					PointDataList.get(PRESSUR).points = new ArrayList<pointData>();
				if (PointDataList.get(PRESSUR).points.size() < 6) {
					pointData a_point = new pointData();
					a_point.Date = date;a_point.type = type;a_point.fm_id = fm_id;
					// Pressure and pulse are only clamped from below.
					if(data.pressure_high < 0)
						data.pressure_high = 0;
					
					a_point.Data = data.pressure_high / 10.f;
					a_point.name = getString(R.string.health_h_press_unit);
					PointDataList.get(PRESSUR).points.add(a_point);
				}
				
				if(PointDataList.get(PRESSUR).points_another == null)
					PointDataList.get(PRESSUR).points_another = new ArrayList<pointData>();
				if (PointDataList.get(PRESSUR).points_another.size() < 6) {
					pointData c_point = new pointData();
					c_point.Date = date;c_point.type = type;c_point.fm_id = fm_id;
					if(data.pressure_low < 0)
						data.pressure_low = 0;
					
					c_point.Data = data.pressure_low / 10.f;
					c_point.name = getString(R.string.health_l_press_unit);					
					PointDataList.get(PRESSUR).points_another.add(c_point);
				}				

				if(PointDataList.get(PULSE).points == null)
					PointDataList.get(PULSE).points = new ArrayList<pointData>();
				if (PointDataList.get(PULSE).points.size() < 6) {
					pointData b_point = new pointData();
					b_point.Date = date;b_point.type = type;b_point.fm_id = fm_id;
					if(data.plus < 0)
						data.plus = 0;
					
					b_point.Data = data.plus / 10.f;
					b_point.name = getString(R.string.health_plus_unit);
					PointDataList.get(PULSE).points.add(b_point);
				}
			} else if (data.hdt == 4) {
				if(PointDataList.get(STEP).points == null){
					PointDataList.get(STEP).points = new ArrayList<pointData>();
				}
				
				String measure_day = Timer.getTime(data.mtime, "yyyy-MM-dd");
				
				int size = data.step.length;
				for(int num = 0; num < size; num++ ){
					// Slot num is the day num+1 before the measurement day, e.g. slot 0 is the day
					// before.
					int tmval = dateSub(measure_day, num+1);
					// A 0 from dateSub means the day could not be parsed, so that slot is dropped.
					if(tmval > 0){
						PedometerItemData item = new PedometerItemData();
						item.date = Timer.getTime(tmval, "M-d");
						item.step = data.step[num];
						item.isuse = false;
						item.calorie = data.calorie[num];
						item.oxygen_step = data.oxygen_step[num];
						item.oxygen_calorie = data.oxygen_calorie[num];
						
						pedometerDateSet.add(tmval);
						if(pedometerMap.get(tmval) == null)
						{
							pedometerMap.put(tmval, item);
						}
					}
				}
					
				// pedometerDateSet iterates newest day first. isuse stops a day already charted
				// from being added again when several step records cover it.
				for(Integer key : pedometerDateSet){
					PedometerItemData items = (PedometerItemData)pedometerMap.get(key);
					// This loop runs after each type 4 record, so days already charted are placed
					// before days a later record brings in, and filling stops at six points.
					if( items != null && !items.isuse && PointDataList.get(STEP).points.size() < 6){
						pointData a_point = new pointData();
						a_point.Date = items.date;a_point.type = type;a_point.fm_id = fm_id;
						items.isuse = true;
						if(items.step > 9999990)
							items.step = 9999990;
						else if(items.step < 0)
							items.step = 0;
						
						// Steps are clamped to 0..9999990 and, like the other measures, charted
						// divided by ten.
						a_point.Data = items.step / 10.f;
						a_point.name = getString(R.string.health_step_unit);
						PointDataList.get(STEP).points.add(a_point);
					}
				}				
			}else if (data.hdt == 7) { 
				pointData a_point = new pointData();
				a_point.Date = date; a_point.type = type; a_point.fm_id = fm_id;
				// Ear temperature is clamped to 0..500, charted as 0 to 50.0.
				if(data.temperature > 500)
					data.temperature = 500;
				else if(data.temperature < 0)
					data.temperature = 0;
				
				a_point.Data = data.temperature / 10.f;
				a_point.name = getString(R.string.health_ear_temp_unit);
				if(PointDataList.get(EAR_TEMP).points == null)
					PointDataList.get(EAR_TEMP).points = new ArrayList<pointData>();
				if (PointDataList.get(EAR_TEMP).points.size() < 6){
					PointDataList.get(EAR_TEMP).points.add(a_point);
				}
			}else if (data.hdt == 5) { 
				if(PointDataList.get(BLOOD_SURGA).points == null)
					PointDataList.get(BLOOD_SURGA).points = new ArrayList<pointData>();
				if (PointDataList.get(BLOOD_SURGA).points.size() < 6) {
					pointData a_point = new pointData();
					a_point.Date = date;a_point.type = type;a_point.fm_id = fm_id;
					// Blood sugar is clamped to 0..300, charted as 0 to 30.0.
					if(data.blood_sugar < 0)
						data.blood_sugar = 0;
					else if(data.blood_sugar > 300)
						data.blood_sugar = 300;
					
					a_point.Data = data.blood_sugar / 10.f;
					a_point.name = getString(R.string.health_sugar_unit);
					PointDataList.get(BLOOD_SURGA).points.add(a_point);
				}
			}else if (data.hdt == 6) { 
				if(PointDataList.get(BLOOD_OXYGN).points == null)
					PointDataList.get(BLOOD_OXYGN).points = new ArrayList<pointData>();
				if (PointDataList.get(BLOOD_OXYGN).points.size() < 6) {
					pointData a_point = new pointData();
					a_point.Date = date;a_point.type = type;a_point.fm_id = fm_id;
					// Blood oxygen is clamped to 0..1000, charted as 0 to 100.0.
					if(data.blood_oxygen < 0)
						data.blood_oxygen = 0;
					else if(data.blood_oxygen > 1000)
						data.blood_oxygen = 1000;
					
					a_point.Data = data.blood_oxygen / 10.f;
					a_point.name = getString(R.string.health_oxygn_unit);
					PointDataList.get(BLOOD_OXYGN).points.add(a_point);
				}
			}
		}
				
		// Runs last, since it drops charts that got no points and needs the final point sets to
		// size each axis.
		setRange();
	}

	protected void getMeasureData() {
		// A null list leaves the charts and the empty view as they were.
		measure_data = CLib.ClMeasureListGet(dev_handle);
		if (measure_data != null) {
			setCharVal(measure_data);
			
			// The empty view shows only when setRange has removed every chart.
			if(PointDataList != null && PointDataList.size() != 0)
				showLayoutNoContent(false, getString(R.string.health_no_data));
			else
				showLayoutNoContent(true, getString(R.string.health_no_data));
			
			myCharAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A null title shows the layout but keeps its current text.
	 */
	private void showLayoutNoContent(boolean isShow, String title) {
		if (isShow) {
			layout_no_content.setVisibility(View.VISIBLE);
			if (title != null) {
				text_no_content.setText(title);
			}
		} else {
			layout_no_content.setVisibility(View.GONE);
		}
	}

	@Override
	public void CallbackHandler(int event, int obj_handle, int err_no) {
		Log.CLib.i(String
				.format("Recv Handle message, event=%d, obj_handle=0x%08x, callback_handle=%d",
						event, obj_handle, err_no));
		super.CallbackHandler(event, obj_handle, err_no);
		Log.Annotation.e("Recv a Handle  mesage, event = " + event);
		switch (event) {
		// The query result is ready, so the record list is fetched and charted.
		case 1105:			
			getMeasureData();
			break;
		// This event only shows the no-data alert; the current charts stay on screen.
		case 1106:				
			AlertToast.showAlert(this, getString(R.string.health_no_data));
			break;
		}
	}
}
