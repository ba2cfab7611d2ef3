/*
 * Lists the stored health measurements of one member on one device and lets the user delete single
 * records. onCreate reads the device handle, member id, measurement type and body data from the
 * intent extras, then sends a query through CLib. CallbackHandler reacts to the query result by
 * pulling the record array and passing it to getListData. getListData rebuilds measure_list, which
 * AreaListAdapter reads for every row. The same type value decides both which records are kept and
 * which layout, fields and HTML level labels each row shows. Long-pressing a row sends a delete
 * request, and a later event re-runs the query so the list refreshes.
 */
package com.galmevo.giearth;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.HealthMeasureData;
import com.ixnezo.clib.HealthMeasureQuery;
import com.ixnezo.clib.Timer;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Row data lives in measure_list, which getListData replaces and the adapter only reads, so every
 * data change must be followed by notifyDataSetChanged on the adapter.
 */
public class HealthMeasurDataActivity extends BaseActivity {

    @ViewInject(R.id.RelativeLayout_page_list_no_content) private RelativeLayout layout_no_content;
    @ViewInject(R.id.TextView_page_list_no_content) private TextView text_no_content;

    @ViewInject(R.id.RelativeLayout_page_list)
    private RelativeLayout layout_title_bg;
    @ViewInject(R.id.list)
    ListView list;
    /**
     * Holds the last array returned by CLib.ClMeasureListGet; measure_list is built from it but is
     * a separate list.
     */
    HealthMeasureData[] measure_data;
    private ArrayList<HealthMeasureData> measure_list;
    /**
     * dev_handle, not this field, is the handle passed to every CLib call below.
     */
    private int handle;
    private int dev_handle;
    private int member_id;
    private String name;
    /**
     * Measurement kind chosen by the caller. From the fields each branch renders: 1 weight, 2 body
     * fat, 3 blood pressure and pulse, 4 pedometer, 5 blood sugar, 6 blood oxygen, 7 temperature.
     */
    private int type;
    /**
     * Kept as a field so that event 1107 can resend the same query without building it again.
     */
    private HealthMeasureQuery query;
    /**
     * Keyed by a date value used as mtime for pedometer rows; getListData casts each value to
     * PedometerItemData.
     */
    private HashMap<Integer,Object> pedometerMap;
    // pedometer dates, newest first
    private Set<Integer> pedometerDateSet = new TreeSet<Integer>(new Comparator<Integer>(){
        // Reverses the natural order, so for keys 100, 300, 200 iteration yields 300, 200, 100; as
        // a TreeSet it also drops duplicate keys.
        public int compare(Integer c1, Integer c2){
            return c2.compareTo(c1);
        }
    });

    private AreaListAdapter myAreaAdapter;

    private Bundle Extras;
    /**
     * height, is_man and age feed only the BMI and body-fat banding; height is in the unit that
     * makes 10000*kg/(height*height) a BMI, which fits centimetres.
     */
    int height = 0;
    boolean is_man = false;
    int age = 0;

