/*
 * Seeds the stored time stamp list with built-in formats. It reads the list from AppSettings,
 * appends the missing defaults and writes the whole list back.
 */
package com.android.jcam.submenu;

import android.content.Context;

import com.android.jcam.AppSettings;

import java.util.ArrayList;

/**
 * The time stamps a picture can carry. AppSettings stores the list as JSON.
 */
public class TimeStampManager {

	/**
	 * The fields are public and mutable, so the default entries are copied before going into the
	 * list.
	 */
	public static class TimeStampBase {
		public int mId;
		/** A SimpleDateFormat pattern. */
		public String mFormat;

		public TimeStampBase(int id, String format){
			mId = id;
			mFormat = format;
		}
	}

	/**
	 * In SimpleDateFormat "''" prints a single apostrophe, so the third format puts an apostrophe
	 * before the two-digit year.
	 */
	private static final TimeStampBase[] DEFAULT_TIME_STAMPS = {
		new TimeStampBase(1, "yyyy.MM.dd"),
		new TimeStampBase(2, "yyyy.MM.dd HH:mm"),
		new TimeStampBase(3, "''yy MM dd"),
	};

	/**
	 * Appends the defaults whose ids the stored list lacks, so running it again adds nothing.
	 */
	public static void addDefaultTimeStamps(Context context){
		ArrayList<TimeStampBase> list = AppSettings.readTimeStampList(context);
		for(TimeStampBase stamp : DEFAULT_TIME_STAMPS){
			boolean found = false;
			for(TimeStampBase stored : list){
				// Only the id is compared; a stored entry with a default's id keeps its own
				// format.
				if(stored.mId == stamp.mId){
					found = true;
					break;
				}
			}
			if(!found){
				// Missing defaults are added in array order, after the stored entries.
				list.add(new TimeStampBase(stamp.mId, stamp.mFormat));
			}
		}
		AppSettings.writeTimeStampList(context, list);
	}
}
