/*
 * Stores accounts, devices, alarm logs and notice messages in two private SQLite files, ihome.db
 * and log.db, opened through Context.openOrCreateDatabase. ihome.db holds the fixed user,
 * phone_uuid and v3 tables, plus per-name tables whose names start with "user_" or "report_" and
 * are quoted by tableName; log.db holds one "sn_" table per device. The database methods open
 * their file, run their statements, close it and null the handle field, so no connection outlives
 * a call. Passwords go through MyCrypt, keyed by a serial or phone number parsed as a long. Notice
 * methods without a username argument use the name stored by create_msg_table, so that call has to
 * come first.
 */
package com.ixnezo.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixnezo.clib.AlarmMsg;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.UserInfo;

import java.util.ArrayList;
import java.util.Collections;

public class SQLiteHelper
{

    /**
     * File name for openOrCreateDatabase, which with MODE_PRIVATE keeps the file in the app's own
     * database directory and creates it on first use.
     */
    public static final String db_name_ihome = "ihome.db";
    /**
     * Alarm logs live in this separate file, so the log methods never touch the account tables.
     */
    private final String db_name_log = "log.db";

    // 全局实例，存放保存唯一实例
    private static SQLiteHelper _instance = null;

    // database实例
    private SQLiteDatabase db_log = null;
    /**
     * Both handle fields belong to the instance, so every method on one instance shares them; only
     * the notice methods hold the instance lock while they use db_ihome.
     */
    private SQLiteDatabase db_ihome = null;

    // user
    public static final String table_user = "user";

    /**
     * The column order in create_main_db fixes the cursor indexes the readers use: id 0, username
     * 1, password 2, is_phone_user 3, sn_or_phone 4, current 5, dev_type 6.
     */
    private final String table_user_username = "username";
    private final String table_user_password = "password";
    private final String table_user_sn_or_phone = "sn_or_phone";
    private final String table_user_current = "current";
    private final String table_is_phone_user = "is_phone_user";
    private final String table_user_dev_type = "dev_type";
    // log
    private final String table_log_alarm_time = "time";
    /**
     * Column order from initLog, which fixes the indexes in get_logs: id 0, uuid 1, isread 2, type
     * 3, alarmid 4, time 5, duration 6, name 7, msg 8.
     */
    private final String table_log_alarm_duration = "duration";
    private final String table_log_alarm_type = "type";
    private final String table_log_alarm_uuid = "uuid";
    private final String table_log_alarm_alarmid = "alarmid";
    private final String table_log_alarm_isread = "isread";
    private final String table_log_arlam_name = "name";
    private final String table_log_alarm_msg = "msg";
    // phone_uuid
    private final String table_phone_uuid = "phone_uuid";
    /**
     * Text column at cursor index 1 of the phone_uuid table, read by get_old_uuid.
     */
    private final String table_phone_uuid_str = "phone_uuid_str";

    // V3
    private final String table_v3 = "v3";
    /**
     * The v3 columns sit at id 0, sn 1, username 2, password 3, current 4, venderid 5, area 6;
     * get_all_v3_devs reads indexes 1 to 3.
     */
    private final String table_v3_sn = "sn";
    private final String table_v3_username = "username";
    private final String table_v3_password = "password";
    private final String table_v3_current = "current";
    private final String table_v3_venderid = "venderid";
    private final String table_v3_area = "area";

    /**
     * Prefix joined to a username by tableName to name one notice table per user; it differs from
     * the fixed table "user" by the trailing underscore.
     */
    private final String table_name = "user_";
    /**
     * Prefix for the per-name tables that keep one report id per cmt_sn.
     */
    private final String table_report_name = "report_";
    /**
     * Notice table columns in creation order: id 0, report_id 1, dev_sn or cmt_sn 2, notice 3,
     * details_url 4, type 5, format 6, read 7, receipt_time 8. The notice readers use these
     * indexes.
     */
    private final String table_report_id = "report_id";
    private final String table_dev_sn = "dev_sn";
    private final String table_cmt_sn = "cmt_sn";
    private final String table_notice = "notice";
    private final String table_details = "details_url";
    private final String table_msg_type = "type";
    private final String table_msg_format = "format";
    private final String table_read = "read";
    private final String table_receipt_time = "receipt_time";
    /**
     * Set only by create_msg_table and read by the notice methods that take no username. Before
     * that call it is null, and Java string joining turns the table name into "user_null".
     */
    private String username;

    /**
     * Lazily creates one shared instance on the first call. The constructor stays public, so
     * other instances can still be made, each with its own username and handles.
     */
    public static SQLiteHelper getInstance()
    {
        if (_instance == null)
        {
            _instance = new SQLiteHelper();
        }
        return _instance;
    }

    /**
     * No setup is done, so both handles and username start out null.
     */
    public SQLiteHelper()
    {
        super();
    }

    /**
     * Every public method opens the database, does its work and closes it again, so db_ihome
     * is null between calls.
     */
    private void open_db_ihome(Context ctx)
    {
        // Each call opens a new connection; the null factory gives the default cursors. The
        // methods pair every open with close_db_ihome.
        db_ihome = ctx.openOrCreateDatabase(db_name_ihome, Context.MODE_PRIVATE, null);
    }

    private void open_db_log(Context ctx)
    {
        // Same pattern for log.db; close_db_log undoes it.
        db_log = ctx.openOrCreateDatabase(db_name_log, Context.MODE_PRIVATE, null);
    }

