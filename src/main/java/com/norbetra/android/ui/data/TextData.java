/*
 * Holds a label either as a string resource id or as literal text, and turns it into a
 * CharSequence on demand; a textRes of -1 means no resource is set. The parcel constructor reads
 * the text and then the id, in the same order that writeToParcel writes them.
 */
package com.norbetra.android.ui.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.norbetra.android.util.Utils;

public class TextData implements Parcelable {
	
	protected CharSequence text;
	protected int textRes = -1;

	public TextData(Parcel parcel) {
		text = parcel.readString();
		textRes = parcel.readInt();
	}
	
	public TextData(int textRes) {
		this.textRes = textRes;
	}
	
	public TextData(CharSequence text) {
		this.text = text;
	}
	
	/**
	 * A resource id wins over the text, but only when a context is given. A failed lookup is
	 * logged and yields "error". With no usable source the result is an empty string, never null.
	 */
	public CharSequence getText(Context context) {
		CharSequence result = "";
		if (textRes != -1 && context != null) {
			try {
				result = context.getText(textRes);
			} catch (Exception e) {
				Utils.logW("Illegal resource id: " + textRes);
				result = "error";
			}
		} else { 
			if (text != null) result = text;
			else result = "";
		}
		return result;
	}
	
	public boolean isNull() {
		return (textRes == -1) && (text == null);
	}
	
	public static final Creator<TextData> CREATOR = new Creator<TextData>() {
		
		public TextData[] newArray(int size) {
			return new TextData[size];
		}
		
		public TextData createFromParcel(Parcel source) {
			return new TextData(source);
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// The text goes out as a plain String, so any styling spans are dropped in transit.
		dest.writeString(text != null ? text.toString() : null);
		dest.writeInt(textRes);
	}
}
