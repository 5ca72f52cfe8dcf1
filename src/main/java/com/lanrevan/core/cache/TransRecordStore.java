/*
 * Keeps payment transaction records in the local SQLite table "transRecord", opened writable
 * through TransRecordDbHelper when the store is built. saveRecord inserts one row with uploadflag
 * "1", queryPendingRecords reads back every row still carrying that flag as PendingRecord objects,
 * and deleteRecord removes rows by transactionId. The single database handle is closed at the end
 * of each operation (by saveRecord only after a successful insert), so a further call needs a new
 * store.
 */
package com.lanrevan.core.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrevan.support.Logger;
import com.lanrevan.helper.BlueUtils;
import com.lanrevan.data.PendingRecord;
import com.lanrevan.pay.Client;

import java.util.ArrayList;
import java.util.List;

public class TransRecordStore {
	private static String tableName = "transRecord";
	private TransRecordDbHelper dbHelper;
	private SQLiteDatabase db;
	private Context context;

	public TransRecordStore(Context context) {
		dbHelper = new TransRecordDbHelper(context);
		db = dbHelper.getWritableDatabase();
		this.context = context;
	}

	/**
	 * Fills productId, promotinId, imei and romVersion from Client and BlueUtils, not from the
	 * arguments. When the insert fails it returns false and leaves the handle open.
	 */
	public boolean saveRecord(String transid, String desc, String imsi,
			String timestamp, int paytype) {
		ContentValues cValues = new ContentValues();
		cValues.put("transactionId", transid);
		cValues.put("desc", desc);
		cValues.put("productId", Client.getProductId());
		cValues.put("promotinId", Client.getPromotionId());
		cValues.put("imsi", imsi);
		cValues.put("imei", BlueUtils.getDeviceId(context));
		cValues.put("timestamp", timestamp);
		cValues.put("sdkVersion", 100040000);
		cValues.put("romVersion", BlueUtils.getSdkVersion());
		cValues.put("payType", paytype);

		// "1" is the pending marker that queryPendingRecords selects on.
		cValues.put("uploadflag", "1");
		// SQLiteDatabase.insert reports failure as -1 instead of throwing.
		long rowid = db.insert(tableName, null, cValues);
		if (rowid == -1) {
			return false;
		} else {
			Logger.info("create a trans");
			db.close();
			return true;
		}
	}

	/**
	 * sdkVersion and payType were stored as integers but are read here with getString, which
	 * yields their text form; for example payType 3 becomes "3". Only romVersion is read back as
	 * an int.
	 */
	public List<PendingRecord> queryPendingRecords() {
		List<PendingRecord> list = new ArrayList<PendingRecord>();
		Cursor cursor = db.query(tableName, null, "uploadflag=?",
				new String[] { "1" }, null, null, null);
		while (cursor.moveToNext()) {
			PendingRecord pr = new PendingRecord();
			pr.transactionId = cursor.getString(cursor
					.getColumnIndex("transactionId"));
			pr.desc = cursor.getString(cursor.getColumnIndex("desc"));
			pr.productId = cursor.getString(cursor.getColumnIndex("productId"));
			pr.promotionId = cursor.getString(cursor
					.getColumnIndex("promotinId"));
			pr.imsi = cursor.getString(cursor.getColumnIndex("imsi"));
			pr.imei = cursor.getString(cursor.getColumnIndex("imei"));
			pr.timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
			pr.sdkVersion = cursor.getString(cursor
					.getColumnIndex("sdkVersion"));
			pr.payType = cursor.getString(cursor.getColumnIndex("payType"));
			pr.uploadFlag = cursor.getString(cursor
					.getColumnIndex("uploadflag"));
			pr.romVersion = cursor.getInt(cursor.getColumnIndex("romVersion"));
			list.add(pr);
		}
		cursor.close();
		db.close();
		// No matching rows gives null rather than an empty list.
		return list.size() > 0 ? list : null;
	}

	public boolean deleteRecord(String transactionId) {
		int deletedRows = db.delete(tableName, "transactionId=?",
				new String[] { transactionId });
		db.close();
		// True when at least one row matched; every row sharing the transactionId is removed.
		return deletedRows != 0;
	}

}