    /**
     * The user, v3 and phone_uuid methods query these tables, so this must run before them on a
     * fresh install. IF NOT EXISTS makes repeat calls leave existing tables, rows and column
     * layouts as they are.
     */
    public void create_main_db(Context ctx)
    {
        open_db_ihome(ctx);

        // char and varchar columns get SQLite TEXT affinity, so numbers written into sn_or_phone
        // are stored as their decimal text.
        String sql = "CREATE TABLE IF NOT EXISTS " + table_user + "(id integer primary key,"
                + table_user_username + " varchar(16)," + table_user_password + " char(128)," + table_is_phone_user
                + " char(1)," + table_user_sn_or_phone + " char(12)," + table_user_current + " char(1),"
                + table_user_dev_type + " integer);";
        db_ihome.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS " + table_phone_uuid + "(id integer primary key,"
                + table_phone_uuid_str + " varchar);";
        db_ihome.execSQL(sql);

        // The sn column is char(12), so a long written here is stored as text, for example 123456
        // becomes the text 123456.
        sql = "CREATE TABLE IF NOT EXISTS " + table_v3 + "(id integer primary key," + table_v3_sn + " char(12),"
                + table_v3_username + " varchar(16)," + table_v3_password + " char(128)," + table_v3_current
                + " char(1)," + table_v3_venderid + " char(128)," + table_v3_area + " char(128));";
        db_ihome.execSQL(sql);

        close_db_ihome();
    }

    /**
     * Nulling the field after close keeps a later call from reusing a closed handle.
     */
    private void close_db_ihome()
    {
        // The null check lets close run when no open happened, for example on the early return
        // paths.
        if (db_ihome != null)
        {
            db_ihome.close();
        }
        db_ihome = null;
    }

    private void close_db_log()
    {
        if (db_log != null)
        {
            db_log.close();
        }
        db_log = null;
    }

    /**
     * Wraps the joined name in double quotes and doubles any quote inside it, so the whole string
     * stays one SQL identifier. Example: prefix "user_" and name ab"c give "user_ab""c", with the
     * outer quotes included.
     */
    private static String tableName(String prefix, String name)
    {
        String table = prefix + name;
        return "\"" + table.replace("\"", "\"\"") + "\"";
    }

    /**
     * Builds one DevInfo per v3 row in the order SQLite returns the rows; an empty table gives an
     * empty list.
     */
    public ArrayList<DevInfo> get_all_v3_devs(Context ctx)
    {
        ArrayList<DevInfo> ret = new ArrayList<DevInfo>();

        open_db_ihome(ctx);

        String sql = "SELECT * FROM " + table_v3 + ";";
        Cursor cursor = db_ihome.rawQuery(sql, null);

        while (cursor.moveToNext())
        {
            DevInfo dev = new DevInfo();
            String sn = cursor.getString(1);
            String name = cursor.getString(2);
            String passwd = cursor.getString(3);

            // The sn text is parsed back to a long; a null or non-numeric value throws
            // NumberFormatException, leaving the cursor and database open.
            dev.sn = Long.parseLong(sn);
            dev.name = name;
            // Decrypts with the same long sn that insert_v3_dev and update_v3_dev used as the key
            // when encrypting.
            dev.password = MyCrypt.decrypt_passwd(Long.parseLong(sn), passwd);

            ret.add(dev);
        }
        // The cursor is closed before the database so the connection is not closed while a query
        // is still live.
        if (!cursor.isClosed())
        {
            cursor.close();
        }

        close_db_ihome();

        return ret;
    }

    /**
     * Needs db_ihome already open; the public caller opens and closes it around this call.
     */
    private boolean insert_v3_dev(DevInfo v3_dev)
    {
        // The venderid, area and current columns are not set here, so they stay NULL on inserted
        // rows.
        ContentValues cvalue = new ContentValues();
        cvalue.put(table_v3_sn, v3_dev.sn);
        cvalue.put(table_v3_username, v3_dev.name);
        cvalue.put(table_v3_password, (MyCrypt.encrypt_passwd(v3_dev.sn, v3_dev.password)));

        // The method's true result does not depend on the row id that insert returns.
        db_ihome.insert(table_v3, null, cvalue);

        return true;
    }

    /**
     * Needs db_ihome already open. The row is matched by sn rendered with String.valueOf.
     */
    private boolean update_v3_dev(DevInfo v3_dev)
    {

        ContentValues cvalue = new ContentValues();
        cvalue.put(table_v3_sn, v3_dev.sn);
        cvalue.put(table_v3_username, v3_dev.name);
        cvalue.put(table_v3_password, (MyCrypt.encrypt_passwd(v3_dev.sn, v3_dev.password)));

        // Every row whose sn text matches is rewritten. Example: sn 12345 is bound as the text
        // 12345 and matches a row stored by insert_v3_dev from the same long.
        db_ihome.update(table_v3, cvalue, table_v3_sn + " = ?", new String[] { String.valueOf(v3_dev.sn) });
        return true;
    }

    /**
     * Chooses update or insert from a lookup on the same String.valueOf text that update_v3_dev
     * matches, so an existing device is rewritten rather than added twice.
     */
    public boolean update_or_insert_v3_dev(Context ctx, DevInfo dev)
    {

        if (dev == null)
        {
            return false;
        }

        boolean ret = false;

        open_db_ihome(ctx);

        String sql = "SELECT * FROM " + table_v3 + " WHERE " + table_v3_sn + " = ?;";
        // The sn is bound as a query argument rather than joined into the SQL text.
        Cursor cursor = db_ihome.rawQuery(sql, new String[] { String.valueOf(dev.sn) });

        // Any count above zero takes the update path; only a count of zero inserts.
        if (cursor.getCount() > 0)
        {
            ret = update_v3_dev(dev);
        }
        else
        {
            ret = insert_v3_dev(dev);
        }

        if (!cursor.isClosed())
        {
            cursor.close();
        }

        // The cursor is closed before the database.
        close_db_ihome();

        return ret;

    }

    /**
     * The v3_dev argument is not null-checked. The result is true whether or not a row was
     * removed.
     */
    public boolean remove_v3_dev(Context ctx, DevInfo v3_dev)
    {
        boolean ret = true;

        open_db_ihome(ctx);

        // Rows are matched on the text returned by MyUtils.FormatSn, so a row is deleted only when
        // that text equals the stored sn text.
        String str_sn = MyUtils.FormatSn(v3_dev.sn);

        db_ihome.delete(table_v3, table_v3_sn + " = ?", new String[] { str_sn });

        close_db_ihome();

        return ret;
    }

    /**
     * Reads every user row and sets is_login true on all of them. The current flag is passed on
     * through last_err as 1 or 0, not through is_login.
     */
    public ArrayList<UserInfo> get_all_old_user(Context ctx)
    {
        ArrayList<UserInfo> ret = new ArrayList<UserInfo>();

        open_db_ihome(ctx);

        String sql = "SELECT * FROM " + table_user + ";";
        Cursor cursor = db_ihome.rawQuery(sql, null);

        while (cursor.moveToNext())
        {
            UserInfo user = new UserInfo();
            String name = cursor.getString(1);
            String passwd = cursor.getString(2);
            String str_sn_or_phone = cursor.getString(4);
            int dev_type = cursor.getInt(6);
            // Any non-zero value in column 5 counts as current.
            boolean is_current = (cursor.getInt(5) == 0 ? false : true);

            user.username = name;
            user.last_err = (is_current ? 1 : 0);
            user.is_login = true;

            // A phone user is recognised when its sn_or_phone text equals FormatSn(0); any other
            // value is parsed as a device serial.
            if (str_sn_or_phone.equals(MyUtils.FormatSn(0)))
            {
                // The key is the username with a 0 appended and parsed as a long, for example
                // username 12345 gives 123450. Rows that are not current get an empty password.
                user.password = (is_current ? MyCrypt.decrypt_passwd(Long.parseLong(user.username + "0"), passwd) : "");
                user.is_phone_user = true;
            }
            else
            {
                // A sn_or_phone value that is not a number makes Long.parseLong throw
                // NumberFormatException.
                user.password = (is_current ? MyCrypt.decrypt_passwd(Long.parseLong(str_sn_or_phone), passwd) : "");
                user.is_phone_user = false;
                user.num_dev = 1;
                user.dev = new DevInfo[user.num_dev];
                DevInfo dev = new DevInfo();

                dev.name = user.username;
                dev.sn = Long.parseLong(str_sn_or_phone);
                // Replaces the password set just above with a decryption done whether or not the
                // row is current, so device rows always carry the decrypted password.
                user.password = MyCrypt.decrypt_passwd(dev.sn, cursor.getString(2));
                dev.password = user.password;
                user.dev[0] = dev;
            }

            ret.add(user);
        }
        if (!cursor.isClosed())
        {
            cursor.close();
        }

        close_db_ihome();

        return ret;
    }

    /**
     * Needs db_ihome already open; update_or_insert_user opens and closes it around this call.
     */
    private boolean insert_user(UserInfo user, boolean set_current, int dev_type)
    {
        ContentValues cvalue = new ContentValues();

        cvalue.put(table_user_username, user.username);
        if (set_current)
        {
            cvalue.put(table_user_current, 1);
            // Clears the flag on every current row before the new row is written as current. This
            // runs before the checks below, so a false return can still leave no row flagged
            // current.
            String sql = "UPDATE " + table_user + " SET " + table_user_current + " = 0" + " WHERE " + table_user_current
                    + " = 1";
            db_ihome.execSQL(sql);
        }
        else
            cvalue.put(table_user_current, 0);

        cvalue.put(table_user_dev_type, dev_type);

        if (user.is_phone_user)
        {
            // A phone user whose name fails MyUtils.isPhoneNumber is not stored.
            if (!MyUtils.isPhoneNumber(user.username))
            {
                return false;
            }
            cvalue.put(table_is_phone_user, 1);
            cvalue.put(table_user_sn_or_phone, user.username);
            // The phone number parsed as a long is the encryption key; a number outside the long
            // range throws NumberFormatException.
            cvalue.put(table_user_password, (MyCrypt.encrypt_passwd(Long.parseLong(user.username), user.password)));
        }
        else
        {
            cvalue.put(table_is_phone_user, 0);
            // A device user needs at least one device, and only dev[0] is stored: its serial
            // becomes sn_or_phone and the password key.
            if (user.dev == null || user.num_dev <= 0)
            {
                return false;
            }
            // The long serial lands in a TEXT-affinity column, so it is stored as its decimal
            // text.
            cvalue.put(table_user_sn_or_phone, user.dev[0].sn);
            cvalue.put(table_user_password, (MyCrypt.encrypt_passwd(user.dev[0].sn, user.password)));
        }

        db_ihome.insert(table_user, null, cvalue);

        return true;

    }

    /**
     * Needs db_ihome already open. It rewrites the row found by update_or_insert_user, using the
     * same key: the username for phone users, the FormatSn text of dev[0].sn for device users.
     */
    private boolean update_user(UserInfo user, boolean set_current, int dev_type)
    {

        ContentValues cvalue = new ContentValues();

        cvalue.put(table_user_username, user.username);

        if (set_current)
        {
            cvalue.put(table_user_current, 1);
            String sql = "UPDATE " + table_user + " SET " + table_user_current + " = 0" + " WHERE " + table_user_current
                    + " = 1";

            // As in insert_user, the flag is cleared on all rows before the checks that can return
            // false.
            db_ihome.execSQL(sql);
        }
        else
        {
            cvalue.put(table_user_current, 0);
        }
        cvalue.put(table_user_dev_type, dev_type);

        if (user.is_phone_user)
        {
            if (!MyUtils.isPhoneNumber(user.username))
            {
                return false;
            }
            cvalue.put(table_is_phone_user, 1);
            cvalue.put(table_user_sn_or_phone, user.username);
            cvalue.put(table_user_password, (MyCrypt.encrypt_passwd(Long.parseLong(user.username), user.password)));

            // Matches on the phone number text stored in sn_or_phone; every matching row is
            // rewritten.
            db_ihome.update(table_user, cvalue, table_user_sn_or_phone + " = ?", new String[] { user.username });
        }
        else
        {
            cvalue.put(table_is_phone_user, 0);
            if (user.dev == null || user.num_dev <= 0)
            {
                return false;
            }
            // The device key is rewritten as the FormatSn text, so later lookups with that text
            // find this row.
            String sn = MyUtils.FormatSn(user.dev[0].sn);

            cvalue.put(table_user_password, (MyCrypt.encrypt_passwd(user.dev[0].sn, user.password)));
            cvalue.put(table_user_sn_or_phone, sn);

            db_ihome.update(table_user, cvalue, table_user_sn_or_phone + " = ?", new String[] { sn });
        }

        return true;
    }

    /**
     * Returns false for null or for a user whose is_login is false, without touching the
     * database.
     */
    public boolean update_or_insert_user(Context ctx, UserInfo user, boolean set_current, int dev_type)
    {

        if (user == null || !user.is_login)
        {
            return false;
        }

        boolean ret = false;

        open_db_ihome(ctx);

        // The key is built exactly as update_user and remove_user build it, so the lookup, update
        // and delete all reach the same row.
        String sn_or_username = null;

        if (user.is_phone_user)
        {
            sn_or_username = user.username;
        }
        else if (user.dev != null && user.num_dev > 0)
        {
            sn_or_username = MyUtils.FormatSn(user.dev[0].sn);
        }
        else
        {
            // The database is already open at this point, so it is closed before the early return.
            close_db_ihome();
            return false;
        }

        String sql = "SELECT * FROM " + table_user + " WHERE " + table_user_sn_or_phone + " = ?;";
        Cursor cursor = db_ihome.rawQuery(sql, new String[] { sn_or_username });

        // Any existing row takes the update path; only when no row has this key is a new row
        // inserted.
        if (cursor.getCount() > 0)
        {
            ret = update_user(user, set_current, dev_type);
        }
        else
        {
            ret = insert_user(user, set_current, dev_type);
        }

        if (!cursor.isClosed())
        {
            cursor.close();
        }

        close_db_ihome();

        return ret;

    }

    /**
     * Builds one UserInfo per row. Device rows get a single DevInfo with the serial from column 4
     * and sub_type from dev_type. Phone rows are kept only when the username passes isPhoneNumber;
     * other rows are dropped by continue.
     */
    public ArrayList<UserInfo> get_alluser(Context ctx)
    {
        ArrayList<UserInfo> out = new ArrayList<UserInfo>();

        open_db_ihome(ctx);

        String sql = "SELECT * FROM " + table_user + ";";
        Cursor cursor = db_ihome.rawQuery(sql, null);

        while (cursor.moveToNext())
        {
            UserInfo user = new UserInfo();

            user.username = cursor.getString(1);

            // Column 3 is the is_phone_user flag; zero selects the device mapping.
            if (cursor.getInt(3) == 0)
            {
                user.is_phone_user = false;
                user.num_dev = 1;
                user.dev = new DevInfo[user.num_dev];
                DevInfo dev = new DevInfo();
                dev.name = user.username;
                // Column 4 is read as a long; the decimal text stored there converts back to the
                // serial.
                dev.sn = cursor.getLong(4);
                user.password = MyCrypt.decrypt_passwd(dev.sn, cursor.getString(2));
                dev.password = user.password;
                dev.sub_type = cursor.getInt(6);
                user.dev[0] = dev;
            }
            else if (MyUtils.isPhoneNumber(user.username))
            {
                // Decrypts with the phone number as the key, mirroring insert_user and
                // update_user.
                user.password = MyCrypt.decrypt_passwd(Long.parseLong(user.username), cursor.getString(2));
                user.is_phone_user = true;

            }
            else
                continue;
            // Column 5 is the current flag; it is surfaced as is_login.
            if (cursor.getInt(5) == 0)
                user.is_login = false;
            else
                user.is_login = true;

            out.add(user);
        }

        if (!cursor.isClosed())
        {
            cursor.close();
        }

        close_db_ihome();

        return out;
    }

    /**
     * The user argument is not null-checked. The result is false only for a device user with no
     * device; a delete that matches nothing still returns true.
     */
    public boolean remove_user(Context ctx, UserInfo user)
    {
        boolean ret = true;

        open_db_ihome(ctx);

        String sn_or_phone = null;

        if (user.is_phone_user)
        {
            sn_or_phone = user.username;
        }
        else if (user.dev != null && user.num_dev > 0)
        {
            // Same key as update_or_insert_user builds, so the row that was written is the one
            // removed.
            sn_or_phone = MyUtils.FormatSn(user.dev[0].sn);
        }
        else
        {
            close_db_ihome();
            return false;
        }

        db_ihome.delete(table_user, table_user_sn_or_phone + " = ?", new String[] { sn_or_phone });

        close_db_ihome();

        return ret;
    }

    /**
     * Same row mapping as get_alluser, limited to rows flagged as phone users.
     */
    public ArrayList<UserInfo> get_phone_user(Context ctx)
    {
        ArrayList<UserInfo> out = new ArrayList<UserInfo>();
        open_db_ihome(ctx);

        // Only rows flagged 1 are read, so the device branch below never runs; the isPhoneNumber
        // check can still drop rows.
        String sql = "SELECT * FROM " + table_user + " WHERE " + table_is_phone_user + " = 1;";
        Cursor cursor = db_ihome.rawQuery(sql, null);

        while (cursor.moveToNext())
        {
            UserInfo user = new UserInfo();

            user.username = cursor.getString(1);

            if (cursor.getInt(3) == 0)
            {
                user.is_phone_user = false;
                user.num_dev = 1;
                user.dev = new DevInfo[user.num_dev];
                DevInfo dev = new DevInfo();
                dev.name = user.username;
                dev.sn = cursor.getLong(4);
                user.password = MyCrypt.decrypt_passwd(dev.sn, cursor.getString(2));
                dev.password = user.password;
                dev.sub_type = cursor.getInt(6);
                user.dev[0] = dev;
            }
            else if (MyUtils.isPhoneNumber(user.username))
            {
                user.password = MyCrypt.decrypt_passwd(Long.parseLong(user.username), cursor.getString(2));
                user.is_phone_user = true;

            }
            else
                continue;
            if (cursor.getInt(5) == 0)
                user.is_login = false;
            else
                user.is_login = true;

            out.add(user);
        }

        if (!cursor.isClosed())
        {
            cursor.close();
        }

        close_db_ihome();

        return out;
    }

    /**
     * Same row mapping as get_alluser, limited to rows flagged as device users.
     */
    public ArrayList<UserInfo> get_device_user(Context ctx)
    {
        ArrayList<UserInfo> out = new ArrayList<UserInfo>();
        open_db_ihome(ctx);

        // Only rows flagged 0 are read, so every row takes the device branch and none is skipped.
        String sql = "SELECT * FROM " + table_user + " WHERE " + table_is_phone_user + " = 0;";
        Cursor cursor = db_ihome.rawQuery(sql, null);

        while (cursor.moveToNext())
        {
            UserInfo user = new UserInfo();

            user.username = cursor.getString(1);

            if (cursor.getInt(3) == 0)
            {
                user.is_phone_user = false;
                user.num_dev = 1;
                user.dev = new DevInfo[user.num_dev];
                DevInfo dev = new DevInfo();
                dev.name = user.username;
                dev.sn = cursor.getLong(4);
                user.password = MyCrypt.decrypt_passwd(dev.sn, cursor.getString(2));
                dev.password = user.password;
                dev.sub_type = cursor.getInt(6);
                user.dev[0] = dev;
            }
            else if (MyUtils.isPhoneNumber(user.username))
            {
                user.password = MyCrypt.decrypt_passwd(Long.parseLong(user.username), cursor.getString(2));
                user.is_phone_user = true;

            }
            else
                continue;
            if (cursor.getInt(5) == 0)
                user.is_login = false;
            else
                user.is_login = true;

            out.add(user);
        }

        if (!cursor.isClosed())
        {
            cursor.close();
        }

        close_db_ihome();

        return out;
    }

    /**
     * Each row flagged current replaces the previous result, so with several such rows the last
     * one returned wins; with none the result is null. sub_type is not filled in here.
     */
    public UserInfo get_current_user(Context ctx)
    {

        UserInfo user = null;

        open_db_ihome(ctx);

        String sql = "SELECT * FROM " + table_user + " WHERE " + table_user_current + " = 1;";
        Cursor cursor = db_ihome.rawQuery(sql, null);

        while (cursor.moveToNext())
        {
            user = new UserInfo();

            user.username = cursor.getString(1);

            if (cursor.getInt(3) == 0)
            {
                user.is_phone_user = false;
                user.num_dev = 1;
                user.dev = new DevInfo[user.num_dev];
                DevInfo dev = new DevInfo();
                dev.name = user.username;
                dev.sn = cursor.getLong(4);
                user.password = MyCrypt.decrypt_passwd(dev.sn, cursor.getString(2));
                dev.password = user.password;
                user.dev[0] = dev;

            }
            else if (MyUtils.isPhoneNumber(user.username))
            {
                user.password = MyCrypt.decrypt_passwd(Long.parseLong(user.username), cursor.getString(2));
                user.is_phone_user = true;

            }
            else
                continue;
            if (cursor.getInt(5) == 0)
                user.is_login = false;
            else
                user.is_login = true;
        }

        if (!cursor.isClosed())
        {
            cursor.close();
        }

        close_db_ihome();

        return user;

    }

    /**
     * Creates the log table for one device, named sn_ plus the FormatSn text. The other log
     * methods query that table, so calling them for a serial with no table raises an
     * SQLiteException.
     */
    public void initLog(Context ctx, long sn)
    {
        String str_sn = MyUtils.FormatSn(sn);

        open_db_log(ctx);

        // Column order fixes the indexes that get_logs reads.
        String sql = "CREATE TABLE IF NOT EXISTS sn_" + str_sn + "(id integer primary key," + table_log_alarm_uuid
                + " integer," + table_log_alarm_isread + " integer," + table_log_alarm_type + " integer,"
                + table_log_alarm_alarmid + " integer," + table_log_alarm_time + " integer," + table_log_alarm_duration
                + " integer," + table_log_arlam_name + " varchar," + table_log_alarm_msg + " varchar);";

        db_log.execSQL(sql);

        close_db_log();
    }

    /**
     * A null array returns before any database is opened. Each element becomes one row, inserted
     * one at a time without a transaction.
     */
    public void insertLogs(Context ctx, long sn, AlarmMsg[] logs)
    {
        String str_sn = MyUtils.FormatSn(sn);

        if (null == logs) return;

        open_db_log(ctx);

        for (int i = 0; i < logs.length; ++i)
        {
            AlarmMsg log = logs[i];
            ContentValues cvalue = new ContentValues();

            cvalue.put(table_log_alarm_uuid, log.alarm_uuid);
            // is_read is stored as 1 or 0, the form get_logs and the unread counts test.
            cvalue.put(table_log_alarm_isread, log.is_read ? 1 : 0);
            cvalue.put(table_log_alarm_type, log.alarm_type);
            cvalue.put(table_log_alarm_alarmid, log.alarm_id);
            cvalue.put(table_log_alarm_time, log.alarm_time);
            cvalue.put(table_log_alarm_duration, log.alarm_duration);
            cvalue.put(table_log_arlam_name, log.alarm_name);
            cvalue.put(table_log_alarm_msg, log.alarm_msg);

            db_log.insert("sn_" + str_sn, null, cvalue);
        }

        close_db_log();
    }

    /**
     * Returns every row for the device with the newest time first; an empty table gives an empty
     * list.
     */
    public ArrayList<AlarmMsg> get_logs(Context ctx, long sn)
    {
        open_db_log(ctx);

        String str_sn = MyUtils.FormatSn(sn);
        String sql = "SELECT * FROM sn_" + str_sn + " ORDER BY " + table_log_alarm_time + " DESC;";
        Cursor cursor = db_log.rawQuery(sql, null);
        ArrayList<AlarmMsg> out = new ArrayList<AlarmMsg>();

        while (cursor.moveToNext())
        {
            AlarmMsg log = new AlarmMsg();
            log.alarm_uuid = cursor.getInt(1);
            log.is_read = (cursor.getInt(2) != 0);
            log.alarm_type = cursor.getInt(3);
            log.alarm_id = cursor.getInt(4);
            // Time and duration are read back as int, so only values that fit in an int survive
            // the round trip.
            log.alarm_time = cursor.getInt(5);
            log.alarm_duration = cursor.getInt(6);
            log.alarm_name = cursor.getString(7);
            log.alarm_msg = cursor.getString(8);

            out.add(log);
        }

        if (!cursor.isClosed())
        {
            cursor.close();
        }

        close_db_log();

        return out;
    }

    /**
     * Counts the unread rows for the device by the cursor's row count.
     */
    public int get_unread_logs(Context ctx, long sn)
    {
        open_db_log(ctx);

        int ret;
        String str_sn = MyUtils.FormatSn(sn);
        String sql = "SELECT * FROM sn_" + str_sn + " WHERE " + table_log_alarm_isread + " = 0;";
        Cursor cursor = db_log.rawQuery(sql, null);

        ret = cursor.getCount();

        if (!cursor.isClosed())
        {
            cursor.close();
        }

        close_db_log();

        return ret;
    }

    /**
     * Narrows the unread count to one alarm id and type. Both are ints joined into the SQL text,
     * so only digits and a minus sign can appear there.
     */
    public int get_unread_logs(Context ctx, long sn, int local_id, int type)
    {
        open_db_log(ctx);

        int ret;
        String str_sn = MyUtils.FormatSn(sn);
        String sql = "SELECT * FROM sn_" + str_sn + " WHERE " + table_log_alarm_isread + " = 0 AND "
                + table_log_alarm_alarmid + " = " + local_id + " AND " + table_log_alarm_type + " = " + type + ";";
        Cursor cursor = db_log.rawQuery(sql, null);

        ret = cursor.getCount();

        if (!cursor.isClosed())
        {
            cursor.close();
        }

        close_db_log();

        return ret;
    }

    public void delete_log(Context ctx, long sn, int uuid)
    {
        open_db_log(ctx);

        String str_sn = MyUtils.FormatSn(sn);

        // The int is bound as text. SQLite gives it numeric affinity against the integer column,
        // so the argument "5" matches a stored 5.
        db_log.delete("sn_" + str_sn, table_log_alarm_uuid + " = ?", new String[] { "" + uuid });

        close_db_log();
    }

    public void delete_log_by_local_id(Context ctx, long sn, int local_id)
    {
        open_db_log(ctx);

        String str_sn = MyUtils.FormatSn(sn);

        // Deletes every row with this alarm id, whatever its read state.
        db_log.delete("sn_" + str_sn, table_log_alarm_alarmid + " = ?", new String[] { "" + local_id });

        close_db_log();
    }

    /**
     * Returns the number of unread rows with this alarm id, and marks every row with that id
     * read.
     */
    public int set_log_read(Context ctx, long sn, int local_id)
    {
        String str_sn = MyUtils.FormatSn(sn);
        int ret;
        open_db_log(ctx);

        String sql = "SELECT * FROM sn_" + str_sn + " WHERE " + table_log_alarm_isread + " = 0 AND "
                + table_log_alarm_alarmid + " = " + local_id + ";";
        Cursor cursor = db_log.rawQuery(sql, null);

        // The count is taken before the update. Example: three rows with alarm id 7, two of them
        // unread: 2 is returned and afterwards all three are read.
        ret = cursor.getCount();

        sql = "UPDATE sn_" + str_sn + " SET " + table_log_alarm_isread + " = 1 WHERE " + table_log_alarm_alarmid
                + " = " + local_id;

        db_log.execSQL(sql);

        if (!cursor.isClosed())
        {
            cursor.close();
        }

        close_db_log();

        return ret;
    }

    /**
     * Marks every unread log for the device read.
     */
    public void set_all_log_read(Context ctx, long sn)
    {
        String str_sn = MyUtils.FormatSn(sn);
        open_db_log(ctx);

        String sql = "UPDATE sn_" + str_sn + " SET " + table_log_alarm_isread + " = 1 WHERE " + table_log_alarm_isread
                + " = 0";

        db_log.execSQL(sql);

        close_db_log();
    }

    /**
     * Also stores username in the field used by the notice methods that take no name, so it must
     * run before them. With IF NOT EXISTS, a table made earlier for the same name, for example by
     * createCmtTable, keeps its own columns.
     */
    public void create_msg_table(Context ctx, String username)
    {
        open_db_ihome(ctx);
        String table;
        this.username = username;
        // Column 2 here is dev_sn, while createCmtTable uses cmt_sn for the same prefix; insert
        // and insertCmtMsg each need a table with their own column.
        table = "CREATE TABLE IF NOT EXISTS " + tableName(table_name, username) + "(id integer primary key," + table_report_id
                + " char(8)," + table_dev_sn + " char(8)," + table_notice + " char(128)," + table_details
                + " char(1024)," + table_msg_type + " char(4)," + table_msg_format + " char(4)," + table_read
                + " char(1)," + table_receipt_time + " char(32));";
        db_ihome.execSQL(table);
        close_db_ihome();
    }

    /**
     * Reads the table named after the stored username. The query has no ORDER BY, so the rows come
     * in the order SQLite returns them, and the list is reversed after reading.
     */
    public ArrayList<NoticeNode> get_all_notice(Context ctx)
    {
        ArrayList<NoticeNode> list = new ArrayList<NoticeNode>();
        // The lock keeps other locked methods on this instance from opening or closing db_ihome
        // while this runs.
        synchronized (this)
        {
            open_db_ihome(ctx);
            String getCopy = "SELECT * FROM " + tableName(table_name, this.username) + ";";
            Cursor cursor = db_ihome.rawQuery(getCopy, null);
            while (cursor.moveToNext())
            {
                NoticeNode node = new NoticeNode();
                node.id = cursor.getInt(0);
                node.username = this.username;
                node.reportId = cursor.getLong(1);
                node.sn = cursor.getLong(2);
                node.notice = cursor.getString(3);
                node.detailsUrl = cursor.getString(4);
                node.noticeType = cursor.getInt(5);
                node.noticeFormat = cursor.getInt(6);
                node.read = cursor.getInt(7);
                node.receiptTime = cursor.getString(8);
                list.add(node);
            }
            cursor.close();
            close_db_ihome();
        }
        // The list is local, so reversing it after the lock is released touches no shared state.
        Collections.reverse(list);
        return list;
    }

    /**
     * Writes to the table named after the stored username; the id column is assigned by SQLite.
     */
    public void insert(Context ctx, NoticeNode node)
    {
        synchronized (this)
        {
            open_db_ihome(ctx);
            ContentValues cvalue = new ContentValues();
            cvalue.put(table_report_id, node.reportId);
            cvalue.put(table_dev_sn, node.sn);
            cvalue.put(table_notice, node.notice);
            cvalue.put(table_details, node.detailsUrl);
            cvalue.put(table_msg_type, node.noticeType);
            cvalue.put(table_msg_format, node.noticeFormat);
            cvalue.put(table_read, node.read);
            cvalue.put(table_receipt_time, node.receiptTime);
            db_ihome.insert(tableName(table_name, this.username), null, cvalue);
            close_db_ihome();
        }
    }

    /**
     * Sets the read column of the rows whose report_id equals reportId; value is stored as
     * given.
     */
    public void update(Context ctx, int reportId, int value)
    {
        synchronized (this)
        {
            open_db_ihome(ctx);
            ContentValues cvalue = new ContentValues();
            cvalue.put(table_read, value);
            String which = table_report_id + "=?";
            String[] args = new String[] { reportId + "" };
            // Every row with this report_id gets the new value; if none match, nothing changes.
            db_ihome.update(tableName(table_name, this.username), cvalue, which, args);
            close_db_ihome();
        }
    }

    /**
     * Reads every report_id as an int and takes the largest in Java. Example: 3, 9 and 4 give 9;
     * an empty table gives 0.
     */
    public int getMaxReportId(Context ctx)
    {
        int ret = 0;
        synchronized (this)
        {
            open_db_ihome(ctx);
            String getId = "SELECT " + table_report_id + " FROM " + tableName(table_name, this.username) + ";";
            Cursor cursor = db_ihome.rawQuery(getId, null);
            ArrayList<Integer> list = new ArrayList<Integer>();
            while (cursor.moveToNext())
            {
                list.add(cursor.getInt(0));
            }
            cursor.close();
            close_db_ihome();

            if (list != null)
            {
                if (list.size() != 0) ret = Collections.max(list);
            }
        }
        return ret;
    }

    /**
     * Returns the row count of the stored username's table.
     */
    public int getSize(Context ctx)
    {
        int size = 0;
        synchronized (this)
        {
            open_db_ihome(ctx);
            String getCopy = "SELECT id FROM " + tableName(table_name, this.username) + ";";
            Cursor cursor = db_ihome.rawQuery(getCopy, null);
            size = cursor.getCount();
            cursor.close();
            close_db_ihome();
        }
        return size;
    }

    /**
     * The id argument is matched against report_id, not against the id primary key.
     */
    public void delete(Context ctx, int id)
    {
        synchronized (this)
        {
            open_db_ihome(ctx);
            String which = table_report_id + "=?";
            String[] args = new String[] { id + "" };
            db_ihome.delete(tableName(table_name, this.username), which, args);
            close_db_ihome();
        }
    }

    /**
     * Uses the username argument, not the stored field, so any user's table can be dropped.
     */
    public void deleteTable(Context ctx, String username)
    {
        synchronized (this)
        {
            open_db_ihome(ctx);
            // DROP TABLE without IF EXISTS raises an SQLException when the table is absent.
            String delete = "DROP TABLE " + tableName(table_name, username);
            db_ihome.execSQL(delete);
            close_db_ihome();
        }
    }

    public void DelTable(Context ctx, String table)
    {
        synchronized (this)
        {
            open_db_ihome(ctx);
            // The name is used as given, without the quoting that tableName applies, so it must
            // already be a valid SQL identifier.
            String delete = "DROP TABLE " + table;
            db_ihome.execSQL(delete);
            close_db_ihome();
        }
    }

    /**
     * Drops the whole v3 table; the v3 methods fail until create_main_db recreates it. Like the
     * other DROP statements here, it raises an SQLException when the table is absent.
     */
    public void deleteV3Table(Context ctx)
    {
        synchronized (this)
        {
            open_db_ihome(ctx);
            String delete = "DROP TABLE " + table_v3;
            db_ihome.execSQL(delete);
            close_db_ihome();
        }
    }

    /**
     * Shares the "user_" prefix with create_msg_table but stores report_id as integer and the
     * serial as cmt_sn. It leaves the stored username unchanged.
     */
    public void createCmtTable(Context ctx, String username)
    {
        open_db_ihome(ctx);
        String table;
        table = "CREATE TABLE IF NOT EXISTS " + tableName(table_name, username) + "(id integer primary key," + table_report_id
                + " integer," + table_cmt_sn + " char(16)," + table_notice + " char(128)," + table_details
                + " char(1024)," + table_msg_type + " char(4)," + table_msg_format + " char(4)," + table_read
                + " char(1)," + table_receipt_time + " char(32));";
        db_ihome.execSQL(table);
        close_db_ihome();
    }

    /**
     * Same reading and reversal as get_all_notice, but on the table for the username argument;
     * column 2 holds cmt_sn here.
     */
    public ArrayList<NoticeNode> getAllCmtMsg(Context ctx, String username)
    {
        ArrayList<NoticeNode> list = new ArrayList<NoticeNode>();
        synchronized (this)
        {
            open_db_ihome(ctx);
            String getCopy = "SELECT * FROM " + tableName(table_name, username) + ";";
            Cursor cursor = db_ihome.rawQuery(getCopy, null);
            while (cursor.moveToNext())
            {
                NoticeNode node = new NoticeNode();
                node.id = cursor.getInt(0);
                node.username = username;
                node.reportId = cursor.getLong(1);
                node.sn = cursor.getLong(2);
                node.notice = cursor.getString(3);
                node.detailsUrl = cursor.getString(4);
                node.noticeType = cursor.getInt(5);
                node.noticeFormat = cursor.getInt(6);
                node.read = cursor.getInt(7);
                node.receiptTime = cursor.getString(8);
                list.add(node);
            }
            cursor.close();
            close_db_ihome();
        }
        Collections.reverse(list);
        return list;
    }

    public String get_old_uuid(Context ctx)
    {
        open_db_ihome(ctx);

        String uuid = null;

        String sql = "SELECT * FROM " + table_phone_uuid + ";";
        Cursor cursor = db_ihome.rawQuery(sql, null);

        // Keeps the string of the last row returned. The result is null when the table is empty.
        if (cursor.getCount() > 0)
        {
            // Each row overwrites the previous value, so only the last string returned survives.
            while (cursor.moveToNext())
            {
                uuid = cursor.getString(1);
            }
        }

        if (!cursor.isClosed())
        {
            cursor.close();
        }

        close_db_ihome();
        return uuid;

    }

    /**
     * Like getAllCmtMsg, but keeps only rows whose read column is 0.
     */
    public ArrayList<NoticeNode> getunReadCmtMsg(Context ctx, String username)
    {
        ArrayList<NoticeNode> list = new ArrayList<NoticeNode>();
        synchronized (this)
        {
            open_db_ihome(ctx);
            // The literal column name read matches table_read.
            String getCopy = "SELECT * FROM " + tableName(table_name, username) + " WHERE read=0;";
            Cursor cursor = db_ihome.rawQuery(getCopy, null);
            while (cursor.moveToNext())
            {
                NoticeNode node = new NoticeNode();
                node.id = cursor.getInt(0);
                node.username = username;
                node.reportId = cursor.getLong(1);
                node.sn = cursor.getLong(2);
                node.notice = cursor.getString(3);
                node.detailsUrl = cursor.getString(4);
                node.noticeType = cursor.getInt(5);
                node.noticeFormat = cursor.getInt(6);
                node.read = cursor.getInt(7);
                node.receiptTime = cursor.getString(8);
                list.add(node);
            }
            cursor.close();
            close_db_ihome();
        }
        Collections.reverse(list);
        return list;
    }

    /**
     * The target table needs a cmt_sn column, as createCmtTable makes; a table from
     * create_msg_table has dev_sn instead.
     */
    public void insertCmtMsg(Context ctx, NoticeNode node, String username)
    {
        synchronized (this)
        {
            open_db_ihome(ctx);
            ContentValues cvalue = new ContentValues();
            cvalue.put(table_report_id, node.reportId);
            cvalue.put(table_cmt_sn, node.sn);
            cvalue.put(table_notice, node.notice);
            cvalue.put(table_details, node.detailsUrl);
            cvalue.put(table_msg_type, node.noticeType);
            cvalue.put(table_msg_format, node.noticeFormat);
            cvalue.put(table_read, node.read);
            cvalue.put(table_receipt_time, node.receiptTime);
            db_ihome.insert(tableName(table_name, username), null, cvalue);
            close_db_ihome();
        }
    }

    /**
     * Sets read to 1 on every row with this report_id; matching nothing leaves the table
     * unchanged.
     */
    public void updateCmtRead(Context ctx, int reportId, String username)
    {
        synchronized (this)
        {
            open_db_ihome(ctx);
            ContentValues cvalue = new ContentValues();
            cvalue.put(table_read, 1);
            String which = table_report_id + "=?";
            String[] args = new String[] { reportId + "" };
            db_ihome.update(tableName(table_name, username), cvalue, which, args);
            close_db_ihome();
        }
    }

    /**
     * Searches the table named "user_" plus username by cmt_sn, unlike getCmtMaxReportId,
     * which uses the "report_" table.
     */
    public long getMaxCmtReportId(Context ctx, String username, String CmtSn)
    {
        long maxId = 0;
        synchronized (this)
        {
            open_db_ihome(ctx);
            // MAX always yields exactly one row, so the loop reads a single value, taken only from
            // rows with this cmt_sn.
            String getId = "SELECT MAX(" + table_report_id + ") FROM " + tableName(table_name, username) + " WHERE "
                    + table_cmt_sn + "=?;";
            Cursor cursor = db_ihome.rawQuery(getId, new String[] { CmtSn });
            while (cursor.moveToNext())
            {
                maxId = cursor.getLong(0);
            }
            cursor.close();
            close_db_ihome();
        }
        return maxId;
    }

    /**
     * Counts unread rows in the named user's table by the cursor's row count.
     */
    public int getMsgNumOfNotRead(Context ctx, String username)
    {
        int notReadNum = 0;
        synchronized (this)
        {
            open_db_ihome(ctx);
            String getId = "SELECT " + table_report_id + " FROM " + tableName(table_name, username) + " where read=0;";
            Cursor cursor = db_ihome.rawQuery(getId, null);
            notReadNum = cursor.getCount();
            cursor.close();
            close_db_ihome();
        }
        return notReadNum;
    }

    /**
     * Counts all rows in the named user's table.
     */
    public int getCmtMsgSize(Context ctx, String username)
    {
        int size = 0;
        synchronized (this)
        {
            open_db_ihome(ctx);
            String getCopy = "SELECT id FROM " + tableName(table_name, username) + ";";
            Cursor cursor = db_ihome.rawQuery(getCopy, null);
            size = cursor.getCount();
            cursor.close();
            close_db_ihome();
        }
        return size;
    }

    /**
     * As with delete, id is matched against report_id rather than the primary key.
     */
    public void deleteCmtMsg(Context ctx, int id, String username)
    {
        synchronized (this)
        {
            open_db_ihome(ctx);
            String which = table_report_id + "=?";
            String[] args = new String[] { id + "" };
            db_ihome.delete(tableName(table_name, username), which, args);
            close_db_ihome();
        }
    }

    /**
     * Drops the named user's table; raises an SQLException when the table does not exist.
     */
    public void deleteCmtTable(Context ctx, String username)
    {
        synchronized (this)
        {
            open_db_ihome(ctx);
            String delete = "DROP TABLE " + tableName(table_name, username);
            db_ihome.execSQL(delete);
            close_db_ihome();
        }
    }

    /**
     * Keeps a report id per cmt_sn, in a table named "report_" plus the given name.
     */
    public void createCmtReprtIdTable(Context ctx, String username)
    {
        open_db_ihome(ctx);
        String table;
        // report_id is an integer column here, so getCmtMaxReportId reads it back with getLong.
        table = "CREATE TABLE IF NOT EXISTS " + tableName(table_report_name, username) + "(id integer primary key,"
                + table_report_id + " integer," + table_cmt_sn + " char(16));";
        db_ihome.execSQL(table);
        close_db_ihome();
    }

    public void insertCmtReportId(Context ctx, long maxReportId, String cmtSn, String devSn)
    {
        synchronized (this)
        {
            open_db_ihome(ctx);
            ContentValues cvalue = new ContentValues();
            cvalue.put(table_report_id, maxReportId);
            cvalue.put(table_cmt_sn, cmtSn);
            // Here the table name comes from devSn, while createCmtReprtIdTable names it after a
            // username. Both must hold the same value to reach one table.
            db_ihome.insert(tableName(table_report_name, devSn), null, cvalue);
            // Each call adds a row, so calling it twice for one cmtSn leaves two rows;
            // existCmtReportId can be checked first.
            close_db_ihome();
        }
    }

    /**
     * Rewrites report_id on every row for this cmtSn; when none exists nothing is added, which is
     * why insertCmtReportId is separate.
     */
    public void updateCmtReportId(Context ctx, long reportId, String cmtSn, String devSn)
    {
        synchronized (this)
        {
            open_db_ihome(ctx);
            ContentValues cvalue = new ContentValues();
            cvalue.put(table_report_id, reportId);
            String where = table_cmt_sn + "=?";
            String[] args = new String[] { cmtSn };
            db_ihome.update(tableName(table_report_name, devSn), cvalue, where, args);
            close_db_ihome();
        }
    }

    public boolean existCmtReportId(Context ctx, String cmtSn, String devSn)
    {
        // Rests on the -1 returned when no row matches. A row whose stored report_id is itself -1
        // would also read as absent.
        if (getCmtMaxReportId(ctx, cmtSn, devSn) == -1)
        {
            return false;
        }
        return true;
    }

    /**
     * No maximum is computed: the result is the report_id of the last matching row the cursor
     * yields, or -1 when none match.
     */
    public long getCmtMaxReportId(Context ctx, String cmtSn, String devSn)
    {
        long maxId = -1;
        synchronized (this)
        {
            open_db_ihome(ctx);
            String getId = "SELECT " + table_report_id + " FROM " + tableName(table_report_name, devSn) + " WHERE "
                    + table_cmt_sn + "=?;";
            Cursor cursor = db_ihome.rawQuery(getId, new String[] { cmtSn });
            while (cursor.moveToNext())
            {
                maxId = cursor.getLong(0);
            }
            cursor.close();
            close_db_ihome();
        }
        return maxId;
    }

    /**
     * The table name comes from the username argument, matching createCmtReprtIdTable's naming.
     */
    public void deleteCmtReportId(Context ctx, String cmtSn, String username)
    {
        synchronized (this)
        {
            open_db_ihome(ctx);
            String where = table_cmt_sn + "=?";
            String[] args = new String[] { cmtSn };
            db_ihome.delete(tableName(table_report_name, username), where, args);
            close_db_ihome();
        }
    }
}
