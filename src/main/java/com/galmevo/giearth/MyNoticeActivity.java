/*
 * Shows the stored notices of one device as a list, and lets the user open, delete or clear them.
 * init finds the device from the launching intent and loads its notices through SQLiteUtils into
 * notices. It also builds noticeDigest, a title list kept index for index with notices. The
 * adapter reads both lists at the same position, so every removal must touch both. A tap routes a
 * notice by its format to a web page or a text dialog and marks it read; a long press offers
 * detail, single delete or delete all.
 */
package com.galmevo.giearth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.utils.NoticeNode;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MyNoticeActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{

    @ViewInject(R.id.common_list)
    private ListView                   noticeListView;

    /**
     * Notice titles shown by the list, one for each entry of notices at the same index; a null
     * title is stored as an empty string.
     */
    private ArrayList<String>          noticeDigest;

    private ArrayList<NoticeNode>      notices;

    private String                     username;
    private DevInfo                    devInfo;
    private MyAdapter                  adapter;

    public static final int            MSG_SYSTEM             = 5;
    public static final int            MSG_BUSSINESS          = 6;

    /**
     * Values of NoticeNode.noticeFormat that checkDetails switches on; for any other value nothing
     * is opened.
     */
    private static final int           FMT_HTTP               = 0;
    private static final int           FMT_URL                = 1;
    private static final int           FMT_STRING             = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_notice);
        setTitle(getString(R.string.my_inf));
        init();
        // init calls finish and returns early when there is no device, no database helper or no
        // stored notice, leaving noticeDigest null, so the list setup must be skipped.
        if (isFinishing())
            return;
        adapter = new MyAdapter(MyNoticeActivity.this, noticeDigest);
        noticeListView.setAdapter(adapter);
        noticeListView.setOnItemClickListener(this);
        noticeListView.setOnItemLongClickListener(this);
    }

    /**
     * Returning true consumes the long press, so onItemClick does not also fire for it. position
     * is final because the dialog listener reads it later, once the user picks an option.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        String item[] = { getString(R.string.check_msg_detail), getString(R.string.delete_this_msg), getString(R.string.delete_all) };
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitle(getString(R.string.title_control)).setCancelable(true).setItems(item, new CustomDialogInterface.OnClickListener()
        {
            @Override
            public void onClick(CustomDialogInterface dialog, int which, CharSequence sOption) {

                switch (which)
                {
                case (0):
                    checkDetails(position);
                    break;
                case (1):
                    // The row is deleted by its report id, then removed from both parallel lists
                    // at the same index so the adapter's lookups into notices stay aligned;
                    // removing the last one closes the screen.
                    SQLiteUtils.deleteCmtMsg(MyNoticeActivity.this, (int) notices.get(position).reportId, username);
                    noticeDigest.remove(position);
                    notices.remove(position);
                    if (notices.size() == 0)
                        finish();
                    adapter.notifyDataSetChanged();
                    break;
                case (2):
                    // Clears every stored notice for this username at once; the empty table stays
                    // for the readers of the device's messages.
                    SQLiteUtils.deleteCmtTable(MyNoticeActivity.this, username);
                    SQLiteUtils.createCmtTable(MyNoticeActivity.this, username);
                    AlertToast.showAlert(MyNoticeActivity.this, getString(R.string.all_delete));
                    finish();
                    break;
                default:
                    break;
                }
                dialog.dismiss();
            }

        }).show();
        return true;
    }

    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        checkDetails(position);
    }

    /**
     * offset indexes notices. An unread notice is marked read in the database before it is shown,
     * whatever its format; the read field of the in-memory node is not changed here.
     */
    public void checkDetails(int offset) {

        NoticeNode clickNode = notices.get(offset);
        int formatSign = clickNode.noticeFormat;
        int reportId = (int) clickNode.reportId;
        String data = clickNode.detailsUrl;
        if (clickNode.read == 0) {
            SQLiteUtils.updateCmtRead(this, reportId, "" + devInfo.sn);
        }
        Intent intentToWeb;
        Intent intentToWebHttp;
        switch (formatSign)
        {
        case FMT_HTTP:
            intentToWebHttp = new Intent(this, WebPageActivity.class);
            intentToWebHttp.putExtra("url", "file://" + getHtmlPath(data));
            intentToWebHttp.putExtra("title", notices.get(offset).notice);
            startActivity(intentToWebHttp);
            break;
        case FMT_URL:
            intentToWeb = new Intent(this, WebPageActivity.class);
            // For FMT_URL, detailsUrl itself is handed over as the address to load.
            intentToWeb.putExtra("url", data);
            intentToWeb.putExtra("title", notices.get(offset).notice);
            startActivity(intentToWeb);
            break;
        case FMT_STRING:
            // A nonzero judge makes the dialog carry the text; 2 is passed here so the notice body
            // appears.
            showAlert(2, notices.get(offset).detailsUrl);
            break;
        }
    }

    /**
     * Opens a cancelable detail dialog; with judge 0 only the title is shown and data is ignored.
     */
    public void showAlert(int judge, String data) {

        CustomDialog cDialog = new CustomDialog(this);
        cDialog.setTitle(getString(R.string.msg_detail));
        if (judge != 0) {
            cDialog.setMessage(data);
        }
        cDialog.setCancelable(true);
        cDialog.show();
    }

    public void init() {

        // The username extra is read first; only when it is absent is the device found from the
        // int extra dev_handle through CLib.DevLookup.
        username = getIntent().getStringExtra("username");
        if (username == null) {
            Bundle bundle = getIntent().getExtras();
            username = bundle.getString("username");
            int dev_handle = bundle.getInt("dev_handle");
            devInfo = CLib.DevLookup(dev_handle);
        }
        if (devInfo == null)
        {
            AlertToast.showAlert(this, getString(R.string.fail_receive_username));
            finish();
            return;
        }
        // username is replaced by the device serial as text. This is the same key passed to every
        // SQLiteUtils call here and in the delete handlers, so all of them work on one per-device
        // table.
        username = "" + devInfo.sn;
        if (SQLiteUtils != null) {
            SQLiteUtils.createCmtTable(this, "" + devInfo.sn);
            notices = SQLiteUtils.getAllCmtMsg(this, "" + devInfo.sn);
        } else {
            AlertToast.showAlert(this, getString(R.string.err_open));
            finish();
            return;
        }
        // The count is queried apart from the loaded list; zero or less shows a no-message toast
        // and closes before noticeDigest is built.
        int size = SQLiteUtils.getCmtMsgSize(this, "" + devInfo.sn);
        if (size <= 0) {
            AlertToast.showAlert(this, getString(R.string.no_cmt_message));
            finish();
            return;
        }
        noticeDigest = new ArrayList<String>();
        int len = notices.size();
        for (int i = 0; i < len; i++) {

            if (notices.get(i).notice == null) {
                noticeDigest.add("");
            } else {
                noticeDigest.add(notices.get(i).notice);
            }
        }
    }

    /**
     * Writes htmlString into fans_box_temp/temp.html under the app's files directory and returns
     * the file's path. The folder is created on first use, and the file is replaced on each call.
     * The bytes use the platform default charset. If writing fails, the error is only printed and
     * the path is still returned.
     */
    public String getHtmlPath(String htmlString) {

        File file = new File(getFilesDir().getAbsolutePath() + "/fans_box_temp");
        if (!file.exists()) {

            file.mkdir();
        }

        File htmlFile = new File(file.getAbsolutePath() + "/temp.html");
        if (htmlFile.exists()) {
            htmlFile.delete();
        }

        FileOutputStream fileOutputStream = null;
        try {
            htmlFile.createNewFile();
            fileOutputStream = new FileOutputStream(htmlFile);
            byte[] buffer = htmlString.getBytes();
            fileOutputStream.write(buffer);
            fileOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return htmlFile.getPath();
    }

    /**
     * Copies ihome.db from the com.galmevo.smarthome database directory to the root of external
     * storage in 1024-byte chunks. It then shows a toast and closes, even when the copy failed.
     */
    public void swap() {

        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/ihome.db");
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            fos = new FileOutputStream(file);
            fis = new FileInputStream(new File("/data/data/com.galmevo.smarthome/databases/ihome.db"));

            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {

                fos.write(buffer, 0, len);
            }
            fos.flush();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {

                    fos.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AlertToast.showAlert(this, "数据库转移完毕");
        finish();
    }

    /**
     * Row adapter over noticeDigest. getView also reads receipt times from the outer notices list
     * at the same position, so both lists must keep equal length. Item ids are just positions.
     */
    public class MyAdapter extends BaseAdapter
    {
        private LayoutInflater   inflater;
        private ArrayList<String> arrayList;

        public MyAdapter(Context context, ArrayList<String> arrayList) {

            this.arrayList = arrayList;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return arrayList.size();
        }

        public Object getItem(int position) {
            return arrayList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row already carries its ViewHolder in its tag, so only the two texts are
            // reset. A new row is inflated, its holder filled through ViewUtils.inject, and the
            // holder stored as the tag for reuse.
            if (convertView != null) {

                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.textView.setText(arrayList.get(position));
                holder.textViewTime.setText(notices.get(position).receiptTime);

            } else {
                ViewHolder holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.my_notice_item, null);
                ViewUtils.inject(holder, convertView, MyNoticeActivity.this);
                holder.textView.setText(arrayList.get(position));
                holder.textViewTime.setText(notices.get(position).receiptTime);
                convertView.setTag(holder);
            }
            return convertView;
        }
    }

    public class ViewHolder
    {
        @ViewInject(R.id.notice_title)
        TextView textView;
        @ViewInject(R.id.notice_title_time)
        TextView textViewTime;
    }
}