    @ViewInject(R.id.LinearLayout_page_equipment_list_envinfo)
    LinearLayout env_lin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_list);
        setTitleVisibility(true);

        // All setup, including the adapter, happens only when extras are present.
        Extras = getIntent().getExtras();
        if(Extras != null){
            dev_handle = Extras.getInt("handle", 0);
            member_id = Extras.getInt("id", 0);
            name = Extras.getString("name");
            type = Extras.getInt("type", 0);
            height = Extras.getInt("height", 0);
            is_man = Extras.getBoolean("sex");
            age = Extras.getInt("age");
            pedometerMap = (HashMap<Integer,Object>)Extras.getSerializable("metermap");
            // Hides the title background block of the shared page_list layout.
            layout_title_bg.setVisibility(View.GONE);
            query = new HealthMeasureQuery();
            // The query filters by member id and measurement type, so the device returns records
            // for one member and one kind.
            query.fm_id = member_id;
            query.hdt = type;
            // The request returns right away, and results come back later through CallbackHandler
            // as event 1105 or 1106.
            CLib.ClMeasureQuery(dev_handle, query);
            myAreaAdapter = new AreaListAdapter(this);
            list.setAdapter(myAreaAdapter);
        }
        setTitle(name);

    }

    protected void onStart() {
        super.onStart();
        // Called on every start, so anything placed in getMenberInfo runs again each time the page
        // returns to the foreground.
        getMenberInfo();
    }


    protected void onResume() {
        super.onResume();
    }

    /**
     * Switches between the list and the empty-state panel; the text is replaced only when title is
     * non-null, otherwise the layout's own text stays.
     */
    private void showLayoutNoContent(boolean isShow, String title) {
        if (isShow) {
            list.setVisibility(View.GONE);
            layout_no_content.setVisibility(View.VISIBLE);
            if (title != null) {
                text_no_content.setText(title);
            }
        } else {
            list.setVisibility(View.VISIBLE);
            layout_no_content.setVisibility(View.GONE);
        }
    }

    /**
     * Empty hook called from onStart; being protected, a subclass can override it.
     */
    protected void getMenberInfo() {
    }

    protected void getListData(HealthMeasureData[] data_arry) {

        // A new list is made on each call, so rows from an earlier result never carry over.
        measure_list = new ArrayList<HealthMeasureData>();
        if (null != data_arry){
            // Ensures the pedometer rows are built at most once per call, however many records
            // have hdt 4.
            boolean pedomter_is_load = false;

            for (int i = 0; i < data_arry.length; i++){

                HealthMeasureData data = data_arry[i];

                // The first record with hdt 4 throws away whatever was collected so far and
                // replaces it with one row per date in pedometerMap. The device record supplies
                // only fm_id and hdt; the step and calorie values come from the map.
                if (data.hdt == 4 && !pedomter_is_load) {
                    pedomter_is_load = true;
                    measure_list.clear();
                    for(Map.Entry<Integer,Object> entry : pedometerMap.entrySet()){
                        int mtime = entry.getKey();
                        // pedometerDateSet is never cleared, so dates from earlier calls stay in
                        // it. The null check on the map lookup below skips any date no longer
                        // present.
                        pedometerDateSet.add(mtime);
                    }
                    for (Integer key : pedometerDateSet) {
                        PedometerItemData items = (PedometerItemData)pedometerMap.get(key);
                        if(items != null) {
                            HealthMeasureData datas = new HealthMeasureData();
                            datas.fm_id = data.fm_id;
                            datas.mtime = key;
                            datas.hdt = data.hdt;
                            // Only slot 0 of each per-row array is filled, and getView reads only
                            // slot 0 for pedometer rows.
                            datas.step[0] = items.step;
                            datas.calorie[0] = items.calorie;
                            datas.oxygen_step[0] = items.oxygen_step;
                            datas.oxygen_calorie[0] = items.oxygen_calorie;
                            measure_list.add(datas);
                        }
                    }
                } else if (data.hdt == type && type != 4) {
                    measure_list.add(data);
                }
            }
            if (null == measure_list || measure_list.size() == 0){
                showLayoutNoContent(true, null);
            }else {
                showLayoutNoContent(false, null);
                myAreaAdapter.notifyDataSetChanged();
            }
        }else{
            // A null array, as passed by event 1106, clears the rows and shows the empty panel.
            showLayoutNoContent(true, null);
        }
    }

    protected void getMeasureData() {
        // Reads the list the device gathered for the query sent earlier; a null result leaves the
        // current rows as they are.
        measure_data = CLib.ClMeasureListGet(dev_handle);
        if(measure_data != null) {
            getListData(measure_data);
            myAreaAdapter.notifyDataSetChanged();
        }
    }
   
    /**
     * Inflates and fills rows from measure_list. Views are recycled through a ViewHolder stored in
     * the view tag.
     */
    private class AreaListAdapter extends BaseAdapter {
        
        private final LayoutInflater mInflater;
        private final Context mContext;
        
        
        private AreaListAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }
        
        @Override
        public int getCount() {
            // Reports zero rows until the first getListData call has created measure_list.
            return null == measure_list ? 0 : measure_list.size();
        }

        @Override
        public Object getItem(int i) {
            return measure_list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            String state="";
            ViewHolder holder = null;
            HealthMeasureData data = measure_list.get(i);
            if(type == 1 || type == 6 || type == 5) {
                if (view == null) {
                    view = mInflater.inflate(R.layout.liststyle_main, null);
                    holder = new ViewHolder();
                    ViewUtils.inject(holder, view, mContext);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                if(type == 1){
                    holder.title.setText("  "+data.weight/10.0f+" kg");
                    // The banding gets the same float that is shown, so for 700 with height 175
                    // the BMI is 10000*70/30625 ≈ 22.86, which falls in the green band.
                    state = getWeightLev(data.weight/10.0f);
                }else if(type == 6){
                    holder.title.setText("  "+data.blood_oxygen/10.0f+" %");
                    state = getOxgnLev(data.blood_oxygen/10.0f);
                }else if(type == 5){
                    holder.title.setText("  "+data.blood_sugar/10.0f+" mmol/L");
                    state = getSugarLev(data.blood_sugar/10.0f);
                }

                holder.txt_desp_line2.setText("  " + Timer.getTime(data.mtime,"yyyy-M-d H:mm"));
                holder.txt_desp_line2.setVisibility(View.VISIBLE);
                holder.txt_right_defualt_state.setVisibility(View.VISIBLE);
                holder.img.setVisibility(View.GONE);
                holder.txt_right_defualt_state.setText(Html.fromHtml(state));

            }else if(type == 2){
                if (view == null) {
                    view = mInflater.inflate(R.layout.liststyle_fat_info, null);
                    holder = new ViewHolder();
                    ViewUtils.inject(holder, view, mContext);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                // The three br tags put the visceral-fat label below the body-fat label inside a
                // single state view.
                state = getFatLev(data.fat/10.0f)+"<br /><br /><br />"+getVFatLev(data.visual_fat/10.0f);
                holder.title.setText(" " + Timer.getTime(data.mtime,"yyyy-M-d H:mm"));
                holder.txt_desp_line2.setText("  "+getString(R.string.health_fat_unit)+"："+data.fat/10.0f+" %\n  "+
                getString(R.string.health_water_unit)+":"+data.water/10.0f+"%\n  "+
                getString(R.string.health_muscle_unit)+":"+data.muscle/10.0f+"kg\n  "+
                getString(R.string.health_v_fat_unit)+":"+data.visual_fat/10.0f
                );
                holder.txt_desp_line2.setVisibility(View.VISIBLE);
                holder.txt_right_defualt_state.setText(Html.fromHtml(state));

            }else if(type == 3){
                if (view == null) {
                    view = mInflater.inflate(R.layout.liststyle_fat_info, null);
                    holder = new ViewHolder();
                    ViewUtils.inject(holder, view, mContext);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                // One label per value, stacked as diastolic, systolic and pulse, in the same order
                // as the detail lines.
                state = getLowPressLev(data.pressure_low/10.0f)+"<br />"+getHighPressLev(data.pressure_high/10.0f)+"<br />"+getPulseLev(data.plus/10.0f);
                holder.title.setText(" " + Timer.getTime(data.mtime,"yyyy-M-d H:mm"));
                holder.txt_desp_line2.setText("  "+getString(R.string.health_l_press_unit)+"："+data.pressure_low/10.0f+" mmHg\n  "+
                getString(R.string.health_h_press_unit)+":"+data.pressure_high/10.0f+"mmHg\n  "+
                getString(R.string.health_plus_unit)+":"+data.plus/10.0f+getString(R.string.health_plus_num));
                holder.txt_desp_line2.setVisibility(View.VISIBLE);
                holder.txt_right_defualt_state.setText(Html.fromHtml(state));
            }else if(type == 4){
                if (view == null) {
                    view = mInflater.inflate(R.layout.liststyle_fat_info, null);
                    holder = new ViewHolder();
                    ViewUtils.inject(holder, view, mContext);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                // The level uses tenths as a float while the text shows integer-divided steps. So
                // step 3000 displays "300" and gets 300.0, which is not below 300 and is therefore
                // green.
                state = getPedometerLev(data.step[0]/10.0f);
                // Date-only pattern, because pedometer rows come one per key of pedometerMap.
                holder.title.setText(" " + Timer.getTime(data.mtime,"yyyy-M-d"));
                holder.txt_desp_line2.setText("  "+getString(R.string.health_step_unit)+": "+data.step[0]/10+" "+getString(R.string.health_step_num)+"\n  "+
                                                getString(R.string.health_calorie_unit)+": "+data.calorie[0]/10.0f+" kcal\n  "+
                                                getString(R.string.health_oxygn_step_unit)+": "+data.oxygen_step[0]/10+getString(R.string.health_step_num)+"\n  "+
                                                getString(R.string.health_oxygen_calorie_unit)+": "+data.oxygen_calorie[0]/10.0f+" kcal");
                holder.txt_desp_line2.setVisibility(View.VISIBLE);
                holder.txt_right_defualt_state.setText(Html.fromHtml(state));
            }else if(type == 7){
                if (view == null) {
                    view = mInflater.inflate(R.layout.liststyle_main, null);
                    holder = new ViewHolder();
                    ViewUtils.inject(holder, view, mContext);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                holder.title.setText("  "+data.temperature/10.0f+" ℃");
                state = getEartempLev(data.temperature/10.0f);
                holder.txt_desp_line2.setText("  " + Timer.getTime(data.mtime,"yyyy-M-d H:mm"));
                holder.txt_desp_line2.setVisibility(View.VISIBLE);
                holder.txt_right_defualt_state.setVisibility(View.VISIBLE);
                holder.img.setVisibility(View.GONE);
                holder.txt_right_defualt_state.setText(Html.fromHtml(state));
            }

            // Attached on every getView call, so a recycled row's listener is replaced and always
            // captures the position it now shows.
            addLongClickListener(holder ,i);
            return view;
        }

        private void addLongClickListener(ViewHolder holder, final int position) {

            // The listener sits on the whole-row layout bar from the ViewHolder.
            holder.bar.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    new CustomDialog(HealthMeasurDataActivity.this)
                            .setTitle(getString(R.string.health_do_data))
                            .setCancelable(true)
                            .setItems(new String[] {getString(R.string.health_del_data)}, new CustomDialogInterface.OnClickListener() {
                                @Override
                                public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {

                                    // The delete request is sent only when DevInfo.checkLoginType
                                    // accepts the device; the dialog is dismissed either way.
                                    if (DevInfo.checkLoginType(dev_handle,HealthMeasurDataActivity.this,getBaseContext())) {
                                        HealthMeasureData measure_item;
                                        // The row is read at click time by its captured position,
                                        // and mtime, fm_id, hdt and measure_cnt together select
                                        // the record to delete.
                                        measure_item = measure_list.get(position);
                                        CLib.ClMeasureDelete(dev_handle, measure_item.mtime, measure_item.fm_id, measure_item.hdt, measure_item.measure_cnt);
                                    }
                                    dialog.dismiss();

                                }
                            }).show();
                    // Consumed: the long press opened the menu.
                    return true;
                }
            });
        }

        public class ViewHolder {
            @ViewInject(R.id.img_list_defualt)
            ImageView img;
            @ViewInject(R.id.txt_list_defualt_desp1)
            TextView title;
            @ViewInject(R.id.txt_list_defualt_desp2)
            TextView txt_desp_line2;
            @ViewInject(R.id.txt_list_defualt_desp3)
            TextView txt_desp_line3;
            @ViewInject(R.id.txt_list_defualt_state)
            TextView txt_right_defualt_state;
            @ViewInject(R.id.rel_list_defualt)
            RelativeLayout bar;
        }
    }

    /**
     * Bands: BMI 28 or more is red, 24 up to 28 and below 18.5 are orange, and the rest is green.
     */
    private String getWeightLev(float weight){
        String result;
        // height is an int, so height*height is integer math before the float division.
        float bmi = 10000*weight/(height*height);

        if(bmi >= 28.0f){
            result = "<font color='red'>肥胖</font>";
        }else if(bmi >= 24.0f){
            result = "<font color='#ffa200'>偏胖</font>";
        }else if(bmi < 18.5){
            result = "<font color='#ffa200'>偏瘦</font>";
        }else{
            result = "<font color='green'>健康</font>";
        }

        return result;
    }

    /**
     * Thresholds depend on sex and on age above 60, 40 or 18. Any age of 18 or under matches no
     * branch and returns an empty string, so no fat label is shown. Example: a man aged 45 with
     * 25.0 is not below 11, not above 28, but above 23, which gives orange.
     */
    private String getFatLev(float fat){
        String result = "";

        if(is_man){
            if(age > 60){
                if(fat < 13.0f){
                    result = "<font color='#ffa200'>偏瘦</font>";
                }else if(fat > 30.0f){
                    result = "<font color='red'>肥胖</font>";
                }else if(fat > 25.0f){
                    result = "<font color='#ffa200'>偏胖</font>";
                }else {
                    result = "<font color='green'>健康</font>";
                }
            }else if(age > 40){
                if(fat < 11.0f){
                    result = "<font color='#ffa200'>偏瘦</font>";
                }else if(fat > 28.0f){
                    result = "<font color='red'>肥胖</font>";
                }else if(fat > 23.0f){
                    result = "<font color='#ffa200'>偏胖</font>";
                }else {
                    result = "<font color='green'>健康</font>";
                }
            }else if(age > 18){
                if(fat < 10.0f){
                    result = "<font color='#ffa200'>偏瘦</font>";
                }else if(fat > 27.0f){
                    result = "<font color='red'>肥胖</font>";
                }else if(fat > 22.0f){
                    result = "<font color='#ffa200'>偏胖</font>";
                }else {
                    result = "<font color='green'>健康</font>";
                }
            }
        }else{
            if(age > 60){
                if(fat < 22.0f){
                    result = "<font color='#ffa200'>偏瘦</font>";
                }else if(fat > 42.0f){
                    result = "<font color='red'>肥胖</font>";
                }else if(fat > 37.0f){
                    result = "<font color='#ffa200'>偏胖</font>";
                }else {
                    result = "<font color='green'>健康</font>";
                }
            }else if(age > 40){
                if(fat < 21.0f){
                    result = "<font color='#ffa200'>偏瘦</font>";
                }else if(fat > 41.0f){
                    result = "<font color='red'>肥胖</font>";
                }else if(fat > 36.0f){
                    result = "<font color='#ffa200'>偏胖</font>";
                }else {
                    result = "<font color='green'>健康</font>";
                }
            }else if(age > 18){
                if(fat < 20.0f){
                    result = "<font color='#ffa200'>偏瘦</font>";
                }else if(fat > 40.0f){
                    result = "<font color='red'>肥胖</font>";
                }else if(fat > 35.0f){
                    result = "<font color='#ffa200'>偏胖</font>";
                }else {
                    result = "<font color='green'>健康</font>";
                }
            }
        }

        return result;
    }

    /**
     * Systolic above 140 or below 90 is orange; exactly 140 or 90 is green.
     */
    private String getHighPressLev(float high_press){
        String result;

        if(high_press > 140.0f){
            result = "<font color='#ffa200'>偏高</font>";
        }else if(high_press < 90.0f){
            result = "<font color='#ffa200'>偏低</font>";
        }else{
            result = "<font color='green'>正常</font>";
        }

        return result;
    }

    /**
     * Diastolic is orange above 90 or below 60; stored 850 reads as 85.0, which is green.
     */
    private String getLowPressLev(float low_press){
        String result;

        if(low_press > 90.0f){
            result = "<font color='#ffa200'>偏高</font>";
        }else if(low_press < 60.0f){
            result = "<font color='#ffa200'>偏低</font>";
        }else{
            result = "<font color='green'>正常</font>";
        }

        return result;
    }

    /**
     * Pulse is green from 60 to 100 inclusive.
     */
    private String getPulseLev(float pulse){
        String result;

        if(pulse > 100.0f){
            result = "<font color='#ffa200'>偏高</font>";
        }else if(pulse < 60.0f){
            result = "<font color='#ffa200'>偏低</font>";
        }else{
            result = "<font color='green'>正常</font>";
        }

        return result;
    }

    /**
     * Visceral fat above 10 and above 5 get different orange labels; 5 or less is green.
     */
    private String getVFatLev(float v_fat){
        String result;

        if(v_fat > 10.0f){
            result = "<font color='#ffa200'>高</font>";
        }else if(v_fat > 5.0f){
            result = "<font color='#ffa200'>偏高</font>";
        }else{
            result = "<font color='green'>正常</font>";
        }

        return result;
    }

    /**
     * Orange above 85 or below 60; values in between are green.
     */
    private String getOxgnLev(float oxygn){
        String result;

        if(oxygn > 85.0f){
            result = "<font color='#ffa200'>偏高</font>";
        }else if(oxygn < 60.0f){
            result = "<font color='#ffa200'>偏低</font>";
        }else{
            result = "<font color='green'>正常</font>";
        }

        return result;
    }

    private String getSugarLev(float sugar){
        String result;

        // The float is widened to double before comparing. Stored 61 becomes 6.1f, whose double
        // value is just under 6.1, so it reads green rather than orange.
        if(sugar > 6.1){
            result = "<font color='#ffa200'>偏高</font>";
        }else if(sugar < 3.9){
            result = "<font color='#ffa200'>偏低</font>";
        }else{
            result = "<font color='green'>正常</font>";
        }

        return result;
    }

    private String getEartempLev(float temperature){
        String result;

        // 37.5 is exact in binary, so stored 375 is not above it and stays green.
        if(temperature > 37.5){
            result = "<font color='#ffa200'>偏高</font>";
        }else if(temperature <30){
            result = "<font color='#ffa200'>偏低</font>";
        }else{
            result = "<font color='green'>正常</font>";
        }

        return result;
    }

    private String getPedometerLev(float step){
        String result;

        // Compared with the tenths-scaled float from getView, so the bounds of 5000 and 300 refer
        // to the displayed step count.
        if(step > 5000){
            result = "<font color='#ffa200'>注意休息</font>";
        }else if(step < 300){
            result = "<font color='#ffa200'>缺少运动</font>";
        }else{
            result = "<font color='green'>正常</font>";
        }

        return result;
    }

    @Override
    protected void CallbackHandler(int event, int obj_handle, int err_no){

        // obj_handle is logged as eight hex digits.
        Log.CLib.i(String.format("Recv message, event=%d, obj_handle=0x%08x, callback_handle=%d", event, obj_handle, err_no));
        // The base class handles the event before this switch runs.
        super.CallbackHandler(event, obj_handle, err_no);

        Log.Annotation.e("Recv a mesage, event = " + event);

        switch (event) {
            case 1105:
                // Reads the record list for the current query and rebuilds the rows.
                getMeasureData();
                break;
            case 1106:
                // nothing found (the last record deleted): no rows
                getListData(null);
                AlertToast.showAlert(this, getString(R.string.common_fail));
                break;
            case 1107:{
                // Sends the saved query again, so the list refreshes through a later 1105 or 1106.
                CLib.ClMeasureQuery(dev_handle, query);
                AlertToast.showAlert(this, getString(R.string.common_success));
            }break;
            case 1108:
                // Only a failure message is shown; the rows stay as they are.
                AlertToast.showAlert(this, getString(R.string.common_fail));
                break;

            default:

                break;
        }

    }



    /**
     * Does nothing beyond the base class, and no device query or listener is released here.
     */
    public void onStop() {
        super.onStop();
    }

}
